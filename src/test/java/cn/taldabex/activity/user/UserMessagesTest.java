/*
 * Robolectric test of a private letter and its reply between two accounts on the local test
 * server. The second loggedIn call leaves 豆豆爸爸 as the app's session, so he writes the letter.
 * signIn later switches the stored session to the other user without restarting the server.
 * messages opens the message lists screen on a tab page through TabPages, and row renders one
 * adapter cell as "sender: content".
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.ConfirmDialog;
import cn.taldabex.library.UserDataStore;

import forum.ForumServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserMessagesTest {

	@Test
	public void letterReachesTheOtherAccountWhoReadsAndAnswersIt() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> mum = TestServer.loggedIn("小雨妈妈");
		Map<String, Object> dad = TestServer.loggedIn("豆豆爸爸");
		Intent write = new Intent().putExtra("acepter", "小雨妈妈").putExtra("acepterid", String.valueOf(mum.get("f_id")));
		Activity post = Robolectric.buildActivity(UserMsgBoxPostActivity.class, write).setup().get();
		((EditText) post.findViewById(R.id.editText_title)).setText("周末聚会");
		((EditText) post.findViewById(R.id.editText_info)).setText("一起去公园吗？");
		post.findViewById(R.id.Button_fs).performClick();
		TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		// Page 1 lists sent letters and shows the recipient in the row; page 0, the inbox, shows
		// the sender.
		assertEquals("小雨妈妈: 一起去公园吗？", row(messages(1), 1, 1));

		signIn(server, mum);
		Activity lists = messages(0);
		assertEquals("豆豆爸爸: 一起去公园吗？", row(lists, 0, 1));
		ListView inbox = TabPages.list(lists, 0, R.id.meun_listView);
		inbox.performItemClick(inbox, 1, 0);
		// The letter thread screen is built from the intent that the list screen started when the
		// inbox row was clicked.
		Activity thread = Robolectric.buildActivity(cn.taldabex.bbsclient.UserMsgBoxListActivity.class, shadowOf(lists).getNextStartedActivity()).setup().get();
		ListView letters = (ListView) thread.findViewById(R.id.meun_listView);
		TestServer.idleUntil(() -> letters.getAdapter() != null && letters.getAdapter().getCount() == 3);
		assertEquals("周末聚会", ((TextView) thread.findViewById(R.id.tv_news_title)).getText().toString());
		thread.findViewById(R.id.Button_hf).performClick();
		Activity answer = Robolectric.buildActivity(cn.taldabex.bbsclient.UserMsgBoxHfActivity.class, shadowOf(thread).getNextStartedActivity()).setup().get();
		// The reply screen is addressed back to the letter's sender.
		assertEquals("收件人：豆豆爸爸", ((EditText) answer.findViewById(R.id.editText_name)).getText().toString());
		((EditText) answer.findViewById(R.id.editText_info)).setText("好呀");
		answer.findViewById(R.id.Button_hf).performClick();
		TestServer.idleUntil(() -> answer.isFinishing());

		signIn(server, dad);
		assertEquals("小雨妈妈: 好呀", row(messages(0), 0, 1));
		// The stored reply carries the original letter's subject.
		assertEquals("周末聚会", server.data.find("letters", "f_content", "好呀").get("f_subject"));
	}

	static Activity messages(int page) throws Exception {
		Activity lists = Robolectric.buildActivity(UserMessageListsActivity.class).setup().get();
		TabPages.list(lists, page, R.id.meun_listView);
		return lists;
	}

	static String row(Activity lists, int page, int position) throws Exception {
		ListView list = TabPages.list(lists, page, R.id.meun_listView);
		View cell = list.getAdapter().getView(position, null, list);
		return ((TextView) cell.findViewById(R.id.msg_sendName)).getText() + ": " + ((TextView) cell.findViewById(R.id.msg_content)).getText();
	}

	static void signIn(ForumServer server, Map<String, Object> user) {
		// The server creates a session for the user. Its sid, uid, code and btime are written into
		// UserDataStore, and the stored uid is what AppUtils.isLoggedIn checks.
		Map<String, Object> session = server.data.login(user);
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		for (String key : new String[] { "sid", "uid", "code", "btime" }) {
			// putString takes the value first and the key second.
			store.putString(String.valueOf(session.get(key)), key);
		}
	}
}
