/*
 * Gift detail screen: it reads the gift "id" from the launching intent and requests it from the
 * "GetGiftById" service. From the reply's "info" object it fills the name, points, flower count,
 * stock, picture and HTML description. The buy button sends users who are not logged in to
 * UserLoginActivity, and otherwise opens UserIntegralBuyGiftActivity with the same id under the
 * "f_id" key. The overrides supply the layout, a titled bar with its edit control hidden, and the
 * view setup; needsSession returns false.
 */
package cn.taldabex.activity.user;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.library.AppUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UserIntegralGiftDetailActivity extends BasicActivity implements JsonRequestTask.IndexedCallback {

	private Button buyButton;
	private String giftId;
	private TextView nameView;
	private TextView prestigeView;
	private TextView fortuneView;
	private TextView storageView;
	private TextView descriptionView;
	private ImageView pictureView;

	private void loadGiftDetail() {
		// Without an id nothing is requested and the fields stay empty. The toast tells the user
		// the data is faulty and to try again later.
		if (giftId == null) {
			AppUtils.showToast(activity, "数据异常，请稍后重试！");
		} else {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				entity.addPart("id", new StringBody(giftId));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Index 200 is the only reply index onIndexedResult handles.
			JsonRequestTask task = new JsonRequestTask(this, "GetGiftById",
					entity, 200);
			task.withMode(1);
			task.withPageCallback(this);

			task.execute();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.user_integral_giftdetail;
	}

	@Override
	public TopBar createTitleBar() {
		TopBar titlebar = new TopBar(this);
		titlebar.setTitle("礼品详情");
		titlebar.hideEdit();

		return titlebar;
	}

	@Override
	public boolean needsSession() {
		return false;
	}

	@Override
	public void onAfterInit() {

	}

	@Override
	public void onBeforeInit() {

	}

	@Override
	public void onIndexedResult(JSONObject result, int requestIndex) {
		int error = result.optInt("error");
		// Error 1 only shows "msg". For index 200 only error 0 is applied, and a missing "info"
		// object makes showGiftInfo do nothing.
		if (error == 1) {
			AppUtils.showToast(activity, result.optString("msg"));
		} else {
			switch (requestIndex) {
			case 200:
				if (error == 0) {
					JSONObject giftInfo = result.optJSONObject("info");
					showGiftInfo(giftInfo);
				}
			}
		}
	}

	private void showGiftInfo(JSONObject giftInfo) {
		if (giftInfo != null) {
			// The plain fortune and prestige values set first are replaced below by their labelled
			// HTML forms, so only the labelled text remains.
			fortuneView.setText(giftInfo.optString("f_fortune"));
			nameView.setText(giftInfo.optString("f_name"));
			prestigeView.setText(giftInfo.optString("f_prestige"));
			AppUtils.displayImage(activity, giftInfo.optString("f_picurl"), pictureView, null, 0);
			fortuneView.setText(Html
					.fromHtml("所需积分："
							+ "<font color='#f26685'>"
							+ giftInfo.optString("f_fortune")
							+ "</font>"
							+ "分"));
			
			storageView.setText(Html.fromHtml("剩余数量："
					+ "<font color='#f26685'>"
					+ giftInfo.optString("f_storage")
					+ "</font>"
					+ "个"));
			// The flower line always uses the deduct label; unlike the gift list, this screen does
			// not read f_is_deduct.
			prestigeView.setText(Html
					.fromHtml("扣除小红花："
							+ "<font color='#f26685'>"
							+ giftInfo.optString("f_prestige")
							+ "</font>"
							+ "朵")
			);
			
			// The description is parsed as HTML, so markup from the server appears as styled text.
			descriptionView.setText(Html.fromHtml(giftInfo.optString("f_description")));
		}
	}

	@Override
	public void initViews() {

		// activity is set first because the click listener and loadGiftDetail use it. findViews
		// also has to run before both, since the listener and the reply write to the views it
		// finds.
		activity = this;
		giftId = getIntent().getStringExtra("id");
		findViews();

		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!AppUtils.isLoggedIn(activity)) {
					Intent intent = new Intent(activity,
							UserLoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(UserIntegralGiftDetailActivity.this,UserIntegralBuyGiftActivity.class);
					// The id is passed on under "f_id", not under the "id" key this screen was
					// opened with.
					intent.putExtra("f_id", giftId);
					startActivity(intent);
				}
			}

		});

		loadGiftDetail();

	}

	private void findViews() {
		buyButton = (Button) findViewById(R.id.btn_buy);
		nameView = (TextView) findViewById(R.id.f_name);
		prestigeView = (TextView) findViewById(R.id.f_prestige);
		fortuneView = (TextView) findViewById(R.id.f_fortune);
		pictureView = (ImageView) findViewById(R.id.f_picurl);
		storageView = (TextView) findViewById(R.id.f_storage);
		descriptionView = (TextView) findViewById(R.id.f_description);
	}

}
