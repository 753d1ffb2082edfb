/*
 * Feedback form screen built on BasicActivity by overriding its layout, title bar, view setup and
 * session hooks. The submit button checks connectivity, then a non-empty email, then a non-empty
 * feedback text, and shows a dialog for the first check that fails. Only when all three pass does
 * it start FeedbackTask. That task posts the two fields to "Suggest" in the background, and on a
 * success code it clears both inputs.
 */
package cn.taldabex.bbsclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.NetUtil;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFK extends BasicActivity {
	/**
	 * Holds the most recent task. Each valid submit replaces it with a new instance.
	 */
	private FeedbackTask feedbackTask;

	private EditText emailText;
	private EditText feedbackText;

	/**
	 * Connectivity is checked before the fields, so an offline user sees only the network dialog
	 * and no validation messages.
	 */
	public void submitFeedback() {
		if (isNetworkAvailable(activity)) {
			// Only length zero is rejected, so text made of spaces passes this check.
			if (emailText.getText().length() == 0) {
				new AlertDialog.Builder(activity)
						.setTitle(activity.getResources().getText(R.string.app_name))
						.setMessage("E-Mail不能为空")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
			} else if (feedbackText.getText().length() == 0) {
				new AlertDialog.Builder(activity)
						.setTitle(activity.getResources().getText(R.string.app_name))
						.setMessage("反馈不能为空")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).show();
			} else {
				feedbackTask = new FeedbackTask();
				feedbackTask.execute("");
			}
		} else {
			new AlertDialog.Builder(activity)
					.setTitle(activity.getResources().getText(R.string.app_name))
					.setMessage("请将您手机的移动数据或WIFI打开")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
		}
	}

	/**
	 * Returns false when there is no active network, in which case getActiveNetworkInfo gives
	 * null, and also when that network is not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	@Override
	public void initViews() {
		emailText = (EditText) activity.findViewById(R.id.email_text);
		feedbackText = (EditText) activity.findViewById(R.id.fankui_text);
		
		// The button's only job is to trigger submitFeedback.
		Button btnJs = (Button) activity.findViewById(R.id.js_button);
		btnJs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitFeedback();
			}
		});
	}

	@Override
	public boolean needsSession() {
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.setting_fankui;
	}

	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(activity);
		topBar.setTitle("意见反馈");
		topBar.hideEdit();
		return topBar;
	}
	
	/**
	 * Shows a loading dialog, sends the form in the background, then reports the server's answer
	 * on the UI thread.
	 */
	private class FeedbackTask extends AsyncTask<String, Integer, String> {
		LoadingDialog loadingDialog;
		JSONObject result;

		/**
		 * Builds a BROWSER_COMPATIBLE multipart entity with the mail and content parts in UTF-8.
		 * The "from" part is set to "5" and uses StringBody's default charset. Failures are
		 * printed and leave result null.
		 */
		protected String requestSuggest(String... params) {
			ApiClient api = new ApiClient(activity);
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("mail", new StringBody(emailText.getText()
						.toString(), Charset.forName("UTF-8")));
				entity.addPart("content", new StringBody(feedbackText.getText()
						.toString(), Charset.forName("UTF-8")));
				entity.addPart("from", new StringBody("5"));

				result = api.post("Suggest", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.createLoadingDialog(activity);
		}

		// 后台操作
		@Override
		protected String doInBackground(String... params) {
			return requestSuggest(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Dismisses the dialog on cancel as well, because onPostExecute is not called for a
			// cancelled task.
			AppUtils.dismissLoadingDialog(loadingDialog);
		}

		protected void showResult(String result) {
			AppUtils.dismissLoadingDialog(loadingDialog);
			// A null result ends the flow silently: the dialog is closed and no message is shown.
			if (this.result == null) {
				return;
			}
			try {
				// getInt throws JSONException when "error" is missing; that is caught and printed
				// with no message to the user. On success both fields are emptied so the form
				// starts fresh.
				if (this.result.getInt("error") == 0) {
					NetUtil.showMessage(activity, "反馈成功");
					emailText.setText("");
					feedbackText.setText("");
				} else {
					NetUtil.showMessage(activity, this.result.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
