/*
 * Checks two dialogs inside a bare Robolectric activity. ConfirmDialog shows its message, passes
 * confirm and cancel clicks to its ConfirmListener and closes on confirm. SetPasswordDialog hands
 * the text of both password fields to its listener when its sure button is clicked.
 */
package cn.taldabex.defineview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

	@Test
	public void buttonsReachTheCallerCallbackAndCloseTheDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The listener appends to this list, so the order of its entries records the order of the
		// callbacks.
		final List<String> calls = new ArrayList<String>();
		ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
			public void onConfirm() {
				calls.add("confirm");
			}

			public void onCancel() {
				calls.add("cancel");
			}
		};
		ConfirmDialog dialog = new ConfirmDialog(activity, "提示", "确定删除吗？", "取消", "确定", false, listener);
		dialog.show();
		assertEquals("确定删除吗？", ((TextView) dialog.findViewById(R.id.text_c_msg)).getText().toString());
		((Button) dialog.findViewById(R.id.btn_conflrm)).performClick();
		assertFalse(dialog.isShowing());

		// A second dialog is needed for the cancel click, because confirm has already closed the
		// first one.
		ConfirmDialog second = new ConfirmDialog(activity, "提示", "确定删除吗？", "取消", "确定", false, listener);
		second.show();
		((Button) second.findViewById(R.id.btn_cancel)).performClick();
		// Only the two clicks reach the listener, in click order; closing the first dialog adds no
		// cancel call of its own.
		assertEquals("[confirm, cancel]", calls.toString());
	}

	@Test
	public void passwordDialogHandsBothEntriesToItsListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> entered = new ArrayList<String>();
		SetPasswordDialog dialog = new SetPasswordDialog(activity, new SetPasswordDialog.OnPasswordSetListener() {
			public void onPasswordSet(String inputPassword, String surePassword) {
				// Joining with a slash keeps both values and their order in one string.
				entered.add(inputPassword + "/" + surePassword);
			}
		});
		dialog.show();
		((TextView) dialog.findViewById(R.id.newpwd)).setText("secret1");
		((TextView) dialog.findViewById(R.id.surepwd)).setText("secret2");
		dialog.findViewById(R.id.sure).performClick();
		// The two entries differ, and the listener is still called with both exactly as typed.
		assertEquals("[secret1/secret2]", entered.toString());
	}
}
