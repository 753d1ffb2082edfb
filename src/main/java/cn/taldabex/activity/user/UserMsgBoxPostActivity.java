/*
 * Composes a private message to the recipient whose id and name come from the acepterid and
 * acepter intent extras. The send button checks the network, then requires a non-empty subject and
 * content, then checks login state. SendMessageTask then posts the stored session values and the
 * message to WriteMessage and shows the reply's msg in a dialog. A logged-out user is sent to
 * UserLoginActivity instead, and the message is not sent automatically afterwards.
 */
package cn.taldabex.activity.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMsgBoxPostActivity extends BasicActivity {

    private EditText titleInput, contentInput, nameInput;
    private String recipientId, recipientName;

    @Override
    public void onBeforeInit() {

    }

    @Override
    public int getLayoutId() {

        return R.layout.user_msg_postnews;

    }

    @Override
    public TopBar createTitleBar() {
        // No TopBar is built; initViews finds the back and send controls in the layout instead.
        return null;
    }

    @Override
    public void initViews() {
        recipientId = getIntent().getStringExtra("acepterid");

        recipientName = getIntent().getStringExtra("acepter");
        nameInput = (EditText) activity.findViewById(R.id.editText_name);
        titleInput = (EditText) activity.findViewById(R.id.editText_title);
        contentInput = (EditText) activity.findViewById(R.id.editText_info);

        // A missing acepter extra appears as the text "null" after the prefix.
        nameInput.setText("收件人：" + recipientName);

        TextView back = (TextView) findViewById(R.id.button_backs);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                activity.finish();
            }
        });

        TextView btnNews = (TextView) activity.findViewById(R.id.Button_fs);
        btnNews.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without a network the click does nothing here. An empty subject or content shows
                // a dialog, while text made only of spaces counts as non-empty and passes.
                if (AppUtils.isNetworkAvailable(activity)) {

                    if (!TextUtils.isEmpty(titleInput.getText().toString())
                            && !TextUtils.isEmpty(contentInput.getText().toString())) {
                        if (AppUtils.isLoggedIn(activity)) {
                            new SendMessageTask().execute("");
                        } else {
                            startActivity(new Intent(UserMsgBoxPostActivity.this, UserLoginActivity.class));

                        }
                    } else {
                        AppUtils.showMessageDialog(activity, "主题或内容不能为空!");
                    }
                }
            }
        });

    }

    @Override
    public void onAfterInit() {


    }

    @Override
    public boolean needsSession() {
        return false;
    }

    /**
     * onPreExecute shows the overlay, sendMessage posts off the UI thread and keeps the reply in
     * result, and handleResult reads it back on the UI thread; the returned String is always null.
     */
    private class SendMessageTask extends AsyncTask<String, String, String> {

        LinearLayout waitingLayout;
        JSONObject result;

        @Override
        protected String doInBackground(String... params) {
            return sendMessage(params);
        }

        @Override
        protected void onPostExecute(String output) {
            handleResult(output);
        }

        @Override
        protected void onPreExecute() {
            waitingLayout = (LinearLayout) activity.findViewById(R.id.waitting_layout);
            waitingLayout.setVisibility(View.VISIBLE);
        }

        protected String sendMessage(String... params) {
            ApiClient client = new ApiClient(activity);
            try {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,
                        Charset.forName("UTF-8"));
                UserDataStore userDataStore = new UserDataStore(activity);
                // uid, sid, code, btime and uname are the keys that the login tasks in
                // UserLoginActivity write after a successful login.
                entity.addPart("userid", new StringBody(userDataStore.getString("uid")));
                entity.addPart("sid", new StringBody(userDataStore.getString("sid")));
                entity.addPart("code", new StringBody(userDataStore.getString("code")));
                entity.addPart("btime", new StringBody(userDataStore.getString("btime")));
                entity.addPart("uname",
                        new StringBody(userDataStore.getString("uname"), Charset.forName("UTF-8")));

                entity.addPart("subject",
                        new StringBody(titleInput.getText().toString(), Charset.forName("UTF-8")));
                entity.addPart("frid", new StringBody(recipientId, Charset.forName("UTF-8")));
                entity.addPart("content",
                        new StringBody(contentInput.getText().toString(), Charset.forName("UTF-8")));

                // If a caught exception occurs, result stays null and handleResult only hides the
                // overlay, with no message.
                result = client.post("WriteMessage", entity);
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
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void handleResult(String output) {

            waitingLayout.setVisibility(View.GONE);

            // no response when the request failed
            if (result == null) {
                return;
            }

            // optInt returns 0 when error is missing, so a reply without an error field counts as
            // success and opens the confirm dialog. Any other value shows msg in a message dialog.
            if (result.optInt("error") == 0) {
                AppUtils.showConfirmDialog(activity, result.optString("msg"), true);
            } else {

                AppUtils.showMessageDialog(activity, result.optString("msg"));
            }

        }
    }

}
