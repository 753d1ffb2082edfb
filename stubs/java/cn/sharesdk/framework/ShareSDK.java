/* Stand-in for ShareSDK's ShareSDK entry class (not served by any registry): hands out the
 * platforms by name and keeps the test hooks: accounts for sign-in (setAccount / clearAccounts)
 * and the last share made (getLastShared / getLastSharedPlatform / clearLastShared). */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

	private static final Map<String, String> accounts = new HashMap<String, String>();
	private static Platform.ShareParams lastShared;
	private static String lastSharedPlatform;

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return getPlatform(null, name);
	}

	public static Platform getPlatform(Context context, String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(context);
		} else if (QQ.NAME.equals(name)) {
			return new QQ(context);
		} else if (QZone.NAME.equals(name)) {
			return new QZone(context);
		} else if (Wechat.NAME.equals(name)) {
			return new Wechat(context);
		} else if (WechatMoments.NAME.equals(name)) {
			return new WechatMoments(context);
		}
		return null;
	}

	/** Test hook: sign-ins with the platform of this NAME find this user id (null forgets it). */
	public static synchronized void setAccount(String platformName, String userId) {
		if (userId == null) {
			accounts.remove(platformName);
		} else {
			accounts.put(platformName, userId);
		}
	}

	/** Test hook: forget every account given by setAccount. */
	public static synchronized void clearAccounts() {
		accounts.clear();
	}

	/** Test hook: the parameters of the last Platform.share (null if none since clearLastShared). */
	public static synchronized Platform.ShareParams getLastShared() {
		return lastShared;
	}

	/** Test hook: the NAME of the platform of the last Platform.share. */
	public static synchronized String getLastSharedPlatform() {
		return lastSharedPlatform;
	}

	/** Test hook: forget the last share. */
	public static synchronized void clearLastShared() {
		lastShared = null;
		lastSharedPlatform = null;
	}

	static synchronized String accountOf(String platformName) {
		return accounts.get(platformName);
	}

	static synchronized void recordShare(String platformName, Platform.ShareParams params) {
		lastShared = params;
		lastSharedPlatform = platformName;
	}
}
