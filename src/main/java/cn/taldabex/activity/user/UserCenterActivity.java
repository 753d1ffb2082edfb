/*
 * Builds the user center screen: when the user is logged in, it shows a pull-to-refresh list whose
 * header is the profile panel, then fills that panel from a background POST to "GetUserInfoByUid";
 * otherwise it shows the logged-out layout. A broadcast receiver for the action
 * "cn.taldabex.bbsclient" reacts to the "msg" extra by rebuilding the screen, saving avatar data
 * or fetching messages. Both background tasks read and refresh the session values uid, sid, code
 * and btime in UserDataStore. On a server error they clear those values and open the login screen,
 * at most once per instance through loginRetryCount.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.activity.checkgoto.MoreSearchActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.SettingFK;
import cn.taldabex.bbsclient.UserMyHD;
import cn.taldabex.defineview.MyCircleImageView;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.SystemOutDialog;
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

/**
 * Implements the XListView listener so pull-to-refresh reaches onRefresh; pull-up loading is
 * turned off in setupListView.
 */
public class UserCenterActivity extends Activity implements XListView.IXListViewListener{

	private MyCircleImageView avatarView;
	private TextView nickNameView; 
	private TextView jifenView;
	private TextView systemMsgNewView; 

	private TextView rangeNameView; 
	private TextView birthdayView;
	private Activity activity;
	private XListView listView;
	private LoginReceiver loginReceiver;
	private String userId; // 登录用户的ID
	/**
	 * Starts at 0 and becomes 1 on the first failed session response from either task, so later
	 * failures no longer clear the session or reopen login.
	 */
	private int loginRetryCount = 0;
	/**
	 * Time in milliseconds of the last accepted refresh; onRefresh ignores pulls made within 5000
	 * ms of it.
	 */
	private long lastRefreshTime;
	/**
	 * Formatted form of lastRefreshTime, shown in the list's refresh header.
	 */
	private String refreshTimeText;

	private TextView msgDescripView;
	private ImageView signNewIcon;
	/**
	 * Holds the response of the "signcheck" request made by MessageTask.
	 */
	private JSONObject signCheckJson;
	private TextView signTextView;
	private TextView rangeNumView;
	/**
	 * Set from "f_avatar" in handleUserInfo; saveHeadface builds an album directory name from it.
	 */
	private String avatarUrl;
	/**
	 * Hidden until a user-info load succeeds, then made visible.
	 */
	private View nicknameLayout;
	
	// 为true时显示顶部返回栏
	private boolean isTop;
	
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static UserCenterActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		instance = this;
		// Defaults to false when the extra is absent; initViews uses it to decide whether to show
		// the top bar.
		isTop = activity.getIntent().getBooleanExtra("isTop", false);
		
