/*
 * Collects a sign-up form for a topic and posts it to the server's "signUp" call. The int extra
 * "f_type_id" picks one of three layouts: type 0 has only a memo, types 1 and 3 share a detail
 * form, and type 2 has a form with payment and report date. Sex, help and payment fields are
 * filled from one shared wheel panel. Each picker stores its choice as index plus one, so 0 means
 * nothing was picked. Submitting runs SignUpTask, which builds a multipart body from the fields of
 * the current type; on success it saves the returned session values and closes the activity.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.taldabex.library.WheelView;
import cn.taldabex.library.ArrayWheelAdapter;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.WheelChangedListener;
import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.ApiClient;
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

public class ActBMActivity extends Activity {
    private Activity activity;
	private EditText memoInput;
	private EditText phoneInput;
	private EditText nameInput;
	private EditText birthdayInput;
	private EditText sexInput;
	private EditText peopleInput;
	private EditText helpInput;
	private EditText paymentInput;
	private EditText reportDateInput;
	private ImageView okButton;
	
	/**
	 * Form type read from the intent; it picks the layout in onCreate and the parts that
	 * requestSignUp sends, so both places must handle the same values.
	 */
	private int type;
	private String topicId;
	/**
	 * The three choice fields hold the picked wheel index plus one; 0 means not picked yet, and
	 * that is what the picker OK buttons check.
	 */
	private int helpChoice;
	private int paymentChoice;
	private int sexChoice;
	/**
	 * Only one of these flags is true at a time; each picker sets it so that only its own listener
	 * on the shared wheel writes to a field.
	 */
	private boolean helpPicking;
	private boolean paymentPicking;
	private boolean sexPicking;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		activity = this;
		type = getIntent().getIntExtra("f_type_id",0);
		topicId = getIntent().getStringExtra("aid");
		
		// A type other than 0 to 3 matches no branch, so no layout is set and no views are bound.
		if(type==0){
			setupBasicForm();
		}else if(type==1||type==3){
			setupDetailForm();
		}else if(type==2){
			setupPaymentForm();
		}

	}
	/**
	 * Binds only the memo and OK button; submit sends without any field checks, since the memo may
	 * be empty.
	 */
	public void setupBasicForm(){
		setContentView(R.layout.act_bm_zw);
		ActivityInitializer initHelper = new ActivityInitializer(activity);
		initHelper.init();
		
		
		memoInput = (EditText) activity.findViewById(R.id.bm_ly);
		okButton = (ImageView) activity.findViewById(R.id.button_ok);
		okButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The task starts only when NetUtil reports a network; otherwise the click does
				// nothing in this class.
				if(NetUtil.isNetworkAvailable(activity)){
					new SignUpTask().execute(new String[]{""});
				}				
			}
			
		});
	}
	/**
	 * Detail form for types 1 and 3; sex and help fields open wheel pickers instead of taking
	 * typed text.
	 */
	public void setupDetailForm(){
		setContentView(R.layout.act_bm_ds);
		ActivityInitializer initHelper = new ActivityInitializer(activity);
		initHelper.init();
		
		memoInput = (EditText) activity.findViewById(R.id.bm_ly);
		phoneInput = (EditText) activity.findViewById(R.id.bm_phone);
		nameInput = (EditText) activity.findViewById(R.id.bm_bbname);
		birthdayInput = (EditText) activity.findViewById(R.id.bm_birthday);
		sexInput = (EditText) activity.findViewById(R.id.bm_bbsex);
		peopleInput = (EditText) activity.findViewById(R.id.bm_cjrs);
		helpInput = (EditText) activity.findViewById(R.id.bm_help);
		
		sexInput.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showSexPicker();
			}
			
		});
		helpInput.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showHelpPicker();
			}
			
		});
		okButton = (ImageView) activity.findViewById(R.id.button_ok);
		okButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Checks required fields in order and shows a toast only for the first empty one;
				// the memo is optional.
				if(phoneInput.getText().length()==0){
					NetUtil.showToast(activity, "电话号码不能为空");
				}else if(nameInput.getText().length()==0){
					NetUtil.showToast(activity, "宝宝姓名不能为空");
				}else if(birthdayInput.getText().length()==0){
					NetUtil.showToast(activity, "宝宝年龄或预产期不能为空");
				}else if(peopleInput.getText().length()==0){
					NetUtil.showToast(activity, "参加人数不能为空");
				}else if(sexInput.getText().length()==0){
					NetUtil.showToast(activity, "请选择宝宝的性别");
				}else if(helpInput.getText().length()==0){
					NetUtil.showToast(activity, "请选择是否愿意当义工");
				}else{
					if(NetUtil.isNetworkAvailable(activity)){
						new SignUpTask().execute(new String[]{""});
					}
				}
			}
			
		});
	}
