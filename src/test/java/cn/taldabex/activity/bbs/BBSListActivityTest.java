/*
 * Robolectric tests for the forum board list, run against a local test server. setUp starts the
 * server and stores the sub-board list under "childs" in UserDataStore: board "1" has one child,
 * 12, named 孕早期, which the activity shows as a filter button. tearDown stops the server. open
 * builds and starts the activity for a board id, rows reads the topic adapter without the
 * XListView's header and footer, and title reads one row's title text.
 */
package cn.taldabex.activity.bbs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.UserDataStore;

import forum.ForumServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BBSListActivityTest {
	private ForumServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		new UserDataStore(RuntimeEnvironment.getApplication()).putJsonObject(new JSONObject("{\"1\":[{\"f_id\":12,\"name\":\"孕早期\"}]}"), "childs");
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	private static BBSListActivity open(String fid, int pid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSListActivity.class).putExtra("fid", fid).putExtra("pid", pid);
		return Robolectric.buildActivity(BBSListActivity.class, intent).setup().get();
	}

	private static ListAdapter rows(BBSListActivity activity) {
		return ((HeaderViewListAdapter) ((XListView) activity.findViewById(R.id.meun_listView)).getAdapter()).getWrappedAdapter();
	}

	private static String title(BBSListActivity activity, int row) {
		return ((TextView) rows(activity).getView(row, null, null).findViewById(R.id.bbs_title)).getText().toString();
	}

	@Test
	public void listsABoardsTopicsPageByPageInTheChosenOrder() throws Exception {
		for (int i = 0; i < 25; i++) {
			// 25 topics in board 1, sub-board 12; the last argument orders them so that 帖子24 comes
			// first, and only 帖子3 has replies (9).
			Topics.topic(server, 1, 12, "帖子" + i, 1000 + i).put("f_replies", i == 3 ? 9 : 0);
		}
		BBSListActivity activity = open("1", 0);
		// the first answer loads the topics once more: wait for that load's dialog to close too
		TestServer.idleUntil(() -> ((XListView) activity.findViewById(R.id.meun_listView)).getAdapter() != null && rows(activity).getCount() == 20
				&& !ShadowDialog.getLatestDialog().isShowing());
		// A page holds 20 topics, so 帖子24 down to 帖子5 are shown first.
		assertEquals("帖子24", title(activity, 0));
		LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.top_btn_lay);
		// Button 0 is the unfiltered "全部" (all); button 1 is the stored sub-board.
		assertEquals("全部", ((Button) buttons.getChildAt(0)).getText().toString());
		assertEquals("孕早期", ((Button) buttons.getChildAt(1)).getText().toString());

		activity.onLoadMore();
		// The second page holds the remaining 5 topics, making 25.
		TestServer.idleUntil(() -> rows(activity).getCount() == 25);
		activity.onLoadMore();
		activity.onLoadMore();
		// Loading past the last topic ends in an alert dialog reading "已经达到最后一页" (already at the
		// last page).
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("已经达到最后一页", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		activity.findViewById(R.id.bbs_order).performClick();
		RadioGroup order = (RadioGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Choosing the btn_hfsl order reloads from page one sorted by replies, so 帖子3, the only
		// topic with replies, leads.
		order.check(R.id.btn_hfsl);
		TestServer.idleUntil(() -> rows(activity).getCount() == 20 && title(activity, 0).equals("帖子3"));
	}

	@Test
	public void aSubBoardListsItsOwnTopicsAndPostingThereAsksToLogInFirst() throws Exception {
		// One topic in each of two sub-boards of board 1; only sub-board 12 gets a filter button
		// from the setUp data.
		Topics.topic(server, 1, 12, "孕早期的帖子", 1000);
		Topics.topic(server, 1, 11, "备孕的帖子", 1001);
		BBSListActivity activity = open("1", 0);
		TestServer.idleUntil(() -> ((XListView) activity.findViewById(R.id.meun_listView)).getAdapter() != null && rows(activity).getCount() == 2);

		((LinearLayout) activity.findViewById(R.id.top_btn_lay)).getChildAt(1).performClick();
		TestServer.idleUntil(() -> rows(activity).getCount() == 1 && title(activity, 0).equals("孕早期的帖子"));
		// No session was stored, so posting opens the login screen first. It carries the posting
		// screen's class name, the board (cid 1) and the chosen sub-board (eid 12) to continue
		// with.
		activity.findViewById(R.id.top_edit).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(BBSPostingActivity.class.getName(), next.getStringExtra("activity"));
		assertEquals("1", next.getStringExtra("cid"));
		assertEquals("12", next.getStringExtra("eid"));
	}
}
