/*
 * Exercises the points screens against the test server. setUp logs in one user before each test,
 * and addPoints seeds that user's balance and history. The tests cover the balance, level and
 * ledger on UserIntegral, and the gift shop with a gift's detail page. They also cover an exchange
 * that takes points and stock, the hidden form when points or stock fall short, and exchange
 * records whose receipt can be confirmed once. Rows are compared by running together every
 * TextView under them, so checks use contains rather than exact matches.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;

import forum.Data;
import forum.ForumServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserIntegralTest {
	private ForumServer server;
	private Map<String, Object> user;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		user = TestServer.loggedIn("小米妈妈");
	}

	@Test
	public void myPointsShowTheBalanceLevelAndHistory() throws Exception {
		// 5 + 60 gives the balance of 65 awaited below.
		server.data.addPoints(user, 5, "每日签到");
		server.data.addPoints(user, 60, "发表主题");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserIntegral.class).putExtra("userid", String.valueOf(user.get("f_id")));
		Activity activity = Robolectric.buildActivity(UserIntegral.class, intent).setup().get();
		TestServer.idleUntil(() -> text(activity, R.id.integral_count).equals("65"));
		assertEquals("小米妈妈", text(activity, R.id.nick_name));
		ListView notices = (ListView) activity.findViewById(R.id.listview);
		// Row 0 of the notice list shows the level for that 65-point balance.
		assertTrue(row(notices, 0).contains("LV.2 初来乍到"));

		activity.findViewById(R.id.title_detail).performClick();
		// The ledger list exists only after the switch, so the wait checks for the view before its
		// count.
		TestServer.idleUntil(() -> activity.findViewById(R.id.xlistview) != null && ((ListView) activity.findViewById(R.id.xlistview)).getCount() == 4);
		ListView ledger = (ListView) activity.findViewById(R.id.xlistview);
		// Entries come newest first: the 60 points at row 1, then the 5 at row 2, each as its
		// reason followed by the amount.
		assertTrue(row(ledger, 1).contains("发表主题60"));
		assertTrue(row(ledger, 2).contains("每日签到5"));
	}

	@Test
	public void theShopListsGiftsAndOpensOneWithItsRules() throws Exception {
		Activity shop = Robolectric.buildActivity(UserIntegralBuy.class).setup().get();
		ListView gifts = (ListView) shop.findViewById(R.id.xlistview);
		TestServer.idleUntil(() -> gifts.getAdapter().getCount() == 5);
		View firstRow = gifts.getAdapter().getView(1, null, gifts);
		assertTrue(row(gifts, 1).contains("宝宝纯棉口水巾"));
		// rl_right on the first gift opens its detail with id 2, while the shop's web view shows
		// the rules loaded from HTML data.
		firstRow.findViewById(R.id.rl_right).performClick();
		Intent opened = shadowOf(shop).getNextStartedActivity();
		assertEquals("2", opened.getStringExtra("id"));
		assertTrue(shadowOf((WebView) shop.findViewById(R.id.webView_info)).getLastLoadDataWithBaseURL().data.contains("兑换规则"));

		Activity detail = Robolectric.buildActivity(UserIntegralGiftDetailActivity.class, opened).setup().get();
		TestServer.idleUntil(() -> text(detail, R.id.f_name).length() > 0);
		assertEquals("儿童绘本《猜猜我有多爱你》", text(detail, R.id.f_name));
		assertEquals("剩余数量：10个", text(detail, R.id.f_storage));
		detail.findViewById(R.id.btn_buy).performClick();
		// Buying from the detail page passes the same id on as f_id.
		assertEquals("2", shadowOf(detail).getNextStartedActivity().getStringExtra("f_id"));
	}

	@Test
	public void exchangingAGiftTakesThePointsAndTheStock() throws Exception {
		// 300 points for gift 1. Afterwards the balance is 200 and the last ledger entry is -100,
		// so this gift costs 100 points; its stock drops by one to 19.
		server.data.addPoints(user, 300, "发表主题");
		Activity buy = buyScreen("1");
		TestServer.idleUntil(() -> text(buy, R.id.p_fortune).contains("300"));
		// With the receiver fields empty, submitting only shows a toast.
		buy.findViewById(R.id.post).performClick();
		TestServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请填写收货人、电话和地址", ShadowToast.getTextOfLatestToast());

		((EditText) buy.findViewById(R.id.edit_name)).setText("王芳");
		((EditText) buy.findViewById(R.id.edit_phone)).setText("13800000000");
		((EditText) buy.findViewById(R.id.edit_address)).setText("北京市朝阳区1号");
		buy.findViewById(R.id.post).performClick();
		// The confirmation is recognised by a latest dialog that has the text_c_msg view.
		TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_c_msg) != null);
		assertEquals("兑换申请已提交，我们将尽快处理！", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_c_msg)).getText().toString());
		assertEquals(200, user.get("f_fortune"));
		assertEquals(19, server.data.find("gifts", "f_id", 1).get("f_storage"));
		Map<String, Object> record = server.data.table("giftrecords").get(0);
		assertEquals("王芳", record.get("f_uname"));
		// A new record starts with f_flag 0.
		assertEquals("0", record.get("f_flag"));
		List<Map<String, Object>> ledger = server.data.where("jifen", "f_uid", user.get("f_id"));
		assertEquals(-100, ledger.get(ledger.size() - 1).get("f_score"));
	}

	@Test
	public void tooFewPointsOrNoStockLeaveNoForm() throws Exception {
		// 120 points are too few for gift 2, so the refusal view shows and the form stays hidden.
		server.data.addPoints(user, 120, "发表主题");
		Activity poor = buyScreen("2");
		TestServer.idleUntil(() -> text(poor, R.id.f_name).length() > 0);
		assertEquals(View.VISIBLE, poor.findViewById(R.id.cantexchange).getVisibility());
		assertEquals(View.GONE, poor.findViewById(R.id.canexchange).getVisibility());

		// Gift 7's stock is set to 0 straight in the server data before its screen loads; the user
		// still has 120 points, and the form stays hidden.
		server.data.find("gifts", "f_id", 7).put("f_storage", 0);
		Activity soldOut = buyScreen("7");
		TestServer.idleUntil(() -> text(soldOut, R.id.f_name).length() > 0);
		assertEquals(View.GONE, soldOut.findViewById(R.id.canexchange).getVisibility());
	}

	@Test
	public void recordsShowTheirStateAndReceiptIsConfirmedOnce() throws Exception {
		server.data.addPoints(user, 300, "发表主题");
		// The record is seeded with f_flag 4, which the list shows with the state text checked
		// below and which leaves the receipt open to confirm.
		Map<String, Object> record = server.data.insert("giftrecords", Data.row("f_uid", user.get("f_id"), "f_gid", 2, "f_name", "儿童绘本", "f_fortune", 200,
				"f_prestige", 0, "f_is_deduct", "0", "f_uname", "王芳", "f_phone", "13800000000", "f_address", "北京", "f_flag", "4", "f_timefield", Data.now()));
		Activity shop = Robolectric.buildActivity(UserIntegralBuy.class).setup().get();
		((ViewGroup) shop.findViewById(R.id.tabs_container)).getChildAt(2).performClick();
		TestServer.idleUntil(() -> recordList(shop) != null && recordList(shop).getAdapter().getCount() == 3);
		ListView records = recordList(shop);
		assertTrue(row(records, 1).contains("发货中"));
		// The view passed is null, so the listener works from the position and passes the record's
		// flag on.
		records.performItemClick(null, 1, 1);
		Intent opened = shadowOf(shop).getNextStartedActivity();
		assertEquals("4", opened.getStringExtra("f_flag"));

		Activity first = Robolectric.buildActivity(UserIntegralExDetailActivity.class, opened).setup().get();
		// Both detail screens load the same record before either confirms, so the second still
		// offers the button after the first one has confirmed.
		Activity stale = Robolectric.buildActivity(UserIntegralExDetailActivity.class, opened).setup().get();
		TestServer.idleUntil(() -> text(first, R.id.f_uname).equals("收货人：王芳") && text(stale, R.id.f_uname).length() > 0);
		confirm(first);
		TestServer.idleUntil(() -> first.findViewById(R.id.sure_toget).getVisibility() == View.GONE);
		// Confirming moves f_flag from 4 to 1.
		assertEquals("1", record.get("f_flag"));
		confirm(stale);
		// The second confirmation is refused by the server with a toast instead.
		TestServer.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("该兑换记录兑换成功"));
	}

	/**
	 * Presses the receipt button, then the dialog's btn_cancel, which here carries out the
	 * confirmation, as the flag change shows.
	 */
	private static void confirm(Activity detail) {
		detail.findViewById(R.id.sure_toget).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
	}

	private static ListView recordList(Activity shop) {
		// Fragments of a FragmentPagerAdapter are tagged android:switcher:<pager id>:<position>,
		// so this finds page 2. It returns null until that page and its view exist.
		Fragment page = ((FragmentActivity) shop).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		return page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.xlistview);
	}

	private static Activity buyScreen(String giftId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserIntegralBuyGiftActivity.class).putExtra("f_id", giftId);
		return Robolectric.buildActivity(UserIntegralBuyGiftActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the list's row at the position (headers counted), run together. */
	private static String row(ListView list, int position) {
		return texts(list.getAdapter().getView(position, null, list));
	}

	/**
	 * A depth-first walk: a TextView returns its text, a ViewGroup joins its children's texts in
	 * order, and any other view gives an empty string. A row with a reason TextView and an amount
	 * TextView yields the reason directly followed by the number, as the ledger checks expect.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}
}