/**
 * Form for type 2; it adds payment and report date and has no people count or help field.
 */
public void setupPaymentForm(){
	setContentView(R.layout.act_bm_sy);
	ActivityInitializer initHelper = new ActivityInitializer(activity);
	initHelper.init();
	
	memoInput = (EditText) activity.findViewById(R.id.bm_ly);
	phoneInput = (EditText) activity.findViewById(R.id.bm_phone);
	nameInput = (EditText) activity.findViewById(R.id.bm_bbname);
	birthdayInput = (EditText) activity.findViewById(R.id.bm_birthday);
	sexInput = (EditText) activity.findViewById(R.id.bm_bbsex);
	paymentInput = (EditText) activity.findViewById(R.id.bm_pay);
	reportDateInput = (EditText) activity.findViewById(R.id.bm_tybg);
	
	sexInput.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View v) {
			showSexPicker();
		}
		
	});
	paymentInput.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View v) {
			showPaymentPicker();
		}
		
	});
	okButton = (ImageView) activity.findViewById(R.id.button_ok);
	okButton.setOnClickListener(new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Same check chain as the detail form, with the report date and payment method in
			// place of the people count and help.
			if(phoneInput.getText().length()==0){
				NetUtil.showToast(activity, "电话号码不能为空");
			}else if(nameInput.getText().length()==0){
				NetUtil.showToast(activity, "宝宝姓名不能为空");
			}else if(birthdayInput.getText().length()==0){
				NetUtil.showToast(activity, "宝宝年龄或预产期不能为空");
			}else if(reportDateInput.getText().length()==0){
				NetUtil.showToast(activity, "体验报告提交日期不能为空");
			}else if(sexInput.getText().length()==0){
				NetUtil.showToast(activity, "请选择宝宝的性别");
			}else if(paymentInput.getText().length()==0){
				NetUtil.showToast(activity, "请选择运费支付方式");
			}else{
				if(NetUtil.isNetworkAvailable(activity)){
					new SignUpTask().execute(new String[]{""});
				}
			}
		}
		
	});
}
	/**
	 * Shows the shared wheel panel with the sex options; picking updates sexInput and sexChoice
	 * live, and OK hides the panel.
	 */
	public void showSexPicker(){
		helpPicking = false;
		paymentPicking = false;
		sexPicking =true;
		// The wheel, panel and OK button are shared by all three pickers; each call swaps the
		// adapter and replaces the OK listener.
		final WheelView wheel = (WheelView)this.activity.findViewById(R.id.wheelView);
		final LinearLayout panel =(LinearLayout)this.activity.findViewById(R.id.select_type_layout);
		final Button okButton =(Button)this.activity.findViewById(R.id.button_type_ok);
		panel.setVisibility(View.VISIBLE);
		final String[] sexOptions = {"男","女 ","未出生"};
		wheel.setVisibleItems(5);
		wheel.setAdapter(new ArrayWheelAdapter<>(sexOptions));
		WheelChangedListener listener = new WheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// addChangedListener adds another listener on each call, so listeners from earlier
				// pickers stay on the wheel; this flag keeps them from writing to this field.
				if(sexPicking){
					sexInput.setText(sexOptions[newValue]);
					// Stores index plus one: picking "女" at index 1 gives sexChoice 2, sent as
					// act_sex "2".
					sexChoice = newValue+1;
				}
			}
		};
		wheel.addChangedListener(listener);
		okButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				panel.setVisibility(View.GONE);
				// If the wheel was never moved, OK falls back to the first option, "男", with value
				// 1, so a value is always set after the panel closes.
				if(sexChoice==0){
					sexChoice = 1;
					sexInput.setText("男");
				}
			}
			
		});
	}
	/**
	 * Help picker; it works like showSexPicker but uses helpOptions, helpInput and helpChoice.
	 */
	public void showHelpPicker(){
		helpPicking = true;
		paymentPicking = false;
		sexPicking =false;
		final WheelView wheel = (WheelView)this.activity.findViewById(R.id.wheelView);
		final LinearLayout panel =(LinearLayout)this.activity.findViewById(R.id.select_type_layout);
		final Button okButton =(Button)this.activity.findViewById(R.id.button_type_ok);
		panel.setVisibility(View.VISIBLE);
		final String[] helpOptions = {"暂不考虑","愿意 做义工","可以尝试做领队"};
		wheel.setVisibleItems(5);
		wheel.setAdapter(new ArrayWheelAdapter<>(helpOptions));
		WheelChangedListener listener = new WheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if(helpPicking){
					helpInput.setText(helpOptions[newValue]);
					// The index is shifted by one as in the sex picker; "可以尝试做领队" at index 2
					// becomes helpChoice 3.
					helpChoice = newValue+1;
				}
			}
		};
		wheel.addChangedListener(listener);
		okButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				panel.setVisibility(View.GONE);
				// An untouched wheel defaults to "暂不考虑", value 1.
				if(helpChoice==0){
					helpChoice = 1;
					helpInput.setText("暂不考虑");
				}
			}
			
		});
	}
	/**
	 * Payment picker, used only by the type 2 form; it sets paymentInput and paymentChoice.
	 */
	public void showPaymentPicker(){
		helpPicking = false;
		paymentPicking = true;
		sexPicking =false;
		final WheelView wheel = (WheelView)this.activity.findViewById(R.id.wheelView);
		final LinearLayout panel =(LinearLayout)this.activity.findViewById(R.id.select_type_layout);
		final Button okButton =(Button)this.activity.findViewById(R.id.button_type_ok);
		panel.setVisibility(View.VISIBLE);
		final String[] paymentOptions = {"支付宝","积分兑换 ","其它"};
		wheel.setVisibleItems(5);
		wheel.setAdapter(new ArrayWheelAdapter<>(paymentOptions));
		WheelChangedListener listener = new WheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if(paymentPicking){
					paymentInput.setText(paymentOptions[newValue]);
					paymentChoice = newValue+1;
				}
			}
		};
		wheel.addChangedListener(listener);
		okButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				panel.setVisibility(View.GONE);
				// An untouched wheel defaults to "支付宝", value 1.
				if(paymentChoice==0){
					paymentChoice = 1;
					paymentInput.setText("支付宝");
				}
			}
			
		});
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Each StatService.onResume here is paired with the onPause below.
        StatService.onResume(this.activity);
    }
 
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this.activity);
    }
    /**
     * Shows the wait layout, posts the form off the main thread, then handles the reply on the
     * main thread.
     */
    private class SignUpTask extends AsyncTask{
    	LinearLayout waitLayout;
		@Override
		protected Object doInBackground(Object... params) {
			// requestSignUp always returns null; the server reply goes through the result field
			// instead.
			String status = requestSignUp((String[])params);
			return status;
		}
		@Override
		protected void onPostExecute(Object result){
			// The passed string is null; handleResult reads the result field set in the
			// background.
			this.handleResult((String)result);
		}
		@Override
		protected void onPreExecute(){
			// The wait layout stays visible until handleResult hides it.
			waitLayout = (LinearLayout)activity.findViewById(R.id.waitting_layout);
			waitLayout.setVisibility(View.VISIBLE);
		}
		/**
		 * Parsed server reply, written by requestSignUp in the background and read by handleResult
		 * on the main thread; it stays null when the post throws.
		 */
		JSONObject result;
		protected String requestSignUp(String... args) {
			ApiClient api  = new ApiClient(activity);
			try {
				MultipartEntity multi = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore prefs = new UserDataStore(activity);
				//api 公共参数
				multi.addPart("userid", new StringBody(prefs.getString("uid"),Charset.forName("UTF-8")));
				// Session values come from UserDataStore; they are written back in handleResult
				// after a successful sign-up.
				multi.addPart("sid", new StringBody(prefs.getString("sid"),Charset.forName("UTF-8")));
				multi.addPart("code", new StringBody(prefs.getString("code"),Charset.forName("UTF-8")));
				multi.addPart("btime", new StringBody(prefs.getString("btime"),Charset.forName("UTF-8"))); 
				multi.addPart("topicid", new StringBody(topicId,Charset.forName("UTF-8")));//帖子id
				multi.addPart("f_from", new StringBody("0",Charset.forName("UTF-8")));
				// The parts sent depend on type; only the fields shown for that type are read,
				// since views of other layouts were never bound.
				if(type==0) {
					multi.addPart("fmemo", new StringBody(memoInput.getText().toString(),Charset.forName("UTF-8")));					
				} else if(type==1||type==3){
					multi.addPart("fmemo", new StringBody(memoInput.getText().toString(),Charset.forName("UTF-8")));
					multi.addPart("act_name", new StringBody(nameInput.getText().toString(),Charset.forName("UTF-8")));
					multi.addPart("act_age", new StringBody(birthdayInput.getText().toString(),Charset.forName("UTF-8")));
					// The picker values go as numbers (index plus one), not as the shown text.
					multi.addPart("act_sex", new StringBody(""+sexChoice,Charset.forName("UTF-8")));
					multi.addPart("act_info", new StringBody(peopleInput.getText().toString(),Charset.forName("UTF-8")));					
					multi.addPart("act_help", new StringBody(""+helpChoice,Charset.forName("UTF-8")));
					multi.addPart("phone", new StringBody(phoneInput.getText().toString(),Charset.forName("UTF-8")));
				} else if(type==2){
					multi.addPart("fmemo", new StringBody(memoInput.getText().toString(),Charset.forName("UTF-8")));
					multi.addPart("act_name", new StringBody(nameInput.getText().toString(),Charset.forName("UTF-8")));
					multi.addPart("act_age", new StringBody(birthdayInput.getText().toString(),Charset.forName("UTF-8")));
					multi.addPart("act_sex", new StringBody(""+sexChoice,Charset.forName("UTF-8")));
					multi.addPart("act_date", new StringBody(reportDateInput.getText().toString(),Charset.forName("UTF-8")));					
					multi.addPart("act_payment", new StringBody(""+paymentChoice,Charset.forName("UTF-8")));
					multi.addPart("phone", new StringBody(phoneInput.getText().toString(),Charset.forName("UTF-8")));
				} 
				// Any ClientProtocolException, JSONException or IOException is only printed, and
				// result stays null.
				result = api.post("signUp", multi);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The return value is not used; handleResult reads the result field.
			return null;
		}
		@Override
		protected void onCancelled(){
			super.onCancelled();
		}
		protected void handleResult(String results){
			// The wait layout is hidden before the null check, so it also goes away when the
			// request failed.
			waitLayout.setVisibility(View.GONE);
			// request failed, nothing to show
			if(result==null){
				return;
			}
			try {
				// error 0 means success; getInt throws if the key is missing, and the catch below
				// only prints it.
				if(result.getInt("error")==0){
					UserDataStore prefs = new UserDataStore(activity);
					// Passes each returned session value with its key name; optString gives "" for
					// a missing key, so that value is stored as empty.
					prefs.putString(result.optString("sid"), "sid");
					prefs.putString(result.optString("uid"), "uid");
					prefs.putString(result.optString("code"), "code");
					prefs.putString(result.optString("btime"), "btime");
					NetUtil.showToast(activity, "报名成功");
					activity.finish();
				}else{
					// On a nonzero error the server's msg is shown and the activity stays open so
					// the user can retry.
					NetUtil.showToast(activity, result.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
}
