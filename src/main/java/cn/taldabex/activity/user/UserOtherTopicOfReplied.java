/*
 * Shows a paged list of forum posts a user has replied to, inside a pull-to-refresh list, and
 * opens a post's detail screen when a row is tapped. createView inflates the layout and calls
 * initList, which wires the list listeners and starts the first loadData. Each loadData runs a
 * background request whose JSON entries are appended to the shared dataArray, or replace it when
 * page is 0. refreshAdapter then binds that array through TopicAdapter. The page, totalPages and
 * dataArray fields are shared by refresh, load-more, row delete and the adapter, so every reload
 * path must set page before calling loadData.
 */
package cn.taldabex.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.activity.bbs.BBSWebInfoActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.ConfirmVariantDialog;
import cn.taldabex.defineview.LoadingDialog;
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
 * 用户回复贴
 */

@SuppressLint("ValidFragment")
public class UserOtherTopicOfReplied extends Fragment {
	private int page = 0;
	private int totalPages = 1;
	private View rootView;
	private LayoutInflater inflater;
	private Bundle bundle;
	
	/**
	 * The no-argument constructor lets the framework recreate the fragment; onCreateView then
	 * relies on getArguments instead of the fields set by the other constructor.
	 */
	public UserOtherTopicOfReplied() {
	}

	@SuppressLint("ValidFragment")
	public UserOtherTopicOfReplied(Bundle bundle, LayoutInflater inflater,
			Activity activity) {
		this.bundle = bundle;
		this.inflater = inflater;
		this.activity = activity;
		// Storing the bundle as arguments makes onCreateView see the same bundle that this
		// constructor received.
		setArguments(bundle);

	}

