/*
 * Shows a centred dialog with a text field prefilled from initialText, plus sure and cancel
 * buttons. onCreate builds the view and routes both buttons to onClick. onClick reports either the
 * typed text or the cancellation to UrlInputListener and then closes the dialog.
 */
package cn.taldabex.defineview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.taldabex.bbsclient.R;

public class UrlInputDialog extends Dialog implements View.OnClickListener {
	private Context dialogContext;
	private UrlInputListener callback;
	private View contentView;
	private EditText editText;
	private String initialText;

	public UrlInputDialog(Context context, UrlInputListener callback, String initialText) {
		super(context, R.style.Progress);
		// Outside touches are ignored, so the dialog closes through its buttons or the back key.
		setCanceledOnTouchOutside(false);
		this.dialogContext = context;
		this.callback = callback;
		this.initialText = initialText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception while building the view is printed and swallowed, so the dialog still
		// shows even if setup stopped part way.
		try {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			contentView = inflater.inflate(R.layout.dialog_activity_layout, null);
			setContentView(contentView);
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			attributes.gravity = Gravity.CENTER;//设置对话框位置为屏幕居中
			((Button) (contentView.findViewById(R.id.sure))).setOnClickListener(this);
			((Button) (contentView.findViewById(R.id.cancel))).setOnClickListener(this);
			editText = ((EditText) (contentView.findViewById(R.id.edit_post)));
			editText.setText(initialText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Each branch calls the listener before cancel(), so the listener runs while the dialog is
		// still open. onCancel is reached only from the cancel button, not from the back key.
		switch (v.getId()) {
			case R.id.cancel:
				callback.onCancel();
				cancel();
				break;
			case R.id.sure:
				callback.onConfirm(editText.getText().toString());
				cancel();
				break;
		}
	}

	public interface UrlInputListener {
		void onConfirm(String s);

		void onCancel();
	}

}
