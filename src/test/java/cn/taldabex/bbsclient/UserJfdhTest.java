/*
 * Tests the points-gift screens against the test forum server: the paged gift list, the order
 * form, the gift detail and the user's order records. setUp starts a fresh server and logs in a
 * user before each test, and tests that need points add them first. Loading is asynchronous
 * throughout, so each step polls with TestServer.idleUntil. gifts() returns null until a list has
 * an adapter, so those polls can begin before loading finishes.
 */
package cn.taldabex.bbsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;

import forum.Data;
import forum.ForumServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserJfdhTest {
	private ForumServer server;
	private Map<String, Object> user;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		user = TestServer.loggedIn("豆豆妈");
	}

	@Test
	public void theOldListPagesAndChecksAGiftBeforeTheForm() throws Exception {
		// 150 points are enough to order gift 1. The order test below expects 50 of them left
		// afterwards.
		server.data.addPoints(user, 150, "每日签到");
		UserJfdh list = Robolectric.buildActivity(UserJfdh.class).setup().get();
		// The first page shows 8 rows and one load-more brings the count to 9. A further load-more
		// reports the last page in a dialog instead of fetching.
		TestServer.idleUntil(() -> gifts(list) != null && gifts(list).getAdapter().getCount() == 8);
		list.onLoadMore();
		TestServer.idleUntil(() -> gifts(list).getAdapter().getCount() == 9);
		list.onLoadMore();
		assertEquals("已经达到最后一页", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ListView gifts = gifts(list);
		// The row at position 1 is gift 1. Its button starts the form only after the server
		// answers, and it carries the gift's id and name.
		gifts.getAdapter().getView(1, null, gifts).findViewById(R.id.btn_jfdh).performClick();
		TestServer.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals("1", send.getStringExtra("f_id"));
		assertEquals("宝宝纯棉口水巾（3条装）", send.getStringExtra("f_name"));
	}

	@Test
	public void theOldFormSendsTheApplication() throws Exception {
		server.data.addPoints(user, 150, "每日签到");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserJfdhSend.class).putExtra("f_id", "1").putExtra("f_name", "口水巾");
		Activity form = Robolectric.buildActivity(UserJfdhSend.class, intent).setup().get();
		assertEquals("您要兑换的礼品：口水巾", ((TextView) form.findViewById(R.id.action_title)).getText().toString());
		String[] values = { "王芳", "13800000000", "100020", "北京市朝阳区1号" };
		int[] fields = { R.id.aName, R.id.aPhone, R.id.aCode, R.id.aAdd };
		for (int i = 0; i < fields.length; i++) {
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
		// All four address fields are filled but the remark is empty, so the form refuses on the
		// device with a toast.
		form.findViewById(R.id.btn_jfhd_b).performClick();
		assertEquals("备注不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) form.findViewById(R.id.aMark)).setText("工作日送货");
		form.findViewById(R.id.btn_jfhd_b).performClick();
		TestServer.idleUntil(() -> ShadowToast.getTextOfLatestToast().equals("申请成功，我们将尽快处理申请！"));
		Map<String, Object> record = server.data.table("giftrecords").get(0);
		assertEquals("工作日送货", record.get("f_mark"));
		assertEquals("100020", record.get("f_zip"));
		// The order stores the remark and zip, and the user's points drop from 150 to 50.
		assertEquals(50, user.get("f_fortune"));
	}

	@Test
	public void theOldDetailRefusesTooFewPoints() throws Exception {
		// No points were added, so the detail's order button must stop at the not-enough-points
		// toast and open nothing.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserJfdhInfo.class).putExtra("f_id", "2");
		Activity info = Robolectric.buildActivity(UserJfdhInfo.class, intent).setup().get();
		// The title fills in only once the detail has loaded, so the button is not clicked before
		// that.
		TestServer.idleUntil(() -> ((TextView) info.findViewById(R.id.action_title)).length() > 0);
		info.findViewById(R.id.btn_jfdh).performClick();
		TestServer.idleUntil(() -> "您的积分不足".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void theOldRecordsApplyAgainAndCancel() throws Exception {
		Map<String, Object> gift = server.data.find("gifts", "f_id", 1);
		int stock = Data.number(gift.get("f_storage"));
		// Seeds a refused order (flag 2) and a pending one (flag 0); the pending one gets the
		// larger timestamp.
		Map<String, Object> refused = server.data.insert("giftrecords", Data.row("f_uid", user.get("f_id"), "f_gid", 1,
				"f_name", "口水巾", "f_fortune", 100, "f_flag", "2", "f_timefield", Data.now()));
		Map<String, Object> pending = server.data.insert("giftrecords", Data.row("f_uid", user.get("f_id"), "f_gid", 1,
				"f_name", "口水巾", "f_fortune", 100, "f_flag", "0", "f_timefield", Data.now() + 1));
		UserMyDH records = Robolectric.buildActivity(UserMyDH.class).setup().get();
		// Two records give 4 rows here. The test expects the newer pending record at position 1
		// and the refused one at position 2.
		TestServer.idleUntil(() -> gifts(records) != null && gifts(records).getAdapter().getCount() == 4);

		ListView list = gifts(records);
		// Applying again resets the refused record's flag to 0.
		list.getAdapter().getView(2, null, list).findViewById(R.id.btn_zcsq).performClick();
		TestServer.idleUntil(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", refused.get("f_flag"));

		// The cancel shows the same toast text, so the earlier toast is cleared first; otherwise
		// the wait would end at once.
		ShadowToast.reset();
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_qx).performClick();
		TestServer.idleUntil(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Cancelling deletes the pending record, returns its 100 points and puts one unit back
		// into the gift's stock.
		assertNull(server.data.find("giftrecords", "f_id", pending.get("f_id")));
		assertEquals(100, user.get("f_fortune"));
		assertEquals(stock + 1, Data.number(gift.get("f_storage")));
	}

	/**
	 * Returns null while the list has no adapter, so wait conditions can call it before the first
	 * load.
	 */
	private static ListView gifts(Activity list) {
		ListView gifts = (ListView) list.findViewById(R.id.meun_listView);
		return gifts.getAdapter() == null ? null : gifts;
	}
}