	private UserOtherTopicOfReplied.TopicAdapter adapter;
	private Activity activity;
	private XListView listView;
	private LinearLayout waitingLayout;
	private boolean firstLoad;
	private JSONArray dataArray;
	private String refreshTimeText;
	private long lastRefreshTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// All view setup is done in createView, so the fragment path and any direct caller get the
		// same layout and listeners.
		return createView(inflater, getActivity(), getArguments());
	}
	
	public View createView(LayoutInflater inflater, Activity activity, Bundle bd){
		this.firstLoad = true;		
		// firstLoad is reset on every view creation, so the empty-content image can show once per
		// created view.
		rootView = inflater.inflate(R.layout.user_topic_listview, null);
		waitingLayout = (LinearLayout) rootView.findViewById(R.id.waiting_layout);
		this.activity = activity;
		this.inflater = inflater;
		initList(bd);
		this.bundle = bd;
		return rootView;
	}


	public void initList(final Bundle bundle) {
		listView = (XListView) rootView.findViewById(R.id.lv_topic_dynmic);
		listView.setDividerHeight(0);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// The initial timestamp also arms the five-second refresh throttle, so a pull right after
		// opening is ignored.
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);

		// 加载第一页
		loadData(bundle);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row id is used rather than the click position; getItemId returns the adapter
				// position, so it indexes dataArray directly.
				JSONObject obj = dataArray.optJSONObject((int) arg3);
				if (obj != null) {
					Intent intent = new Intent();
					// 传入帖子的id
					intent.putExtra("aid", obj.optInt("f_id") + "");
					intent.setClass(activity, BBSWebInfoActivity.class);
					activity.startActivity(intent);
				}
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
				// The header is given the previous refresh time before the new one is recorded, so
				// it shows when the list was last refreshed.
				listView.setRefreshTime(refreshTimeText);
				lastRefreshTime = System.currentTimeMillis();
				refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
				// 清空数据源，同时回到第一页。
				page = 0;
				loadData(bundle);
			}

			@Override
			public void onLoadMore() {
				// page is zero-based and totalPages comes from the response's "total"; with total
				// 3 and page 2, 2 + 1 >= 3, so no request is made.
				if (page + 1 >= totalPages) {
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
				if (!AppUtils.isNetworkAvailable(activity))
					return;
				// 页码加1.
				page += 1;
				loadData(bundle);
			}
		});
	}


	/**
	 * 加载数据
	 */
	public void loadData(final Bundle bundle) {
		// The result and list fields are written on the background thread and read in
		// onPostExecute on the UI thread; result stays null when the request is skipped or throws.
		new AsyncTask<Void, Void, Void>() {
			JSONObject result;
			JSONArray list;
			LoadingDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = AppUtils.createLoadingDialog(activity);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Requests are only sent while the next page is within totalPages; page 0 is
				// always allowed, so a refresh works even when total was reported as 0.
				if ((page + 1) <= totalPages || page == 0) {
					ApiClient client = new ApiClient(activity);
					try {
						MultipartEntity entity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						UserDataStore data = new UserDataStore(activity);
						entity.addPart("sid",
								new StringBody(data.getString("sid")));
						entity.addPart("code",
								new StringBody(data.getString("code")));
						entity.addPart("btime",
								new StringBody(data.getString("btime")));
						entity.addPart("page",
								new StringBody(page + ""));
						// A bundle without "userid" loads the current user's own joined posts
						// using the stored uid; otherwise the stranger's id is sent to a different
						// endpoint.
						if (bundle == null || bundle.getString("userid") == null) {
							entity.addPart("userid",
									new StringBody(data.getString("uid")));
							result = client.request("GetMyJoinPosts", entity);
						} else {
							entity.addPart("strangid",
									new StringBody(bundle.getString("userid")));
							result = client
									.request("GetTopicByStrangerId", entity);
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;

			}

			@Override
			protected void onPostExecute(Void result) {
				AppUtils.dismissLoadingDialog(dialog);
				// A null result (skipped or failed request) only stops the list's loading
				// indicators and hides the waiting layout.
				if (this.result == null) {
					listView.stopRefresh();
					listView.stopLoadMore();
					waitingLayout.setVisibility(View.GONE);
					return;
				}
				try {
					if (this.result.optInt("error") == 0) {
						// totalPages is overwritten on every successful response, so a later
						// load-more is checked against the newest total.
						totalPages = this.result.optInt("total");
						// This test must match the one in doInBackground, because each endpoint
						// returns its rows under a different key, "actor" or "list".
						if (bundle == null
								|| bundle.getString("userid") == null)
							list = this.result.optJSONArray("actor");
						else {
							list = this.result.optJSONArray("list");
						}
						if (page == 0) {
							dataArray = new JSONArray();
						}
						if (null == list || list.length() < 1) {
							listView.stopRefresh();
							listView.stopLoadMore();
							waitingLayout.setVisibility(View.INVISIBLE);
							// The empty-content image appears only on the first load, when the
							// array holds at most one entry; firstLoad is then cleared so later
							// empty pages do not show it again.
							if ((dataArray == null || dataArray.length() <= 1)
									&& firstLoad) {
								rootView.findViewById(R.id.iv_empty_content)
										.setVisibility(View.VISIBLE);
								firstLoad = false;
							}

							if (dataArray == null || dataArray.length() < 1)
								listView.setVisibility(View.INVISIBLE);
							if (adapter != null)
								adapter.notifyDataSetChanged();
							return;
						}
						// Rows are appended in server order; a row that fails to read is skipped
						// and the rest are still added.
						for (int i = 0; i < list.length(); i++) {
							try {
								dataArray.put(list.get(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						refreshAdapter();
					} else {
						AppUtils.showMessageDialog(activity,
								this.result.optString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Every path that reaches the end hides the waiting layout, including after an
				// exception above.
				waitingLayout.setVisibility(View.GONE);
			}
		}.execute();
	}

	public void refreshAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The adapter is created only once, on the first page; later loads just notify it that
		// dataArray changed.
		if (page == 0 && adapter == null) {
			adapter = new TopicAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Caches the row's child views so recycled rows skip repeated findViewById calls.
	 */
	class ViewHolder {
		TextView area;
		TextView title;
		TextView replyNum;
		TextView time;
		TextView looks;
		LinearLayout menu;
		ImageView menuImg;
		ImageView editIcon;
		ImageView deleteIcon;
	}

	class TopicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// dataArray is always set before the adapter is created, since refreshAdapter runs
			// only after rows have been added.
			return dataArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position instead of the JSON row; getView reads the row from dataArray
			// itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when the list has none to recycle; recycled views
			// reuse the holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater li = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.user_topic_published_item,
						null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_topic_published);
				holder.replyNum = (TextView) convertView
						.findViewById(R.id.tv_replynum_topic);
				holder.area = (TextView) convertView
						.findViewById(R.id.tv_area_topic);
				holder.time = (TextView) convertView
						.findViewById(R.id.tv_timestonow_topic);
				holder.looks = (TextView) convertView
						.findViewById(R.id.tv_looks);
				holder.menu = (LinearLayout) convertView
						.findViewById(R.id.topic_menu);
				holder.editIcon = (ImageView) convertView
						.findViewById(R.id.topic_edit);
				holder.deleteIcon = (ImageView) convertView
						.findViewById(R.id.topic_del);
				holder.menuImg = (ImageView) convertView
						.findViewById(R.id.tv_topic_menuImg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final JSONObject item = dataArray.optJSONObject(position);
			holder.title.setText(item.optString("f_title"));
			holder.area.setText(item.optString("f_typename"));
			// The leading space separates the reply count from whatever precedes it in the row
			// layout.
			holder.replyNum.setText(" " + item.optString("f_reviews"));
			holder.time.setText(AppUtils.formatTimeAgo(item
					.optLong("f_timefield")));
			holder.looks.setText(item.optString("f_views"));
			holder.menuImg.setVisibility(View.GONE);
			// 下拉展开layout
			final ViewHolder captured = holder;
			holder.menuImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tapped icon toggles the row's menu between shown and hidden and swaps
					// the arrow image to match.
					if (captured.menu.getVisibility() == View.GONE) {
						captured.menuImg.setImageResource(R.drawable.topic_show_poite);
						captured.menu.setVisibility(View.VISIBLE);
						// Setting the root view's own layout params again makes it request a new
						// layout after the menu changes size.
						ViewGroup.LayoutParams lp = rootView.getLayoutParams();
						rootView.setLayoutParams(lp);
					} else {
						captured.menuImg
								.setImageResource(R.drawable.topic_hide_poite);
						captured.menu.setVisibility(View.GONE);
						ViewGroup.LayoutParams lp = rootView.getLayoutParams();
						rootView.setLayoutParams(lp);
					}
				}
			});
			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new ConfirmVariantDialog(activity, "提示", "确定要删除该回复吗？",
							"确定", "取消", true, new ConfirmVariantDialog.ConfirmVariantListener() {

								@Override
								public void onConfirm() {
								}

								@Override
								public void onCancel() {
									captured.menuImg
											.setImageResource(R.drawable.topic_hide_poite);
									captured.menu.setVisibility(View.GONE);
									new DeleteTask(activity, "review",
											item.optString("f_rid"),
											new DeleteTask.DeleteListener() {

												@Override
												public void onSuccess(String msg) {
													AppUtils.showToast(activity,
															msg);
													// After a successful delete the list returns to page
													// 0, so the deleted reply disappears from the
													// reloaded rows.
													page = 0;
													loadData(bundle);
												}

												@Override
												public void onFailure(String msg) {
													AppUtils.showToast(activity,
															msg);

												}
											}).execute();
								}
							}).show();

				}
			});
			holder.editIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppUtils.showMessageDialog(activity, "edit");

				}
			});

			return convertView;
		}

	}

}
