/*
 * Shows one of two panels: a logged-out panel with login, register, points-purchase and feedback
 * buttons, or a user center whose header sits inside a pull-to-refresh list and is filled from a
 * "GetUserInfoByUid" response. refreshContent picks the panel by login state. initUserCenter binds
 * the header views and starts UserInfoTask, whose onPostExecute writes the returned sid, uid,
 * code, btime and profile sections into UserDataStore and fills the views. A broadcast receiver on
 * action "cn.taldabex.bbsclient" reads the "msg" extra to rebuild the center, reload the avatar,
 * or run MessageTask for messages and sign-in status. Both tasks share loginRetried, so a rejected
 * session clears credentials and opens login at most once per fragment.
 */
package cn.taldabex.bbsclient.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.activity.user.SettingActivitySCJ;
import cn.taldabex.activity.user.UserDynamicActivity;
import cn.taldabex.activity.user.UserEditActivity;
import cn.taldabex.activity.user.UserFocusAndFans;
import cn.taldabex.activity.user.UserIntegral;
import cn.taldabex.activity.user.UserIntegralBuy;
import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.activity.user.UserMessageListsActivity;
import cn.taldabex.activity.user.UserMyTopic;
import cn.taldabex.activity.user.UserRegActivity;
import cn.taldabex.activity.user.UserSignInActivity;
import cn.taldabex.activity.user.UserSystemMsgListActivity;
import cn.taldabex.bbsclient.MainActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.SettingFK;
import cn.taldabex.bbsclient.UserMyHD;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.library.widget.CircleImage.MyCircleImageView;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.AlbumFileHelper;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends Fragment implements XListView.IXListViewListener { 

	/**
	 * Overwritten with the fragment whose view was created most recently; nothing in this class
	 * clears it.
	 */
	public static UserFragment instance = null;
	private XListView listView;
	/**
	 * Time of the last accepted refresh; onRefresh compares against it to ignore pulls within 5000
	 * ms.
	 */
	private long lastRefreshTime;
	/**
	 * Formatted form of lastRefreshTime; onRefresh shows the previous value before replacing it,
	 * so the list displays when the prior refresh happened.
	 */
	private String refreshTimeText;
	/**
	 * Starts at 0 and is set to 1 by the first failed response in either task; after that,
	 * failures neither clear the session nor redirect, and nothing here sets it back to 0.
	 */
	private int loginRetried = 0 ;

	private MessageReceiver receiver;
	/**
	 * Taken from MainActivity.mainInstance, not from the host passed to the fragment; every
	 * intent, store, dialog and receiver registration below uses it.
	 */
	private Activity activity;
	private LayoutInflater inflater;
	private View rootView;
	/**
	 * Inflated once and kept, so later initUserCenter calls from broadcasts reuse it instead of
	 * adding another header to the list.
	 */
	private View headerView;
	private ViewGroup container; 
	private String userId;
	private TextView nickName;
	private TextView rangeName;
	private TextView msgDesc;
	private TextView signDesc;
	private TextView birthdayText;
	private TextView pointsText;
	private TextView systemMsgNew;
	private String avatarUrl;
	private MyCircleImageView avatarView;
	/**
	 * Written by MessageTask on its background thread and read in its onPostExecute; null until a
	 * "signcheck" post returns.
	 */
	private JSONObject signInfo;
	private TextView levelNum;
	private View nicknameLayout;
	private ImageView signNewIcon;
	/**
	 * Read from the activity's intent; when true, the top bar with the back button is made
	 * visible.
	 */
	private boolean isTop;


	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		instance = this;

		// MainActivity.mainInstance must already be set when the view is created, since getIntent
		// is called on it right below.
		activity = MainActivity.mainInstance;
		rootView= inflater.inflate(R.layout.user_main, container,false);

		isTop = activity.getIntent().getBooleanExtra("isTop", false);

		new UserDataStore(activity).getString("uid");
		this.inflater = inflater;
		this.container = container;
		// Runs only after rootView is inflated, because both panel builders look up their views
		// inside it.
		refreshContent();

		// Paired with unregisterReceiver in onDestroy.
		registerReceiver();
		return rootView;
	}

	/**
	 * Chooses the panel from AppUtils.isLoggedIn on every call, so calling it again after a
	 * login-state change switches the view.
	 */
	public void refreshContent() {
		if(AppUtils.isLoggedIn(activity)){
			showUserCenter();
		}else{
			showLoggedOutView();
		}
	}

	/**
	 * Hides the user center and reattaches all four click listeners on each call, replacing any
	 * set before.
	 */
	private void showLoggedOutView() {
		RelativeLayout rLayout_noLogin = (RelativeLayout) rootView.findViewById(R.id.rLayout_noLogin);
		RelativeLayout rLayout_usercenter = (RelativeLayout) rootView.findViewById(R.id.rLayout_usercenter);
		rLayout_noLogin.setVisibility(View.VISIBLE);
		rLayout_usercenter.setVisibility(View.GONE);

		Button btn_login = (Button) rootView.findViewById(R.id.login);
		Button btn_regis = (Button) rootView.findViewById(R.id.regis);
		RelativeLayout rl_jifen = (RelativeLayout) rootView.findViewById(R.id.rl_jifen);
		RelativeLayout rl_idea = (RelativeLayout) rootView.findViewById(R.id.rl_idea);

		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppUtils.openActivity(activity, UserLoginActivity.class);
			}
		});

		btn_regis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openActivity(activity, UserRegActivity.class);
			}
		});

		// The points row opens the purchase screen even without a login.
		rl_jifen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, UserIntegralBuy.class);
				startActivity(intent);
			}
		});

		rl_idea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(activity, SettingFK.class));
			}
		});
	}

	/**
	 * Called after a rejected session in either task and when the receiver gets "login".
	 */
	public void jumpToLogin(){
		AppUtils.openActivity(activity, UserLoginActivity.class);
	}

	public void showUserCenter(){
		initUserCenter();
	}

	/**
	 * Steps run in a fixed order: toggle the panels, configure the list, add the header once, bind
	 * the header fields, then start UserInfoTask. Without a network no task runs, and the header
	 * keeps whatever text it already shows.
	 */
	public void initUserCenter(){

		RelativeLayout rLayout_noLogin = (RelativeLayout) rootView.findViewById(R.id.rLayout_noLogin);
		RelativeLayout rLayout_usercenter = (RelativeLayout) rootView.findViewById(R.id.rLayout_usercenter);
		rLayout_noLogin.setVisibility(View.GONE);
		rLayout_usercenter.setVisibility(View.VISIBLE);

		listView = (XListView) rootView.findViewById(R.id.xlistview);
		setupListView(listView);

		// Registered before any load so a pull on the list reaches onRefresh.
		listView.setXListViewListener(this);
		if(headerView==null){
			headerView = LayoutInflater.from(activity).inflate(R.layout.user_center_view, null);
			listView.addHeaderView(headerView);
			// A null adapter leaves the list showing only the header; the header is added first
			// because older ListView versions reject addHeaderView after setAdapter.
			listView.setAdapter(null);
		}

		// Looked up in headerView because these fields live in the header layout; since the header
		// is reused, the same view objects come back on each call.
		nickName = (TextView) headerView.findViewById(R.id.nick_name);
		rangeName = (TextView) headerView.findViewById(R.id.range_name);
		birthdayText = (TextView) headerView.findViewById(R.id.birthday);
		avatarView = (MyCircleImageView) headerView.findViewById(R.id.user_imgicon);

		pointsText = (TextView) headerView.findViewById(R.id.ll_jifen_textdescrip);

		msgDesc = (TextView) headerView.findViewById(R.id.rl_msg_textdescrip);
		signDesc = (TextView) headerView.findViewById(R.id.ll_qiandao_textdescrip);

		signNewIcon = (ImageView) headerView.findViewById(R.id.ll_qiandao_new);
		systemMsgNew = (TextView) headerView.findViewById(R.id.rl_sysmsg_new);
		levelNum = (TextView) headerView.findViewById(R.id.range_num);
		nicknameLayout = headerView.findViewById(R.id.ll_nickname);

		// UserInfoTask writes into the fields bound above, so they have to be assigned before it
		// executes.
		if (AppUtils.isNetworkAvailable(activity)) {   
			new UserInfoTask().execute("");  
		} 

		RelativeLayout layout_top = (RelativeLayout) rootView.findViewById(R.id.layout_top);
		if(isTop){
			layout_top.setVisibility(View.VISIBLE);
		}

		ImageView backView = (ImageView) rootView.findViewById(R.id.button_go_back);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});

		RelativeLayout rl_user_center = (RelativeLayout) rootView.findViewById(R.id.rl_user_center);
		RelativeLayout ll_qiandao = (RelativeLayout) rootView.findViewById(R.id.ll_qiandao);
		RelativeLayout ll_jifen_top = (RelativeLayout) rootView.findViewById(R.id.ll_jifen);
		// This points row is in the header and opens the purchase screen, while ll_jifen_top opens
		// the points detail screen with userId.
		RelativeLayout ll_jifen = (RelativeLayout) headerView.findViewById(R.id.rl_jifen); 
		RelativeLayout rl_sysmsg = (RelativeLayout) rootView.findViewById(R.id.rl_sysmsg); 
		RelativeLayout rl_dongtai = (RelativeLayout) rootView.findViewById(R.id.rl_dongtai); 
		RelativeLayout rl_invitation = (RelativeLayout) rootView.findViewById(R.id.rl_invitation);
		RelativeLayout rl_activities = (RelativeLayout) rootView.findViewById(R.id.rl_activities);
		RelativeLayout rl_collect = (RelativeLayout) rootView.findViewById(R.id.rl_collect);
		RelativeLayout rl_guanzhufensi = (RelativeLayout) rootView.findViewById(R.id.rl_guanzhufensi);
		RelativeLayout rl_msg = (RelativeLayout) rootView.findViewById(R.id.rl_msg);
		RelativeLayout rl_idea = (RelativeLayout) rootView.findViewById(R.id.rl_idea);//意见反馈

		rl_user_center.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(activity, UserEditActivity.class));
			}
		});

		ll_qiandao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sign-in state comes from the badge that UserInfoTask sets: GONE when the
				// server's "isview" was 0 gives the "already signed in today" toast; any other
				// state opens the sign-in screen. Before the first response the badge keeps its
				// layout default.
				if(signNewIcon.getVisibility()==View.GONE){
					AppUtils.showToast(activity, "您今天已经签到过了!");
				}else{
					startActivity(new Intent(activity, UserSignInActivity.class));
				}
			}
		});

		ll_jifen_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, UserIntegral.class);
				// userId is set only by a successful UserInfoTask; before that, null is passed.
				intent.putExtra("userid", userId);
				startActivity(intent);
			}
		});

		ll_jifen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, UserIntegralBuy.class);
				startActivity(intent);
			}
		});

		rl_sysmsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();

				// Login is checked again at tap time. When logged out, the login screen gets the
				// system-message activity's class name in the "activity" extra.
				if (AppUtils.isLoggedIn(activity)) {
					intent.setClass(activity, UserSystemMsgListActivity.class);
				}else{
					intent.putExtra("activity", "cn.taldabex.activity.user.UserSystemMsgListActivity");
					intent.setClass(activity, UserLoginActivity.class);
				}
				activity.startActivity(intent);
			}
		});

		rl_dongtai.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(activity, UserDynamicActivity.class));
			}
		});

		rl_invitation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, UserMyTopic.class);
				startActivity(intent);
			}
		});

		rl_activities.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(activity, UserMyHD.class));
			}
		});

		rl_collect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(activity, SettingActivitySCJ.class));
			}
		});

		rl_guanzhufensi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(activity, UserFocusAndFans.class));
			}
		});

		rl_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(activity, UserMessageListsActivity.class));
			}
		});

		rl_idea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(activity, SettingFK.class));
			}
		});
	}

	/**
	 * Disables load-more, enables pull-to-refresh and stamps the current time, so a pull within 5
	 * s of opening the center only stops the spinner.
	 */
	private void setupListView(XListView listView){ 
		listView.setDividerHeight(0);  
		listView.setPullLoadEnable(false); // 关闭底部的加载更多  
		listView.setPullRefreshEnable(true); // 设置顶部可以下拉刷新  

		lastRefreshTime = System.currentTimeMillis();  
		refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);  
		listView.setRefreshTime(refreshTimeText);  
	}  

	/**
	 * Does nothing until initUserCenter has bound the badge. A positive count is shown as text,
	 * for example 3 becomes "3"; zero or a negative count hides it.
	 */
	public void setSystemMsgCount(int num){
		if(systemMsgNew!=null){
			if(num>0){
				systemMsgNew.setVisibility(View.VISIBLE);
				systemMsgNew.setText(""+num);
			}else{
				systemMsgNew.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Listens for a single action; MessageReceiver tells the messages apart by their "msg" extra.
	 */
	public void registerReceiver() {  
		receiver = new MessageReceiver();  
		IntentFilter filter = new IntentFilter();  
		filter.addAction("cn.taldabex.bbsclient");  
		AppUtils.registerAppReceiver(activity, receiver, filter);   
	}  

	/**
	 * The null check covers onDestroy running before registerReceiver assigned a receiver.
	 */
	public void unregisterReceiver(){  
		if(receiver!=null)  
			activity.unregisterReceiver(receiver);  
	}  

	public void updateAvatar() {
		// Cuts the text between the last "/" and the last four characters, for example
		// "img/abc123.jpg" becomes "abc123" and then "album/abc123" is loaded. This needs
		// avatarUrl from a successful UserInfoTask that is at least four characters after the
		// slash.
		String avatarId = avatarUrl.substring(avatarUrl.lastIndexOf("/")+1, avatarUrl.length()-4);//头像文件名，不含路径和扩展名
		new AlbumFileHelper(activity).loadImage("album/"+avatarId);
	}

	public void setAvatarBitmap(Bitmap bitmap) {
		// Ignored until initUserCenter has bound avatarView.
		if(avatarView!=null){
			avatarView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onResume() {  
		super.onResume();  
		// Baidu mobstat page tracking, reported against the main activity and paired with onPause.
		StatService.onResume(activity);
	}  

	@Override
	public void onPause() {  
		super.onPause();  
		StatService.onPause(activity);
	} 


	@Override  
	public void onDestroy() {  
		super.onDestroy();  
		unregisterReceiver();
	}  

	@Override
	public void onRefresh() {
		// Throttle: with lastRefreshTime at t=0, a pull at t=3000 only stops the spinner, while a
		// pull at t=6000 updates the stamps and reloads. The spinner is also stopped in
		// UserInfoTask.onPostExecute.
		if ((System.currentTimeMillis() - lastRefreshTime) < 5000) {  
			listView.stopRefresh();  
		} else {  
			listView.setRefreshTime(refreshTimeText);  
			lastRefreshTime = System.currentTimeMillis();  
			refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);  
			if (AppUtils.isNetworkAvailable(activity)) {  
				new UserInfoTask().execute("");  
			}  
		}  
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * doInBackground posts the stored session fields; onPostExecute runs on the UI thread and uses
	 * the response saved in userInfoJson, not the return value.
	 */
	private class UserInfoTask extends AsyncTask<String, Integer, String> {

		JSONObject userInfoJson,userInfo,babyJson,contactJson,configJson;
		private LoadingDialog loadingDialog;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// 关闭加载动画  
			AppUtils.dismissLoadingDialog(loadingDialog);  

			// 通知XListView加载完毕  
			listView.stopRefresh();  

			// A null response, which is what remains after a caught exception, leaves the views
			// untouched, but the dialog is dismissed and the refresh is stopped first in every
			// case.
			if(userInfoJson !=null){
				int error = userInfoJson.optInt("error");
				if(error==0){
					//重置sid, uid, code, btime 
					UserDataStore userDataStore = new UserDataStore(activity);
					// UserDataStore.putString takes the value first and the key second; the
					// server's new session values replace the stored ones.
					userDataStore.putString(userInfoJson.optString("sid"), "sid");
					userDataStore.putString(userInfoJson.optString("uid"), "uid");
					userDataStore.putString(userInfoJson.optString("code"), "code");
					userDataStore.putString(userInfoJson.optString("btime"), "btime");

					nicknameLayout.setVisibility(View.VISIBLE);
					userInfo = userInfoJson.optJSONObject("userinfo");
					userId = userInfo.optString("f_user_id");
					babyJson = userInfoJson.optJSONObject("baby");
					contactJson = userInfoJson.optJSONObject("contact");
					configJson = userInfoJson.optJSONObject("userconfig");
					userDataStore.putJsonObject(userInfo, "userinfo");
					userDataStore.putJsonObject(babyJson, "baby");
					userDataStore.putJsonObject(contactJson, "contact");
					userDataStore.putJsonObject(configJson, "userconfig");

					nickName.setText(userInfo.optString("f_loginname"));
					rangeName.setText(userInfo.optString("f_level"));
					levelNum.setText("LV."+userInfo.optString("f_level_num"));
					birthdayText.setText("预产期："+userInfo.optString("f_babybirth"));

					avatarUrl = userInfo.optString("f_avatar");
					// optString yields "" for a missing key, so the image loader runs only when an
					// avatar URL was returned.
					if(avatarUrl.length()!=0){
						AppUtils.displayImage(activity, avatarUrl, avatarView,null, 0);
					}

					pointsText.setText(userInfo.optString("f_fortune"));

					//签到信息返回值
					JSONObject signJson = userInfoJson.optJSONObject("sign");
					signDesc.setText(signJson.optString("text"));
					// Only "isview" equal to 0 hides the badge, and the sign-in click handler
					// above reads that visibility.
					if(signJson.optInt("isview")==0){
						signNewIcon.setVisibility(View.GONE);
					}else{
						signNewIcon.setVisibility(View.VISIBLE);
					}

					// 消息提醒
					JSONObject msgJson = userInfoJson.optJSONObject("msg");
					setSystemMsgCount(msgJson.optInt("system"));
					msgDesc.setText(msgJson.optString("message"));
				}else{
					// Only the first failure clears the four session fields and opens login. The
					// empty uid also stops "messageNum" broadcasts from starting MessageTask.
					if(loginRetried==0){
						loginRetried = 1;
						UserDataStore userDataStore = new UserDataStore(activity);
						userDataStore.putString("", "sid");
						userDataStore.putString("", "uid");
						userDataStore.putString("", "code");
						userDataStore.putString("", "btime");
						jumpToLogin();
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Created before the background work and dismissed at the start of onPostExecute.
			loadingDialog =AppUtils.createLoadingDialog(activity);//返回动画，默认提示内容
		}

		@Override
		protected String doInBackground(String... params) {
			ApiClient apiClient = new ApiClient(activity);
			try {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);  

				UserDataStore userDataStore = new UserDataStore(activity);
				reqEntity.addPart("userid", new StringBody(userDataStore.getString("uid")));              
				reqEntity.addPart("sid", new StringBody(userDataStore.getString("sid")));
				reqEntity.addPart("code", new StringBody(userDataStore.getString("code")));
				reqEntity.addPart("btime", new StringBody(userDataStore.getString("btime")));

				reqEntity.addPart("sid", new StringBody(userDataStore.getString("sid")));
				reqEntity.addPart("code", new StringBody(userDataStore.getString("code")));
				reqEntity.addPart("btime", new StringBody(userDataStore.getString("btime")));

				// On a ClientProtocolException, JSONException or IOException the trace is printed
				// and userInfoJson stays null; the method returns null either way.
				userInfoJson = apiClient.post("GetUserInfoByUid", reqEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * "login" shows the logged-out panel and opens login. "region" and "loginOK" broadcast
	 * "province" and rebuild the center. "userInfoUpdata" rebuilds it, "headfaceUpdate" reloads
	 * the avatar, and "messageNum" fetches messages.
	 */
	class MessageReceiver extends BroadcastReceiver {  
		public MessageReceiver(){  

		}  
		@Override  
		public void onReceive(Context context, Intent intent) {  
			if(intent.getExtras().getString("msg").equals("login")){
				showLoggedOutView();
				jumpToLogin();
			}

			if(intent.getExtras().getString("msg").equals("region")){

				Intent provinceIntent = new Intent();
				// The "province" broadcast uses the same action this receiver listens for, but no
				// branch here matches "province".
				provinceIntent.setAction("cn.taldabex.bbsclient");  
				provinceIntent.putExtra("msg", "province");  
				activity.sendBroadcast(provinceIntent);

				showUserCenter();
			}

			//登录成功后通知
			if(intent.getExtras().getString("msg").equals("loginOK")){

				Intent provinceIntent = new Intent();
				provinceIntent.setAction("cn.taldabex.bbsclient");  
				provinceIntent.putExtra("msg", "province");  
				activity.sendBroadcast(provinceIntent);

				showUserCenter();
			}

			if(intent.getExtras().getString("msg").equals("userInfoUpdata")){
				showUserCenter();
			}

			if(intent.getExtras().getString("msg").equals("headfaceUpdate")){
				updateAvatar();
			}

			//消息的条数 
			if(intent.getExtras().getString("msg").equals("messageNum")){
				if (AppUtils.isNetworkAvailable(activity)) {
					// An empty stored uid, as left by a rejected session, skips the fetch.
					if(!(new UserDataStore(activity).getString("uid")).equals("")){
						new MessageTask().execute("");
					}
				}
			}
		}
	}

	/**
	 * Posts the same request entity to "GetMyMessages" and then "signcheck", keeping the results
	 * in messageJson and the fragment's signInfo.
	 */
	private class MessageTask extends AsyncTask<String, Integer, String> {
		JSONObject messageJson;
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			if(messageJson!=null){
				try {
					int error = messageJson.getInt("error");
					// With no signcheck result, signError is 0. getInt throws when "error" is
					// missing, and the catch below then skips every remaining update.
					int signError = signInfo != null ? signInfo.getInt("error") : 0;
					// Same session rotation and one-time logout as UserInfoTask, and it shares the
					// same loginRetried flag.
					if(error==0){
						//重置sid, uid, code, btime
						UserDataStore userDataStore = new UserDataStore(activity);
						userDataStore.putString(messageJson.optString("sid"), "sid");
						userDataStore.putString(messageJson.optString("uid"), "uid");
						userDataStore.putString(messageJson.optString("code"), "code");
						userDataStore.putString(messageJson.optString("btime"), "btime");

						msgDesc.setText(messageJson.optString("message"));
					}else{
						if(loginRetried==0){
							loginRetried = 1;
							UserDataStore userDataStore = new UserDataStore(activity);
							userDataStore.putString("", "sid");
							userDataStore.putString("", "uid");
							userDataStore.putString("", "code");
							userDataStore.putString("", "btime");
							jumpToLogin();
						}
					}
					// Checked whatever the messages error was, so a failed sign check shows its
					// dialog even after a logout.
					if (signError!=0){
						AppUtils.showMessageDialog(activity, "您不可以签到哦！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			ApiClient apiClient = new ApiClient(activity);
			try {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);  

				UserDataStore userDataStore = new UserDataStore(activity);
				reqEntity.addPart("userid", new StringBody(userDataStore.getString("uid")));              
				reqEntity.addPart("sid", new StringBody(userDataStore.getString("sid")));
				reqEntity.addPart("code", new StringBody(userDataStore.getString("code")));
				reqEntity.addPart("btime", new StringBody(userDataStore.getString("btime")));

				reqEntity.addPart("sid", new StringBody(userDataStore.getString("sid")));

				messageJson = apiClient.post("GetMyMessages", reqEntity);
				// Runs only if the messages post did not throw; otherwise signInfo keeps its
				// earlier value, which onPostExecute then reads.
				signInfo = apiClient.post("signcheck", reqEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
}
