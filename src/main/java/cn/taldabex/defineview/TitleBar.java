/*
 * Wraps a title bar that is already part of the activity's layout. It looks up the back icon,
 * title and post button once and forwards the two taps to a TitleBarListener.
 */
package cn.taldabex.defineview;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;

public class TitleBar {
    private Activity activity;
	
	private ImageView leftBackView;
	private TextView titleView;
	private Button postButton;
	
	private TitleBarListener listener;
	
	public void setListener(TitleBarListener listener) {
		this.listener = listener;
	}

	/**
	 * The layout holding left_back, top_title and top_post must already be set on the activity.
	 * setListener must be called before either view is tapped.
	 */
	public TitleBar(Activity activity) {
		this.activity=activity;
		this.leftBackView=(ImageView) this.activity.findViewById(R.id.left_back);
		this.titleView=(TextView)this.activity.findViewById(R.id.top_title);
		this.postButton=(Button) this.activity.findViewById(R.id.top_post);
		
		leftBackView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onBack();
				
			}
		});
		
		postButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onPost();
			}
		});
	}
	
	public void setTitle(String title){
		this.titleView.setText(title);
	}
	
	
	public interface TitleBarListener {
		public void onPost();
		public void onBack();
		
	}
}
