/*
 * Lists the user's system notifications as a pull-to-refresh, paged list and opens the post each
 * one refers to. onRefresh and onLoadMore start a NotificationLoadTask, which posts the stored
 * session fields and page number to the notification request. It then flattens the returned groups
 * into the shared notices array that NotificationAdapter reads, and a page-0 result replaces that
 * array and the adapter. Tapping a row hides its unread marker, opens a reply view or a topic
 * view, and starts a ReadMarkTask that reports the notice as read and then broadcasts a
 * message-count update.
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

import cn.taldabex.activity.bbs.BBSWebInfoHFActivity;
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

public class UserSysListActivity extends Activity implements XListView.IXListViewListener {

	private Activity activity;
	private NotificationAdapter adapter;
	private XListView listView;
	/**
	 * Flat list of notice objects from all loaded pages; replaced with an empty array when a
	 * page-0 result is applied.
	 */
	private JSONArray notices;
	private int page = 0;
	/**
	 * Page total from the server's "totalpage" field; it is 0 before the first response, so page
	 * == 0 is let through in every check.
	 */
	private int totalPages = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_sys_list);

		activity = this;

		new ActivityInitializer(this).initialize();

		onRefresh();
	}

	/**
	 * list must be the notices array itself, because clicks index into it while the adapter reads
	 * the field.
	 */
	public void setupList(final JSONArray list) {
		listView = (XListView) activity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new NotificationAdapter(activity, listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {

				Intent intent = new Intent();

				JSONObject jsonDataSet = null;
				try {
					// ArrayAdapter reports a row's position as its id, so this is the tapped
					// notice.
					jsonDataSet = list.getJSONObject((int) id);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Hides the unread marker on the tapped row at once, without waiting for the
				// server to confirm.
				ImageView imageViewIsNew = (ImageView) view.findViewById(R.id.imageRead);
				imageViewIsNew.setVisibility(View.GONE);

				JSONObject jsonNotification = null;
				try {
					jsonNotification = jsonDataSet.getJSONObject("f_content");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// optInt gives 0 for a missing id, and 0 is what the branch below tests.
				int topicId = jsonNotification.optInt("topicid");
				int reviewId = jsonNotification.optInt("reviewid");

				// A non-zero reviewid opens the reply view with both ids as strings; otherwise the
				// topic view opens with state 0.
				if (reviewId != 0) {
					intent.putExtra("aid", "" + topicId);
					intent.putExtra("rid", "" + reviewId);
					intent.setClass(activity, BBSWebInfoHFActivity.class);
				} else {
					intent.putExtra("aid", "" + topicId);
					intent.putExtra("state", 0); // state 信息性质
					intent.setClass(activity, BBSInfoActivity.class);
				}

				int fId = jsonDataSet.optInt("f_id");

				// Notices without an f_id are opened but never reported as read.
				if (fId != 0) {
					new ReadMarkTask().execute(new String[] { "" + fId });
				}

				// 点击查看
				activity.startActivity(intent);
			}
		});

	}

	@Override
	public void onRefresh() {

		// Page 0 makes the result replace the list rather than append to it.
		page = 0;

		((LinearLayout) activity.findViewById(R.id.waiting_layout))
				.setVisibility(View.VISIBLE);

		// With no network nothing is requested.
		if (cn.taldabex.library.NetUtil.isNetworkAvailable(activity)) {
			new NotificationLoadTask().execute(new String[] { "" });
		}

	}

	@Override
	public void onLoadMore() {
		// Same paging rule as fetchNotifications: with totalPages 2, page 1 passes (2 <= 2) and
		// becomes 2, then fetchNotifications tests 3 <= 2 and sends nothing; from page 2 the next
		// pull shows the last-page dialog here.
		if (page + 1 <= totalPages || page == 0) {
			if (cn.taldabex.library.NetUtil.isNetworkAvailable(activity)) {
				++page;
				new NotificationLoadTask().execute(new String[] { "" });
			}
		} else {
			new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
						}
					}).show();

			// Ends the load-more spinner, since no task runs to end it.
			listView.stopLoadMore();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to the statistics service.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	/**
	 * Marks one notice read on the server; its single parameter is the notice's f_id as a string.
	 */
	private class ReadMarkTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] p1) {
			return markRead((String[]) p1);
		}

		@Override
		protected void onPostExecute(Object result) {
			broadcastUpdate((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Posts the session fields and the id to SetNotiRead. The reply is discarded and failures
		 * are only printed, so the broadcast still follows.
		 */
		protected String markRead(String... p1) {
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
				multipartEntity.addPart("id", new StringBody(p1[0] + ""));

				apiClient.request("SetNotiRead", multipartEntity);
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

		/**
		 * Runs on the UI thread once markRead returns, whatever its outcome. It broadcasts on the
		 * "cn.taldabex.bbsclient" action with msg set to "messageNum", for any receiver registered
		 * on that action.
		 */
		protected void broadcastUpdate(String result) {
			Intent intent = new Intent();
			// 设置动作名称
			intent.setAction("cn.taldabex.bbsclient");
			intent.putExtra("msg", "messageNum");
			// 发送广播
			activity.sendBroadcast(intent);
		}
	}

	private class NotificationLoadTask extends AsyncTask {

		/**
		 * Filled in the background and read by applyNotifications; stays null when the request
		 * fails.
		 */
		JSONObject response;
		/**
		 * Groups from the response's "info" field; each group holds its own "info" array of
		 * notices.
		 */
		JSONArray groups;

		@Override
		protected Object doInBackground(Object[] p1) {
			return fetchNotifications((String[]) p1);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyNotifications((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs on the background thread and re-checks the paging rule against the already-advanced
		 * page before posting uid, sid, code, btime and page to the notification request. A failed
		 * request leaves response null; a missing "totalpage" or "info" leaves groups null, so
		 * applyNotifications only stops the spinners.
		 */
		protected String fetchNotifications(String... p1) {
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

					response = apiClient.request("notification", multipartEntity);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (response != null) {
					try {
						totalPages = response.getInt("totalpage");
						groups = response.getJSONArray("info");
					} catch (JSONException e) {
						e.printStackTrace();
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
		 * UI-thread step after the fetch. Page 0 first swaps in a new empty notices array and
		 * adapter, then each group's notices are appended in order, so two groups of 3 and 2
		 * notices add 5 rows.
		 */
		protected void applyNotifications(String result) {
			if (page == 0) {
				notices = new JSONArray();
				setupList(notices);
			}

			if (groups == null) {
				listView.stopRefresh();
				listView.stopLoadMore();
			} else {
				for (int i = 0; i < groups.length(); i++) {
					JSONArray topics = null;
					try {
						topics = groups.getJSONObject(i).getJSONArray("info");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					for (int j = 0; j < topics.length(); j++) {
						try {
							notices.put(topics.getJSONObject(j));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				adapter.notifyDataSetChanged();

				listView.stopRefresh();
				listView.stopLoadMore();

				// On success the returned sid, uid, code and btime are written back to
				// UserDataStore for the next request; otherwise the server's msg is shown.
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
	 * NotificationAdapter Class
	 */
	public class NotificationAdapter extends ArrayAdapter<Object> {

		private Activity activity;

		public NotificationAdapter(Activity activity, ListView listView) {
			// Resource 0 and no items: the ArrayAdapter's storage is unused, and getCount and
			// getView read the activity's notices field.
			super(activity, 0);

			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflates a new cell on every call rather than reusing convertView.
			convertView = inflater.inflate(R.layout.user_sys_cell, null);

			TextView sendTime = (TextView) convertView.findViewById(R.id.sendTime);
			TextView info = (TextView) convertView.findViewById(R.id.info);
			ImageView imageViewIsNew = (ImageView) convertView.findViewById(R.id.imageRead);

			try {
				final JSONObject topic = notices.getJSONObject(position);

				// Set values for each cell
				String text = topic.optString("content");

				// Text over 25 characters keeps its first 23 plus "……".
				info.setText(text.length() > 25 ?
						text.substring(0, 23) + "……" : text);
				sendTime.setText("发送时间：" +
						NetUtil.formatTime(topic.optString("f_timefield")));

				// An f_read of 0, or a missing field, shows the unread marker; any other value
				// hides it.
				final int read = topic.optInt("f_read");

				if (read == 0)
					imageViewIsNew.setVisibility(View.VISIBLE);
				else
					imageViewIsNew.setVisibility(View.GONE);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return notices.length();
		}
	}
}
