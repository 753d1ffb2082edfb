/* Stand-in for ShareSDK's PlatformDb (not served by any registry): the stored sign-in of a
 * platform; here only the user id of an account a test gave with ShareSDK.setAccount. */
package cn.sharesdk.framework;

public class PlatformDb {

	private final String userId;

	PlatformDb(String userId) {
		this.userId = userId;
	}

	/** The signed-in user's id on the platform, or null when there is no account. */
	public String getUserId() {
		return userId;
	}
}
