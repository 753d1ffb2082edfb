/*
 * Shows a registration form for one activity. initViews reads the "aid" extra, wires the form and
 * starts LoadActivityTask, whose reply sets the title, the login flag and whether an address is
 * required. Tapping or focusing the expected-date field runs onPost, which fills three wheels and
 * writes the chosen year-month-day into that field. The send button either opens the login screen
 * or calls submitRegistration, which validates the inputs and starts SubmitRegistrationTask.
 * Submission has two steps: without a code the form goes to "sendsmsmore", and a reply with
 * validate 1 sets codeRequired, so the next send adds "checknum" and goes to "validatemore".
 */
package cn.taldabex.framework.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.ArrayWheelAdapter;
import cn.taldabex.library.OnWheelChangedListener;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.WheelView;

import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityViewInfoReg extends BasicActivity {

    private ApiClient api;
    private EditText phoneInput;
    private EditText nameInput;
    private EditText expectedDateInput;
    private EditText addressInput;
    private EditText codeInput;
    private InputMethodManager inputMethodManager;
    private UserDataStore userStore;
    /**
     * Id taken from the "aid" intent extra; it is sent as "activityid" when loading and as
     * "topicid" when submitting.
     */
    private String activityId;
    /**
     * Copied from the server's f_is_login. A value of 1 makes the send button open the login
     * screen while no user is logged in, and it stays 0 until LoadActivityTask finishes.
     */
    private int loginRequired;
    /**
     * Set from f_is_address only when the activity has not ended; only then does an empty address
     * block submission.
     */
    private boolean addressRequired;
    private TextView titleView;

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private LinearLayout pickerLayout;
    /**
     * Picker values as text, null until a wheel moves or the picker is confirmed. Each listener
     * fills the missing parts from today's date before writing, so the date field gets all three
     * parts.
     */
    private String selectedYear ;
    private String selectedMonth;
    private String selectedDay;
    /**
     * Becomes true when a submit reply carries validate 1, and false on any other successful
     * reply. It adds the code check to validation and picks the endpoint used by
     * SubmitRegistrationTask.
     */
    private boolean codeRequired = false;

    /**
     * Loads activity details only when a network is available; otherwise it shows a message and
     * leaves loginRequired and addressRequired at their defaults.
     */
    private void loadActivityInfo() {
        if (AppUtils.isNetworkAvailable(activity))
            new LoadActivityTask().execute("");
        else
            AppUtils.showMessageDialog(activity, "无法连接至服务器，请先检查您的网络");
    }

    /**
     * Builds and shows the date picker each time the date field is clicked or gains focus; the
     * wheel lookups, adapters and listeners are set up again on every call.
     */
    public void onPost() {
        final Calendar calendar = Calendar.getInstance();
        yearWheel = (WheelView) activity.findViewById(R.id.wheelView);
        monthWheel = (WheelView) activity.findViewById(R.id.wheelView2);
        dayWheel = (WheelView) activity.findViewById(R.id.wheelView3);
        monthWheel.setVisibility(View.VISIBLE);
        dayWheel.setVisibility(View.VISIBLE);
        pickerLayout = (LinearLayout) activity.findViewById(R.id.select_type_layout);
        final Button button = (Button) activity.findViewById(R.id.button_type_ok);
        pickerLayout.setVisibility(View.VISIBLE);

        // Entries run from 1980 up to the later of next year and 2019. For a calendar year Y of
        // 2018 or later the length is Y+1-1980+1, and the last entry is Y+1; earlier years still
        // get 40 entries ending at 2019.
        final String years[] = new String[Math.max(calendar.get(Calendar.YEAR) + 1, 2019) - 1980 + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = (1980 + i) + "";
        }
        yearWheel.setVisibleItems(5);
        yearWheel.setAdapter(new ArrayWheelAdapter<String>(years));
        // Restores the earlier year by string match. While selectedYear is null the text is
        // "null", which matches no entry, so the wheel keeps its default position.
        for (int i = 0; i < years.length; i++)
            if (years[i].equals(selectedYear + "")) yearWheel.setCurrentItem(i);
        // Kept in a variable so the OK button can remove it later; the month and day listeners are
        // attached without a handle.
        final OnWheelChangedListener yearListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedYear = years[newValue];
                // Calendar.MONTH is zero-based, hence the +1: a Calendar.MONTH of 2 gives the text
                // "3".
                if (selectedMonth == null) selectedMonth = (calendar.get(Calendar.MONTH) + 1) + "";
                if (selectedDay == null) selectedDay = calendar.get(Calendar.DAY_OF_MONTH) + "";
                expectedDateInput.setText(selectedYear + "-" + selectedMonth + "-" + selectedDay);
            }
        };
        yearWheel.addChangingListener(yearListener);

        final String months[] = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
                "12"};
        monthWheel.setVisibleItems(5);
        monthWheel.setAdapter(new ArrayWheelAdapter<String>(months));
        monthWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedMonth = months[newValue];
                if (selectedYear == null) selectedYear = calendar.get(Calendar.YEAR) + "";
                if (selectedDay == null) selectedDay = calendar.get(Calendar.DAY_OF_MONTH) + "";
                expectedDateInput.setText(selectedYear + "-" + selectedMonth + "-" + selectedDay);
            }
        });
        for (int i = 0; i < months.length; i++)
            if (months[i].equals(selectedMonth + "")) monthWheel.setCurrentItem(i);

        final String days[] = new String[]{"01","02","03","04","05","06","07","08","09","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26","27","28","29","30","31"};
        dayWheel.setVisibleItems(5);
        dayWheel.setAdapter(new ArrayWheelAdapter<String>(days));
        dayWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedDay = days[newValue];
                if(selectedMonth == null) selectedMonth = (calendar.get(Calendar.MONTH) + 1) + "";
                if(selectedYear == null) selectedYear = calendar.get(Calendar.YEAR) + "";
                expectedDateInput.setText(selectedYear + "-" + selectedMonth + "-" + selectedDay);
            }
        });
        for (int i = 0; i < days.length; i++)
            if (days[i].equals(selectedDay + "")) dayWheel.setCurrentItem(i);

        // Confirming hides the picker. If no wheel ever moved, all three parts are still null and
        // today's date is written into the field.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerLayout.setVisibility(View.GONE);
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);

                if (selectedYear == null || selectedMonth == null || selectedDay == null) {
                    selectedYear = calendar.get(Calendar.YEAR) + "";
                    selectedMonth = (calendar.get(Calendar.MONTH) + 1) + "";
                    selectedDay = calendar.get(Calendar.DAY_OF_MONTH) + "";
                    expectedDateInput.setText(selectedYear + "-" + selectedMonth + "-" + selectedDay);
                }

                // After confirmation, scrolling the year no longer rewrites the field until onPost
                // runs again and adds a new listener.
                yearWheel.removeChangingListener(yearListener);
            }
        });
    }

    /**
     * Validates in order and shows only the first failure: empty phone, phone longer than 11
     * characters after trimming, empty name, empty date, empty address when addressRequired, and
     * empty code when codeRequired. A task is started only when every check passes; without a
     * network no check runs.
     */
    public void submitRegistration() {

        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        if (AppUtils.isNetworkAvailable(activity)) {
            String p = phoneInput.getText().toString().trim();
            if (phoneInput.getText().length() == 0)
                AppUtils.showMessageDialog(activity, "手机号码不能为空");
            else if (p.length() > 11)
                AppUtils.showMessageDialog(activity, "手机号码不合法");
            else if (nameInput.getText().length() == 0)
                AppUtils.showMessageDialog(activity, "姓名不能为空");
            else if (expectedDateInput.getText().length() == 0)
                AppUtils.showMessageDialog(activity, "预产期不能为空");
            else if (addressInput.getText().length() == 0 && addressRequired)
                AppUtils.showMessageDialog(activity, "收件地址不能为空");
            else if (codeRequired && codeInput.getText().length() == 0)
                AppUtils.showMessageDialog(activity, "验证码不能为空");
            else {
                // Each valid send creates a fresh task, because an AsyncTask instance can be
                // executed only once.
                submitTask = new SubmitRegistrationTask();
                submitTask.execute("");
            }
        } else
            AppUtils.showMessageDialog(activity, "请将您手机的移动数据或WIFI打开");
    }

    private SubmitRegistrationTask submitTask;

    /**
     * Fetches the activity with "GetActivityById" off the UI thread and applies the reply in
     * onPostExecute. The loading dialog opens in onPreExecute and is dismissed at the end of
     * onPostExecute on every path.
     */
    class LoadActivityTask extends AsyncTask<String, Void, String> {

        LoadingDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = AppUtils.createLoadingDialog(activity);
            super.onPreExecute();
        }

        JSONObject response;

        @Override
        protected String doInBackground(String... uri) {

            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            try {
                reqEntity.addPart("activityid", new StringBody(activityId, Charset.forName("UTF-8")));
                // Any exception is only logged and leaves response null, which onPostExecute
                // reports as a connection failure.
                response = api.fetchForm("GetActivityById", reqEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (response != null) {

                // optInt returns 0 when "error" is missing, so a reply without that key is treated
                // as success.
                if (response.optInt("error") == 0) {
                    JSONObject info = response.optJSONObject("info");

                    titleView.setText(info.optString("f_title"));
                    int f_is_end = info.optInt("f_is_end");
                    loginRequired = info.optInt("f_is_login");
                    // The login check runs before the ended check, so an ended activity can still
                    // open the login screen.
                    if (loginRequired == 1)
                        redirectToLogin();
                    // When the activity has ended, the address flag and the field's visibility are
                    // not touched and keep their previous values.
                    if (f_is_end == 1) {
                        AppUtils.showConfirmDialog(activity, "很抱歉，活动已经结束", true);
                    } else {
                        int f_is_address = info.optInt("f_is_address");
                        if (f_is_address == 1) {
                            addressRequired = true;
                            addressInput.setVisibility(View.VISIBLE);
                        } else {
                            addressRequired = false;
                            addressInput.setVisibility(View.GONE);
                        }
                    }
                } else
                    AppUtils.showMessageDialog(activity, response.optString("msg"));

            } else {
                AppUtils.showToast(activity, "连接服务器失败");
            }

            AppUtils.dismissLoadingDialog(dialog);
        }

    }

    /**
     * Posts the registration form off the UI thread. submitForm stores the reply in response, and
     * handleResponse reads it on the UI thread.
     */
    private class SubmitRegistrationTask extends AsyncTask<String, Void, String> {
        LoadingDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = AppUtils.createLoadingDialog(activity);
        }

        @Override
        protected String doInBackground(String... arg0) {
            return this.submitForm(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation skips handleResponse, so the dialog is dismissed here instead.
            AppUtils.dismissLoadingDialog(dialog);
        }

        JSONObject response;

        protected String submitForm(String... uri) {
            try {
                // The token part is read from the stored "userId" key, and the userid part from
                // "uid".
                UserDataStore store = new UserDataStore(activity);
                String token = store.getString("userId");
                String userId = store.getString("uid");// 用户ID

                String channel;
                ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                // The channel comes from this package's manifest meta-data under
                // "BaiduMobAd_CHANNEL".
                channel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");

                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("channel", new StringBody(channel));
                reqEntity.addPart("userid", new StringBody(userId, Charset.forName("UTF-8")));
                reqEntity.addPart("topicid", new StringBody(activityId, Charset.forName("UTF-8")));
                reqEntity.addPart("name", new StringBody(nameInput.getText().toString(), Charset.forName("UTF-8")));
                reqEntity.addPart("expected", new StringBody(expectedDateInput.getText().toString(), Charset.forName("UTF-8")));
                reqEntity.addPart("from", new StringBody("2", Charset.forName("UTF-8")));
                reqEntity.addPart("phone", new StringBody(phoneInput.getText().toString(), Charset.forName("UTF-8")));
                reqEntity.addPart("address", new StringBody(addressInput.getText().toString(), Charset.forName("UTF-8")));
                reqEntity.addPart("token", new StringBody(token, Charset.forName("UTF-8")));

                // The code step adds checknum and posts to "validatemore"; the first step posts to
                // "sendsmsmore" without a code.
                if (codeRequired) {
                    reqEntity.addPart("checknum", new StringBody(codeInput.getText().toString(), Charset.forName("UTF-8")));
                    response = api.postForm("validatemore", reqEntity);
                } else {
                    response = api.postForm("sendsmsmore", reqEntity);
                }
            } catch (Exception e) {
                // Any exception leaves response null, which handleResponse reports as a connection
                // failure.
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResponse(String result) {

            if (response != null) {
                // Starts at 1, so a missing or non-integer "error" (getInt throws) counts as a
                // failure and shows the server's msg.
                int error = 1;
                try {
                    error = response.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error == 0) {

                    // validate 1 switches to the code step. The code field is shown and focused,
                    // and the phone field is disabled so the number cannot change between the two
                    // sends.
                    if (response.optInt("validate") == 1) {
                        codeRequired = true;
                        codeInput.setVisibility(View.VISIBLE);
                        phoneInput.setEnabled(false);
                        codeInput.setFocusable(true);
                        codeInput.setFocusableInTouchMode(true);
                        codeInput.requestFocus();
                        codeInput.requestFocusFromTouch();
                        AppUtils.showMessageDialog(activity, "验证码已发送到您的手机，请填写验证码完成报名！");
                    } else {
                        codeRequired = false;
                        // successid values 1 to 4 each show a confirm dialog. Any other value
                        // shows nothing, but the loading dialog still closes.
                        int action = response.optInt("successid");
                        switch (action) {
                            case 1:
                                AppUtils.showConfirmDialog(activity, "手机认证和活动报名成功!", true);
                                break;
                            case 2:
                                AppUtils.showConfirmDialog(activity, "您已经报名成功，请等待通知！", true);
                                break;
                            case 3:
                                AppUtils.showConfirmDialog(activity, "您已经成功报名，请等待通知！", true);
                                break;
                            case 4:
                                AppUtils.showConfirmDialog(activity, "获取信息异常", true);
                                break;
                        }
                    }
                } else {
                    AppUtils.showMessageDialog(activity, response.optString("msg"));
                }
            } else
                AppUtils.showToast(activity, "连接服务器失败");
            // Reached on every path, closing the dialog opened in onPreExecute.
            AppUtils.dismissLoadingDialog(dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_view_baoming;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar titleBar = new TopBar(activity);
        titleBar.hideEdit();
        titleBar.setTitle("活动报名");
        return titleBar;
    }

    @Override
    public void initViews() {
        // Called from BasicActivity.onCreate after the layout and the activity field are set, so
        // findViewById works here.
        userStore = new UserDataStore(activity);
        api = new ApiClient(activity);

        activityId = getIntent().getStringExtra("aid");

        titleView = (TextView) activity.findViewById(R.id.activity_title);
        phoneInput = (EditText) activity.findViewById(R.id.phone);
        codeInput = (EditText) activity.findViewById(R.id.code);
        nameInput = (EditText) activity.findViewById(R.id.bbname);
        expectedDateInput = (EditText) activity.findViewById(R.id.expected);
        addressInput = (EditText) activity.findViewById(R.id.address);
        // The code field stays hidden until a submit reply asks for validation.
        codeInput.setVisibility(View.GONE);

        // The load starts before the send button is wired. A tap before the reply arrives sees
        // loginRequired 0 and goes straight to validation.
        loadActivityInfo();

        Button send_sys = (Button) activity.findViewById(R.id.send_sys);
        send_sys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (loginRequired == 1 && !AppUtils.isLoggedIn(activity)) {
                    Intent intent = new Intent();
                    intent.setClass(activity, UserLoginActivity.class);
                    activity.startActivity(intent);
                } else {
                    submitRegistration();
                }
            }
        });
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // TYPE_NULL stops the soft keyboard from editing the date field; only the picker fills it.
        expectedDateInput.setInputType(InputType.TYPE_NULL);

        // Gaining focus opens the picker and losing it hides the picker. The click listener covers
        // taps while the field already has focus, which cause no focus change.
        expectedDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    onPost();
                } else {
                    pickerLayout.setVisibility(View.GONE);
                    monthWheel.setVisibility(View.GONE);
                    dayWheel.setVisibility(View.GONE);
                }
            }
        });
        expectedDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPost();
            }
        });
    }

    @Override
    public void onBeforeInit() {
    }

    @Override
    public void onAfterInit() {
    }

    @Override
    public boolean needsSession() {
        return false;
    }

    /**
     * Opens the login screen only when no user is logged in; it is called when the loaded activity
     * has f_is_login 1.
     */
    private void redirectToLogin() {
        if (!AppUtils.isLoggedIn(activity)) {
            Intent intent = new Intent();
            intent.setClass(activity, UserLoginActivity.class);
            activity.startActivity(intent);
        }
    }
}
