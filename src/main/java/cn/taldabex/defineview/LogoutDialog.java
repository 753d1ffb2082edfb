/*
 * Logout confirmation dialog. Text set through the chained setters is kept in fields and copied
 * into the views. The confirm button logs the user out through AlibcLogin, and the other button
 * only closes the dialog.
 */
package cn.taldabex.defineview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.taldabex.bbsclient.R;

import com.ali.auth.third.login.callback.LogoutCallback;
import com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin;

public class LogoutDialog extends Dialog implements View.OnClickListener {

	private View rootView; //根视图
	
	private Button goodButton;
	private Button refuseButton;
	private TextView titleView;
	private TextView contentView;
	
	/**
	 * These fields hold text given before onCreate has found the views, so the setters work
	 * whether they are called before or after show.
	 */
	private String title;
	private String content;
	private String goodText;
	private String refuseText;
	
	private Activity activity;
	public LogoutDialog(Activity activity) {
		super(activity, R.style.Progress);
		this.activity=activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView=LayoutInflater.from(activity).inflate(R.layout.diaog_good_comment, null);
		setContentView(rootView);
		goodButton=(Button)rootView.findViewById(R.id.good_bt);
		refuseButton=(Button)rootView.findViewById(R.id.refuse_bt);
		titleView=(TextView)rootView.findViewById(R.id.tx_title);
		contentView=(TextView)rootView.findViewById(R.id.tx_content);
		// Replays the stored text now that the views exist; a null value leaves the layout's own
		// text in place.
		setTitle(title);
		setContent(content);
		setGoodText(goodText);
		setRefuseText(refuseText);
		goodButton.setOnClickListener(this);
		refuseButton.setOnClickListener(this);
		
	}
	public LogoutDialog setTitle(String title){
		this.title=title;
		// Before onCreate titleView is null, so the value is only stored. The three setters below
		// follow the same pattern.
		if(titleView!=null&&this.title!=null){
			titleView.setText(this.title);
		}
		
		return this;
	}
	public LogoutDialog setContent(String content){
		this.content=content;
		if(contentView!=null&&this.content!=null){
			contentView.setText(this.content);
		}
		
		return this;
	}
	
	public LogoutDialog setGoodText(String goodText){
		this.goodText=goodText;
		if(goodButton!=null&&this.goodText!=null){
			goodButton.setText(this.goodText);
		}
		return this;
	}
	
	public LogoutDialog setRefuseText(String refuseText){
		this.refuseText=refuseText;
		if(refuseButton!=null&&this.refuseText!=null){
			refuseButton.setText(this.refuseText);
		}
		return this;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.good_bt:
			// The dialog closes first, and the logout then runs asynchronously. Its result is
			// reported only as a toast, and a failure appends the code and message directly: code
			// 5 with message "x" shows the failure text followed by "5x".
			cancel();
			AlibcLogin alibcLogin = AlibcLogin.getInstance();
			alibcLogin.logout(activity, new LogoutCallback() {
                @Override
                public void onSuccess() {
                    Toast.makeText(activity,"退出登录成功", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int code, String msg) {
                    Toast.makeText(activity,"退出登录失败 "+code+msg, Toast.LENGTH_SHORT).show();
                }
            });
			break;
		case R.id.refuse_bt:
			cancel();
			break;
		}
		
	}

}
