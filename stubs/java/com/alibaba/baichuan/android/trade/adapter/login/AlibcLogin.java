/* Stand-in for the Alibaba Baichuan SDK's AlibcLogin (not served by any registry): the Taobao
 * sign-in. Nobody is signed in to Taobao here, so logout always succeeds (callback.onSuccess()). */
package com.alibaba.baichuan.android.trade.adapter.login;

import android.app.Activity;

import com.ali.auth.third.login.callback.LogoutCallback;

public class AlibcLogin {

	private static final AlibcLogin INSTANCE = new AlibcLogin();

	private AlibcLogin() {
	}

	public static AlibcLogin getInstance() {
		return INSTANCE;
	}

	public void logout(Activity activity, LogoutCallback callback) {
		if (callback != null) {
			callback.onSuccess();
		}
	}
}
