/*
 * Shows the signed-in user's own forum topics as a pull-to-refresh, paged list. onCreate calls
 * onRefresh, which resets page to 0 and starts a TopicsLoadTask. The task posts the stored session
 * fields and the page number in the background, then on the UI thread appends the returned topics
 * to the shared topics array that TopicAdapter reads. A page-0 result replaces that array and
 * rebuilds the adapter through setupList, so a refresh starts from an empty list. onLoadMore
 * advances page and starts another task until the server's page total is reached, and tapping a
 * row opens BBSInfoActivity for that topic.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ActivityInitializer;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMyTZ extends Activity implements XListView.IXListViewListener {

	private Activity activity;
	private TopicAdapter adapter;
	private XListView listView;
	/**
	 * Rows shown by TopicAdapter, grown by each loaded page; replaced with a new empty array
	 * whenever a page-0 result is applied.
	 */
	private JSONArray topics;
	/**
	 * Zero-based page index sent with each request; onRefresh sets it back to 0 and onLoadMore
	 * raises it by one before fetching.
	 */
	private int page = 0;
	/**
	 * Page total from the server's "total" field; it stays 0 until a response arrives, which is
	 * why every comparison also lets page == 0 through.
	 */
	private int totalPages = 0;
	private Boolean initialLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_my_tz);

		activity = this;

		new ActivityInitializer(this).initialize();

		// Loads the first page straight away, by the same path a pull-to-refresh takes.
		onRefresh();
	}

	/**
	 * Binds a fresh TopicAdapter to the list view and wires refresh, load-more and click handling.
	 * list must be the same array as the topics field, because clicks index into list while the
	 * adapter reads the field.
	 */
	public void setupList(final JSONArray list) {

		listView = (XListView) activity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new TopicAdapter(activity, listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {

				Intent intent = new Intent();

				JSONObject jsonDataSet = null;
				try {
					// ArrayAdapter reports a row's position as its id, so this picks the tapped
					// topic.
					jsonDataSet = list.getJSONObject((int) id);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// The topic id goes as a string under "aid" and the display state as an int; a
					// missing field stops the extras early, but the activity still opens.
					intent.putExtra("aid", "" + jsonDataSet.getInt("f_id"));
					intent.putExtra("state", jsonDataSet.getInt("f_display")); // 信息性质
				} catch (JSONException e) {
					e.printStackTrace();
				}

				intent.setClass(activity, BBSInfoActivity.class);
				// 点击查看
				activity.startActivity(intent);
			}

		});
	}

	@Override
	public void onRefresh() {

		// Page 0 makes the task's result replace the whole list rather than append to it.
		page = 0;

		((LinearLayout) activity.findViewById(R.id.waiting_layout))
				.setVisibility(View.VISIBLE);
		// With no network nothing is requested.
		if (cn.taldabex.library.NetUtil.isNetworkAvailable(activity)) {
			new TopicsLoadTask().execute(new String[] { "" });
		}
	}

	@Override
	public void onLoadMore() {

		// Worked example with totalPages 3: page 2 passes (3 <= 3) and becomes 3, but fetchTopics
		// then tests 4 <= 3, sends nothing, and the empty result only stops the spinner; from page
		// 3 the next pull fails here and shows the last-page dialog instead.
		if (page + 1 <= totalPages || page == 0) {
			if (cn.taldabex.library.NetUtil.isNetworkAvailable(activity)) {
				++page;
				new TopicsLoadTask().execute(new String[] { "" });
			}
		} else {
			new AlertDialog.Builder(activity)
					.setMessage("已经达到最后一页")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
						}
					}).show();

			// Ends the load-more spinner the pull started, since no task runs to end it.
			listView.stopLoadMore();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen's resume and pause to the statistics service.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	/**
	 * 加载发表主题信息
	 *
	 */
	private class TopicsLoadTask extends AsyncTask {

		/**
		 * Filled in the background and read by applyResult on the UI thread; stays null when the
		 * request fails.
		 */
		JSONObject response;
		/**
		 * This task's single page of topics, separate from the activity's accumulated topics
		 * field.
		 */
		JSONArray topics;
		JSONArray pinnedTopics;

		@Override
		protected Object doInBackground(Object[] p1) {
			return fetchTopics((String[]) p1);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyResult((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs on the background thread. It repeats onLoadMore's page check against the
		 * already-advanced page, then posts the stored uid, sid, code and btime plus the page
		 * number to the GetMyPosts request. A request failure is printed and leaves response null;
		 * a response without "total" or "topic" is ignored, leaving topics null so applyResult
		 * takes its empty branch.
		 */
		protected String fetchTopics(String... p1) {
			// Make sure we don't get more stuff if we're already up to our total
			if (page + 1 <= totalPages || page == 0) {
				ApiClient apiClient = new ApiClient(activity);

				try {
					MultipartEntity multipartEntity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);

					UserDataStore user = new UserDataStore(activity);

					multipartEntity.addPart("userid", new StringBody(user.getString("uid")));
					multipartEntity.addPart("sid", new StringBody(user.getString("sid")));
					multipartEntity.addPart("code", new StringBody(user.getString("code")));
					multipartEntity.addPart("btime", new StringBody(user.getString("btime")));
					multipartEntity.addPart("sid", new StringBody(user.getString("sid")));
					multipartEntity.addPart("page", new StringBody("" + page));

					response = apiClient.request("GetMyPosts", multipartEntity);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (response != null) {
					try {
						totalPages = response.getInt("total");
						topics = response.getJSONArray("topic");
					} catch (JSONException e) {
					}
				}
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Runs on the UI thread after fetchTopics. For page 0 it first swaps in a new empty array
		 * and a new adapter, then appends pinned topics and this page's topics, in that order.
		 */
		protected void applyResult(String result) {
			if (page == 0) {
				UserMyTZ.this.topics = new JSONArray();
				setupList(UserMyTZ.this.topics);
			}

			if (pinnedTopics != null) {
				for (int i = 0; i < pinnedTopics.length(); i++) {
					try {
						UserMyTZ.this.topics.put(pinnedTopics.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// No topics: a non-zero server error shows the server's msg, only a clean first page
			// reports that the user has posted nothing, and a null response shows no message.
			if (topics == null) {
				listView.stopRefresh();
				listView.stopLoadMore();

				if (response != null && response.optInt("error") != 0) {
					NetUtil.showToast(activity, response.optString("msg"));
				} else if (response != null && page == 0) {
					NetUtil.showToast(activity, "您没有发布主题");
				}

				((LinearLayout) activity.findViewById(R.id.waiting_layout))
						.setVisibility(View.GONE);
			} else {
				for (int i = 0; i < topics.length(); i++) {
					try {
						UserMyTZ.this.topics.put(topics.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				adapter.notifyDataSetChanged();

				listView.stopRefresh();
				listView.stopLoadMore();

				// On success the returned sid, uid, code and btime are written back to
				// UserDataStore, so the next request sends them; otherwise the server's msg is
				// shown.
				try {
					if (response.getInt("error") == 0) {
						UserDataStore user = new UserDataStore(activity);
						user.putString(response.optString("sid"), "sid");
						user.putString(response.optString("uid"), "uid");
						user.putString(response.optString("code"), "code");
						user.putString(response.optString("btime"), "btime");
					} else {
						NetUtil.showToast(activity, response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				((LinearLayout) activity.findViewById(R.id.waiting_layout))
						.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * TopicAdapter Class
	 *
	 */
	public class TopicAdapter extends ArrayAdapter<Object> {

		private Activity activity;

		public TopicAdapter(Activity activity, ListView listView) {
			// Resource 0 and no items: the ArrayAdapter's own storage is unused, and getCount and
			// getView read the activity's topics field instead.
			super(activity, 0);

			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new cell is inflated on every call, so each row is built from scratch.
			convertView = inflater.inflate(R.layout.bbs_list_cell, null);

			TextView title = (TextView) convertView
					.findViewById(R.id.menu_tz_title);
			TextView username = (TextView) convertView
					.findViewById(R.id.menu_tz_username);
			TextView lastTime = (TextView) convertView
					.findViewById(R.id.menu_tz_time);
			TextView info = (TextView) convertView
					.findViewById(R.id.menu_tz_state);
			ImageView imageZD = (ImageView) convertView
					.findViewById(R.id.imageView_image);
			final ImageView imageButton = (ImageView) convertView
					.findViewById(R.id.button_add_img);

			try {
				final JSONObject topic = topics.getJSONObject(position);

				// Set values for each cell
				String titleText = topic.getString("f_title");
				// Titles over 25 characters keep their first 23 and get an ellipsis; a
				// 30-character title shows 23 characters plus "……".
				title.setText(titleText.length() > 25 ? titleText.substring(0,
						23) + "……" : titleText);
				username.setText(topic.getString("f_uname"));
				lastTime.setText(NetUtil.formatTime(topic.getString("f_lasttime")));
				info.setText("回复(" + topic.getString("f_reviews") + ")" +
						"阅读(" + topic.getString("f_views") + ")");

				final int intState = topic.getInt("f_display");
				int isAttachment = topic.getInt("f_attachment");

				// Display states 2 and 1 each set their own marker icon; any other value keeps the
				// layout's default image.
				if (intState == 2) {
					imageZD.setImageResource(R.drawable.menu_ico_zd);
				} else if (intState == 1) {
					imageZD.setImageResource(R.drawable.menu_ico_jp);
				}

				// An attachment value of 2 switches the button image to the picture icon.
				if (isAttachment == 2)
					imageButton.setImageResource(R.drawable.menu_ico_pic);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return topics.length();
		}
	}
}
