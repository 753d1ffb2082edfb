/*
 * Lets the user request a gift exchange by entering a name, phone, postal code, address and note
 * for the gift whose id and name come from the launching Intent. The click handler checks the
 * fields in order, and only when all pass does it start ExchangeTask. The task shows a waiting
 * layout, posts a multipart form on a background thread and keeps the parsed reply in a field.
 * Back on the UI thread it hides the layout and shows either a success message or the server's
 * message, and on success it saves the returned session values.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserJfdhSend extends Activity {	
	private Activity activity;
	private TextView tv_title;
	private EditText et_name,et_phone,et_code,et_add,et_mark;
	/**
	 * f_id is sent as the gid part and f_name is only shown in the title; both are read from
	 * Intent extras in onCreate.
	 */
	private String f_name,f_id;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_jfdh_seng);
		activity = this;
		new ActivityInitializer(this).initialize();
		//##########绑定控件#################
		tv_title = (TextView)findViewById(R.id.action_title);		
		et_name = ((EditText) findViewById(R.id.aName));
		et_phone = ((EditText) findViewById(R.id.aPhone));
		et_code = ((EditText) findViewById(R.id.aCode));
		et_add = ((EditText) findViewById(R.id.aAdd));
		et_mark = ((EditText) findViewById(R.id.aMark));
		
		ImageButton btn_jfhd_send = (ImageButton) findViewById(R.id.btn_jfhd_b);
		//######获取传递过来的详细信息######
		f_id = getIntent().getStringExtra("f_id");
		f_name = getIntent().getStringExtra("f_name");
		// If the f_name extra is absent, string concatenation puts the text null into the title.
		tv_title.setText("您要兑换的礼品："+f_name);
		
		
		//############提交兑换申请###############
		btn_jfhd_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks stop at the first failing field, so each click shows at most one
				// message; only character counts are tested, so a field holding just spaces
				// passes.
				if (et_name.getText().length() == 0) {
					NetUtil.showMessage(activity, "用户名不能为空");
				} else if (et_phone.getText().length() != 11) {
				    NetUtil.showMessage(activity, "手机号码必须为11位");
				} else if (et_code.getText().length() == 0) {
						NetUtil.showMessage(activity, "邮编不能为空");			  
				} else if (et_add.getText().length() == 0) {
					NetUtil.showMessage(activity, "地址不能为空");	
				} else if (et_mark.getText().length() == 0) {
					NetUtil.showMessage(activity, "备注不能为空");	
				} else {				
					// Each valid click starts a new task; the empty-string argument reaches
					// requestExchange, which does not read it.
					new ExchangeTask().execute("");
				}
			}
		});
	}

	//############兑换礼品异步任务###############
	private class ExchangeTask extends AsyncTask<String, Void, String> {
		/**
		 * Set by requestExchange in the background and read by handleResult; AsyncTask runs
		 * onPostExecute after doInBackground returns, so the read sees the value.
		 */
		JSONObject jsonObject;
		RelativeLayout layWaitting;
		@Override
		protected String doInBackground(String... params) {
			// requestExchange returns null on every path, so handleResult decides from jsonObject,
			// not from result.
			return requestExchange(params);
		}
		
		//请求执行后
		@Override
		protected void onPostExecute(String result) {			
			handleResult(result);
		}
		
		//请求执行前
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground; handleResult later hides this same
			// layout.
			layWaitting = (RelativeLayout) activity.findViewById(R.id.waitting_layout);
			layWaitting.setVisibility(View.VISIBLE);
		}

		//请求执行中
		protected String requestExchange(String... urls) {
			ApiClient apiClient = new ApiClient(activity);
			try {						
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore userDataStore = new UserDataStore(activity);
				//############网络请求的时候验证用户登录信息#################
				reqEntity.addPart("userid",new StringBody(userDataStore.getString("uid"), Charset.forName("UTF-8")));
				reqEntity.addPart("sid", new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
				reqEntity.addPart("code", new StringBody(userDataStore.getString("code"), Charset.forName("UTF-8")));
				reqEntity.addPart("btime", new StringBody(userDataStore.getString("btime"), Charset.forName("UTF-8")));
				reqEntity.addPart("sid", new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
				reqEntity.addPart("gid", new StringBody(f_id, Charset.forName("UTF-8")));
				reqEntity.addPart("aName", new StringBody(et_name.getText().toString(), Charset.forName("UTF-8")));
				reqEntity.addPart("aPhone", new StringBody(et_phone.getText().toString(), Charset.forName("UTF-8")));
				reqEntity.addPart("aCode", new StringBody(et_code.getText().toString(), Charset.forName("UTF-8")));
				reqEntity.addPart("aAdd", new StringBody(et_add.getText().toString(), Charset.forName("UTF-8")));
				reqEntity.addPart("aMark", new StringBody(et_mark.getText().toString(), Charset.forName("UTF-8")));
				// If post throws, jsonObject stays null and handleResult only hides the waiting
				// layout, showing no message.
				jsonObject = apiClient.post("ExchangeGift", reqEntity);			
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
			    e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		//请求取消后
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		//处理请求结果
		protected void handleResult(String result) {
			// Hiding comes first so the layout is cleared on every path, including a null reply or
			// a JSON error.
			layWaitting.setVisibility(View.GONE);
			if (jsonObject == null) {
				return;
			}
			try {
				// getInt throws JSONException when error is missing or not a number; the catch
				// below swallows it, so no message appears.
				if (jsonObject.getInt("error") == 0) {
					//如果是申请成功，存储用户信息						
					UserDataStore userDataStore = new UserDataStore(activity);
					// putString is called with the value first and the key second.
					userDataStore.putString(jsonObject.optString("sid"), "sid");
					userDataStore.putString(jsonObject.optString("uid"), "uid");
					userDataStore.putString(jsonObject.optString("code"), "code");
					userDataStore.putString(jsonObject.optString("btime"), "btime");
					NetUtil.showMessage(activity,"申请成功，我们将尽快处理申请！");
				} else {
					NetUtil.showMessage(activity, jsonObject.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	
	//###########百度统计API########
	@Override
	public void onResume() {
		super.onResume();
		// Each lifecycle callback forwards this activity to the statistics service so it can
		// record visible time.
		StatService.onResume(activity);
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
}
