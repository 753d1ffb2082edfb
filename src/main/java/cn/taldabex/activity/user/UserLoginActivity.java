/*
 * Runs the login screen: it signs a user in with a typed username and password, or with an account
 * fetched through the Umeng share API, and posts the data to the server on a background AsyncTask.
 * initViews wires the buttons, records an optional target activity from the launching intent and
 * registers a broadcast receiver. It can also start a third-party login at once when the intent
 * carries a "QQ", "WX" or "SA" extra. The third-party callbacks fill shared activity fields that
 * OpenLoginTask then reads, so they must be set before that task runs. On success the session
 * values go to UserDataStore and a "loginOK" broadcast is sent; an unbound account is sent on to
 * UserBindDialogActivity.
 */
package cn.taldabex.activity.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description： <p>User login activity</p>
 * ----------------------<br>
 * Class File: UserLoginActivity
 */
public class UserLoginActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Set to the current screen in initViews; it holds whichever login screen was created last.
     */
    public static UserLoginActivity instance = null;
    /**
     * Fully qualified class name taken from the "activity" extra; after a password login it is
     * resolved with Class.forName and started.
     */
    public String targetActivity;
    private EditText usernameInput, passwordInput;
    private LoginReceiver receiver;

    // UmengShare
    private String openId, unionId, wxUnionId, nickName, avatarUrl;
    /**
     * Identifies the provider: 0 for SHARE_MEDIA.QQ, 1 for SINA and 2 for WEIXIN. It is sent as
     * "openfrom" and decides which union-id part and extra are added.
     */
    private int loginType;
    /**
     * Obtained in initViews before any login flow can start, because getPlatformInfo and
     * deleteOauth are both called on it.
     */
    private UMShareAPI shareApi;

    @Override
    public boolean needsSession() {
        // Returns false, so this screen reports that it does not need an existing session.
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.user_login_view;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar topBar = new TopBar(activity);
        topBar.hideEdit();
        topBar.setTitle("登录");
        return topBar;
    }

    @Override
    public void initViews() {
        // Must run before the extras checks below, because loginQq, loginWeixin and loginSina all
        // use shareApi.
        instance = this;
        shareApi = UMShareAPI.get(this);
        bindViews();
        bindListeners();
        targetActivity = getIntent().getStringExtra("activity");
        // Registered so that a "loginOK" or "region" broadcast sent by other screens closes this
        // one.
        registerLoginReceiver();

        // Each extra is checked on its own. An intent carrying more than one starts several flows,
        // and they overwrite the same shared fields.
        if (getIntent().getStringExtra("QQ") != null) {
            loginQq();
        }

        if (getIntent().getStringExtra("WX") != null) {
            loginWeixin();
        }

        if (getIntent().getStringExtra("SA") != null) {
            loginSina();
        }
    }

    private void bindViews() {
        usernameInput = (EditText) activity.findViewById(R.id.edit_username);
        passwordInput = (EditText) activity.findViewById(R.id.edit_password);
    }

    private void bindListeners() {

        View btnLogin = activity.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);

        View btnRegis = activity.findViewById(R.id.btn_regis);
        btnRegis.setOnClickListener(this);

        View btnQq = activity.findViewById(R.id.btn_login_qq);
        btnQq.setOnClickListener(this);

        View btnWeixin = activity.findViewById(R.id.btn_login_weixin);
        btnWeixin.setOnClickListener(this);

        View btnSina = activity.findViewById(R.id.btn_login_sina);
        btnSina.setOnClickListener(this);

        // The forgot-password link opens the same UserRegActivity as the register button, with an
        // "isGetPassword" extra added.
        TextView textView_back_password = (TextView) activity.findViewById(R.id.textView_back_password);
        textView_back_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("isGetPassword", "isGetPassword");
                intent.setClass(activity, UserRegActivity.class);
                activity.startActivity(intent);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                attemptLogin();
                break;
            case R.id.btn_regis: {
                Intent i = new Intent();
                i.setClass(activity, UserRegActivity.class);
                activity.startActivity(i);
                break;
            }
            case R.id.btn_login_qq:
                loginQq();
                break;

            case R.id.btn_login_weixin:
                loginWeixin();
                break;
            case R.id.btn_login_sina:
                loginSina();
                break;
            default:
                break;
        }
    }

    public void registerLoginReceiver() {
        receiver = new LoginReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Matches the action used by the success broadcasts in both tasks, so this receiver also
        // hears this screen's own "loginOK".
        intentFilter.addAction("cn.taldabex.bbsclient");
        AppUtils.registerAppReceiver(activity, receiver, intentFilter);
    }

    private void attemptLogin() {
        // The checks run in order and the first one that fails shows a toast and stops. For
        // example, a 5-character password passes the empty check but fails the minimum of 6.
        if (usernameInput.getText().length() == 0) {
            NetUtil.showToast(activity, "用户名不能为空");
            return;
        }

        if (passwordInput.getText().length() == 0) {
            NetUtil.showToast(activity, "密码不能为空");
            return;
        }

        if (passwordInput.getText().length() < 6) {
            NetUtil.showToast(activity, "密码不能少于6个字符");
            return;
        }

        // When no network is available the method simply returns, and no request is made.
        if (AppUtils.isNetworkAvailable(activity)) {
            // The inner task is bound to this activity. The "" parameter is passed through but
            // never read by requestLogin.
            this.new LoginTask().execute("");
        }
    }

    public void loginQq() {

        shareApi.getPlatformInfo(UserLoginActivity.this, SHARE_MEDIA.QQ, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {

                // Copies "unionid", "openid" and "name" into the shared fields and sets loginType
                // to 0. deleteOauth then clears the platform authorization, so the next login
                // authorizes again.
                unionId = map.get("unionid").toString();
                openId = map.get("openid").toString();
                nickName = map.get("name").toString();
                loginType = 0;
                new OpenLoginTask().execute("");
                shareApi.deleteOauth(activity, SHARE_MEDIA.QQ, null);

            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

                // Errors are shown in a dialog with the throwable's message; onCancel does
                // nothing, so a cancelled login leaves the screen as it is.
                AppUtils.showMessageDialog(activity, throwable.getMessage());
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });
    }

    public void loginWeixin() {

        shareApi.getPlatformInfo(UserLoginActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                // For WEIXIN, both openId and wxUnionId take the "unionid" value, so the "openid"
                // and "wxunionid" parts of the request carry the same string.
                openId = map.get("unionid").toString();
                wxUnionId = map.get("unionid").toString();
                nickName = map.get("name").toString();
                loginType = 2;
                new OpenLoginTask().execute("");
                shareApi.deleteOauth(activity, SHARE_MEDIA.WEIXIN, null);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                AppUtils.showMessageDialog(activity, throwable.getMessage());
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });
    }

    public void loginSina() {
        shareApi.getPlatformInfo(UserLoginActivity.this, SHARE_MEDIA.SINA, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                // SINA uses "uid" as the open id and is the only flow that sets avatarUrl. The
                // other flows send whatever avatarUrl already holds, which is null at first.
                openId = map.get("uid").toString();
                nickName = map.get("screen_name").toString();
                avatarUrl = map.get("profile_image_url").toString();
                loginType = 1;
                new OpenLoginTask().execute("");

                shareApi.deleteOauth(activity, SHARE_MEDIA.SINA, null);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

                AppUtils.showMessageDialog(activity, throwable.getMessage());
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });
    }

    /**
     * onPreExecute shows the waiting layout on the UI thread, and doInBackground performs the
     * request and keeps the JSON in result. onPostExecute then reads that field; doInBackground
     * always returns null, so output is not used.
     */
    private class OpenLoginTask extends AsyncTask<String, String, String> {

        RelativeLayout waitingLayout;
        JSONObject result;

        @Override
        protected String doInBackground(String... params) {
            return requestOpenLogin(params);
        }

        @Override
        protected void onPostExecute(String output) {
            handleResult(output);
        }

        @Override
        protected void onPreExecute() {
            waitingLayout = (RelativeLayout) activity.findViewById(R.id.waitting_layout);
            waitingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected String requestOpenLogin(String... params) {

            ApiClient client = new ApiClient(activity);
            try {

                UserDataStore userDataStore = new UserDataStore(activity);

                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                String userId = userDataStore.getString("userId");

                // The token part is added only when a stored userId exists and is not "none".
                if (!(userId == null) && !userId.equals("none")) {
                    entity.addPart("token", new StringBody(userId, Charset.forName("UTF-8")));
                }

                entity.addPart("openfrom", new StringBody(loginType + "", Charset.forName("UTF-8")));

                entity.addPart("openid", new StringBody(openId + "", Charset.forName("UTF-8")));

                // Province and city are always sent; a value of 0 in either also selects the
                // no-birthday branch below.
                int provinceid = userDataStore.getInt("province");
                int cityId = userDataStore.getInt("city");

                entity.addPart("province", new StringBody(provinceid + "", Charset.forName("UTF-8")));
                entity.addPart("city", new StringBody(cityId + "", Charset.forName("UTF-8")));

                // When both ids are non-zero, the stored birthday is split on "-" and bdstatus is
                // 2. For example, "1990-05-12" gives bzyear 1990, bzmouth 05 and bzday 12, and an
                // empty value becomes 0000, 00 and 00. Otherwise bdstatus is 4.
                if (userDataStore.getInt("province") != 0 && userDataStore.getInt("city") != 0) {

                    String bithday = userDataStore.getString("bithdayText");

                    if (bithday == null || bithday.equals("")) {
                        bithday = "0000-00-00";
                    }

                    String[] bithdays = bithday.split("-");

                    entity.addPart("bzday", new StringBody(bithdays[2] + "", Charset.forName("UTF-8")));
                    entity.addPart("bzmouth", new StringBody(bithdays[1] + "", Charset.forName("UTF-8")));
                    entity.addPart("bzyear", new StringBody(bithdays[0] + "", Charset.forName("UTF-8")));
                    entity.addPart("bdstatus", new StringBody("2", Charset.forName("UTF-8")));
                } else {
                    entity.addPart("bdstatus", new StringBody("4", Charset.forName("UTF-8")));
                }

                // QQ adds qqunionid and qqbind "unionid", and WEIXIN adds wxunionid; SINA adds
                // neither.
                if (loginType == 0) {
                    entity.addPart("qqunionid", new StringBody(unionId + "", Charset.forName("UTF-8")));
                    entity.addPart("qqbind", new StringBody("unionid", Charset.forName("UTF-8")));
                }

                if (loginType == 2) {
                    entity.addPart("wxunionid", new StringBody(wxUnionId + "", Charset.forName("UTF-8")));
                }

                // Concatenating with "" turns a null field into the text "null" rather than
                // throwing.
                entity.addPart("regname", new StringBody(nickName + "", Charset.forName("UTF-8")));
                entity.addPart("profileImage", new StringBody(avatarUrl + "", Charset.forName("UTF-8")));
                // Any of the caught exceptions is printed and leaves result null, which
                // handleResult treats as "do nothing".
                result = client.post("LoginByOpen", entity);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleResult(String output) {
            // The layout is hidden before result is checked, so it disappears even when the
            // request failed.
            waitingLayout.setVisibility(View.GONE);

            if (result != null) {
                try {
                    // An "error" of 0 means the account is known and the session is stored. Any
                    // other value is treated as an unbound account and opens the bind page with
                    // the captured data. A missing "error" key throws and shows the toast.
                    if (result.getInt("error") == 0) {
                        // update userStore
                        UserDataStore userStore = new UserDataStore(activity);
                        userStore.putString(result.optString("sid"), "sid");
                        userStore.putString(result.optString("uid"), "uid");
                        userStore.putString(result.optString("code"), "code");
                        userStore.putString(result.optString("btime"), "btime");
                        // Stores the username field's text, which the third-party flow never
                        // fills, so it may be empty.
                        userStore.putString(usernameInput.getText().toString(), "uname");

                        Intent intent = new Intent();
                        intent.setAction("cn.taldabex.bbsclient");
                        intent.putExtra("msg", "loginOK");
                        // The broadcast reaches this screen's own receiver and any others
                        // registered for the action; finish is also called directly here.
                        activity.sendBroadcast(intent);
                        activity.finish();
                    } else {

                        Intent intent = new Intent(activity, UserBindDialogActivity.class);// jump to the bind page
                        intent.putExtra("openid", openId);// put openid
                        intent.putExtra("openfrom", loginType);// put openfrom
                        intent.putExtra("regname", nickName);// put regname
                        intent.putExtra("profileImage", avatarUrl);// put profileImage

                        // These extras mirror the union-id parts added to the request for the same
                        // loginType.
                        if (loginType == 2) {
                            intent.putExtra("wxunionid", wxUnionId);// put wxunionid
                        }

                        if (loginType == 0) {
                            intent.putExtra("qqunionid", unionId);// put qqunionid
                        }

                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    NetUtil.showToast(activity, "无法登陆");
                }
            }
        }
    }

    /**
     * Follows the same lifecycle as OpenLoginTask, but posts the typed credentials through
     * postAction("login") instead.
     */
    private class LoginTask extends AsyncTask<String, String, String> {

        RelativeLayout waitingLayout;
        JSONObject result;

        @Override
        protected String doInBackground(String... params) {
            return requestLogin(params);
        }

        @Override
        protected void onPostExecute(String output) {
            handleResult(output);

        }

        @Override
        protected void onPreExecute() {
            waitingLayout = (RelativeLayout) activity.findViewById(R.id.waitting_layout);
            waitingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected String requestLogin(String... params) {

            ApiClient client = new ApiClient(activity);
            try {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The EditText values are read here on the background thread, after validation in
                // attemptLogin.
                entity.addPart("useremail", new StringBody(usernameInput.getText().toString(), Charset.forName("UTF-8")));
                entity.addPart("userpwd", new StringBody(passwordInput.getText().toString(), Charset.forName("UTF-8")));
                UserDataStore userStore = new UserDataStore(activity);
                String userIdString = userStore.getString("userId");

                // Unlike the third-party request, the token is sent even when the stored userId is
                // null or "none", and without an explicit charset.
                entity.addPart("token", new StringBody(userIdString));

                result = client.postAction("login", entity);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleResult(String output) {
            waitingLayout.setVisibility(View.GONE);

            if (result != null) {
                try {
                    if (result.getInt("error") == 0) {
                        // update userStore
                        UserDataStore userStore = new UserDataStore(activity);
                        userStore.putString(result.optString("sid"), "sid");
                        userStore.putString(result.optString("uid"), "uid");
                        userStore.putString(result.optString("code"), "code");
                        userStore.putString(result.optString("btime"), "btime");
                        userStore.putString(usernameInput.getText().toString(), "uname");

                        // The target screen is started before the broadcast and finish. If the
                        // class cannot be found, the error is printed and the login still
                        // completes.
                        if (targetActivity != null) {
                            try {
                                startTargetActivity(Class.forName(targetActivity));
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        Intent intent = new Intent();
                        intent.setAction("cn.taldabex.bbsclient");
                        intent.putExtra("msg", "loginOK");
                        activity.sendBroadcast(intent);
                        activity.finish();
                    } else {
                        // A non-zero error shows the server's "msg". If "msg" is missing, a
                        // JSONException is thrown, caught below and printed.
                        NetUtil.showToast(activity, result.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies every extra of the launching intent and then writes yId, pid and f_type_id again with
     * a default of 0. For example, a launch without "pid" gives the target pid 0.
     */
    public void startTargetActivity(Class<?> cls) {

        Intent intent = new Intent();
        intent.putExtras(getIntent());

        intent.putExtra("yId", getIntent().getIntExtra("yId", 0));
        intent.putExtra("pid", getIntent().getIntExtra("pid", 0));
        intent.putExtra("aid", getIntent().getStringExtra("aid"));
        intent.putExtra("f_type_id", getIntent().getIntExtra("f_type_id", 0));
        intent.setClass(activity, cls);

        activity.startActivity(intent);
    }

    /**
     * Skips unregistering when registerLoginReceiver never ran; onDestroy calls it after
     * super.onDestroy.
     */
    public void unregisterReceiver() {
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both "region" and "loginOK" close this screen; any other message is ignored.
            String msg = intent.getExtras().getString("msg");
            if (msg.equals("region")) {
                activity.finish();
            } else if (msg.equals("loginOK")) {
                activity.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * 要使用Umeng分享组件进行Activity回调
     *
     * @param requestCode
     * @param resultCode
     * @param data        分享回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

}
