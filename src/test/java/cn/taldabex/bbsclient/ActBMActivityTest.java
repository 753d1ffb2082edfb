/*
 * Tests signing up for event topic 901 through its detail form. The signUp helper opens the form
 * with the same extras the topic page passes, fills and sends it, then waits for the toast it is
 * told to expect, so both an accepted and a refused sign-up go through it. The test expects
 * exactly one signup row after two attempts.
 */
package cn.taldabex.bbsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import cn.taldabex.TestServer;

import forum.ForumServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActBMActivityTest {

	/** The detail form (type 1) as the topic page's sign-up button opens it, filled in and sent. */
	static ActBMActivity signUp(String expectedToast) throws Exception {
		// Type 1 selects the detail form. The aid is a string while f_type_id is an int, which
		// matches the extras the topic page sends.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActBMActivity.class).putExtra("aid", "901").putExtra("f_type_id", 1);
		ActBMActivity form = Robolectric.buildActivity(ActBMActivity.class, intent).setup().get();
		((EditText) form.findViewById(R.id.bm_phone)).setText("13800138000");
		((EditText) form.findViewById(R.id.bm_bbname)).setText("豆豆");
		((EditText) form.findViewById(R.id.bm_birthday)).setText("2岁");
		((EditText) form.findViewById(R.id.bm_cjrs)).setText("2");
		// The sex and help pickers are each confirmed without moving the wheel, so both keep their
		// first value and are stored as "1".
		form.findViewById(R.id.bm_bbsex).performClick();
		form.findViewById(R.id.button_type_ok).performClick();
		form.findViewById(R.id.bm_help).performClick();
		form.findViewById(R.id.button_type_ok).performClick();
		form.findViewById(R.id.button_ok).performClick();
		// Waiting on the given toast works for either outcome, since both the success and the
		// refusal paths end in a toast.
		TestServer.idleUntil(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
		return form;
	}

	@Test
	public void signsUpForTheEventOnce() throws Exception {
		ForumServer server = TestServer.start();
		Map<String, Object> user = TestServer.loggedIn("豆豆妈");
		assertTrue(signUp("报名成功").isFinishing());
		List<Map<String, Object>> signups = server.data.where("signups", "f_uid", user.get("f_id"));
		assertEquals(1, signups.size());
		// The topic id goes in as a string extra; String.valueOf makes the check work whatever
		// type the server stored.
		assertEquals("901", String.valueOf(signups.get(0).get("f_aid")));
		assertEquals("13800138000", signups.get(0).get("f_phone"));
		assertEquals("1", signups.get(0).get("act_sex"));
		assertEquals("1", signups.get(0).get("act_help"));

		// The second sign-up is refused with a toast, and the row count below confirms nothing was
		// added.
		signUp("您已经报名过了");
		assertEquals(1, server.data.where("signups", "f_uid", user.get("f_id")).size());
	}
}
