/*
 * Shows another user's public profile and lets the viewer follow them, message them, or open lists
 * of their posts and replies. `initViews` reads the target `uid` from the intent, finds the views,
 * binds clicks, then starts `LoadUserInfoTask`. That task stores the JSON reply in
 * `userInfoResponse`, and `onPostExecute` fills the views on the main thread. A follow click runs
 * `FollowTask` only once the profile has loaded and says the two users are not yet friends. On
 * success, that task swaps the button image and saves the session values from the reply through
 * `UserDataStore`.
 */
package cn.taldabex.activity.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOtherPersonInfo extends BasicActivity implements View.OnClickListener {
	private String userId;
	/**
	 * Written by the background task and read in `onPostExecute`. It stays null when the request
	 * throws, so nothing is displayed.
	 */
	private JSONObject userInfoResponse;
	/**
	 * Null until a load succeeds, which is why the follow and message clicks check it first.
	 */
	private JSONObject userInfo;
	private ImageView avatarView;
	private TextView usernameView;
	private TextView descriptionView;
	private TextView integralView;
	private TextView rankView;
	private TextView followingView;
	private ImageButton followButton;
	private ImageButton messageButton;
	private TextView fansView;
	private RelativeLayout publishLayout;
	private RelativeLayout reviewLayout;
	private int isFriend;
	
	private void readIntentExtras() {
		Intent intent = getIntent();
		// Sent as `strangid` when loading the profile, as `frienduid` when following, and as
		// `userid`/`acepterid` to the activities opened from this screen.
		userId = intent.getStringExtra("uid");
	}
	
	private void findViews() {
		avatarView = (ImageView) findViewById(R.id.other_imageView_headface);
		usernameView = (TextView) findViewById(R.id.other_user_username);
		descriptionView = (TextView) findViewById(R.id.other_baby_description);
		integralView = (TextView) findViewById(R.id.other_integral_num);
		rankView = (TextView) findViewById(R.id.other_user_rank_num);
		followingView = (TextView) findViewById(R.id.other_user_guanzhu_num);
		fansView = (TextView) findViewById(R.id.other_fans_num);
		followButton = (ImageButton) findViewById(R.id.other_user_add_guanzhu);
		messageButton = (ImageButton) findViewById(R.id.other_user_send_message);
		publishLayout = (RelativeLayout) findViewById(R.id.other_user_publish_topic);
		reviewLayout = (RelativeLayout) findViewById(R.id.other_user_review_topic);
	}
	
	private void bindClickListeners() {
		followButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		publishLayout.setOnClickListener(this);
		reviewLayout.setOnClickListener(this);
	}
	
	private void loadUserInfo() {
		// The `String[]` is passed directly as the varargs array, so `doInBackground` receives a
		// real `String[]` and its cast succeeds. The empty string itself is never read.
		new LoadUserInfoTask().execute(new String[]{""});
	}
	
	private void showUserInfo() {
		// Called only after the reply's `error` is 0. `optString` yields an empty string for
		// missing fields, so absent values show as blank text.
		userInfo = userInfoResponse.optJSONObject("userinfo");
		String avatar = userInfo.optString("f_avatar");
		
		// An empty or missing avatar URL falls back to the `no_pic` drawable instead of loading an
		// image.
		if (!TextUtils.isEmpty(avatar)) {
			AppUtils.displayImage(activity, avatar, avatarView, null, 0);
		} else {
			avatarView.setBackgroundResource(R.drawable.no_pic);
		}
		
		usernameView.setText(userInfo.optString("f_loginname"));
		rankView.setText(userInfo.optString("f_level"));
		integralView.setText(userInfo.optString("f_fortune"));
		fansView.setText(userInfo.optString("f_follow_friend"));
		followingView.setText(userInfo.optString("f_friend_total"));
		
		String description = userInfo.optString("f_babybirth");
		descriptionView.setText(description);
		
		isFriend = userInfo.optInt("f_is_friend");
		
		// `optInt` returns 0 when the key is missing or not numeric, so an unknown status shows
		// the "follow" image.
		if (userInfo.optInt("f_is_friend") == 0) {
			followButton.setBackgroundResource(R.drawable.other_user_guanzhu);
		} else {
			followButton.setBackgroundResource(R.drawable.already_guanzhu);
		}
		
	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.other_user_add_guanzhu:
				// Clicks are ignored until the profile has loaded and while the users are already
				// friends.
				if (userInfo != null && userInfo.optInt("f_is_friend") == 0) {
					new FollowTask().execute(new String[]{""});
				}
				
				break;
			case R.id.other_user_send_message:
				// Messaging needs the loaded login name, so it waits for a successful load.
				if (userInfo != null) {
					Intent intent1 = new Intent(activity, UserMsgBoxPostActivity.class);
					intent1.putExtra("acepter", userInfo.optString("f_loginname"));
					intent1.putExtra("acepterid", this.userId);
					startActivity(intent1);
				}
				break;
			case R.id.other_user_publish_topic:
				// Unlike follow and message, the post and reply lists need only `userId` from the
				// intent, so they open even before loading finishes.
				Intent intent2 = new Intent(activity, UserPostandReview.class);
				intent2.putExtra("title", "发表的帖子");
				intent2.putExtra("userid", userId);
				activity.startActivity(intent2);
				break;
			case R.id.other_user_review_topic:
				Intent intent3 = new Intent(activity, UserPostandReview.class);
				intent3.putExtra("title", "回复的帖子");
				intent3.putExtra("userid", userId);
				activity.startActivity(intent3);
				break;
			default:
				;
		}
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.user_other_info;
	}
	
	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(this);
		topBar.setTitle("用户信息");
		topBar.hideEdit();
		return topBar;
	}
	
	@Override
	public void initViews() {
		// Order matters: `userId` must be read before the load task sends it, and views must be
		// found before listeners are attached to them.
		readIntentExtras();
		findViews();
		bindClickListeners();
		loadUserInfo();
	}
	
	@Override
	public boolean needsSession() {
		return false;
	}
	
	@Override
	public void onRefresh() {
		
	}
	
	@Override
	public void onLoadMore() {
		
	}
	
	private class LoadUserInfoTask extends AsyncTask {
		/**
		 * Always returns null. The actual result travels through the `userInfoResponse` field,
		 * which `onUserInfoLoaded` reads.
		 */
		protected String requestUserInfo(final String... args0) {
			ApiClient api = new ApiClient(activity);
			
			try {
				MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				UserDataStore user = new UserDataStore(activity);
				params.addPart("strangid", new StringBody(userId));
				params.addPart("userid", new StringBody(user.getString("uid")));
				userInfoResponse = api.fetchJson("GetUserInfoByStrangerId", params);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(final Object[] params) {
			return requestUserInfo((String[]) params);
		}
		
		@Override
		protected void onPostExecute(final Object result) {
			onUserInfoLoaded((String) result);
		}
		
		protected void onUserInfoLoaded(final String result) {
			// For this call, an `error` value of 0 marks success.
			if (userInfoResponse != null && userInfoResponse.optInt("error") == 0) {
				showUserInfo();
			}
		}
	}
	
	private class FollowTask extends AsyncTask {
		/**
		 * Holds the follow reply. It stays null if any exception is caught in `requestFollow`.
		 */
		private JSONObject response;
		
		protected String requestFollow(final String... args0) {
			try {
				ApiClient api = new ApiClient(activity);
				MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore user = new UserDataStore(activity);
				// Sends the stored credentials and session values, plus the target `userId` as
				// `frienduid`.
				params.addPart("token", new StringBody(user.getString("userId")));
				params.addPart("userid", new StringBody(user.getString("uid")));
				params.addPart("frienduid", new StringBody(userId));
				params.addPart("sid", new StringBody(user.getString("sid")));
				params.addPart("code", new StringBody(user.getString("code")));
				params.addPart("btime", new StringBody(user.getString("btime")));
				response = api.requestJson("FollowUser", params);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(final Object[] params) {
			return requestFollow((String[]) params);
		}
		
		@Override
		protected void onPostExecute(final Object result) {
			onFollowResult((String) result);
		}
		
		protected void onFollowResult(final String result) {
			// A failed request leaves `response` null, so the user sees no toast or dialog.
			if (response == null) {
				return;
			}
			
			// For this call, an `error` value of 1 is treated as success. Any other value shows
			// the server's `msg` in a dialog.
			if (response.optInt("error") == 1) {
				AppUtils.showToast(activity, "关注成功！");
				followButton.setBackgroundResource(R.drawable.already_guanzhu);
				UserDataStore user = new UserDataStore(activity);
				// Saves the `sid`, `uid`, `code` and `btime` values from the reply via
				// `UserDataStore`, so later requests use them.
				user.putString(response.optString("sid"), "sid");
				user.putString(response.optString("uid"), "uid");
				user.putString(response.optString("code"), "code");
				user.putString(response.optString("btime"), "btime");
			} else {
				AppUtils.showMessageDialog(activity, response.optString("msg"));
			}
		}
	}
}
