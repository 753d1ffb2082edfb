/*
 * Covers the three profile editing screens: personal details chosen on wheel pickers, baby details
 * with an expired session, and contact details with an empty field refused. Each screen is built
 * from a JSON extra, edited, and sent. The test then waits for the screen to finish and checks the
 * fields the server wrote onto the logged-in user's map.
 */
package cn.taldabex.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.ConfirmDialog;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.WheelView;

import forum.ForumServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

	@Test
	public void profileKeepsTheSexBirthdayProvinceAndCityPickedOnTheWheels() throws Exception {
		TestServer.start();
		Map<String, Object> user = TestServer.loggedIn("小雨妈妈");
		// Province and city start at 0 and sex at "1", so every value asserted later was changed
		// by the pickers.
		String info = "{\"f_name\":\"小雨\",\"f_sex\":\"1\",\"f_birth\":\"1990-05-06\",\"f_province\":0,\"f_city\":0,\"f_hide_city\":0,\"f_status\":\"4\"}";
		final Activity activity = Robolectric.buildActivity(UserChangeInfo.class, new Intent().putExtra("userinfo", info)).setup().get();
		// A single wheel view serves the province, city and sex pickers; the field it fills
		// depends on which edit field opened it.
		WheelView wheel = (WheelView) activity.findViewById(R.id.wheelView);
		activity.findViewById(R.id.edit_province).performClick();
		// Wheel positions 1 and 2 are saved as province 3 and city 106, so the screen maps
		// positions to stored values instead of saving the index.
		wheel.setCurrentItem(1);
		activity.findViewById(R.id.button_type_ok).performClick();
		activity.findViewById(R.id.edit_city).performClick();
		wheel.setCurrentItem(2);
		activity.findViewById(R.id.button_type_ok).performClick();
		activity.findViewById(R.id.edit_sex).performClick();
		// Sex is chosen without pressing ok, yet the field already shows the choice. Wheel
		// position 0 is later saved as sex "2".
		wheel.setCurrentItem(0);
		assertEquals("上海 浦东新区 男", text(activity, R.id.edit_province) + " " + text(activity, R.id.edit_city) + " " + text(activity, R.id.edit_sex));

		activity.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(() -> activity.isFinishing());
		// The user map holds what the server stored. The birthday and name come back unchanged
		// from the JSON extra.
		assertEquals("3 106 2 1990-05-06 小雨", user.get("f_province") + " " + user.get("f_city") + " " + user.get("f_sex") + " " + user.get("f_birth") + " " + user.get("f_name"));
	}

	@Test
	public void babyDetailsAreKeptAndAnOldSessionIsRefused() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> user = TestServer.loggedIn("豆豆妈");
		// The baby's name and note start empty and the sex starts as "G", so the saved values come
		// from the typed fields.
		String baby = "{\"f_babybirth\":\"2015-3-8\",\"f_baby\":{\"name\":\"\",\"sex\":\"G\",\"note\":\"\"}}";
		final Activity activity = Robolectric.buildActivity(UserChangeBBInfo.class, new Intent().putExtra("baby", baby)).setup().get();
		((EditText) activity.findViewById(R.id.edit_bbname)).setText("豆豆");
		((EditText) activity.findViewById(R.id.edit_note)).setText("爱笑");
		// Focusing the sex field opens the picker, and ok keeps the "G" value, which is shown as
		// 女. trim is needed because the shown text is padded.
		activity.findViewById(R.id.edit_sex).requestFocus();
		activity.findViewById(R.id.button_type_ok).performClick();
		assertEquals("女", text(activity, R.id.edit_sex).trim());
		activity.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(() -> activity.isFinishing());
		// The empty name and note in the nested baby object are replaced by the typed text, while
		// sex keeps "G".
		assertEquals("{f_babybirth=2015-3-8, f_baby={name=豆豆, sex=G, note=爱笑}}", String.valueOf(user.get("baby")));
		assertEquals("2015-3-8", user.get("f_babybirth"));

		// A new server login for the same user leaves the client's stored session outdated, and
		// the next send must be refused.
		server.data.login(user);
		Activity again = Robolectric.buildActivity(UserChangeBBInfo.class, new Intent().putExtra("baby", baby)).setup().get();
		again.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		assertEquals("登录已失效，请重新登录", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_c_msg)).getText().toString());
		// After the expired-session dialog, the screen stays open so nothing typed is lost.
		assertFalse(again.isFinishing());
	}

	@Test
	public void contactIsKeptAndAnEmptyFieldIsRefused() throws Exception {
		TestServer.start();
		Map<String, Object> user = TestServer.loggedIn("联系人");
		// The stored contact supplies the name, even though the extra passed on the next line is
		// an empty JSON object.
		new UserDataStore(RuntimeEnvironment.getApplication()).putJsonObject(new JSONObject("{\"f_name\":\"张三\",\"f_address\":\"\",\"f_phone\":\"\",\"f_qq\":\"\"}"), "contact");
		final Activity activity = Robolectric.buildActivity(UserChangeLink.class, new Intent().putExtra("contact", "{}")).setup().get();
		assertEquals("张三", text(activity, R.id.edit_name));
		((EditText) activity.findViewById(R.id.edit_address)).setText("北京市东城区");
		((EditText) activity.findViewById(R.id.edit_phone)).setText("13800000000");
		activity.findViewById(R.id.btn_send).performClick();
		// The empty QQ field is refused with a toast right away, with no server call, which is why
		// no wait is needed before the assertion.
		assertEquals("QQ不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.edit_qq)).setText("12345");
		activity.findViewById(R.id.btn_send).performClick();
		TestServer.idleUntil(() -> activity.isFinishing());
		// f_msn is saved as an empty value even though the screen never set it.
		assertEquals("{f_name=张三, f_address=北京市东城区, f_phone=13800000000, f_qq=12345, f_msn=}", String.valueOf(user.get("contact")));

	}

	static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}
