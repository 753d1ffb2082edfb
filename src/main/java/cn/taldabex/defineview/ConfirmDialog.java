/*
 * Builds a confirmation dialog from the confirm_box layout, with a title, a message, up to two
 * buttons and an optional listener. The constructor only stores the values. onCreate inflates the
 * layout, makes this dialog the click handler for both buttons and fills in the stored text. A
 * button click reports to the listener first and then cancels the dialog.
 */
package cn.taldabex.defineview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

	private View rootView; //根视图
	
	private Button cancelButton;
	private Button confirmButton;
	private TextView titleView;
	private TextView messageView;
	private RelativeLayout layout;

	private String title;
	private String message;
	private ConfirmListener listener;
	/**
	 * When true, onCreate swaps the two buttons' background drawables.
	 */
	private boolean confirmRight;
	/**
	 * A null label hides the matching button rather than showing it empty, and confirmText works
	 * the same way.
	 */
	private String cancelText;
	private String confirmText;
	
	public ConfirmDialog(Context context,String title,String message,String cancelText,String confirmText,boolean confirmRight,ConfirmListener listener) {
		 		super(context,R.style.Progress);
		 		this.cancelText=cancelText;
		 		this.confirmText=confirmText;
		 		this.title=title;
		 		this.message=message;
		         this.listener=listener;
		 		 this.confirmRight=confirmRight;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception while building the views is printed and onCreate returns, so views after
		// the failing step stay unset.
		try{
		rootView=LayoutInflater.from(getContext()).inflate(R.layout.confirm_box, null);
		setContentView(rootView);
		layout = (RelativeLayout) rootView.findViewById(R.id.confirm_box_lay);
		// Colour 0 is fully transparent, which clears the layout's background.
		layout.setBackgroundColor(0);
		titleView=(TextView)rootView.findViewById(R.id.text_c_title);
		messageView=(TextView)rootView.findViewById(R.id.text_c_msg);
		
		cancelButton=(Button)rootView.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		confirmButton=(Button)rootView.findViewById(R.id.btn_conflrm);
		confirmButton.setOnClickListener(this);
		
		if(confirmRight){
			cancelButton.setBackgroundResource(R.drawable.btn_sure_dialog_shape);
			confirmButton.setBackgroundResource(R.drawable.btn_cancel_dialogshape);
		}else{
			cancelButton.setBackgroundResource(R.drawable.btn_cancel_dialogshape);
			confirmButton.setBackgroundResource(R.drawable.btn_sure_dialog_shape);
		}
		// If both labels are null, neither button is shown.
		if(cancelText==null){
			cancelButton.setVisibility(View.GONE);
		}else{
			cancelButton.setText(cancelText);
		}
		if(confirmText==null){
			confirmButton.setVisibility(View.GONE);
		}else{
			confirmButton.setText(confirmText);
		}

		titleView.setText(title);
		messageView.setText(message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_cancel:
			// The listener may be null, and then a click only closes the dialog.
			if(listener!=null){
				listener.onCancel();
			}
			
			// Called after the callback, so the listener runs while the dialog is still showing.
			cancel();
			break;
		case R.id.btn_conflrm:
			if(listener!=null){
				listener.onConfirm();
			}
			
			cancel();
			break;
		}
		
	}
	@Override
	public void cancel(){
		super.cancel();
	}
	
	@Override
	public void show(){
		super.show();
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
	}
	
	 /**
	  * Exactly one of these methods fires for each button click.
	  */
	 public interface ConfirmListener {
		 public  void onConfirm();
		 public void onCancel();
	 }

}
