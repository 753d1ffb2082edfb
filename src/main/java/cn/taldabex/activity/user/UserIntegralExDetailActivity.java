/*
 * Shows one gift-exchange record, identified by intent extras, as a step-progress bar plus name,
 * points, address and photo, and lets the user confirm receipt. initViews reads the extras, binds
 * the views, draws the steps from the intent flags, then requests GetGiftRecordById with request
 * code 200. onIndexedResult routes replies by request code. Code 200 stores the record in detail,
 * and showDetail redraws the steps from the server's flags. Code 1, from the AffirmReceiptGift
 * call made via the button's dialog, hides the button and redraws the steps as complete. The
 * fields detail, flag and flagR are shared between these steps.
 */
package cn.taldabex.activity.user;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.ConfirmDialog;
import cn.taldabex.defineview.StepsView;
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

/**
 * 积分兑换详情
 */
public class UserIntegralExDetailActivity extends BasicActivity implements JsonRequestTask.IndexedCallback
{
	private StepsView stepsView;
	/**
	 * In the default case, the label's index in this array is the completed position passed to the
	 * StepsView.
	 */
	private final String[] stepsAll = new String[] { "申请中", "审核中", "发货中", "已兑换" };
	private final String[] stepsRejected = new String[] { "申请中", "未通过" };
	private final String[] stepsReturned = new String[] { "申请中", "已兑换", "发货中", "已退货" };
	private String flag;
	private String flagR;
	private TextView nameView;
	private TextView prestigeView;
	private TextView fortuneView;
	private TextView addressView;
	private TextView phoneView;
	private TextView consigneeView;
	private ImageView picView;

	private String fId;
	private JSONObject detail;
	private Button confirmButton;

	@Override
	public int getLayoutId()
	{
		return R.layout.user_integral_fragment_exdetail;
	}

	@Override
	public TopBar createTitleBar()
	{
		TopBar bar = new TopBar(activity);
		bar.hideEdit();
		bar.setTitle("查看详情");
		return bar;
	}

	@Override
	public void onBeforeInit()
	{

	}

	@Override
	public void initViews()
	{
		// f_flag must be present, because updateSteps calls flag.equals and would throw a
		// NullPointerException on null.
		fId = getIntent().getStringExtra("f_id");
		flag = getIntent().getStringExtra("f_flag");
		flagR = getIntent().getStringExtra("flag_r");

		findViews();

		// Draws a first progress state from the intent values before the network reply arrives;
		// showDetail redraws it from server data.
		updateSteps(flag, flagR);
		fetchGiftDetail();
	}

	@Override
	public void onAfterInit()
	{

	}

	/**
	 * 更新步骤
	 */
	private void updateSteps(String flag, String flagR)
	{

		// Only turns the button visible; it is hidden again after a successful receipt reply.
		if (flag.equals("4")) {
			confirmButton.setVisibility(View.VISIBLE);
		}
		// Flag "2" gives a two-label bar completed at 1, flag "5" a four-label bar completed at 3,
		// and any other flag takes its position from flagR; for example, flagR "发货中" gives 2.
		if (flag.equals("2")) {
			stepsView.setLabels(stepsRejected).setBarColor(Color.parseColor("#f26685")).setProgressColor(Color.parseColor("#999999")).setLabelColor(Color.parseColor("#757575")).setCompletedPosition(1)
					.setHighlightColor(Color.parseColor("#f26685"));
		} else if (flag.equals("5")) {
			stepsView.setLabels(stepsReturned).setBarColor(Color.parseColor("#f26685")).setProgressColor(Color.parseColor("#999999")).setLabelColor(Color.parseColor("#757575")).setCompletedPosition(3)
					.setHighlightColor(Color.parseColor("#f26685"));
		} else {
			int index = indexOfStatus(stepsAll, flagR);
			stepsView.setLabels(stepsAll).setBarColor(Color.parseColor("#f26685")).setProgressColor(Color.parseColor("#999999")).setLabelColor(Color.parseColor("#757575")).setCompletedPosition(index)
					.setHighlightColor(Color.parseColor("#f26685"));
		}
	}

	/**
	 * 返回fr在状态列表中的索引，未找到时返回0
	 */
	private int indexOfStatus(String[] st, String fr)
	{
		// Matches against this local list rather than the st argument. For example, "兑换成功" returns
		// 3, while null or unmatched text returns 0.
		String[] status = new String[] { "申请中", "审核中", "发货中", "兑换成功" };
		for (int i = 0; i < status.length; i++) {
			if (status[i].equals(fr)) {
				return i;
			}
		}
		return 0;
	}

