/*
 * Wires a shared top bar. Back finishes the activity, search opens MoreSearchActivity, the edit
 * icon opens UserSignInActivity, and showSignIn reveals a sign-in icon that goes through login
 * when needed. Views are found once under a root view, and the show and hide methods only change
 * visibility.
 */
package cn.taldabex.defineview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.activity.checkgoto.MoreSearchActivity;
import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.activity.user.UserSignInActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.library.NetUtil;

public class TopBar {

	private Activity activity;
	private ImageView editView;
	private TextView titleView;
	private ImageView searchView;
	private ImageView backView;
	private ImageView signInView;
	
	public TopBar(Activity activity){
		// Uses the window's decor view as the root, so the bar's ids are searched across the whole
		// window, including any content already set.
		this(activity, activity.getWindow().getDecorView());
	}

	public TopBar(Activity activity, View root){
		this.activity=activity;
		bindViews(root);
		bindListeners();
	}

	private void bindViews(View root) {
		titleView=(TextView)root.findViewById(R.id.top_title);
		backView=(ImageView)root.findViewById(R.id.top_back);
		editView=(ImageView)root.findViewById(R.id.top_edit);
		searchView=(ImageView)root.findViewById(R.id.top_search);
		signInView=(ImageView)root.findViewById(R.id.top_qiandao);
		
	}
	public void setTitle(String title){
		titleView.setText(title);
	}
	public void showSearch(){
		searchView.setVisibility(View.VISIBLE);
	}
	/**
	 * The sign-in click listener is attached only here, so the icon has no action until this
	 * method is called.
	 */
	public void showSignIn(){
		signInView.setVisibility(View.VISIBLE);
		signInView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				
			    // Login state is checked at the moment of the tap, not when the icon is shown.
			    if (NetUtil.isLoggedIn(activity)) {
					intent.setClass(activity, UserSignInActivity.class);
				} else {
					// 未登录时先登录，登录后跳转到签到页
					intent.putExtra("activity", "cn.taldabex.activity.user.UserSignInActivity");
					intent.setClass(activity, UserLoginActivity.class);
				}
				activity.startActivity(intent);
			}
		});
	}


	private void bindListeners() {
		editView.setImageResource(R.drawable.top_edit_button);
		editView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Intent intent=new Intent();
				intent.setClass(activity, UserSignInActivity.class);
				activity.startActivity(intent);
			}
		});
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		// The search listener is set even while the icon is hidden; showSearch only has to make it
		// visible.
		searchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(activity, MoreSearchActivity.class);
				activity.startActivity(intent);
				
			}
		});
	}
    
	
	public void hideBack(){
		backView.setVisibility(View.GONE);
	}
	public void hideEdit(){
		editView.setVisibility(View.GONE);
	}
	
}
