/* Stand-in for the Umeng social SDK's ShareAction (not served by any registry): a share of a web
 * page to one platform. There is no platform app behind it: share() records what was shared
 * (readable with the static getLastShared / getLastPlatform) and reports it to the callback as
 * onStart(platform) then onResult(platform). */
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

	private static UMWeb lastShared;
	private static SHARE_MEDIA lastPlatform;

	private SHARE_MEDIA platform;
	private UMWeb web;
	private UMShareListener listener;

	public ShareAction(Activity activity) {
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction withMedia(UMWeb web) {
		this.web = web;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	public void share() {
		synchronized (ShareAction.class) {
			lastShared = web;
			lastPlatform = platform;
		}
		if (listener != null) {
			listener.onStart(platform);
			listener.onResult(platform);
		}
	}

	/** Test hook: the web page of the last share() (null if none since clearLastShared). */
	public static synchronized UMWeb getLastShared() {
		return lastShared;
	}

	/** Test hook: the platform of the last share() (null if none since clearLastShared). */
	public static synchronized SHARE_MEDIA getLastPlatform() {
		return lastPlatform;
	}

	/** Test hook: forget the last share. */
	public static synchronized void clearLastShared() {
		lastShared = null;
		lastPlatform = null;
	}
}