		// Picks the layout before the receiver is registered, so broadcasts handled later always
		// find a content view.
		refreshByLoginState();
		// 注册登录、登出广播（以刷新用户中心界面）
		registerLoginReceiver();
	}


	/**
	 * Dispatches clicks by the clicked view's id, and most cases just open another screen; an
	 * unknown id does nothing.
	 */
	public void AllTouch(View view) {

		switch (view.getId()) {
			case R.id.rl_activities:							 // 我的活动
				startActivity(new Intent(this, UserMyHD.class));
				break;
			case R.id.rl_jifen:								 // 积分广场
				startActivity(new Intent(activity, UserIntegralBuy.class));
				break;
			case R.id.rl_guanzhufensi:						 // 关注粉丝
				startActivity(new Intent(this, UserFocusAndFans.class));
				break;
			case R.id.rl_dongtai:							 // 我的动态
				startActivity(new Intent(this, UserDynamicActivity.class));
				break;
			case R.id.rl_msg:								 // 消息管理
				startActivity(new Intent(this, UserMessageListsActivity.class));			
				break;
			case R.id.rl_sysmsg:							 // 系统消息
				Intent intent = new Intent();
				// When logged out, opens login instead and passes the target screen's class name
				// in the "activity" extra.
				if (AppUtils.isLoggedIn(activity)) {
					intent.setClass(activity, UserSystemMsgListActivity.class);
				} else {
					intent.putExtra("activity", "cn.taldabex.activity.user.UserSystemMsgListActivity");
					intent.setClass(activity, UserLoginActivity.class);
				}
				activity.startActivity(intent);
				break;	
			case R.id.rl_idea: {
				startActivity(new Intent(this, SettingFK.class));
				break;
			}
			case R.id.ll_qiandao: {
				// GONE on the sign icon means the last user-info response had "isview" 0, and this
				// is taken to mean the user has already signed in today.
				if (signNewIcon.getVisibility() == View.GONE) {
					AppUtils.showToast(activity, "您今天已经签到过了!");
					break;
				}
				else {
					startActivity(new Intent(this, UserSignInActivity.class));
					break;
				}
			}
			case R.id.top_search:							 // 搜索
				AppUtils.openActivity(activity, MoreSearchActivity.class);
				break;
			case R.id.ll_jifen:  							 // 积分
				Intent intentJiFen = new Intent(this, UserIntegral.class);
				// userId is null until a user-info request has succeeded.
				intentJiFen.putExtra("userid", userId);
				startActivity(intentJiFen);
				break;
			case R.id.rl_user_center:						 // 头像个人信息
				startActivity(new Intent(this, UserEditActivity.class));
				break;
			case R.id.rl_invitation:						 // 帖子
				startActivity(new Intent(this, UserMyTopic.class));
				break;
			case R.id.rl_collect:							   // 收藏
				startActivity(new Intent(activity, SettingActivitySCJ.class));
				break;
			// 登录
			case R.id.login: {
				AppUtils.openActivity(activity, UserLoginActivity.class);
				break;
			}
			// 注册
			case R.id.regis: {	    
				AppUtils.openActivity(activity, UserRegActivity.class);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Each call replaces the whole content view, so a logged-in rebuild also creates a new list
	 * and starts a new fetch.
	 */
	public void refreshByLoginState() {
		if (AppUtils.isLoggedIn(activity)) {
			// 登录状态
			loadUserCenter();
		} else {
			// 未登录状态
			showUnloginView();
		}
	}
	
	private void showUnloginView() {
		setContentView(R.layout.user_mine_unlogin);
	}
	
	/**
	 * 进行页面跳转,进入到登录页面
	 */
	public void gotoLogin() {
		AppUtils.openActivity(activity, UserLoginActivity.class);
	}
	
	/**
	 * 加载登陆后的用户信息
	 */
	public void loadUserCenter() {
		initViews();
	}
	
	/**
	 * Sets up the logged-in layout, adds the profile header to the list, looks up the header's
	 * views, then starts the user-info fetch.
	 */
	public void initViews() {
		setContentView(R.layout.user_center_listview);
		
		listView = (XListView) findViewById(R.id.xlistview);
		setupListView(listView);

		listView.setXListViewListener(this);
		// 把个人中心的view加入到Header中
		View view = LayoutInflater.from(this).inflate(R.layout.user_center_view, null);
		// The header is added before the adapter is set, because older ListView versions reject
		// addHeaderView after setAdapter.
		listView.addHeaderView(view);
		listView.setAdapter(null);
		
		
		nickNameView = (TextView) findViewById(R.id.nick_name);
		rangeNameView = (TextView) findViewById(R.id.range_name);
		birthdayView = (TextView) findViewById(R.id.birthday);
		avatarView = (MyCircleImageView) findViewById(R.id.user_imgicon);
		jifenView =  (TextView)findViewById(R.id.ll_jifen_textdescrip);
		msgDescripView =  (TextView)findViewById(R.id.rl_msg_textdescrip);
		signTextView =  (TextView)findViewById(R.id.ll_qiandao_textdescrip);
		signNewIcon =  (ImageView)findViewById(R.id.ll_qiandao_new);
		systemMsgNewView = (TextView) findViewById(R.id.rl_sysmsg_new);

		rangeNumView = (TextView) findViewById(R.id.range_num);
		nicknameLayout = findViewById(R.id.ll_nickname);
		// Without a network, no request is made and the header keeps its layout defaults.
		if(AppUtils.isNetworkAvailable(activity)){
			new UserInfoTask().execute("");
		}
		
		RelativeLayout layoutTop = (RelativeLayout)activity.findViewById(R.id.layout_top);
		// The top bar changes only when isTop is true; otherwise it keeps the visibility set in
		// the layout.
		if(isTop){
			layoutTop.setVisibility(View.VISIBLE);
		}
		
		ImageView iBack = (ImageView)activity.findViewById(R.id.button_go_back);
			// The back arrow just finishes the activity and skips the exit dialog used by
			// onBackPressed.
			iBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * Also seeds lastRefreshTime, so a pull within 5 seconds of building the list is ignored.
	 */
	private void setupListView(XListView listView) {
		listView.setDividerHeight(0);
		// 关闭上拉加载
		listView.setPullLoadEnable(false);
		// 设置可以进行下拉刷新
		listView.setPullRefreshEnable(true);
		// 设置刷新头显示时间
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);
	}

	/**
	 * Guarded because systemMsgNewView stays null until initViews has run; for example, 3 shows
	 * the badge with "3", while 0 or a negative count hides it.
	 */
	public void setMessageCount(int numMessages) {
		if(systemMsgNewView != null){
			if (numMessages > 0) {
				systemMsgNewView.setVisibility(View.VISIBLE);
				systemMsgNewView.setText("" + numMessages);
			} else {
				systemMsgNewView.setVisibility(View.GONE);
			}
		}
	}
	
	public void registerLoginReceiver() {
		loginReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter();
		// The receiver's own "province" broadcasts use this action too, so they come back to it;
		// their "msg" matches none of its cases.
		filter.addAction("cn.taldabex.bbsclient");
		AppUtils.registerAppReceiver(activity, loginReceiver, filter);
	}
	
	public void unregisterLoginReceiver() {
		// Skips the call if registration never ran.
		if (loginReceiver != null) {
			activity.unregisterReceiver(loginReceiver);
		}
	}
	
	/*
	 * 刷新头像的方法
	 * 
	 */
	public void saveHeadface(){

		if (avatarUrl == null || avatarUrl.length() - 4 < avatarUrl.lastIndexOf("/") + 1) {
			return;
		}
		String imgTitle= avatarUrl.substring(avatarUrl.lastIndexOf("/") + 1, avatarUrl.length() - 4);
		AlbumFileHelper h = new AlbumFileHelper(activity);
		// For the example above, this makes the directory "album/abc".
		h.ensureDirectory("album/" + imgTitle);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page visits are reported to the statistics service, and onPause makes the matching call.
		StatService.onResume(activity);  
	}
	
	@Override
	public void onPause(){
		super.onPause();
		StatService.onPause(activity);//统计
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterLoginReceiver();
	}
	
	/**
	 * Checks each "msg" value separately: "login" and "userInfoUpdata" rebuild by login state;
	 * "region" and "loginOK" first broadcast "province"; "loginOK" then loads the logged-in view
	 * without checking stored login state.
	 */
	class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras().getString("msg").equals("login")) {
				refreshByLoginState();
			}
			if (intent.getExtras().getString("msg").equals("region")) {
				Intent intent2 = new Intent();
				intent2.setAction("cn.taldabex.bbsclient");
				intent2.putExtra("msg", "province");
				activity.sendBroadcast(intent2);
				refreshByLoginState(); //更新发布范围的数据
			}
			if (intent.getExtras().getString("msg").equals("loginOK")) {
				Intent intent3 = new Intent();
				intent3.setAction("cn.taldabex.bbsclient");
				intent3.putExtra("msg", "province");
				activity.sendBroadcast(intent3);
				//更新数据
				loadUserCenter();
			}
			// 更新个人信息界面
			if (intent.getExtras().getString("msg").equals("userInfoUpdata")) {
				refreshByLoginState();
			}
			// 保存头像
			if (intent.getExtras().getString("msg").equals("headfaceUpdate")) {
				saveHeadface();
			}
			// 更新当前用户系统消息个数
			if (intent.getExtras().getString("msg").equals("messageNum")) {
				if (AppUtils.isNetworkAvailable(activity)) {
					// 判断当前用户是否已经登陆
					if (!(new UserDataStore(activity).getString("uid").equals(""))) {
						new MessageTask().execute("");
					}
				}
			}
		}
	}
	
	/*
	 * 加载用户信息的异步加载类
	 * 
	 */
	private class UserInfoTask extends
			AsyncTask<String, Integer, String> {

		/**
		 * Created in onPreExecute and dismissed in handleUserInfo on every outcome.
		 */
		private LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			// 显示锁屏
			loadingDialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... strings) {
			return requestUserInfo(strings);
		}
		
		protected void onPostExecute(String value) {
			handleUserInfo(value);
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Filled on the worker thread and read in onPostExecute; requestUserInfo returns null, so
		 * the result passes through these fields.
		 */
		JSONObject response;
		JSONObject userInfo;
		JSONObject baby ;
		JSONObject contact;
		JSONObject userConfig;
		/**
		 * Posts the stored session values; if any exception occurs, response stays null and
		 * handleUserInfo only dismisses the dialog and stops the refresh.
		 */
		protected String requestUserInfo(String... ids) {
			ApiClient client = new ApiClient(activity);
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
		
				// 传递登录相关的数据
				UserDataStore store = new UserDataStore(activity);
				entity.addPart("userid", new StringBody(store.getString("uid")));			
				entity.addPart("sid", new StringBody(store.getString("sid")));
				entity.addPart("code", new StringBody(store.getString("code")));
				entity.addPart("btime", new StringBody(store.getString("btime")));
				entity.addPart("sid", new StringBody(store.getString("sid")));
				entity.addPart("code", new StringBody(store.getString("code")));
				entity.addPart("btime", new StringBody(store.getString("btime")));

				response = client.post("GetUserInfoByUid", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void handleUserInfo(String value) {
			//取消锁屏
			AppUtils.dismissLoadingDialog(loadingDialog);
			// Called on every result, so it also ends a refresh started by a pull.
			listView.stopRefresh();
			if (response == null) {
				return;
			}
			// optInt returns 0 when "error" is missing, so a response without that field is
			// treated as success.
			if(response.optInt("error") ==0)
			{
				UserDataStore store = new UserDataStore(activity);
				// 记录下用户信息
				store.putString(response.optString("sid"), "sid");
				store.putString(response.optString("uid"), "uid");
				store.putString(response.optString("code"), "code");
				store.putString(response.optString("btime"), "btime");
						
				nicknameLayout.setVisibility(View.VISIBLE);		
							
				userInfo = response.optJSONObject("userinfo");				
				userId = userInfo.optString("f_user_id");
				
				baby =    response.optJSONObject("baby");
				contact =    response.optJSONObject("contact");
				userConfig = response.optJSONObject("userconfig");

				store.putJsonObject(userInfo, "userinfo");
				store.putJsonObject(baby, "baby");
				store.putJsonObject(contact, "contact");
				store.putJsonObject(userConfig, "userconfig");
				
				nickNameView.setText(userInfo.optString("f_loginname"));				
				rangeNameView.setText(userInfo.optString("f_level"));
				rangeNumView.setText("LV." + userInfo.optString("f_level_num"));

				String babyBirth = userInfo.optString("f_babybirth");
				birthdayView.setText("预产期：" + babyBirth);

				//加载用户头像
				avatarUrl = userInfo.optString("f_avatar");
				// An empty "f_avatar" leaves the avatar view unchanged.
				if (avatarUrl.length() !=0) {				
					AppUtils.displayImage(activity, avatarUrl, avatarView, null, 0);
				}
				
				jifenView.setText(userInfo.optString("f_fortune"));
				JSONObject signinfo = response.optJSONObject("sign");
				signTextView.setText(signinfo.optString("text"));
				// "isview" 0 hides the new-sign icon, and AllTouch then refuses a second sign-in.
				if(signinfo.optInt("isview")==0)
					signNewIcon.setVisibility(View.GONE);
				else
					signNewIcon.setVisibility(View.VISIBLE);

				//设置系统消息要显示的文字
				JSONObject MsgJson = response.optJSONObject("msg");				
				// The "system" count drives the badge through setMessageCount; a missing value
				// gives 0, which hides the badge.
				int systemMsgCount = MsgJson.optInt("system");				
				setMessageCount(systemMsgCount);	
				msgDescripView.setText(MsgJson.optString("message",""));	
				
			}
			else
			{
				// 只跳转一次登录页面
				if (loginRetryCount == 0) {
					loginRetryCount = 1;
					UserDataStore store = new UserDataStore(activity);
					//清空末尾相关数据
					store.putString("", "sid");
					store.putString("", "uid");
					store.putString("", "code");
					store.putString("", "btime");
					
					gotoLogin();						
				}
			}
		}
	}
	
	/*
	 * 加载系统消息的异步加载类
	 * 
	 */
	private class MessageTask extends
			AsyncTask<String, Integer, String> {


		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... strings) {
			return requestMessages(strings);
		}

		protected void onPostExecute(String value) {
			handleMessages(value);
		}

		protected void onCancelled() {
			super.onCancelled();
		}
		
		JSONObject messagesResponse;
		
		/**
		 * Builds one entity and posts it twice, first to "GetMyMessages" and then to "signcheck";
		 * an exception from the first post skips the second.
		 */
		protected String requestMessages(String... ids) {
			ApiClient client = new ApiClient(activity);
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);				
				//传递系统消息的数据	
				UserDataStore store = new UserDataStore(activity);
				entity.addPart("userid", new StringBody(store.getString("uid")));			
				entity.addPart("sid", new StringBody(store.getString("sid")));
				entity.addPart("code", new StringBody(store.getString("code")));
				entity.addPart("btime", new StringBody(store.getString("btime")));		
				
				entity.addPart("sid", new StringBody(store.getString("sid")));
				messagesResponse = client.post("GetMyMessages", entity);

				// 签到信息
				signCheckJson = client.post("signcheck", entity);				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
					
			return null;
		}
		
		protected void handleMessages(String value) {
			if (messagesResponse == null) {
				return;
			}
			try {
				// Unlike UserInfoTask, this uses getInt, so a missing "error" throws and is caught
				// below, leaving the screen unchanged.
				if(messagesResponse.getInt("error") ==0)
				{
					UserDataStore store = new UserDataStore(activity);
					// 记录下用户信息
					store.putString(messagesResponse.optString("sid"), "sid");
					store.putString(messagesResponse.optString("uid"), "uid");
					store.putString(messagesResponse.optString("code"), "code");
					store.putString(messagesResponse.optString("btime"), "btime");				
					
					// 显示消息描述
					msgDescripView.setText(messagesResponse.optString("message"));
				}
				else
				{
					// 只跳转一次登录页面
					if (loginRetryCount == 0) {
						loginRetryCount = 1;
						UserDataStore store = new UserDataStore(activity);
						//清空末尾相关数据
						store.putString("", "sid");
						store.putString("", "uid");
						store.putString("", "code");
						store.putString("", "btime");
						
						gotoLogin();						
					}
				}
			}  catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}


	@Override
	public void onRefresh() {

		// Example: a pull 3 s after the last accepted refresh only stops the refresh, while a pull
		// after 6 s continues below.
		if (System.currentTimeMillis() - lastRefreshTime < 5000) {
			listView.stopRefresh();
		} else {
			// The header is given the previous refresh time before the stored time moves to now.
			listView.setRefreshTime(refreshTimeText);
			lastRefreshTime = System.currentTimeMillis();
			refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);						
			
			if(AppUtils.isNetworkAvailable(activity)){
				new UserInfoTask().execute("");
			}
		}
	}

	/**
	 * Left empty because pull-up loading is disabled in setupListView.
	 */
	@Override
	public void onLoadMore() {
	
	}
	
	/**
	 * 点击手机上的返回键的触发的动作
	 */
	@Override
	public void onBackPressed() {
		// The back key shows a choice dialog instead of finishing this activity.
		SystemOutDialog outDialog = new SystemOutDialog(activity, "是否退出?", "最小化", "退出", "取消", new SystemOutDialog.SystemOutCallback() {
			
			@Override
			public void onSmall() {
				// Sending the home intent puts this app in the background without finishing
				// anything.
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			
			@Override
			public void onOut() {
				//彻底退出程序
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
			
			@Override
			public void onCancel() {
			}
		});
		
		outDialog.show();
	}
}
