/* Stand-in for the Umeng social SDK's UMShareAPI (not served by any registry): third-party sign-in.
 * There is no QQ / WeChat / Weibo app behind it, so a sign-in answers "no account": the listener
 * gets onStart and then onError(platform, action, Throwable("no ... account")), which the callers show
 * as their failure message. A test can give a platform an account first with
 * setAccount(platform, data); then the listener gets onStart and onComplete(platform, action, data).
 * The action passed is ACTION_AUTHORIZE (0) for doOauthVerify and ACTION_GET_PROFILE (2) for
 * getPlatformInfo. Data keys the callers read: QQ "unionid", "openid", "name"; WEIXIN "unionid",
 * "name"; SINA "uid", "screen_name", "profile_image_url". */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

	public static final int ACTION_AUTHORIZE = 0;
	public static final int ACTION_DELETE = 1;
	public static final int ACTION_GET_PROFILE = 2;

	private static final UMShareAPI INSTANCE = new UMShareAPI();
	private static final Map<SHARE_MEDIA, Map<String, String>> accounts =
			new EnumMap<SHARE_MEDIA, Map<String, String>>(SHARE_MEDIA.class);

	private UMShareAPI() {
	}

	public static UMShareAPI get(Context context) {
		return INSTANCE;
	}

	/** Test hook: sign-ins with this platform succeed with this data (null forgets the account). */
	public static synchronized void setAccount(SHARE_MEDIA platform, Map<String, String> data) {
		if (data == null) {
			accounts.remove(platform);
		} else {
			accounts.put(platform, new HashMap<String, String>(data));
		}
	}

	/** Test hook: forget every account given by setAccount. */
	public static synchronized void clearAccounts() {
		accounts.clear();
	}

	private static synchronized Map<String, String> account(SHARE_MEDIA platform) {
		Map<String, String> data = accounts.get(platform);
		return data == null ? null : new HashMap<String, String>(data);
	}

	public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		signIn(platform, ACTION_GET_PROFILE, listener);
	}

	public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		signIn(platform, ACTION_AUTHORIZE, listener);
	}

	public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		if (listener != null) {
			listener.onStart(platform);
			listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static void signIn(SHARE_MEDIA platform, int action, UMAuthListener listener) {
		if (listener == null) {
			return;
		}
		listener.onStart(platform);
		Map<String, String> data = account(platform);
		if (data == null) {
			listener.onError(platform, action,
					new Throwable("no " + platform + " account on this device"));
		} else {
			listener.onComplete(platform, action, data);
		}
	}
}
