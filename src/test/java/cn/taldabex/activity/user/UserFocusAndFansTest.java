/*
 * Checks the follows and fans screen. A fan inserted into the server's follows table shows on the
 * fans page with a follow button. Pressing it follows back: the row's label changes, the fan
 * appears among my follows, and a friend message is stored for the fan. list builds a fresh screen
 * for each page through TabPages, which switches the pager and waits for the page's adapter.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;

import forum.Data;
import forum.ForumServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserFocusAndFansTest {

	@Test
	public void aFanFollowedBackIsListedAmongMyFollowsAndToldSo() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> fan = TestServer.loggedIn("小雨妈妈");
		Map<String, Object> me = TestServer.loggedIn("豆豆爸爸");
		server.data.insert("follows", Data.row("f_uid", fan.get("f_id"), "f_friend_uid", me.get("f_id"), "f_timefield", Data.now()));
		// Page 1 is the fans page.
		ListView fans = list(1);
		assertEquals("小雨妈妈 加关注", row(fans));

		// Row 1 holds the fan. The button is clicked on a view built by getView, not one attached
		// to the list.
		fans.getAdapter().getView(1, null, fans).findViewById(R.id.user_focus_post_innews).performClick();
		TestServer.idleUntil(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// Reading the row again rebuilds it from the adapter's data, so the new label shows
		// without reloading the screen.
		assertEquals("小雨妈妈 已关注", row(fans));
		// list(0) builds a new screen, so my follows are loaded again from the server.
		assertEquals("小雨妈妈", ((TextView) list(0).getAdapter().getView(1, null, null).findViewById(R.id.user_focus_name)).getText());
		// Following back leaves the fan a system message of type friend.
		assertEquals("friend", server.data.find("sysmessages", "f_uid", fan.get("f_id")).get("f_type"));
	}

	/** The page of the screen: my follows (0) or my fans (1), once loaded. */
	static ListView list(int page) throws Exception {
		return TabPages.list(Robolectric.buildActivity(UserFocusAndFans.class).setup().get(), page, R.id.lv_focus_list);
	}

	/**
	 * Joins the name with the button label of row 1.
	 */
	static String row(ListView list) {
		View cell = list.getAdapter().getView(1, null, list);
		return ((TextView) cell.findViewById(R.id.user_focus_name)).getText() + " " + ((TextView) cell.findViewById(R.id.user_focus_post_innews)).getText();
	}
}
