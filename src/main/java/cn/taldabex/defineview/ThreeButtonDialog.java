/*
 * Title-and-message dialog with cancel, save and confirm buttons whose labels and
 * ThreeButtonCallback come from the constructor. The constructor only stores them. onCreate
 * inflates the layout, copies the text into the views and registers this dialog as the click
 * handler for all three buttons.
 */
package cn.taldabex.defineview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;

public class ThreeButtonDialog extends Dialog implements View.OnClickListener {

	private View rootView; //根视图
	
	private Button cancelButton;
	private Button saveButton;
	private Button confirmButton;
	
	private TextView titleView;
	private TextView messageView;
	
	private String title;
	private String message;
	private String cancelText;
	private String saveText;
	private String confirmText;
	
	private ThreeButtonCallback listener;
	
	/**
	 * The listener is required, since each button tap calls it directly, and each string goes
	 * unchanged to setText in onCreate.
	 */
	public ThreeButtonDialog(Context context,String title,String message,String cancel_t,String save_t,String confirm_t,ThreeButtonCallback listener) {
		 		super(context,R.style.Progress);
		 		this.title=title;
		 		this.message=message;
		 		this.cancelText=cancel_t;
		 		this.saveText=save_t;
		 		this.confirmText=confirm_t;
		 		this.listener=listener;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView=LayoutInflater.from(getContext()).inflate(R.layout.three_btn_dialog_view, null);
		setContentView(rootView);
		cancelButton=(Button)rootView.findViewById(R.id.btn_cancel);
		saveButton=(Button)rootView.findViewById(R.id.btn_save);
		confirmButton=(Button)rootView.findViewById(R.id.btn_conflrm);
		
		titleView=(TextView)rootView.findViewById(R.id.text_c_title);
		messageView=(TextView)rootView.findViewById(R.id.text_c_msg);
		
		cancelButton.setText(cancelText);
		saveButton.setText(saveText);
		confirmButton.setText(confirmText);
		
		titleView.setText(title);
		messageView.setText(message);
		
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		
		
	}

	@Override
	public void onClick(View v) {
		// Views are matched by id, so btn_conflrm must be the id used in the layout as well as
		// here and in onCreate. Each branch notifies the callback first and then cancels, so any
		// one tap closes the dialog.
		switch(v.getId()){
		case R.id.btn_cancel:
			listener.onCancel();
			cancel();
			break;
		case R.id.btn_save:
			listener.onSave();
			cancel();
			break;
		case R.id.btn_conflrm:
			listener.onConfirm();
			cancel();
			break;
		}
		
	}

	
	public interface ThreeButtonCallback {
		 public  void onConfirm();
		 public void onSave();
		 public void onCancel();
	 }

}
