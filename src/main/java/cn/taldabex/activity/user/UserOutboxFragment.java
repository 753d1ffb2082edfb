/*
 * Lists the messages the signed-in user has sent, page by page, in a pull-to-refresh XListView,
 * and opens UserMsgBoxListActivity for a tapped message. createContentView inflates the layout,
 * and initData wires the list and loads page 0. Refresh resets page to 0 and load-more advances it
 * before calling loadOutbox. loadOutbox sends the stored session fields and the page in a
 * background task and records totalPages there. On the UI thread it appends the rows to dataArray
 * and rebinds MsgAdapter, and these fields are shared by the listeners, the task and the adapter.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.bbsclient.UserMsgBoxListActivity;
import cn.taldabex.defineview.BaseFragment;
import cn.taldabex.framework.library.widget.CircleImage.MyCircleImageView;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户消息发件箱
 */
public class UserOutboxFragment extends BaseFragment {

	private Activity activity;
	private LayoutInflater inflater;
	private JSONArray dataArray;
	private XListView listView;
	private MsgAdapter adapter;
	private int page = 0; // 当前分页的页码
	private int totalPages = 1; // 全部的页数
	private boolean firstLoad;// 空数据是否第一次加载
	private String refreshTimeText;
	private long lastRefreshTime;

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Activity activity, Bundle savedInstanceState) {
		// 加载初始界面
		firstLoad = true;
		this.activity = activity;
		this.inflater = inflater;
		this.page = 0;

		contentView = inflater.inflate(R.layout.user_msg_list, null);
		// An empty bundle is passed; initData does not read it.
		initData(new Bundle());
		return contentView;
	}

	@Override
	public void initData(final Bundle bundle) {
		listView = (XListView) contentView.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);// 加载更多
		listView.setPullRefreshEnable(true);// 刷新
		listView.setDividerHeight(0);
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);

		loadOutbox(); // 加载第一页

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();

				// arg3 is the id from getItemId, which is the row's index in dataArray; the
				// conversation id and the recipient's avatar are passed on to the detail screen.
				JSONObject json = dataArray.optJSONObject((int) arg3);
				intent.putExtra("mid", json.optInt("f_subject_id") + "");
				intent.putExtra("photourl", json.optString("f_rec_avatar"));

				// 短消息类型
				intent.putExtra("type", "outBox");

				intent.setClass(activity, UserMsgBoxListActivity.class);
				activity.startActivity(intent);
			}
		});

		listView.setXListViewListener(new XListView.OnXListViewListener() {
			@Override
			public void onRefresh() {
				// 距上次刷新不足5秒时，不重复加载。
				if ((System.currentTimeMillis() - lastRefreshTime) < (5 * 1000)) {
					listView.stopRefresh();
					return;
				}
				listView.setRefreshTime(refreshTimeText);
				lastRefreshTime = System.currentTimeMillis();
				refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
				// Once a response has reported zero pages, a refresh only stops the indicators and
				// does not request again.
				if (totalPages == 0) {
					listView.stopRefresh();
					listView.stopLoadMore();
					return;
				}
				// 清空数据源，同时回到第一页。
				page = 0;
				loadOutbox();
			}

			@Override
			public void onLoadMore() {
				// Load-more is refused once the next index exceeds totalPages; with totalPages 2,
				// page 2 shows the dialog because 3 > 2.
				if ((page + 1) > totalPages) {
					new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										android.content.DialogInterface arg0,
										int arg1) {
									arg0.cancel();
								}
							}).show();
					listView.stopLoadMore();
					return;
				}
				// Without a network the page stays unchanged and nothing loads.
				if (!AppUtils.isNetworkAvailable(activity))
					return;
				// 页码加1.
				page += 1;
				loadOutbox();
			}
		});
	}

	// 加载网络数据
	private void loadOutbox() {
		new AsyncTask<Void, Void, Void>() {
			JSONObject result;
			JSONArray list;

			@Override
			protected Void doInBackground(Void... params) {
				// The request is skipped when page is past totalPages, leaving result and list
				// null.
				if ((page + 1) <= totalPages) {
					ApiClient client = new ApiClient(activity);
					try {
						MultipartEntity entity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						UserDataStore data = new UserDataStore(activity);
						entity.addPart("userid",
								new StringBody(data.getString("uid")));
						entity.addPart("sid",
								new StringBody(data.getString("sid")));
						entity.addPart("code",
								new StringBody(data.getString("code")));
						entity.addPart("btime",
								new StringBody(data.getString("btime")));
						entity.addPart("sid",
								new StringBody(data.getString("sid")));
						entity.addPart("page",
								new StringBody(page + ""));
						result = client.request("GetOutBox", entity);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// 请求失败时没有结果
					if (result == null)
						return null;

					// totalPages is written on the background thread and read back on the UI
					// thread in onPostExecute; a missing total reads as 0.
					totalPages = result.optInt("total");

					// With zero pages the list is left null, which onPostExecute shows as the
					// empty state.
					if (totalPages == 0)
						return null;

					list = result.optJSONArray("list");
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) {
				// 请求失败时保留已有数据，并退回页码
				if (this.result == null && dataArray != null && (page + 1) <= totalPages) {
					listView.stopRefresh();
					listView.stopLoadMore();
					if (page > 0)
						page -= 1;
					return;
				}
				// A page-0 response replaces the rows, so a refresh rebuilds the list.
				if (page == 0) {
					dataArray = new JSONArray();
				}
				if (null == list || list.length() < 1) {
					listView.stopRefresh();
					listView.stopLoadMore();
					if (dataArray == null || dataArray.length() < 1) {
						// The empty image appears only once; later empty results just hide the
						// list.
						if (firstLoad) {
							contentView.findViewById(R.id.iv_empty_content)
									.setVisibility(View.VISIBLE);
							firstLoad = false;
						}
						listView.setVisibility(View.INVISIBLE);
					}
					return;
				}

				if (totalPages != 0) {
					for (int i = 0; i < list.length(); i++) {
						try {
							dataArray.put(list.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					refreshAdapter();

					// Rows are appended before the error code is checked; on success the sid, uid,
					// code and btime from the response are written back to UserDataStore, each
					// value paired with its key name.
					if (this.result.optInt("error") == 0) {
						UserDataStore data = new UserDataStore(activity);
						data.putString(
								this.result.optString("sid"),
								"sid");
						data.putString(this.result.optString("uid"),
								"uid");
						data.putString(
								this.result.optString("code"),
								"code");
						data.putString(this.result.optString("btime"),
								"btime");
					} else {
						AppUtils.showMessageDialog(activity,
								this.result.optString("msg"));
					}

				} else {
					listView.stopRefresh();
					listView.stopLoadMore();
					listView.setVisibility(View.INVISIBLE);
				}
			}

		}.execute();
	}

	private void refreshAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Page 0 builds a new adapter every time, which resets the list; later pages notify the
		// existing adapter.
		if (page == 0) {
			adapter = new MsgAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	public class MsgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataArray.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call, and convertView is not reused.
			View view = inflater.inflate(R.layout.user_msg_cell, null);
			TextView msg_sendName = (TextView) view
					.findViewById(R.id.msg_sendName);
			TextView msg_content = (TextView) view
					.findViewById(R.id.msg_content);
			MyCircleImageView msg_iv_photo = (MyCircleImageView) view
					.findViewById(R.id.user_message_circleiv_photo);
			TextView msg_postTime = (TextView) view
					.findViewById(R.id.user_message_post_times);
			JSONObject json = dataArray.optJSONObject(position);

			msg_content.setText(json.optString("f_content"));
			msg_sendName.setText(json.optString("f_rec_name"));
			msg_postTime.setText(AppUtils.formatPostTime(json
					.optString("f_timefield")));

			// The avatar is loaded only when the response gives a non-empty URL.
			if (!TextUtils.isEmpty(json.optString("f_rec_avatar"))) {
				AppUtils.displayImage(activity,
						json.optString("f_rec_avatar"), msg_iv_photo, null,
						0);
			}

			((ImageView) view.findViewById(R.id.imageView_new_ico)).setVisibility(View.GONE);

			return view;
		}
	}
}