	private void findViews()
	{
		stepsView = (StepsView) findViewById(R.id.stepsView0);
		nameView = (TextView) findViewById(R.id.f_name);
		prestigeView = (TextView) findViewById(R.id.f_prestige);
		fortuneView = (TextView) findViewById(R.id.f_fortune);
		consigneeView = (TextView) findViewById(R.id.f_uname);
		addressView = (TextView) findViewById(R.id.f_address);
		phoneView = (TextView) findViewById(R.id.f_phone);
		picView = (ImageView) findViewById(R.id.f_picurl);
		confirmButton = (Button) findViewById(R.id.sure_toget);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Clicks do nothing until the record from the code-200 reply has been stored.
				if (detail == null) {
					return;
				}
				new ConfirmDialog(activity, "确认收货", detail.optString("f_name"), "确认", "取消", true, new ConfirmDialog.ConfirmListener() {

					@Override
					public void onConfirm()
					{
					}

					@Override
					public void onCancel()
					{
						// Sends the receipt request with code 1, which onIndexedResult uses to
						// pick the success handling.
						affirmReceipt(detail.optString("f_id"), 1);
					}
				}).show();
			}
		});
	}

	/**
	 * 确认收货
	 * 
	 * @param receiptid
	 *            兑换记录id
	 * @param type
	 *            请求码
	 */
	private void affirmReceipt(String receiptid, int type)
	{
		// A null record id sends no request.
		if (receiptid != null) {
			MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			UserDataStore store = new UserDataStore(this);
			// If a part fails to encode, the parts after it are skipped, but the request is still
			// executed below.
			try {
				String userid = store.getString("uid");
				params.addPart("userid", new StringBody(userid));
				params.addPart("pid", new StringBody(receiptid));
				params.addPart("sid", new StringBody(store.getString("sid"), Charset.forName("UTF-8")));
				params.addPart("code", new StringBody(store.getString("code"), Charset.forName("UTF-8")));
				params.addPart("btime", new StringBody(store.getString("btime"), Charset.forName("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The type argument becomes the request code echoed back to onIndexedResult.
			JsonRequestTask task = new JsonRequestTask(UserIntegralExDetailActivity.this, "AffirmReceiptGift", params, type);
			task.withMode(1);
			task.withPageCallback(this);
			task.execute();
		}
	}

	/**
	 * 获取礼品兑换详情
	 */
	private void fetchGiftDetail()
	{
		MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore store = new UserDataStore(this);
		try {
			// fId comes from the f_id extra read in initViews.
			params.addPart("pid", new StringBody(fId));
			params.addPart("sid", new StringBody(store.getString("sid"), Charset.forName("UTF-8")));
			params.addPart("code", new StringBody(store.getString("code"), Charset.forName("UTF-8")));
			params.addPart("btime", new StringBody(store.getString("btime"), Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Code 200 marks this reply as the record fetch in onIndexedResult.
		JsonRequestTask task = new JsonRequestTask(this, "GetGiftRecordById", params, 200);
		task.withMode(1);
		task.withPageCallback(this);
		task.execute();
	}

	@Override
	public void onIndexedResult(JSONObject json, int requestCode)
	{
		// Error 1 shows the server message for any request. Other values reach the switch, where
		// only 0 counts as success; for example, error 2 on code 1 still shows the message but
		// keeps the button.
		int error = json.optInt("error");
		if (error == 1) {
			AppUtils.showMessage(this, json.optString("msg"));
		} else {
			switch (requestCode) {
			case 200:
				if (error == 0) {
					detail = json.optJSONObject("info");
					showDetail(detail);
				}
				break;
			case 1:
				AppUtils.showMessage(activity, json.optString("msg"));
				if (error == 0) {
					confirmButton.setVisibility(View.GONE);
					// Flag "1" takes the default branch, and "兑换成功" maps to index 3, so all four
					// stepsAll labels show as completed.
					updateSteps("1", "兑换成功");
				}
				break;
			}
		}
	}

	/**
	 * 展示礼品
	 */
	private void showDetail(JSONObject item)
	{
		if (item != null) {
			// Server flags replace the values taken from the intent, so the confirm button can
			// appear only after loading.
			flag = item.optString("f_flag");
			flagR = item.optString("flag_r");
			updateSteps(flag, flagR);
			addressView.setText("收货地址：" + item.optString("f_address"));
			fortuneView.setText(item.optString("f_fortune"));
			nameView.setText(item.optString("f_name"));
			phoneView.setText(item.optString("f_phone"));
			prestigeView.setText(item.optString("f_prestige"));
			consigneeView.setText("收货人：" + item.optString("f_uname"));
			AppUtils.loadImage(activity, detail.optString("f_picurl"), picView, null, 0);

			// Replaces the plain number set above with a labelled, highlighted HTML version.
			fortuneView.setText(Html.fromHtml("所需积分：<font color='#f26685'>" + item.optString("f_fortune") + "</font>分"));
			// f_is_deduct "1" labels flowers as deducted and "0" as a limit; any other value
			// leaves the plain number set earlier.
			if (item.optString("f_is_deduct").equals("1")) {
				prestigeView.setText(Html.fromHtml("扣除小红花：<font color='#f26685'>" + item.optString("f_prestige") + "</font>朵"));
			}
			if (item.optString("f_is_deduct").equals("0")) {
				prestigeView.setText(Html.fromHtml("限制小红花：<font color='#f26685'>" + item.optString("f_prestige") + "</font>朵"));
			}
		}
	}

	@Override
	public boolean needsSession()
	{
		return false;
	}

}
