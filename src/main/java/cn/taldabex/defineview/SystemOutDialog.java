/*
 * Three-choice dialog whose message, button labels and SystemOutCallback are all fixed at
 * construction. onCreate inflates the layout and copies the stored text into the views. A tap on
 * any of the three buttons reports the choice to the callback and then cancels the dialog.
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

public class SystemOutDialog extends Dialog implements View.OnClickListener {

	private View rootView; //根视图
	
	private Button smallButton;
	private Button outButton;
	private Button cancelButton;
	private SystemOutCallback listener;
	private TextView textView;
	private String text;
	private String smallText;
	private String outText;
	private String cancelText;
	
	/**
	 * Nothing is inflated here; the strings are only kept until onCreate runs on first show. The
	 * listener must not be null, because every button tap calls it.
	 */
	public SystemOutDialog(Context context,String text,String smallText,String outText,String cancelText,SystemOutCallback listener) {
		 		super(context,R.style.Progress);
		 		this.text=text;
		 		this.smallText=smallText;
		 		this.outText=outText;
		 		this.cancelText=cancelText;
		 		this.listener=listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView=LayoutInflater.from(getContext()).inflate(R.layout.dialog_systemout_layout, null);
		setContentView(rootView);
		smallButton=(Button)rootView.findViewById(R.id.btn_small);
		outButton=(Button)rootView.findViewById(R.id.btn_out);
		cancelButton=(Button)rootView.findViewById(R.id.btn_cancel);
		textView=(TextView)rootView.findViewById(R.id.tx);
		smallButton.setText(smallText);
		outButton.setText(outText);
		cancelButton.setText(cancelText);
		textView.setText(text);
		smallButton.setOnClickListener(this);
		outButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	
		
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.btn_small:
			// The callback runs before cancel(), so it still sees the dialog as showing.
			listener.onSmall();
			cancel();
			break;
		case R.id.btn_out:
			listener.onOut();
			cancel();
			break;
		case R.id.btn_cancel:
			listener.onCancel();
			cancel();
			break;
		}
		
	}
	
	public interface SystemOutCallback {
		 public  void onOut();
		 public void onSmall();
		 public void onCancel();
	 }

}
