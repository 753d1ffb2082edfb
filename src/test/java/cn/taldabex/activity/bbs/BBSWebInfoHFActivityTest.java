/*
 * Tests the single-reply page. It seeds a topic, one reply and one answer to that reply, opens the
 * page with "aid" and "rid" extras, and waits until the WebView HTML contains the reply. It then
 * checks the replier's name, the answer and a visible display style, and that the go-to-topic
 * button starts the topic page with the same aid.
 */
package cn.taldabex.activity.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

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

@RunWith(RobolectricTestRunner.class)
public class BBSWebInfoHFActivityTest {

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void showsOneReplyWithItsAnswersAndOpensTheTopic() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> topic = Topics.topic(server, 1, 12, "宝宝发烧怎么办", 1000);
		Map<String, Object> reply = Topics.reply(server, topic.get("f_id"), 0, "多喝水");
		// Topics.reply takes an int pid, so the stored reply id is parsed to nest the answer under
		// it.
		Topics.reply(server, topic.get("f_id"), Integer.parseInt(reply.get("f_id").toString()), "谢谢");
		String aid = topic.get("f_id").toString();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSWebInfoHFActivity.class).putExtra("aid", aid).putExtra("rid", reply.get("f_id").toString());
		BBSWebInfoHFActivity activity = Robolectric.buildActivity(BBSWebInfoHFActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView_info);
		// The page loads asynchronously; the wait ends once the loaded HTML contains the reply
		// text.
		TestServer.idleUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("多喝水"));

		String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		// The markup must carry display:visible as well as the replier's name and the answer.
		assertTrue(html.contains("李妈妈") && html.contains("谢谢") && html.contains("display:visible"));
		activity.findViewById(R.id.button_go_info).performClick();
		// Reads the intent the click started without launching the activity, so its target and aid
		// extra can be checked.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BBSWebInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(aid, next.getStringExtra("aid"));
	}
}
