/*
 * Shows one switch for each of QQ, Sina and WeChat, and binds or unbinds that platform on the
 * server. initViews loads the current status with request index 0. Each click stores the platform
 * in currentPlatform, then either starts an OAuth flow through UMShareAPI (unbound) or unbinds,
 * first asking for a new password when hasPassword is 1. Every request is a JsonRequestTask whose
 * reply arrives in onIndexedResult, keyed by index: 0 status, 100 password change, 101 unbind, 102
 * bind. Those handlers use currentPlatform to pick which switch to flip, so it must not change
 * while a request is in flight.
 */
package cn.taldabex.activity.user;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.SetPasswordDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UserBindThreeActivity extends BasicActivity implements
		JsonRequestTask.IndexedCallback {

	private UMShareAPI shareApi;
	/**
	 * Platform user id from the last OAuth reply (uid for Sina, unionid for WeChat, openid for
	 * QQ), sent as openid in the bind request.
	 */
	private String platformUid;
	/**
	 * Set only by the QQ OAuth callback and sent only when binding QQ.
	 */
	private String qqUnionId;
	private ImageView qqSwitch;
	private ImageView weiboSwitch;
	private ImageView wechatSwitch;
	/**
	 * The three bound flags start true until the index 0 reply overwrites them, so a click before
	 * that reply takes the unbind path.
	 */
	private boolean qqBound = true;
	private boolean wechatBound = true;
	/**
	 * onResume clears this flag whenever the current platform is not 2 or the flag is already
	 * true.
	 */
	public boolean resumeHandled = false;
	private boolean weiboBound = true;

	private int currentPlatform; //0qq   1 新浪   2 微信
	/**
	 * Copied from have_passwd in the index 0 reply; when it is 1, clicking a bound switch opens
	 * SetPasswordDialog instead of unbinding. A successful password change resets it to 0.
	 */
	private int hasPassword;
	/**
	 * Set in initViews and cleared in onDestroy, so it refers to the most recently created
	 * instance only while that instance is alive.
	 */
	public  static UserBindThreeActivity instance;

    /**
     * Platform passed to the latest unbindAccount call; reply handling switches on currentPlatform
     * instead.
     */
    public int currentBindType;

	@Override public int getLayoutId() {
		return R.layout.user_bindthree_layout;
	}

	@Override public TopBar createTitleBar() {
		TopBar topbar = new TopBar(this);
		topbar.setTitle("第三方绑定");
		topbar.hideEdit();
		return topbar;
	}

	@Override public void initViews() {
		instance=UserBindThreeActivity.this;
		// Obtained once here and reused for all three OAuth flows and their deleteOauth calls.
		shareApi = UMShareAPI.get(UserBindThreeActivity.this);
		qqSwitch = (ImageView) findViewById(R.id.img_QQ);
		weiboSwitch = (ImageView) findViewById(R.id.img_weibo);
		wechatSwitch = (ImageView) findViewById(R.id.img_weixin);
		// Index 0 routes the reply to the status branch of onIndexedResult, which sets the three
		// switches and hasPassword.
		loadPlatformLimit(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (currentPlatform == 2 && !resumeHandled) {
			UserDataStore store = new UserDataStore(activity);
		} else {
			resumeHandled = false;
		}
	}

	@Override public boolean needsSession() {
		return false;
	}

	/**
	 * All three cases follow one pattern for their platform: record it, then if bound either ask
	 * for a password (hasPassword 1) or unbind, and if unbound start authorization.
	 */
	public void AllTouch(View view) {
		switch (view.getId()) {
		//QQ
		case R.id.img_QQ:
			currentPlatform = 0;
			if (qqBound) {
				if (hasPassword == 1) {
					SetPasswordDialog inputPasswordDialog = new SetPasswordDialog(this,
							new SetPasswordDialog.OnPasswordSetListener() {
								@Override
								public void onPasswordSet(String inputPassword, String surePassword) {
									// Mismatched entries are dropped with no message; matching
									// ones go to changePassword, whose success reply (index 100)
									// then unbinds currentPlatform.
									if (inputPassword.equals(surePassword)) {
										UserBindThreeActivity.this.changePassword(
										inputPassword, surePassword);
									}
								}
							});
					inputPasswordDialog.show();
				} else {
					unbindAccount(currentPlatform);//提交
				}
			} else {
				authorizePlatform(currentPlatform);
			}
			break;

		//新浪   微博
		case R.id.img_weibo:
			currentPlatform = 1;
			if (weiboBound) {
				if (hasPassword == 1) {
					SetPasswordDialog inputPasswordDialog = new SetPasswordDialog(this, new SetPasswordDialog.OnPasswordSetListener() {
						@Override public void onPasswordSet(String inputPassword, String surePassword) {
							if (inputPassword.equals(surePassword)) {
								UserBindThreeActivity.this.changePassword(
										inputPassword, surePassword);
							}
						}
					});
					inputPasswordDialog.show();
				} else {
					unbindAccount(currentPlatform);
				}
			} else {
				authorizePlatform(currentPlatform);
			}
			break;

		//微信
		case R.id.img_weixin:
			currentPlatform = 2;
			if (wechatBound) {
				if (hasPassword == 1) {
					SetPasswordDialog inputPasswordDialog = new SetPasswordDialog(this, new SetPasswordDialog.OnPasswordSetListener() {
						@Override public void onPasswordSet(String inputPassword, String surePassword) {
							if (inputPassword.equals(surePassword)) {
								UserBindThreeActivity.this.changePassword(
										inputPassword, surePassword);
							}
						}
					});
					inputPasswordDialog.show();
				} else {
					unbindAccount(currentPlatform);
				}
			} else {
				authorizePlatform(currentPlatform);
			}
			break;
		}
	}

	private void authorizePlatform(int platformId) {
		switch (platformId) {
		case 0://QQ
			authorizeQq();
			break;
				case 1:// 微博
					authorizeSina();
			break;
				case 2:// 微信
					// Stores isprebind as true before the WeChat OAuth flow starts.
					UserDataStore dataStore = new UserDataStore(activity);
					dataStore.putBoolean("isprebind", true);
			authorizeWeixin();
			break;
		}
	}

	//openfrom 0、qq 1、新浪微博 2、微信
	//第三方绑定
	private void submitBindAccount(String openid, int openfrom) {
		// Builds the bind form from the saved session (uid, sid, code, btime) plus the platform
		// and openid; index 102 routes the reply to the bind branch of onIndexedResult.
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore store = new UserDataStore(UserBindThreeActivity.this);

		try {
			entity.addPart("userid", new StringBody(store.getString("uid"),
					Charset.forName("UTF-8")));
			entity.addPart("sid", new StringBody(store.getString("sid"),
					Charset.forName("UTF-8")));
			entity.addPart("code", new StringBody(store.getString("code"),
					Charset.forName("UTF-8")));
			// btime is the only session part added without an explicit UTF-8 charset.
			entity.addPart("btime", new StringBody(store.getString("btime")));

			entity.addPart("openfrom", new StringBody(openfrom + "",
					Charset.forName("UTF-8")));
			entity.addPart("openid", new StringBody(openid,
					Charset.forName("UTF-8")));

			if (openfrom == 0) {
				entity.addPart("qqunionid", new StringBody(qqUnionId + "",
						Charset.forName("UTF-8")));
				entity.addPart("qqbind", new StringBody("unionid",
						Charset.forName("UTF-8")));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The task is still sent if the encoding catch fires, carrying whatever parts were added
		// before it.
		JsonRequestTask bindAccountTask = new JsonRequestTask(
				UserBindThreeActivity.this, "BindAccountByLogined", entity,
				102);
		bindAccountTask.withMode(1);
		bindAccountTask.withPageCallback(UserBindThreeActivity.this);
		bindAccountTask.execute();
	}

	private void authorizeSina() {
		shareApi.doOauthVerify(UserBindThreeActivity.this, SHARE_MEDIA.SINA,
				new UMAuthListener() {
					@Override public void onStart(SHARE_MEDIA share_media) {
					}

					@Override public void onComplete(SHARE_MEDIA share_media,
							int i, Map<String, String> map) {
						// Sina is bound by its uid, and the stored authorization is removed once
						// the bind request has been started.
						platformUid = map.get("uid").toString();
						currentPlatform = 1;
						submitBindAccount(platformUid, currentPlatform);
						shareApi.deleteOauth(activity,
								SHARE_MEDIA.SINA, null);
					}

					@Override public void onError(SHARE_MEDIA share_media,
							int i, Throwable throwable) {
						AppUtils.showMessageDialog(activity,
								throwable.getMessage());
					}

					@Override public void onCancel(SHARE_MEDIA share_media,
							int i) {
					}
				});
	}

	//第三方绑定
	private void authorizeWeixin() {
		shareApi.doOauthVerify(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
			@Override public void onStart(SHARE_MEDIA share_media) {
			}

			@Override public void onComplete(SHARE_MEDIA share_media, int i,
					Map<String, String> map) {
				// WeChat sends its unionid as the openid value.
				platformUid = map.get("unionid").toString();
				currentPlatform = 2;
				submitBindAccount(platformUid, currentPlatform);
				shareApi.deleteOauth(activity,
						SHARE_MEDIA.WEIXIN, null);
			}

			@Override public void onError(SHARE_MEDIA share_media, int i,
					Throwable throwable) {
				AppUtils.showMessageDialog(activity, throwable.getMessage());
			}

			@Override public void onCancel(SHARE_MEDIA share_media, int i) {
			}
		});
	}

	//第三方绑定
	private void authorizeQq() {
		shareApi.doOauthVerify(this, SHARE_MEDIA.QQ, new UMAuthListener() {
			@Override public void onStart(SHARE_MEDIA share_media) {
			}

			@Override public void onComplete(SHARE_MEDIA share_media, int i,
					Map<String, String> map) {
				// QQ needs two values: unionid is kept in qqUnionId for the qqunionid part, and
				// openid becomes platformUid.
				qqUnionId = map.get("unionid").toString();
				platformUid = map.get("openid").toString();
				currentPlatform = 0;
				submitBindAccount(platformUid, currentPlatform);
				shareApi.deleteOauth(activity,
						SHARE_MEDIA.QQ, null);
			}

			@Override public void onError(SHARE_MEDIA share_media, int i,
					Throwable throwable) {
				AppUtils.showMessageDialog(activity, throwable.getMessage());
			}

			@Override public void onCancel(SHARE_MEDIA share_media, int i) {
			}
		});
	}

	/**
	 * Sends the session plus both password entries to EditPassword with index 100; when called
	 * from the dialog listener, both values are already equal.
	 */
	private void changePassword(String inputPassword, String surePassword) {
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore store = new UserDataStore(this);
		try {
			entity.addPart("userid", new StringBody(store.getString("uid"),
					Charset.forName("UTF-8")));
			entity.addPart("sid", new StringBody(store.getString("sid"),
					Charset.forName("UTF-8")));
			entity.addPart("code", new StringBody(store.getString("code"),
					Charset.forName("UTF-8")));
			entity.addPart("btime", new StringBody(store.getString("btime")));

			entity.addPart("inputpwd", new StringBody(inputPassword));
			entity.addPart("surepwd", new StringBody(surePassword));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JsonRequestTask changePasswordTask = new JsonRequestTask(
				UserBindThreeActivity.this, "EditPassword", entity,
				100);
		changePasswordTask.withPageCallback(UserBindThreeActivity.this);
		changePasswordTask.execute();
	}

	/**
	 * 解绑第三方登录
	 *
	 * @param openfrom
	 */
	public void unbindAccount(int openfrom) {
		// Recorded before the request is sent; the reply handler switches on currentPlatform, not
		// on this field.
		currentBindType = openfrom;
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore store = new UserDataStore(UserBindThreeActivity.this);
		try {
			entity.addPart("uid", new StringBody(store.getString("uid")));
			entity.addPart("openfrom", new StringBody(openfrom + ""));

			Log.e("test", "uid=" + store.getString("uid") + "::::openfrom=" + openfrom);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		JsonRequestTask unbindAccountTask = new JsonRequestTask(
				UserBindThreeActivity.this, "UnBindAccount", entity,
				101);
		unbindAccountTask.withMode(1);
		unbindAccountTask.withPageCallback(UserBindThreeActivity.this);
		unbindAccountTask.execute();
	}

	/**
	 * index is echoed back as requestIndex in onIndexedResult; initViews passes 0.
	 */
	private void loadPlatformLimit(int index) {
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore store = new UserDataStore(UserBindThreeActivity.this);
		try {
			entity.addPart("userid", new StringBody(store.getString("uid"),
					Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		JsonRequestTask getPlatformLimitTask = new JsonRequestTask(
				UserBindThreeActivity.this, "GetPlatformLimit", entity, index);
		getPlatformLimitTask.withPageCallback(UserBindThreeActivity.this);
		getPlatformLimitTask.withMode(1);
		getPlatformLimitTask.withType("music");
		getPlatformLimitTask.execute();
	}

	@Override public void onIndexedResult(JSONObject result, int requestIndex) {
		// optInt yields 0 when error is absent, so a reply without it takes the success branches.
		int error = result.optInt("error");
		if (error == 1) {
			// An error on unbind (101) is answered by opening UserChangePassword with a toast
			// saying a password must be set; errors on other requests just show msg.
			if (requestIndex == 101) {
				Intent intent = new Intent();
				intent.setClass(activity, UserChangePassword.class);
				activity.startActivity(intent);
				AppUtils.showToast(
						UserBindThreeActivity.this,
						"您的账号为第三方绑定账户，需要设置密码后解绑！");
			} else {
				AppUtils.showToast(UserBindThreeActivity.this,
						result.optString("msg"));
			}
		} else {
			switch (requestIndex) {
			case 0:
				JSONObject info = result.optJSONObject("info");
				hasPassword = info.optInt("have_passwd");
				int qqStatus = info.optInt("qq");
				int wxStatus = info.optInt("wx");
				int wbStatus = info.optInt("wb");

				// Each status counts as bound only when it is 1; any other value, including a
				// missing key read as 0, shows the closed switch and clears the flag.
				if (qqStatus == 1) {
					qqSwitch.setImageResource(R.drawable.switch_open);
					qqBound = true;
				} else {
					qqSwitch.setImageResource(R.drawable.switch_close);
					qqBound = false;
				}

				if (wxStatus == 1) {
					wechatSwitch.setImageResource(R.drawable.switch_open);
					wechatBound = true;
				} else {
					wechatSwitch.setImageResource(R.drawable.switch_close);
					wechatBound = false;
				}

				if (wbStatus == 1) {
					weiboSwitch.setImageResource(R.drawable.switch_open);
					weiboBound = true;
				} else {
					weiboSwitch.setImageResource(R.drawable.switch_close);
					weiboBound = false;
				}
				break;
			case 101://解绑成功
				AppUtils.showToast(this, result.optString("msg"));
				// error is known not to be 1 here, so this passes for 0 and skips other codes; for
				// example, error 2 shows the toast and leaves the switch unchanged.
				if (error == 0) {
					switch (currentPlatform) {
					case 0://qq绑定被关闭
						qqSwitch.setImageResource(R.drawable.switch_close);
						qqBound = false;
						break;
					case 1://微博绑定被关闭
						weiboSwitch.setImageResource(R.drawable.switch_close);
						weiboBound = false;
						break;
					case 2://微信绑定被关闭
						wechatSwitch.setImageResource(R.drawable.switch_close);
						wechatBound = false;
						break;
					default:
						break;
					}
				}
				break;
			// A successful change saves the new session, clears hasPassword and unbinds
			// currentPlatform at once; the switch is closed here before that unbind's own 101
			// reply arrives.
			case 100:
				if (error == 0) {
					UserDataStore store = new UserDataStore(
							UserBindThreeActivity.this);
					store.putString(result.optString("sid"), "sid");
					store.putString(result.optString("uid"), "uid");
					store.putString(result.optString("code"), "code");
					store.putString(result.optString("btime"), "btime");
					hasPassword = 0;

					unbindAccount(currentPlatform);
				}
				AppUtils.showToast(this, result.optString("msg"));
				if (error == 0) {
					switch (currentPlatform) {
					case 0:
						qqSwitch.setImageResource(R.drawable.switch_close);
						qqBound = false;
						break;
					case 1:
						weiboSwitch.setImageResource(R.drawable.switch_close);
						weiboBound = false;
						break;
					case 2:
						wechatSwitch.setImageResource(R.drawable.switch_close);
						wechatBound = false;
						break;
					default:
						break;
					}
				}
				break;
			case 102://绑定成功
				if (error == 0) {
					AppUtils.showToast(this, result.optString("msg"));
					UserDataStore dataStore = new UserDataStore(
							UserBindThreeActivity.this);
					// uid and btime are read as ints and stored as text; for example, uid 123
					// becomes "123", and a missing key stores "0".
					dataStore.putString(result.optInt("uid") + "", "uid");
					dataStore.putString(result.optInt("btime") + "", "btime");
					dataStore.putString(result.optString("code"), "code");
					dataStore.putString(result.optString("sid"), "sid");
					switch (currentPlatform) {
					case 0://qq绑定被打开
						qqSwitch.setImageResource(R.drawable.switch_open);
						qqBound = true;
						break;
					case 1://微博绑定被打开
						weiboSwitch.setImageResource(R.drawable.switch_open);
						weiboBound = true;
						break;
					case 2://微信绑定被打开
						wechatSwitch.setImageResource(R.drawable.switch_open);
						wechatBound = true;
						break;
					}
				}
				break;
			}
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Clearing the static reference stops it from holding the destroyed activity.
		instance = null;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding here lets UMShareAPI receive the platform's OAuth result and call the
		// UMAuthListener passed in the authorize methods.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
