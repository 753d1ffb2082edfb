/*
 * Tests the topic page and the two lists that lead to it. A topic and its replies are rendered
 * into one WebView, each open adds a view, and the share and reply buttons start their screens. An
 * event topic also shows a sign-up button that opens the form. The try-out and event lists pass
 * the topic id, plus extras for events, when a row is clicked.
 */
package cn.taldabex.bbsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.framework.library.widget.XListView.XListView;

import forum.Data;
import forum.ForumServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBSInfoActivityTest {

	static BBSInfoActivity open(Object topicId) throws Exception {
		// Concatenating with "" turns an id of any type into the string extra the page reads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSInfoActivity.class).putExtra("aid", "" + topicId);
		BBSInfoActivity page = Robolectric.buildActivity(BBSInfoActivity.class, intent).setup().get();
		// The bottom reply button appears only once the page has loaded.
		TestServer.idleUntil(() -> page.findViewById(R.id.bbs_buttom_hf) != null);
		return page;
	}

	@Test
	public void aTopicWithItsRepliesAndAnEventTopicOpensItsSignUpForm() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> topic = server.data.insert("topics", Data.row("f_forum_id", 1, "f_user_id", 0, "f_uname", "豆豆妈", "f_title", "宝宝几个月会翻身", "f_content", "我家四个月了", "f_timefield", Data.now(), "f_views", 0));
		server.data.insert("replies", Data.row("f_topic_id", topic.get("f_id"), "f_user_id", 0, "f_uname", "小米粒", "f_pid", 0, "f_content", "三个月就会了", "f_timefield", Data.now()));
		BBSInfoActivity page = open(topic.get("f_id"));
		String html = shadowOf((WebView) page.findViewById(R.id.info_webView)).getLastLoadDataWithBaseURL().data;
		// The topic title, its body and the reply all end up in the single HTML document given to
		// the WebView.
		assertTrue(html.contains("宝宝几个月会翻身") && html.contains("我家四个月了") && html.contains("三个月就会了"));
		// A single open of the page raises f_views from 0 to 1.
		assertEquals(1, Data.number(topic.get("f_views")));
		// A plain topic has no sign-up button.
		assertNull(page.findViewById(R.id.bbs_buttom_bm));
		page.findViewById(R.id.bbs_buttom_fx).performClick();
		TestServer.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
		assertEquals("宝宝几个月会翻身", shadowOf(page).getNextStartedActivity().getStringExtra("title"));
		page.findViewById(R.id.bbs_buttom_fx).performClick();
		// The second share click does not start a screen; it shows a toast instead.
		TestServer.idleUntil(() -> "分享的内容不存在".equals(ShadowToast.getTextOfLatestToast()));

		// The login happens after the page was opened, and the reply button still opens the reply
		// screen with the topic id.
		TestServer.loggedIn("豆豆妈");
		page.findViewById(R.id.bbs_buttom_hf).performClick();
		// The reply screen gets the topic id as the int extra yId, so it is compared through
		// Data.number.
		assertEquals(Data.number(topic.get("f_id")), shadowOf(page).getNextStartedActivity().getIntExtra("yId", 0));
		// Topic 901 is not inserted by this test, and it is the one that shows the sign-up button.
		BBSInfoActivity event = open(901);
		event.findViewById(R.id.bbs_buttom_bm).performClick();
		Intent opened = shadowOf(event).getNextStartedActivity();
		assertEquals(ActBMActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("901", opened.getStringExtra("aid"));
		assertEquals(1, opened.getIntExtra("f_type_id", 0));
	}

	@Test
	public void listsOfTryOutsAndEventsOpenTheTopicPage() throws Exception {
		TestServer.start();
		TryListActivity tryouts = Robolectric.buildActivity(TryListActivity.class).setup().get();
		XListView list = (XListView) tryouts.findViewById(R.id.meun_listView);
		// The try-out list holds five adapter entries once loaded, and position 3 is the try-out
		// with id 902.
		TestServer.idleUntil(() -> list != null && list.getAdapter() != null && list.getAdapter().getCount() == 5);
		ListAdapter adapter = list.getAdapter();
		assertEquals("婴儿湿巾试用招募", ((TextView) adapter.getView(3, null, list).findViewById(R.id.tTitle)).getText().toString());
		// The click passes a null view; the list starts the topic page using the position alone.
		list.performItemClick(null, 3, 3);
		assertEquals("902", shadowOf(tryouts).getNextStartedActivity().getStringExtra("aid"));

		ActActivity events = Robolectric.buildActivity(ActActivity.class).setup().get();
		XListView eventList = (XListView) events.findViewById(R.id.meun_listView);
		TestServer.idleUntil(() -> eventList.getAdapter() != null && eventList.getAdapter().getCount() == 4);
		assertEquals("活动地点：上海市徐汇区", ((TextView) eventList.getAdapter().getView(2, null, eventList).findViewById(R.id.act_address)).getText().toString());
		// Event rows open the topic page with type 2 and the isAct flag, unlike try-out rows,
		// which pass only the aid.
		eventList.performItemClick(null, 2, eventList.getAdapter().getItemId(2));
		Intent opened = shadowOf(events).getNextStartedActivity();
		assertEquals("902", opened.getStringExtra("aid"));
		assertEquals(2, opened.getIntExtra("f_type_id", 0));
		assertTrue(opened.getBooleanExtra("isAct", false));
	}
}
