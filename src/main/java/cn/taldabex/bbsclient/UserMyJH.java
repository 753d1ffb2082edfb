/*
 * Shows a paged list of the logged-in user's digest threads, fetched from the GetMyDigestPosts
 * API, in the same way as the replies screen. onRefresh resets page to 0 and starts a
 * DigestPostsLoader. The loader sends the stored login fields and page number in the background,
 * then on the main thread rebuilds the list on page 0 or appends to the shared digests array.
 * onLoadMore advances the page within the server's total. A tap opens BBSInfoActivity with the
 * thread id and its display state.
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
import cn.taldabex.framework.library.widget.XListView.XListView.IXListViewListener;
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

/**
 * 我的精华
 */
public class UserMyJH extends Activity implements IXListViewListener {

	private Activity activity;
	private XListView listView;
	private DigestPostAdapter adapter;
	/**
	 * Rows shown by DigestPostAdapter and used by the click handler. The array is replaced on
	 * refresh and appended to for later pages.
	 */
	private JSONArray digests;
	/**
	 * Zero-based page sent to the server. Refresh sets it to 0 and each accepted load-more adds
	 * one.
	 */
	private int page = 0;
	/**
	 * Page total from the last response's "total" field, which is 0 before any response.
	 */
	private int totalPages = 0;

