/*
 * Receives Baidu Frontia push callbacks for the app. onBind stores the push user and channel ids,
 * sends a "cn.taldabex.bbsclient" broadcast and starts the main screen's background tasks when a
 * MainActivity instance is held. The tag, unbind and pass-through message callbacks only write a
 * summary to the "taldabex_push" log. onNotificationClicked makes sure MainActivity is running,
 * then reads a "type" field from the notification's custom JSON and opens the screen, browser,
 * download service or login flow that type names, passing ids taken from the same JSON.
 */
package cn.taldabex.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import cn.taldabex.activity.bbs.BBSWebInfoActivity;
import cn.taldabex.activity.bbs.BBSWebInfoHFActivity;
import cn.taldabex.activity.checkgoto.AdvActivity;
import cn.taldabex.activity.checkgoto.KnowledgeActivityInfo;
import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.activity.user.UserSystemMsgListActivity;
import cn.taldabex.bbsclient.MainActivity;
import cn.taldabex.bbsclient.UserMsgBoxListActivity;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends FrontiaPushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {

		UserDataStore cfg = new UserDataStore(context);
		cfg.putString(userId, "userId");//推送UID
		cfg.putString(channelId, "channelId");
		
		// Receivers listening for the "cn.taldabex.bbsclient" action get msg "province" once
		// binding has reported its ids.
		Intent intent = new Intent();
		intent.setAction("cn.taldabex.bbsclient");
		intent.putExtra("msg", "province");
		context.sendBroadcast(intent);
		
		// The background tasks start only while the static mainInstance field holds an activity;
		// otherwise the ids are just stored.
		if (MainActivity.mainInstance != null) {
			MainActivity.mainInstance.startBackgroundTasks();
		}
	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
		// A StringBuffer collects the whole report so the result goes out as one log entry.
		StringBuffer responseString = new StringBuffer();
		responseString.append("删除tag成功\n");
		responseString.append("errCode:" + errorCode);
		responseString.append("success tags:");
		for (String tag : successTags) {
			responseString.append(tag + "\n");
		}
		responseString.append("fail tags:");
		for (String tag : failTags) {
			responseString.append(tag + "\n");
		}
		responseString.append("requestId" + requestId + "\n");
		Log.d("taldabex_push", responseString.toString());
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		StringBuffer responseString = new StringBuffer();
		responseString.append("list tag成功\n");
		responseString.append("errCode:" + errorCode);
		responseString.append("tags:");
		for (String tag : tags) {
			responseString.append(tag + "\n");
		}
		responseString.append("requestId" + requestId + "\n");
		Log.d("taldabex_push", responseString.toString());
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		// A pass-through message is only logged; unlike a clicked notification, it opens nothing.
		StringBuffer responseString = new StringBuffer();
		responseString.append("收到消息\n");
		responseString.append("内容是:" + customContentString + "\n");
		responseString.append("tags:");
		responseString.append("message:" + message + "\n");
		Log.d("taldabex_push", responseString.toString());
	}

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		StringBuffer responseString = new StringBuffer();
		responseString.append("通知被点击\n");
		responseString.append("title:" + title + "\n");
		responseString.append("description:" + description);
		responseString.append("customContentString:" + customContentString
				+ "\n");
		Log.d("taldabex_push", responseString.toString());
		
		// A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
		// one; the main screen is launched first and the handler goes on to open the target screen
		// after it.
		if (MainActivity.mainInstance == null) {
			Intent intent = new Intent("bccsclient.action.RESPONSE");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, MainActivity.class);
			context.startActivity(intent);
		}
		String type = null;
		JSONObject js = null;
		if (customContentString == null) {
			return;
		}
		// Malformed JSON or a missing "type" key is swallowed here, leaving type null so the check
		// below returns.
		try {
			js = new JSONObject(customContentString);
			type = js.getString("type");
		} catch (JSONException e1) {
		}
		// Notifications without a readable custom type need no further handling
		if (type == null) {
			return;
		}
		// Each type is tested with a separate if, but the type strings all differ, so at most one
		// branch runs per click.
		if (type.equals("open")) {
			// Starts the app's own launch activity with FLAG_ACTIVITY_CLEAR_TOP.
			Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(launchIntent);
		}
		if (type.equals("activity")) {
			String id = null;
			try {
				// getInt throws when "id" is absent or not numeric, and then no screen opens;
				// otherwise the number becomes the "aid" string, so 42 becomes "42".
				id = js.getInt("id") + "";
				Intent intent = new Intent("bccsclient.action.RESPONSE");
				intent.putExtra("title", title);
				intent.putExtra("aid", id);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(context, BBSWebInfoActivity.class);
				context.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (type.equals("article")) {
			String id = null;
			try {
				id = js.getInt("id") + "";
				Intent intent = new Intent("bccsclient.action.RESPONSE");
				intent.putExtra("title", title);
				intent.putExtra("aid", id);
				// The "isWeekly" extra is false, the only difference from the other id-based
				// screens.
				intent.putExtra("isWeekly", false);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(context, KnowledgeActivityInfo.class);
				context.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (type.equals("adment3g")) {
			String id = null;
			try {
				id = js.getInt("id") + "";
				Intent intent = new Intent("bccsclient.action.RESPONSE");
				intent.putExtra("title", title);
				intent.putExtra("aid", id);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(context, AdvActivity.class);
				context.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (type.equals("adment")) {
			try {
				// The "url" field is opened with ACTION_VIEW, so any app that handles that uri can
				// show it.
				String url = js.getString("url") + "";
				Uri uri = Uri.parse(url);
				Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (type.equals("ibox")) {
		}

		if (type.equals("appdown")) {
			// The service is started only when it is not already running; the broadcast below goes
			// out in both cases with the same "DOWNLOAD" msg and id.
			if (!AppUtils
					.isServiceRunning(context, "cn.taldabex.service.DownAppService")) {
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(context, DownAppService.class);
				serviceIntent.putExtra("msg", "DOWNLOAD").putExtra("id", js.optInt("id") + "");
				context.startService(serviceIntent);
			}
			// optInt never throws; a missing or non-numeric "id" yields 0, so the id sent is "0".
			String id = js.optInt("id") + "";
			Intent downloadBroadcast = new Intent();
			downloadBroadcast.setAction("cn.taldabex.service");
			downloadBroadcast.putExtra("msg", "DOWNLOAD");
			downloadBroadcast.putExtra("id", id);
			context.sendBroadcast(downloadBroadcast);
		}
		if (type.equals("appdownh5")) {
			String id = null;
			try {
				id = js.getInt("id") + "";
				Intent intent = new Intent("bccsclient.action.RESPONSE");
				intent.putExtra("title", title);
				intent.putExtra("aid", id);
				// Same target as "adment3g", with "isAPPDown" set to true.
				intent.putExtra("isAPPDown", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(context, AdvActivity.class);
				context.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (type.equals("topic")) {
			String id = null;
			try {
				// Topic notifications carry their id under "tid", not "id".
				id = js.getInt("tid") + "";
				Intent intent2 = new Intent("bccsclient.action.RESPONSE");
				intent2.putExtra("aid", id);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.setClass(context, BBSWebInfoActivity.class);
				context.startActivity(intent2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (type.equals("inbox")) {
			String id = null;
			try {
				id = js.getInt("id") + "";
				// A logged-in user goes to the inbox list with "mid" and type "inBox"; otherwise
				// the login screen opens with a long toast, and the message id is dropped.
				if (AppUtils.isLoggedIn(context)) {
					Intent intent2 = new Intent("bccsclient.action.RESPONSE");
					intent2.putExtra("mid", id);
					intent2.putExtra("type", "inBox");
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent2.setClass(context, UserMsgBoxListActivity.class);
					context.startActivity(intent2);
				} else {
					Intent intent2 = new Intent("bccsclient.action.RESPONSE");
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent2.setClass(context, UserLoginActivity.class);
					context.startActivity(intent2);
					Toast.makeText(context, "请登录后再查看站内信",
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (type.equals("review")) {
			String id = null;
			String rid = null;
			Intent intent2;
			try {
				// Both "tid" and "rid" are required; if either is missing, the exception skips the
				// reply screen entirely.
				id = js.getInt("tid") + "";
				rid = js.getInt("rid") + "";
				intent2 = new Intent("bccsclient.action.RESPONSE");
				intent2.putExtra("aid", id);
				intent2.putExtra("rid", rid);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.setClass(context, BBSWebInfoHFActivity.class);
				context.startActivity(intent2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (type.equals("sys")) {
			// System notices need no id and open the system message list directly.
			Intent intent2 = new Intent("bccsclient.action.RESPONSE");
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.setClass(context, UserSystemMsgListActivity.class);
			context.startActivity(intent2);
		}
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
		// Same report format as onDelTags, with its own header.
		StringBuffer responseString = new StringBuffer();
		responseString.append("设置tag成功\n");
		responseString.append("errCode:" + errorCode);
		responseString.append("success tags:");
		for (String tag : successTags) {
			responseString.append(tag + "\n");
		}
		responseString.append("fail tags:");
		for (String tag : failTags) {
			responseString.append(tag + "\n");
		}
		responseString.append("requestId" + requestId + "\n");
		Log.d("taldabex_push", responseString.toString());
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		// Only the error code and request id are logged; nothing stored during onBind is cleared.
		StringBuffer responseString = new StringBuffer();
		responseString.append("解绑成功\n");
		responseString.append("errCode:" + errorCode);
		responseString.append("requestId" + requestId + "\n");
		Log.d("taldabex_push", responseString.toString());
	}

}
