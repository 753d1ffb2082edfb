/* Stand-in for ShareSDK's Platform (not served by any registry): one share / sign-in platform.
 * There is no platform app behind it. share(params) records what was shared (see
 * ShareSDK.getLastShared) and reports onComplete(this, ACTION_SHARE, {}) to the listener.
 * Sign-in has no account unless a test gave one with ShareSDK.setAccount(name, userId):
 * isValid() is false, getDb().getUserId() null, and showUser reports
 * onError(this, ACTION_USER_INFOR, ...); with an account isValid() is true, getDb().getUserId()
 * is the id, and showUser reports onComplete(this, ACTION_USER_INFOR, {"id": userId}). */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public abstract class Platform {

	public static final int SHARE_TEXT = 1;
	public static final int SHARE_IMAGE = 2;
	public static final int SHARE_WEBPAGE = 4;

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private PlatformActionListener listener;

	protected Platform(Context context) {
	}

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disabled) {
	}

	public boolean isValid() {
		return ShareSDK.accountOf(getName()) != null;
	}

	public PlatformDb getDb() {
		return new PlatformDb(ShareSDK.accountOf(getName()));
	}

	public void share(ShareParams params) {
		ShareSDK.recordShare(getName(), params);
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	public void showUser(String account) {
		if (listener == null) {
			return;
		}
		String userId = ShareSDK.accountOf(getName());
		if (userId == null) {
			listener.onError(this, ACTION_USER_INFOR,
					new Throwable("no " + getName() + " account on this device"));
		} else {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("id", userId);
			listener.onComplete(this, ACTION_USER_INFOR, res);
		}
	}

	public static class ShareParams {
		private String title;
		private String titleUrl;
		private String text;
		private String imageUrl;
		private String url;
		private String site;
		private String siteUrl;
		private int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public String getTitleUrl() {
			return titleUrl;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public String getSite() {
			return site;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}

		public String getSiteUrl() {
			return siteUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public int getShareType() {
			return shareType;
		}
	}
}