	private Boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_my_jh);

		activity = this;

		new ActivityInitializer(this).init();

		// The list view and adapter are created later, inside showResult on page 0.
		onRefresh();
	}

	/**
	 * Installs a new adapter and click listener. The listener keeps this array object, which also
	 * receives the rows of later pages until the next refresh.
	 */
	public void showDigests(final JSONArray digests) {
		listView = (XListView) activity.findViewById(R.id.meun_listView);

		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		adapter = new DigestPostAdapter(activity, listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();

				JSONObject tmp = null;
				try {
					// The row id indexes digests, so it relies on the list order matching the
					// array order.
					tmp = digests.getJSONObject((int) id);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// getInt throws on a missing field. If f_id is absent, neither extra is added,
					// but the activity still starts.
					intent.putExtra("aid", "" + tmp.getInt("f_id"));
					intent.putExtra("state", tmp.getInt("f_display") );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity, BBSInfoActivity.class);
				activity.startActivity(intent);
			}

		});

	}

	@Override
	public void onRefresh() {
		// Resetting to 0 makes the next result replace the list instead of extending it.
		page = 0;
		((LinearLayout) activity.findViewById(R.id.waiting_layout))
				.setVisibility(View.VISIBLE);
		if (NetUtil.isNetworkAvailable(activity)) {
			new DigestPostsLoader().execute("");
		}
	}

	@Override
	public void onLoadMore() {

		// Loads more while page+1 <= totalPages, or while page is 0. For example, with a total of
		// 2 the pages go 0→1→2, and the next attempt shows the last-page dialog.
		if (page + 1 <= totalPages || page == 0) {
			if (NetUtil.isNetworkAvailable(activity)) {
				page++;
				new DigestPostsLoader().execute("");
			}
		} else {

			new AlertDialog.Builder(activity)
					.setMessage("已经达到最后一页")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
			// Clears the footer's loading state, because no loader runs to do it.
			listView.stopLoadMore();
		}
	}

	/**
	 * One page fetch. The response fields are written in doInBackground and consumed in showResult
	 * on the main thread.
	 */
	private class DigestPostsLoader extends AsyncTask<String, Void, String> {
		JSONObject response;
		JSONArray pagePosts;
		JSONArray pinnedPosts;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// The same bound as onLoadMore, checked against the page after it has been
			// incremented.
			if (page + 1 <= totalPages || page == 0) {
				ApiClient apiClient = new ApiClient(activity);

				try {

					MultipartEntity multipartContent = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);

					// Credentials are read fresh for each request, picking up values saved from
					// the previous response.
					UserDataStore loginUser = new UserDataStore(activity);

					multipartContent.addPart("userid",
							new StringBody(loginUser.getString("uid")));

					multipartContent.addPart("sid",
							new StringBody(loginUser.getString("sid")));

					multipartContent.addPart("code",
							new StringBody(loginUser.getString("code")));

					multipartContent.addPart("btime",
							new StringBody(loginUser.getString("btime")));

					multipartContent.addPart("sid",
							new StringBody(loginUser.getString("sid")));

					multipartContent.addPart("page",
							new StringBody("" + page));

					// On a caught exception the response stays null, which leads showResult to the
					// no-digests message.
					response = apiClient.post("GetMyDigestPosts",
							multipartContent);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// A missing "total" or "digest" key is swallowed, leaving pagePosts null.
				if (this.response != null) {
					try {
						totalPages = this.response.getInt("total");
						pagePosts = this.response.getJSONArray("digest");
					} catch (JSONException e) {
					}
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void showResult(String result) {
			// On page 0 a new array and adapter replace the previous list.
			if (page == 0) {
				digests = new JSONArray();
				showDigests(digests);
			}

			if (pinnedPosts != null) {
				for (int i = 0; i < pinnedPosts.length(); i++) {
					try {
						digests.put(pinnedPosts.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Reached when the request failed or the response lacked a "digest" array.
			if (pagePosts == null) {
				listView.stopRefresh();
				listView.stopLoadMore();
				((LinearLayout) activity.findViewById(R.id.waiting_layout))
						.setVisibility(View.GONE);
				NetUtil.showMessage(activity, "您没有精华主题");
			} else {
				for (int i = 0; i < pagePosts.length(); i++) {
					try {
						digests.put(pagePosts.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Has to come after the appends, because the adapter's count reads
				// digests.length().
				adapter.notifyDataSetChanged();

				listView.stopRefresh();
				listView.stopLoadMore();

				try {
					// Error 0 means the returned sid, uid, code and btime are stored for later
					// requests. Any other value shows the server's msg.
					if (response.getInt("error") == 0) {
						//检测是否需要保存新的登陆参数
						UserDataStore loginUser = new UserDataStore(activity);

						loginUser.putString(response.optString("sid"), "sid");
						loginUser.putString(response.optString("uid"), "uid");
						loginUser.putString(response.optString("code"), "code");
						loginUser.putString(response.optString("btime"), "btime");
					} else {

						NetUtil.showMessage(activity, response.getString("msg"));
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
	 * Adapter that holds no data itself and reads each row from the outer digests array.
	 */
	public class DigestPostAdapter extends ArrayAdapter<Object> {

		private Activity context;

		public DigestPostAdapter(Activity context, ListView listView) {
			super(context, 0);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.bbs_list_cell, null);

			TextView menutitle = (TextView) view
					.findViewById(R.id.menu_tz_title);
			TextView menuusername = (TextView) view
					.findViewById(R.id.menu_tz_username);
			TextView menutime = (TextView) view.findViewById(R.id.menu_tz_time);
			TextView menuinfo = (TextView) view.findViewById(R.id.menu_tz_state);
			ImageView zding_img = (ImageView) view
					.findViewById(R.id.imageView_image);
			ImageView zding_pic = (ImageView) view
					.findViewById(R.id.button_add_img);

			try {
				// All fields use get here, so any missing field throws and leaves the rest of the
				// cell unset.
				JSONObject post = digests.getJSONObject(position);
				String title = post.getString("f_title");
				// Titles over 25 characters keep their first 23 plus "……". A 40-character title is
				// shown as 25 characters.
				if (title.length() > 25)
					title = title.substring(0, 23) + "……";
				menutitle.setText(title);
				menuusername.setText(post.getString("f_uname"));
				menutime.setText(NetUtil.formatTime(post.getString("f_lasttime")));
				menuinfo.setText("回复(" + post.getString("f_reviews") + ")阅读("
						+ post.getString("f_views") + ")");
				int state = post.getInt("f_display");
				int pic = post.getInt("f_attachment");

				// f_display 2 or 1 picks one of two icons, and other values keep the layout
				// default. An f_attachment of 2 shows the picture icon.
				if (state == 2)
					zding_img.setImageResource(R.drawable.menu_ico_zd);
				else if (state == 1)
					zding_img.setImageResource(R.drawable.menu_ico_jp);
				if (pic == 2)
					zding_pic.setImageResource(R.drawable.menu_ico_pic);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}

		@Override
		public int getCount() {
			// The count follows digests, so it changes only when notifyDataSetChanged is called
			// after appends.
			return digests.length();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records the resume and pause of this screen with Baidu mobile statistics.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
}
