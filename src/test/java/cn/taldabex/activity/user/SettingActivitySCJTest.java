/*
 * Tests the favorites screen. It seeds three favorites, a topic and a book for the logged-in user
 * plus one for another user, and waits for two rows. The book row comes first; clicking it starts
 * AdvActivity with the book's page url, which that activity loads into its WebView. Deleting the
 * book through the row menu and dialog leaves one row on screen and two in the table.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.activity.checkgoto.AdvActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.XListView.XListView;

import forum.Data;
import forum.ForumServer;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivitySCJTest {

	@After
	public void tearDown() {
		TestServer.stop();
	}

	private static ListAdapter rows(SettingActivitySCJ activity) {
		XListView list = (XListView) activity.findViewById(R.id.scj_listView);
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void listsMyFavoritesOpensABookPageAndDeletesOne() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> user = TestServer.loggedIn("妈妈");
		server.data.insert("favorites", Data.row("f_uid", user.get("f_id"), "f_from", "T", "f_aid", 3, "f_title", "宝宝发烧怎么办", "f_timefield", 1000));
		server.data.insert("favorites", Data.row("f_uid", user.get("f_id"), "f_from", "H", "f_aid", 9, "f_title", "猜猜我有多爱你", "f_timefield", 1001));
		// The other user's favorite must not be listed, and it must survive the delete.
		server.data.insert("favorites", Data.row("f_uid", 99, "f_from", "H", "f_aid", 9, "f_title", "别人的收藏", "f_timefield", 1002));
		SettingActivitySCJ activity = Robolectric.buildActivity(SettingActivitySCJ.class).setup().get();
		TestServer.idleUntil(() -> rows(activity) != null && rows(activity).getCount() == 2);

		View book = rows(activity).getView(0, null, null);
		assertEquals("猜猜我有多爱你", ((TextView) book.findViewById(R.id.knowledge_title)).getText().toString());
		XListView list = (XListView) activity.findViewById(R.id.scj_listView);
		// The click uses list position 1 for the first data row.
		list.performItemClick(book, 1, 0);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://mobile.site.example/huiben/book/9.shtml", page.getStringExtra("url"));
		WebView webView = (WebView) Robolectric.buildActivity(AdvActivity.class, page).setup().get().findViewById(R.id.adv_webview);
		assertEquals("http://mobile.site.example/huiben/book/9.shtml", shadowOf(webView).getLastLoadedUrl());

		book.findViewById(R.id.tv_topic_menuImg).performClick();
		book.findViewById(R.id.topic_del).performClick();
		// The dialog's btn_cancel view confirms the delete, and the list then shrinks to one row.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		TestServer.idleUntil(() -> rows(activity).getCount() == 1);
		// Three rows less the deleted book leave two: the other user's favorite and the topic
		// favorite, from "T".
		assertEquals(2, server.data.table("favorites").size());
		assertEquals("T", server.data.where("favorites", "f_uid", user.get("f_id")).get(0).get("f_from"));
	}
}
