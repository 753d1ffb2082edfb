/*
 * Shows an exit-editing confirmation as an overlay on top of the activity's own content rather
 * than as a Dialog. The constructor builds the three-button layout, wires cancel, save and confirm
 * to an EditExitListener, and sets a fixed title and message. show and hide only change the
 * overlay's visibility.
 */
package cn.taldabex.defineview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;

/**
 * 编辑器3按钮框
 * @ClassName: EditExitConfirmBox
 */
public class EditExitConfirmBox {
	private View rootView; //根视图
	private EditExitListener listener;

	public EditExitConfirmBox(Activity activity, String cancel_t, String save_t, String confirm_t) {
		rootView=LayoutInflater.from(activity).inflate(R.layout.confirm_box_three_btn, null);
		// addContentView stacks the overlay above the existing content at full size, so it is
		// already on screen when the constructor returns; call hide() to keep it out of sight
		// until needed.
		activity.addContentView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// 拦截点击，避免穿透到下层视图
		((RelativeLayout)activity.findViewById(R.id.confirm_box_lay)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		// The buttons are found through the activity, so their ids must not clash with other views
		// in the window. Each handler calls the listener directly, so setListener must be called
		// before the first tap.
		Button btn_cancel = (Button)activity.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onCancel();
			}
		});
		Button btn_save = (Button)activity.findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onSave();
			}
		});
		Button btn_confirm = (Button)activity.findViewById(R.id.btn_conflrm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onConfirm();
			}
		});
		TextView title= (TextView)activity.findViewById(R.id.text_c_title);
		TextView msg= (TextView)activity.findViewById(R.id.text_c_msg);
		title.setText("提示");
		msg.setText("你确定要退出编辑吗？");
	}


	public void show(){
		rootView.setVisibility(View.VISIBLE);
	}

	public void hide(){
		rootView.setVisibility(View.GONE);
	}

	public void setListener(EditExitListener listener) {
		this.listener = listener;
	}

	public interface EditExitListener {
		public void onConfirm();
		public void onSave();
		public void onCancel();
	}
}
