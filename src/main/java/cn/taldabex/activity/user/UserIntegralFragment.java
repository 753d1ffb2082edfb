/*
 * Shows a user's points page: avatar, nickname, point balance, five earning categories with their
 * points and descriptions, and a list of notices. onCreateView inflates the layout, binds the
 * views and sends one "GetUserScoreLimit" request for the user id taken from the host activity's
 * intent. onIndexedResult then fills the views from the reply and attaches a NoticeAdapter over
 * its "notices" array. The exchange image opens UserIntegralBuy.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.library.AppUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIntegralFragment extends Fragment implements JsonRequestTask.IndexedCallback{
	
	private TextView registerCount;
	private TextView invitationCount;
	private TextView signinCount;
	private TextView reviewsCount;
	private TextView registerDetail;
	private ImageView exchangeButton;
	private Activity activity;
	private TextView selfDetail;
	private View rootView;
	private TextView nickName;
	private TextView integralCount;
	private TextView invitationDetail;
	private TextView selfCount;
	private TextView reviewsDetail;
	private TextView signinDetail;
	private ListView noticeList;
	private ImageView avatar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.user_integral_fragment, null);
		// Inflation comes first because bindViews looks up views in rootView. activity must be set
		// before loadScoreLimit, which reads the host's intent and passes it to the request.
		activity = getActivity();

		bindViews();
		loadScoreLimit();
		
		return rootView;
	}
	
	/**
	 * 获取积分限制
	 */
	private void loadScoreLimit() {
		// A missing "userid" extra gives null, and "" + id then sends the four-character text
		// "null" as the user id.
		String id = activity.getIntent().getStringExtra("userid");

		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			entity.addPart("userid", new StringBody("" + id));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Index 0 is the only reply onIndexedResult fills views for. Mode 1 and request type 100
		// are simply handed to JsonRequestTask.
		JsonRequestTask task = new JsonRequestTask(
				activity, "GetUserScoreLimit", entity, 0).withMode(1);
		
		task.withPageCallback(this);
		task.setRequestType(100);
		task.execute();
	}

	public void bindViews() {

		exchangeButton = (ImageView) rootView.findViewById(R.id.inte_exchange);
		integralCount = (TextView) rootView.findViewById(R.id.integral_count);
		nickName = (TextView) rootView.findViewById(R.id.nick_name);
		registerCount = (TextView) rootView.findViewById(R.id.regis_count);
		registerDetail = (TextView) rootView.findViewById(R.id.regis_detail);
		selfCount = (TextView) rootView.findViewById(R.id.self_count);
		selfDetail = (TextView) rootView.findViewById(R.id.self_detail);
		invitationCount = (TextView) rootView
				.findViewById(R.id.invitation_count);
		invitationDetail = (TextView) rootView
				.findViewById(R.id.invitation_detail);
		reviewsCount = (TextView) rootView.findViewById(R.id.reviews_count);
		reviewsDetail = (TextView) rootView.findViewById(R.id.reviews_detail);
		signinCount = (TextView) rootView.findViewById(R.id.signin_count);
		signinDetail = (TextView) rootView.findViewById(R.id.signin_detail);
		noticeList = (ListView) rootView.findViewById(R.id.listview);
		avatar = (ImageView) rootView.findViewById(R.id.user_imgicon);

		exchangeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), UserIntegralBuy.class);
				startActivity(intent);
			}
		});

	}

	@Override
	public void onIndexedResult(JSONObject result, int requestIndex) {
		
		// An error value of 1 only shows the server's "msg" and leaves every view untouched.
		int error = result.optInt("error");
		if (error == 1) {
			AppUtils.showToast(activity, result.optString("msg"));
			return;
		}
		
		if (requestIndex == 0) {

			// 我的积分
			try {

				// The avatar has its own try block, so a missing "user" or "f_avatar" skips only
				// the image. An empty URL also leaves the current image.
				String imageUrl = result.getJSONObject("user").getString(
						"f_avatar");
				if (imageUrl != null && imageUrl.length() > 0) {
					AppUtils.displayImage(activity, imageUrl, avatar, null, 0);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 显示昵称以及积分
			try {
				// The lookups in this block run in order, so the first missing object or key, for
				// example no "sign" object, stops the remaining labels from being set; labels
				// already set keep their new text.
				String nickNameStr = result.getJSONObject("user").getString(
						"f_loginname");
				if (nickNameStr != null) {
					nickName.setText(nickNameStr);
				}

				String integral = result.getJSONObject("user").getString(
						"f_fortune");
				if (integral != null) {
					integralCount.setText(integral);
				}

				// Each earning category (reg, profile, topic, replay, sign) is an object with
				// "points" and "text", shown in a count view and a detail view.
				registerCount
						.setText(result.getJSONObject("reg").getString("points"));
				registerDetail.setText(result.getJSONObject("reg").getString(
						"text"));
				selfCount.setText(result.getJSONObject("profile").getString(
						"points"));
				selfDetail.setText(result.getJSONObject("profile").getString(
						"text"));
				invitationCount
						.setText(result.getJSONObject("topic").getString(
								"points"));
				invitationDetail.setText(result.getJSONObject("topic")
						.getString("text"));
				reviewsCount.setText(result.getJSONObject("replay").getString(
						"points"));
				reviewsDetail.setText(result.getJSONObject("replay").getString(
						"text"));
				signinCount.setText(result.getJSONObject("sign").getString(
						"points"));
				signinDetail
						.setText(result.getJSONObject("sign").getString("text"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONArray noticeArray = null;
			try {
				// getJSONArray throws when "notices" is missing or not an array, and the catch
				// returns early. An empty array also returns without replacing the list's adapter.
				noticeArray = result.getJSONArray("notices");
				if (noticeArray == null) {
					return;
				}

				if (noticeArray.length() < 1) {

					return;
				}
			} catch (JSONException e1) {

				e1.printStackTrace();
				return;
			}

			NoticeAdapter adapter = new NoticeAdapter(noticeArray);

			noticeList.setAdapter(adapter);

		}
		

	}

	/**
	 * Adapter over the notices array as given, with one text row per element. getItem returns null
	 * and item ids are the positions.
	 */
	class NoticeAdapter extends BaseAdapter {

		private JSONArray notices;

		public NoticeAdapter(JSONArray notices) {

			this.notices = notices;

		}

		@Override
		public int getCount() {
			return notices.length();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call; convertView is not reused.
			LayoutInflater inflater = LayoutInflater.from(activity);

			View view = inflater.inflate(R.layout.user_invitation_tv_item, null);

			TextView invitationText = (TextView) view.findViewById(R.id.tv_invitation);

			try {

				// Each element is read with getString, so non-string elements appear as their text
				// form.
				invitationText.setText(notices.getString(position));

			} catch (JSONException e) {

				e.printStackTrace();
			}
			return view;
		}

	}

}
