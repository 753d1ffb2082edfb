/* Stand-in for the Alibaba auth SDK's LogoutCallback (not served by any registry):
 * the outcome of AlibcLogin.logout. */
package com.ali.auth.third.login.callback;

public interface LogoutCallback {

	void onSuccess();

	void onFailure(int code, String msg);
}
