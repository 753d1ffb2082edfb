/*
 * Tests the topic page against the local forum server. It seeds a topic with eleven replies, one
 * of them nested, opens the page and reads the HTML last loaded into the WebView. It checks the
 * first page, the paging buttons and the view counter, then page two, the author-only filter and
 * copying the topic link to the clipboard.
 */
package cn.taldabex.activity.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.RadioGroup;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;

import forum.ForumServer;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBSWebInfoActivityTest {

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/**
	 * Returns "" before any load, so the waits can call contains() without a null check.
	 */
	private static String page(WebView webView) {
		return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsTheTopicAndItsRepliesTenPostsAPageTheAuthorsOnlyAndCopiesTheLink() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> topic = Topics.topic(server, 1, 12, "宝宝发烧怎么办", 1000);
		Map<String, Object> first = Topics.reply(server, topic.get("f_id"), 0, "第一个回复");
		Topics.reply(server, topic.get("f_id"), Integer.parseInt(first.get("f_id").toString()), "楼中回复");
		// With the first reply and its nested answer, these make eleven replies. Page one holds
		// ten, so "回复10" falls to page two and the paging group has two buttons.
		for (int i = 2; i <= 10; i++) {
			Topics.reply(server, topic.get("f_id"), 0, "回复" + i);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSWebInfoActivity.class).putExtra("aid", topic.get("f_id").toString());
		BBSWebInfoActivity activity = Robolectric.buildActivity(BBSWebInfoActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView_info);
		// Waits for the closing tags so that the assertions see the full page and not an earlier
		// load.
		TestServer.idleUntil(() -> page(webView).contains("</body></html>"));

		String html = page(webView);
		assertTrue(html.contains("宝宝发烧怎么办") && html.contains("宝宝发烧怎么办的内容") && html.contains("王妈妈"));
		assertTrue(html.contains("第一个回复") && html.contains("楼中回复") && html.contains("回复9") && !html.contains("回复10"));
		assertEquals(2, ((RadioGroup) activity.findViewById(R.id.rg_paging)).getChildCount());
		// Opening the page raises f_views from 0 to 1.
		assertEquals(1, server.data.find("topics", "f_id", topic.get("f_id")).get("f_views"));

		((RadioGroup) activity.findViewById(R.id.rg_paging)).check(1);
		TestServer.idleUntil(() -> page(webView).contains("回复10"));
		assertFalse(page(webView).contains("第一个回复"));

		// Author-only view keeps the topic by user 7 and drops the replies, which come from user
		// 8.
		activity.findViewById(R.id.img_landlord).performClick();
		TestServer.idleUntil(() -> page(webView).contains("宝宝发烧怎么办的内容"));
		assertFalse(page(webView).contains("第一个回复"));

		// The copied link is built from the topic id, and a toast confirms the copy.
		activity.findViewById(R.id.img_copy_addr).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://mobile.site.example/bbs/" + topic.get("f_id") + ".shtml", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功！", ShadowToast.getTextOfLatestToast());
	}
}
