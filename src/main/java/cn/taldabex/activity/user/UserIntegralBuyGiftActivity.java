/*
 * Lets the user apply to exchange points for a gift. On start it asks the server whether the gift
 * named by the f_id extra can be exchanged, then fills in the gift, the user's totals and any
 * saved contact details. Both requests go through JsonRequestTask with this activity as callback.
 * onIndexedResult tells them apart by request code: 200 for the eligibility check, and 1 for the
 * exchange sent by the submit button with the form fields and the session values from
 * UserDataStore.
 */
package cn.taldabex.activity.user;

import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UserIntegralBuyGiftActivity extends BasicActivity implements JsonRequestTask.IndexedCallback {

    /**
     * Read once in initViews and sent as gid in both requests.
     */
    private String giftId;
    private EditText nameInput, phoneInput, addressInput, remarkInput;
    private TextView nameText;
    private TextView prestigeText;
    private TextView fortuneText;
    private TextView prestigeTotalText;
    private TextView fortuneTotalText;
    private ImageView giftImage;
    private Button submitButton;
    private TextView cannotExchangeText;
    /**
     * Holds the exchange form. It is hidden, and cannotExchangeText is shown instead, when the
     * server reports that the gift cannot be exchanged.
     */
    private View canExchangeView;

    @Override
    public int getLayoutId() {
        return R.layout.userintegral_buygift;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar topBar = new TopBar(this);
        topBar.setTitle("申请兑换");
        topBar.hideEdit();
        return topBar;
    }

    @Override
    public void initViews() {
        // findViews runs before loadGiftInfo so that the views exist by the time the result
        // callback fills them.
        giftId = getIntent().getStringExtra("f_id");

        findViews();
        loadGiftInfo();
    }

    private void findViews() {
        nameText = (TextView) findViewById(R.id.f_name);
        prestigeText = (TextView) findViewById(R.id.f_prestige);
        fortuneText = (TextView) findViewById(R.id.f_fortune);
        prestigeTotalText = (TextView) findViewById(R.id.p_prestige);
        fortuneTotalText = (TextView) findViewById(R.id.p_fortune);
        giftImage = (ImageView) findViewById(R.id.f_picurl);
        nameInput = (EditText) findViewById(R.id.edit_name);
        phoneInput = (EditText) findViewById(R.id.edit_phone);
        addressInput = (EditText) findViewById(R.id.edit_address);
        remarkInput = (EditText) findViewById(R.id.edit_descri);

        canExchangeView = findViewById(R.id.canexchange);
        cannotExchangeText = (TextView) findViewById(R.id.cantexchange);

        submitButton = (Button) findViewById(R.id.post);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitExchange();
            }
        });
    }

    private void submitExchange() {
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        UserDataStore userdata = new UserDataStore(activity);
        try {
            multipartEntity.addPart("gid", new StringBody(giftId));

            String uid = userdata.getString("uid");
            multipartEntity.addPart("userid", new StringBody(uid));

            // User-typed fields are encoded as UTF-8 so that non-ASCII names and addresses keep
            // their characters; gid and userid are added without an explicit charset.
            multipartEntity.addPart("aName", new StringBody(nameInput.getText().toString(), Charset.forName("UTF-8")));
            multipartEntity.addPart("aPhone", new StringBody(phoneInput.getText().toString(), Charset.forName("UTF-8")));
            multipartEntity.addPart("aAdd", new StringBody(addressInput.getText().toString(), Charset.forName("UTF-8")));
            multipartEntity.addPart("aMark", new StringBody(remarkInput.getText().toString(), Charset.forName("UTF-8")));

            multipartEntity.addPart("sid", new StringBody(userdata.getString("sid"), Charset.forName("UTF-8")));
            multipartEntity.addPart("code", new StringBody(userdata.getString("code"), Charset.forName("UTF-8")));
            multipartEntity.addPart("btime", new StringBody(userdata.getString("btime"), Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Request code 1 routes the reply to the exchange case in onIndexedResult.
        JsonRequestTask task = new JsonRequestTask(this, "ExchangeGift", multipartEntity, 1);
        task.withMode(1);
        task.withPageCallback(this);
        task.execute();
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

    private void loadGiftInfo() {
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        UserDataStore userdata = new UserDataStore(activity);
        try {
            multipartEntity.addPart("gid", new StringBody(giftId));

            String uid = userdata.getString("uid");
            multipartEntity.addPart("userid", new StringBody(uid));

            multipartEntity.addPart("sid", new StringBody(userdata.getString("sid"), Charset.forName("UTF-8")));
            multipartEntity.addPart("code", new StringBody(userdata.getString("code"), Charset.forName("UTF-8")));
            multipartEntity.addPart("btime", new StringBody(userdata.getString("btime"), Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Request code 200 routes the reply to the eligibility case in onIndexedResult.
        JsonRequestTask task = new JsonRequestTask(this, "CheckGiftISAccord", multipartEntity, 200);
        task.withMode(1);
        task.withPageCallback(this);
        task.execute();
    }

    @Override
    public void onIndexedResult(JSONObject json, int requestCode) {
        // optInt gives 0 when the error field is missing, so a missing field counts as not 1 in
        // both cases.
        int error = json.optInt("error");

        switch (requestCode) {
            case 1:
                // For the exchange, error 1 is shown as a brief toast; any other value shows the
                // server's msg in a confirmation dialog.
                if (error == 1) {
                    AppUtils.showToast(activity, json.optString("msg"));
                } else {
                    AppUtils.showConfirmDialog(activity, json.optString("msg"), true);
                }
                break;
            case 200:
                // Error 1 means the gift cannot be exchanged. The form is hidden and no contact is
                // passed, so the inputs stay empty.
                if (error == 1) {
                    cannotExchangeText.setVisibility(View.VISIBLE);
                    canExchangeView.setVisibility(View.GONE);
                    fillGiftInfo(json.optJSONObject("gift"), null, json.optJSONObject("profile"));
                } else {
                    fillGiftInfo(json.optJSONObject("gift"), json.optJSONObject("contact"), json.optJSONObject("profile"));
                }
                break;
        }
    }

    /**
     * Expects gift and profile objects in the response; contact is null when the form is hidden.
     */
    private void fillGiftInfo(JSONObject jsonObject, JSONObject contact, JSONObject profile) {
        nameText.setText(jsonObject.optString("f_name"));
        prestigeText.setText(jsonObject.optString("f_prestige") + "朵");
        fortuneText.setText(jsonObject.optString("f_fortune") + "分");

        // The user's own totals come from profile and are coloured through HTML markup, while the
        // gift's costs above come from the gift object.
        prestigeTotalText.setText(Html.fromHtml("小红花：<font color='#f26685'>" + profile.optString("f_prestige") + "</font>朵"));
        fortuneTotalText.setText(Html.fromHtml("我的积分：<font color='#f26685'>" + profile.optString("f_fortune") + "</font>分"));

        AppUtils.displayImage(activity, jsonObject.optString("f_picurl"), giftImage, null, 0);

        if (contact != null) {
            nameInput.setText(contact.optString("f_name"));
            phoneInput.setText(contact.optString("f_phone"));
            addressInput.setText(contact.optString("f_address"));

            // Keeps the soft keyboard hidden once the form has been prefilled from the saved
            // contact details.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }
}
