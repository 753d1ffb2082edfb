/*
 * Shows the user's stored contact details (name, address, phone, QQ) in an editable form and posts
 * the edited values to the EditContact API. onPost fills the four inputs from the cached "contact"
 * JSON and wires the send button, which collects the inputs and passes them to submit. The
 * overrides below build the request (submitData), pass the reply on unchanged (parseSubmitResult)
 * and act on the submitted result (onSubmitted). No initial load is requested, since needLoadData
 * returns false.
 */
package cn.taldabex.activity.user;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.FormActivity;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改联系方式
 */
public class UserChangeLink extends FormActivity {


    private EditText nameInput;
    private EditText addressInput;
    private EditText phoneInput;
    private EditText qqInput;

    /**
     * Cached contact record read from UserDataStore under "contact"; its keys carry an f_ prefix,
     * while the keys posted back do not.
     */
    private JSONObject contactInfo;

    @Override
    public void onPost() {
        UserDataStore dataStore = new UserDataStore(activity);
        contactInfo = dataStore.getJsonObject("contact");
        nameInput = (EditText) activity.findViewById(R.id.edit_name);
        addressInput = (EditText) activity.findViewById(R.id.edit_address);
        phoneInput = (EditText) activity.findViewById(R.id.edit_phone);
        qqInput = (EditText) activity.findViewById(R.id.edit_qq);

        // For an absent key, optString yields an empty string, so that input is set to blank text.
        String name = contactInfo.optString("f_name");
        String address = contactInfo.optString("f_address");
        String phone = contactInfo.optString("f_phone");
        String qq = contactInfo.optString("f_qq");
        if (name != null)
            nameInput.setText(name);
        if (address != null)
            addressInput.setText(address);
        if (phone != null)
            phoneInput.setText(phone);
        if (qq != null)
            qqInput.setText(qq);
        Button btnSend = (Button) activity.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is built or sent when the network check fails.
                if (AppUtils.isNetworkAvailable(activity)) {
                    // Each FormField pairs the API key with the current input text and the message
                    // meant for that field being empty; the posted keys are name, address, phone
                    // and qq.
                    List<FormField> list = new ArrayList<>();
                    list.add(new FormField("name", nameInput.getText().toString(), "姓名不能为空"));
                    list.add(new FormField("address", addressInput.getText().toString(), "地址不能为空"));
                    list.add(new FormField("phone", phoneInput.getText().toString(), "电话号码不能为空"));
                    list.add(new FormField("qq", qqInput.getText().toString(), "QQ不能为空"));
                    submit(list);
                }
            }
        });
    }

    @Override
    public JSONObject submitData(ApiClient apiClient, MultipartEntity entity, UserDataStore userDataStore) throws ClientProtocolException, JSONException, IOException {
        return apiClient.postData("EditContact", entity);
    }

    @Override
    public JSONObject loadData(ApiClient apiClient, MultipartEntity entity, UserDataStore userDataStore) throws ClientProtocolException, JSONException, IOException {
        // loadData and parseLoadedData return null and onDataLoaded is empty; with needLoadData
        // false this screen has no initial load to handle.
        return null;
    }

    @Override
    public JSONObject parseSubmitResult(JSONObject data) {
        // The server reply is handed to onSubmitted unchanged.
        return data;
    }

    @Override
    public JSONObject parseLoadedData(JSONObject data) {
        return null;
    }

    @Override
    public void onDataLoaded(JSONObject data) {

    }

    @Override
    public void onSubmitted(JSONObject data) {
        // The broadcast carries action cn.taldabex.bbsclient with msg userInfoUpdata for any
        // receiver registered on that action, and the screen then closes.
        Intent intent = new Intent();
        intent.setAction("cn.taldabex.bbsclient");
        intent.putExtra("msg", "userInfoUpdata");
        activity.sendBroadcast(intent);
        activity.finish();
    }

    @Override
    public boolean needLoadData() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.user_link_view;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar topBar = new TopBar(activity);
        topBar.hideEdit();
        topBar.setTitle("修改联系方式");
        return topBar;
    }

    @Override
    public boolean needsSession() {
        return true;
    }

}
