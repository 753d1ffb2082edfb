/*
 * Drives the event sign-up form against the stub forum server. A new phone number first gets an
 * SMS code, a wrong code is refused, and the code stored on the server completes the sign-up. A
 * second sign-up with the same number is refused for the same event but accepted at once for
 * another event. open builds and fills the form, send submits it and waits for the dialog message,
 * and the server's signups and signup_codes tables are checked directly.
 */
package cn.taldabex.framework.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.taldabex.TestServer;
import cn.taldabex.bbsclient.R;

import forum.ForumServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityViewInfoRegTest {

	/**
	 * Builds the form for event aid, waits until the event title has loaded, then fills the fixed
	 * fields and the given phone.
	 */
	static ActivityViewInfoReg open(String aid, String phone) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityViewInfoReg.class).putExtra("aid", aid);
		ActivityViewInfoReg form = Robolectric.buildActivity(ActivityViewInfoReg.class, intent).setup().get();
		TestServer.idleUntil(() -> ((TextView) form.findViewById(R.id.activity_title)).getText().length() > 0);
		((EditText) form.findViewById(R.id.bbname)).setText("李妈妈");
		((EditText) form.findViewById(R.id.expected)).setText("2024-10-01");
		((EditText) form.findViewById(R.id.address)).setText("北京市朝阳区");
		EditText phoneInput = (EditText) form.findViewById(R.id.phone);
		phoneInput.setText(phone);
		// The phone field is made the focused view, as if the user had just typed into it.
		shadowOf(form).setCurrentFocus(phoneInput);
		return form;
	}

	static void send(ActivityViewInfoReg form, String expectedMessage) throws Exception {
		form.findViewById(R.id.send_sys).performClick();
		// Waits until the latest dialog has a message view whose text equals expectedMessage; a
		// dialog with any other text does not satisfy the wait.
		TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_c_msg) != null
				&& expectedMessage.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_c_msg)).getText().toString()));
	}

	@Test
	public void aNewPhoneSignsUpWithTheSmsCodeAKnownOneAtOnce() throws Exception {
		ForumServer server = TestServer.start();
		ActivityViewInfoReg form = open("901", "13900001111");
		assertEquals("北京亲子绘本阅读会", ((TextView) form.findViewById(R.id.activity_title)).getText().toString());
		send(form, "验证码已发送到您的手机，请填写验证码完成报名！");
		EditText code = (EditText) form.findViewById(R.id.code);
		assertEquals(View.VISIBLE, code.getVisibility());
		// Sends a value that is not the stored code, to get the error reply.
		code.setText("000000x");
		send(form, "验证码错误");
		// The right code is read from the server's signup_codes row for this phone.
		code.setText(String.valueOf(server.data.find("signup_codes", "f_phone", "13900001111").get("f_code")));
		send(form, "手机认证和活动报名成功!");
		Map<String, Object> signup = server.data.find("signups", "f_phone", "13900001111");
		assertEquals("901", String.valueOf(signup.get("f_aid")));
		assertEquals("李妈妈", signup.get("f_name"));

		// A fresh form for the same event and phone is refused; for event 903 the same phone signs
		// up without a code, which leaves two signups rows for it.
		send(open("901", "13900001111"), "该手机号已经报名");
		send(open("903", "13900001111"), "您已经报名成功，请等待通知！");
		assertEquals(2, server.data.where("signups", "f_phone", "13900001111").size());
	}
}
