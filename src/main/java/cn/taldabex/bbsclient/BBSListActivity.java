/*
 * Shows a paged, pull-to-refresh list of topics for the forum whose id arrives in the launching
 * intent, with a row of category buttons that change which topics are loaded. refresh and loadMore
 * start a TopicLoadTask. The task posts forumId, page and, below the top level, categoryId to one
 * of two API calls. On the UI thread it then appends pinned and ordinary topics to the shared
 * topics array, which TopicAdapter reads directly. The first response that carries forum info also
 * builds the category buttons from stored child data. Tapping a topic opens BBSInfoActivity for
 * that topic.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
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

public class BBSListActivity extends Activity implements XListView.XListViewListener {
	private Activity activity;
	private XListView listView;
	/**
	 * Shared list that TopicAdapter indexes into; it is replaced with a fresh array on page 0 and
	 * on category switches, and each load appends to it.
	 */
	private JSONArray topics;
	private BBSListActivity.TopicAdapter adapter;
	/**
	 * Zero-based page number sent to the server; refresh resets it to 0 and loadMore advances it
	 * before starting a task.
	 */
	private int page = 0;
	/**
	 * Copied from the server's "total" field after each load; paging stops once page + 1 would
	 * exceed it.
	 */
	private int totalPages = 0;
	private String forumId;
	private String categoryId;
	/**
	 * Filled from the forum info's "parentid". A value of 0 means this forum's own id keys the
	 * child category lookup, and only then is the all button added.
	 */
	private int parentId = 0;
	private int topTopicCount = 0;
	private RefreshReceiver refreshReceiver;
	/**
	 * Chooses the API call: true sends GetTopicLevel1Content, false sends GetTopicLevel2Content
	 * with categoryId as "eid".
	 */
	private Boolean topLevel = true;
	/**
	 * Set after the first forum info is handled, so the category row and parentId are set up only
	 * once per activity.
	 */
	private Boolean parentLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_list_main);
		activity = this;
		forumId = getIntent().getStringExtra("fid");
		TextView title = (TextView) activity.findViewById(R.id.nav_top_tile);
		title.setText(getIntent().getStringExtra("title"));
		ActivityInitializer ai = new ActivityInitializer(this);
		ai.initTitleBar();
		ai.initButtons();
		// The first load runs at page 0, which also creates the list view and adapter in
		// showTopics.
		refresh();
	}

	/**
	 * Reads the stored "childs" object and takes the array under the decimal string of index, for
	 * example index 12 reads key "12".
	 */
	public void loadChildCategories(int index) {
		final UserDataStore uds = new UserDataStore(activity);
		JSONObject childs = uds.getJsonObject("childs");
		JSONArray categories = null;
		try {
			categories = childs.getJSONArray("" + index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showCategoryButtons(categories);
	}

	/**
	 * The button whose f_id matches forumId starts selected and switches the activity to level-2
	 * loading. On the first pass, before parentLoaded is set, that match also becomes categoryId.
	 */
	public void showCategoryButtons(JSONArray categories) {
		HorizontalScrollView hsvTypeView = (HorizontalScrollView) activity
				.findViewById(R.id.button_type_view);
		final LinearLayout layout = new LinearLayout(this);
		final Button allButton = new Button(activity);
		allButton.setText("全部");
		if (parentId == 0) {
			layout.addView(allButton);
		}
		allButton.setBackgroundResource(R.drawable.button_type_selected);
		allButton.setTag(forumId);
		allButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < layout.getChildCount(); i++) {
					Button bt = (Button) layout.getChildAt(i);
					bt.setBackgroundResource(R.drawable.button_type_unselect);
					// The tag holds the forumId captured when the row was built, so this returns
					// to that forum at the top level.
					forumId = allButton.getTag().toString();
					topics = new JSONArray();
					topLevel = true;
					BBSListActivity.this.refresh();
				}
				allButton.setBackgroundResource(R.drawable.button_type_selected);
			}
		});
		for (int i = 0; i < categories.length(); ++i) {
			final Button button = new Button(activity);
			JSONObject category;
			try {
				category = categories.getJSONObject(i);
				button.setText(category.getString("name"));
				button.setBackgroundResource(R.drawable.button_type_unselect);
				button.setTag(category.getInt("f_id"));
				// The tag is an int while forumId is a string, so both are compared as strings.
				if (forumId.equals(category.getInt("f_id") + "")) {
					button.setBackgroundResource(R.drawable.button_type_selected);
					topLevel = false;
					if (parentLoaded == false) {
						categoryId = forumId;
					}
				}
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int i = 0; i < layout.getChildCount(); i++) {
							Button bt = (Button) layout.getChildAt(i);
							bt.setBackgroundResource(R.drawable.button_type_unselect);
						}
						// Only categoryId changes here. forumId stays as it was, so the level-2
						// request sends both.
						categoryId = button.getTag().toString();
						topics = new JSONArray();
						topLevel = false;
						BBSListActivity.this.refresh();
						button.setBackgroundResource(R.drawable.button_type_selected);
					}
				});
				layout.addView(button);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		hsvTypeView.addView(layout);
	}

	/**
	 * Each call builds a new adapter and click listener. The listener captures topicList, the
	 * array current at page 0, and indexes it by the row id.
	 */
	public void initListView(final JSONArray topicList) {
		listView = (XListView) activity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new TopicAdapter(activity, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				Intent intent = new Intent();
				JSONObject topic = null;
				try {
					topic = topicList.getJSONObject((int) id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// The topic id goes to BBSInfoActivity as a string under "aid", and its
					// display flag as an int under "state".
					intent.putExtra("aid", topic.getInt("f_id") + "");
					intent.putExtra("state", topic.getInt("f_display"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity, BBSInfoActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	@Override
	public void refresh() {
		// Page 0 makes showTopics discard the old topics and rebuild the list. Nothing loads when
		// the network check fails.
		page = 0;
		TopicLoadTask task = new TopicLoadTask();
		if (NetUtil.checkNetwork(activity)) {
			task.execute(new String[] { "" });
		}
	}

	@Override
	public void loadMore() {
		// With totalPages 3, page 2 passes (3 <= 3) and loads page 3; page 3 fails (4 > 3) and
		// shows the last-page dialog instead.
		if (page + 1 <= totalPages || page == 0) {
			if (NetUtil.checkNetwork(activity)) {
				// The task reads page when it runs, so the increment must come before execute.
				page++;
				TopicLoadTask task = new TopicLoadTask();
				task.execute(new String[] { "" });
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("已经达到最后一页")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
			// Ends the footer's loading state, since no task will do it on this path.
			listView.stopLoadMore();
		}
	}

	public void unregisterRefreshReceiver() {
		if (refreshReceiver != null) {
			activity.unregisterReceiver(refreshReceiver);
		}
	}

	/**
	 * Reloads from page 0 and shows a post-success toast when the broadcast extra "msg" equals
	 * "refresh". It acts through its own activity field.
	 */
	class RefreshReceiver extends BroadcastReceiver {
		BBSListActivity activity;

		public void onReceive(Context context, Intent intent) {
			String message = intent.getExtras().getString("msg");
			if (message.equals("refresh")) {
				activity.refresh();
				NetUtil.showToast(activity.activity, "发帖成功");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterRefreshReceiver();
	}

	/**
	 * The background step stores the parsed parts of the response in the task's fields, and
	 * onPostExecute merges them into the activity on the UI thread. It reads page, forumId,
	 * categoryId and topLevel at the time it runs.
	 */
	private class TopicLoadTask extends AsyncTask<String, JSONObject, String> {

		JSONObject response;
		JSONObject forumInfo;
		JSONArray topicList;
		JSONArray topTopics;

		@Override
		protected String doInBackground(String... params) {
			// Same page guard as loadMore, so a task started past the last page fetches nothing.
			if (page + 1 <= totalPages || page == 0) {
				ApiClient apiClient = new ApiClient(activity);
				try {
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					String api;
					if (topLevel == true) {
						entity.addPart("id", new StringBody(forumId));
						entity.addPart("page", new StringBody(page + ""));
						api = "GetTopicLevel1Content";
					} else {
						entity.addPart("id", new StringBody(forumId));
						entity.addPart("page", new StringBody(page + ""));
						entity.addPart("eid", new StringBody(categoryId + ""));
						api = "GetTopicLevel2Content";
					}
					response = apiClient.postContent(api, entity);
					Log.e("jsonObject", response + "");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// After a failed request the lists stay null, and showTopics then only stops the
				// list's loading indicators.
				if (response == null) {
					return null;
				}
				// The two blocks are separate so that a response without "info" or "topTopic"
				// still yields its "topicList".
				try {
					totalPages = response.getInt("total");
					forumInfo = response.getJSONObject("info");
					topTopics = response.getJSONArray("topTopic");
				} catch (JSONException e1) {
				}
				try {
					totalPages = response.getInt("total");
					topicList = response.getJSONArray("topicList");
				} catch (JSONException e) {
				}
			}
			return null;
		}

		/**
		 * The string argument is always null; showTopics works from the task's fields.
		 */
		protected void onPostExecute(String response) {
			showTopics(response);
		}

		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void showTopics(String response) {
			// A page-0 load replaces the shared array and creates a new adapter bound to it.
			if (page == 0) {
				topics = new JSONArray();
				initListView(topics);
			}
			// Pinned topics go first; their last index marks them in the adapter
			if (topTopics != null) {
				for (int i = 0; i < topTopics.length(); i++) {
					try {
						topics.put(topTopics.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					topTopicCount = i;
				}
			}
			// Runs once, on the first response that carries forum info.
			if (parentLoaded == false && forumInfo != null) {
				try {
					parentId = forumInfo.getInt("parentid");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// A top-level forum lists its own children, while a child forum lists its parent's
				// children, so its siblings appear with it selected.
				if (parentId == 0)
					loadChildCategories(Integer.parseInt(forumId));
				else
					loadChildCategories(parentId);
				// When the first response had no pinned topics, one more load is started with the
				// current page.
				if (topTopics == null || topTopics.length() == 0) {
					new TopicLoadTask().execute(new String[] { "" });
				}
				parentLoaded = true;
			}
			if (topicList == null) {
				listView.stopRefresh();
				listView.stopLoadMore();
			} else {
				for (int i = 0; i < topicList.length(); i++) {
					try {
						topics.put(topicList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The adapter's count comes from topics, so notifying is enough for the appended
				// rows to appear.
				adapter.notifyDataSetChanged();
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		}
	}

	/**
	 * Overrides getCount and getView to read the activity's topics array. The ArrayAdapter's own
	 * item storage stays empty.
	 */
	public class TopicAdapter extends ArrayAdapter<Object> {
		private Activity context;

		public TopicAdapter(Activity context, ListView listView) {
			super(context, 0);
			this.context = context;
		}

		public int getCount() {
			return topics.length();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			convertView = layoutInflater.inflate(R.layout.bbs_list_cell, null);
			TextView titleView = (TextView) convertView
					.findViewById(R.id.menu_tz_title);
			TextView userView = (TextView) convertView
					.findViewById(R.id.menu_tz_username);
			TextView timeView = (TextView) convertView
					.findViewById(R.id.menu_tz_time);
			TextView replyAndReading = (TextView) convertView
					.findViewById(R.id.menu_tz_state);
			ImageView image = (ImageView) convertView
					.findViewById(R.id.imageView_image);
			ImageView state = (ImageView) convertView
					.findViewById(R.id.button_add_img);
			try {
				JSONObject topic = topics.getJSONObject(position);
				String title = topic.getString("f_title");
				// Titles longer than 25 characters are cut to their first 23 plus an ellipsis, so
				// a 30-character title shows 23 characters.
				titleView
						.setText(title.length() > 25 ? (title.substring(0, 23) + "……")
								: title);
				userView.setText(topic.getString("f_uname"));
				timeView.setText(NetUtil.formatTime(topic.getString("f_lasttime")));
				replyAndReading.setText("回复(" + topic.getString("f_reviews")
						+ ")阅读(" + topic.getString("f_views") + ")");
				topic.getInt("f_display");
				int digest = topic.getInt("f_digest");
				int attachment = topic.getInt("f_attachment");
				// The pinned icon takes precedence over the digest icon for the same row.
				if (position < topTopicCount) {
					image.setImageResource(R.drawable.menu_ico_zd);
				} else if (digest > 0) {
					image.setImageResource(R.drawable.menu_ico_jp);
				}
				// Only an attachment value of 2 shows the picture icon.
				if (attachment == 2) {
					state.setImageResource(R.drawable.menu_ico_pic);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
