/* Stand-in for the Baidu Frontia push SDK's FrontiaPushMessageReceiver (not served by any registry):
 * a BroadcastReceiver base that hands the push broadcasts it receives to the seven callbacks a
 * subclass overrides. There is no push service behind it; a broadcast sent by anyone (e.g. a test)
 * with one of the actions below reaches the subclass.
 *
 * Actions and extras (all extras optional; missing strings arrive as null, missing lists as empty):
 *   ACTION_MESSAGE            "com.baidu.android.pushservice.action.MESSAGE"
 *       "message_string" (String), "custom_content" (String)
 *       -> onMessage(context, message_string, custom_content)
 *   ACTION_NOTIFICATION_CLICK "com.baidu.android.pushservice.action.notification.CLICK"
 *       "notification_title", "notification_content", "custom_content" (Strings)
 *       -> onNotificationClicked(context, title, content, custom_content)
 *   ACTION_RECEIVE            "com.baidu.android.pushservice.action.RECEIVE" (result of a method call)
 *       "method" (String): "method_bind", "method_unbind", "method_set_tags", "method_del_tags",
 *                          "method_list_tags"
 *       "error_msg" (int error code, default 0), "request_id" (String)
 *       bind:      "appid", "user_id", "channel_id" (Strings)
 *                  -> onBind(context, error_msg, appid, user_id, channel_id, request_id)
 *       unbind:    -> onUnbind(context, error_msg, request_id)
 *       set/del tags: "success_tags", "fail_tags" (String ArrayLists)
 *                  -> onSetTags / onDelTags(context, error_msg, success_tags, fail_tags, request_id)
 *       list tags: "tags" (String ArrayList) -> onListTags(context, error_msg, tags, request_id)
 */
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	public static final String EXTRA_MESSAGE = "message_string";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
	public static final String EXTRA_NOTIFICATION_CONTENT = "notification_content";
	public static final String EXTRA_METHOD = "method";
	public static final String EXTRA_ERROR_CODE = "error_msg";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_APPID = "appid";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_SUCCESS_TAGS = "success_tags";
	public static final String EXTRA_FAIL_TAGS = "fail_tags";
	public static final String EXTRA_TAGS = "tags";

	public static final String METHOD_BIND = "method_bind";
	public static final String METHOD_UNBIND = "method_unbind";
	public static final String METHOD_SET_TAGS = "method_set_tags";
	public static final String METHOD_DEL_TAGS = "method_del_tags";
	public static final String METHOD_LIST_TAGS = "method_list_tags";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra(EXTRA_MESSAGE),
					intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		} else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra(EXTRA_NOTIFICATION_TITLE),
					intent.getStringExtra(EXTRA_NOTIFICATION_CONTENT),
					intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		} else if (ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra(EXTRA_METHOD);
			int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
			String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
			if (METHOD_BIND.equals(method)) {
				onBind(context, errorCode, intent.getStringExtra(EXTRA_APPID),
						intent.getStringExtra(EXTRA_USER_ID),
						intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
			} else if (METHOD_UNBIND.equals(method)) {
				onUnbind(context, errorCode, requestId);
			} else if (METHOD_SET_TAGS.equals(method)) {
				onSetTags(context, errorCode, list(intent, EXTRA_SUCCESS_TAGS),
						list(intent, EXTRA_FAIL_TAGS), requestId);
			} else if (METHOD_DEL_TAGS.equals(method)) {
				onDelTags(context, errorCode, list(intent, EXTRA_SUCCESS_TAGS),
						list(intent, EXTRA_FAIL_TAGS), requestId);
			} else if (METHOD_LIST_TAGS.equals(method)) {
				onListTags(context, errorCode, list(intent, EXTRA_TAGS), requestId);
			}
		}
	}

	private static List<String> list(Intent intent, String name) {
		ArrayList<String> l = intent.getStringArrayListExtra(name);
		return l != null ? l : new ArrayList<String>();
	}

	public abstract void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags,
			String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title,
			String description, String customContentString);
}
