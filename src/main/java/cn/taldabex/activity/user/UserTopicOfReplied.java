/*
 * Shows, as a pull-to-refresh paged list, the forum topics a user has taken part in: the current
 * user's own, or another user's when a "userid" string is in the bundle. createView inflates the
 * layout and calls setupListView, which wires the listeners and starts the first loadTopics. Each
 * loadTopics posts the session values and the page number on a background thread, then on the UI
 * thread appends the returned rows to the shared topics array and refreshes the adapter through
 * showTopics. The page, totalPages and topics fields are shared by the refresh, load-more and
 * delete paths, which all reset or advance the page before calling loadTopics.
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
 * 查看某人所参与的帖子
 */
@SuppressLint("ValidFragment")
public class UserTopicOfReplied extends Fragment {
	/**
	 * Created once, on the first non-empty page 0 result, and reused for later pages and
	 * refreshes.
	 */
	private RepliedAdapter adapter;
	/**
	 * Rows from every page loaded so far, in order; reset to a new array whenever page 0 arrives.
	 */
	private JSONArray topics; // 帖子列表
	private XListView listView; // 帖子列表控件
	private View rootView;
	private LayoutInflater inflater;
	/**
	 * Bundle later passed to every loadTopics call; only createView sets it.
	 */
	private Bundle savedState;

	private Activity activity; // 上下文环境
	/**
	 * Zero-based index of the last page requested.
	 */
	private int page = 0; // 页码
	/**
	 * Page count from the server's "total" field; starts at 1 so the first load passes the page
	 * check.
	 */
	private int totalPages = 1; // 总页数
	private LinearLayout waitingLayout;// 载入等待图标
	private String refreshTimeText;
	/**
	 * Time of the last accepted refresh, used to throttle pull-to-refresh to one per 5000 ms.
	 */
	private long lastRefreshTime;
	/**
	 * Makes the empty-content image shown at most once per createView.
	 */
	private boolean emptyPending;

	public UserTopicOfReplied(Activity activity) {
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passes the field savedState rather than savedInstanceState; the field is null until
		// createView stores it, so a first call loads the current user's own posts.
		return this.createView(inflater, activity, savedState);
	}

	public View createView(LayoutInflater inflater, Activity activity,
			final Bundle savedState) {
		// Re-arms the one-time empty image each time the view is rebuilt.
		emptyPending = true;
		rootView = inflater.inflate(R.layout.user_topic_listview, null);
		waitingLayout = (LinearLayout) rootView
				.findViewById(R.id.waiting_layout);
		this.activity = activity;
		this.inflater = inflater;

		this.setupListView(savedState);
		// Stored after setupListView, which already received the same bundle through its
		// parameter.
		this.savedState = savedState;
		return rootView;
	}

	/**
	 * Setup the topics list and its function.
	 * 
	 * @param savedState
	 *            state data
	 */
	public void setupListView(final Bundle savedState) {
		listView = (XListView) rootView.findViewById(R.id.lv_topic_dynmic);
		listView.setDividerHeight(0);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// first trigger to refresh the list
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);
		// The first load starts here, before the listeners below are attached.
		loadTopics(savedState);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The id equals the adapter row because getItemId returns the position, so it
				// stays unaffected by header rows the list view adds ahead of the data.
				JSONObject topic = topics.optJSONObject((int) id);
				if (topic != null) {
					Intent toBBSInfoIntent = new Intent();
					// The topic's "f_id" number is sent to the detail screen as a string extra
					// named "aid".
					toBBSInfoIntent.putExtra("aid", "" + topic.optInt("f_id"));
					toBBSInfoIntent.setClass(activity, BBSWebInfoActivity.class);
					activity.startActivity(toBBSInfoIntent);
				}
			}
		});

		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// throttle refreshing, we don't need so uch response
				if (System.currentTimeMillis() - lastRefreshTime < 5000) {
					// A pull within 5 seconds of the last accepted one is ended at once without a
					// request.
					listView.stopRefresh();
				} else {
					// The label shows the previous refresh time, then the stored time and text
					// move on to now.
					listView.setRefreshTime(refreshTimeText);
					lastRefreshTime = System.currentTimeMillis();
					refreshTimeText = AppUtils
							.formatFullDate(lastRefreshTime);
					// A refresh restarts from page 0, so onPostExecute discards the old rows.
					page = 0;
					loadTopics(savedState);
				}
			}

			@Override
			public void onLoadMore() {
				// For example, with totalPages 3 and page 2, 2 + 1 >= 3, so the last-page dialog
				// is shown and no request is made.
				if (page + 1 >= totalPages) {
					new AlertDialog.Builder(activity)
							.setMessage("已经达到最后一页")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface parent, int id) {
											parent.cancel();
										}
									}).show();
					listView.stopLoadMore();
				} else if (AppUtils.isNetworkAvailable(activity)) {
					// Without a network the page stays as it is and the load-more footer is not
					// stopped.
					page++;
					loadTopics(savedState);
				}
			}

		});
	}

	/**
	 * Load topics list from the server
	 * 
	 * @param savedState
	 *            state data
	 */
	public void loadTopics(final Bundle savedState) {
		new AsyncTask<Void, Void, Void>() {
			private LoadingDialog loadingDialog;
			private JSONObject response;
			private JSONArray array;

			protected void onPreExecute() {
				// The loading dialog is dismissed in onPostExecute whatever the outcome.
				loadingDialog = AppUtils.createLoadingDialog(activity);
			}

			protected Void doInBackground(Void... params) {
				// Page 0 always passes, even when an earlier response set totalPages to 0.
				if (page + 1 <= totalPages || page == 0) {
					ApiClient client = new ApiClient(activity);
					MultipartEntity entity;
					try {
						entity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						// Session fields "sid", "code" and "btime" come from the stored user data
						// and go with every request.
						UserDataStore userDatas = new UserDataStore(activity);
						entity.addPart("sid",
								new StringBody(userDatas.getString("sid")));
						entity.addPart("code",
								new StringBody(userDatas.getString("code")));
						entity.addPart("btime",
								new StringBody(userDatas.getString("btime")));
						entity.addPart("page", new StringBody("" + page));
						// A non-null "userid" selects the stranger endpoint; otherwise the current
						// user's own uid is sent to GetMyJoinPosts.
						if (savedState != null
								&& savedState.getString("userid") != null) {
							entity.addPart("strangid", new StringBody(savedState.getString("userid")));
							response = client.postForJson(
									"GetTopicByStrangerId", entity);// 获取陌生人发表的帖子
						} else {
							entity.addPart("userid",
									new StringBody(userDatas.getString("uid")));
							response = client.postForJson("GetMyJoinPosts",
									entity);
						}
					} catch (ClientProtocolException e) {
						// On any failure response stays null, and onPostExecute then only stops
						// the list animations.
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				return null;
			}

			protected void onPostExecute(Void result) {
				AppUtils.dismissLoadingDialog(loadingDialog);
				if (response == null) {
					listView.stopRefresh();
					listView.stopLoadMore();
					waitingLayout.setVisibility(View.GONE);
					return;
				}
				try {
					if (response.optInt("error") == 0) {
						// "total" is read before the rows, so onLoadMore compares against the
						// newest page count.
						totalPages = response.optInt("total");
						// The two endpoints return their rows under different keys, "list" and
						// "actor", chosen by the same bundle test as the request.
						if (savedState != null
								&& savedState.getString("userid") != null) {
							array = response.optJSONArray("list");
						} else {
							array = response.optJSONArray("actor");
						}

						// Clearing happens before the empty check, so a refresh that returns no
						// rows leaves the list empty.
						if (page == 0)
							topics = new JSONArray();

						if (array == null || array.length() < 1) {
							listView.stopRefresh();
							listView.stopLoadMore();
							waitingLayout.setVisibility(View.INVISIBLE);
							// The image appears only on the first empty result after createView,
							// while the list holds at most one row.
							if ((topics == null || topics.length() <= 1)
									&& emptyPending) {
								rootView.findViewById(R.id.iv_empty_content)
										.setVisibility(View.VISIBLE);
								emptyPending = false;
							}
							if (topics == null || topics.length() < 1)
								listView.setVisibility(View.INVISIBLE);
							if (adapter != null)
								adapter.notifyDataSetChanged();
							return;
						}

						for (int i = 0; i < array.length(); i++) {
							try {
								// Rows are appended in server order after those of earlier pages.
								topics.put(array.get(i));
							} catch (JSONException x) {
								x.printStackTrace();
							}
						}

						showTopics();
					} else {
						// A non-zero "error" shows the server's "msg" and leaves the current rows
						// unchanged.
						AppUtils.showMessageDialog(activity,
								response.optString("msg"));
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
				waitingLayout.setVisibility(View.GONE);
			}

		}.execute();
	}

	/**
	 * Revalidate the topics list.
	 */
	public void showTopics() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The adapter is made once; afterwards new rows appear through notifyDataSetChanged.
		if (page == 0 && adapter == null) {
			adapter = new RepliedAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	
	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	class RepliedViewHolder {
		TextView titleView;
		TextView replyCountView;
		TextView areaView;
		TextView timeView;
		TextView viewsCountView;
		LinearLayout menuLayout;
		ImageView deleteView;
		ImageView editView;
		ImageView menuArrow;
	}

	class RepliedAdapter extends BaseAdapter {

		public int getCount() {
			// Reads the live topics array, so appended rows count once the adapter is notified.
			return topics.length();
		}

		public Object getItem(int position) {
			// The position itself is returned, not the JSON row; callers index topics themselves.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls to findViewById() on each row.
			final RepliedViewHolder holder;

			if (convertView == null) {
				holder = new RepliedViewHolder();
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.user_topic_published_item, null);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_topic_published);
				holder.replyCountView = (TextView) convertView
						.findViewById(R.id.tv_replynum_topic);
				holder.areaView = (TextView) convertView
						.findViewById(R.id.tv_area_topic);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.tv_timestonow_topic);
				holder.viewsCountView = (TextView) convertView
						.findViewById(R.id.tv_looks);
				holder.menuLayout = (LinearLayout) convertView
						.findViewById(R.id.topic_menu);
				holder.editView = (ImageView) convertView
						.findViewById(R.id.topic_edit);
				holder.deleteView = (ImageView) convertView
						.findViewById(R.id.topic_del);
				holder.menuArrow = (ImageView) convertView
						.findViewById(R.id.tv_topic_menuImg);
				convertView.setTag(holder);
			} else {
				holder = (RepliedViewHolder) convertView.getTag();
			}

			// Recycled rows get new listeners each bind, capturing this row's holder and topic.
			final JSONObject topic = topics.optJSONObject(position);
			holder.titleView.setText(topic.optString("f_title"));
			holder.areaView.setText(topic.optString("f_typename"));
			// A leading space separates the reply count from the text in front of it.
			holder.replyCountView.setText(" "
					+ topic.optString("f_reviews"));
			holder.timeView
					.setText(AppUtils
							.formatTimeAgo(topic.optLong("f_timefield")));
			holder.viewsCountView.setText(topic.optString("f_views"));

			holder.menuArrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (holder.menuLayout.getVisibility() == View.GONE) {
						holder.menuArrow.setImageResource(R.drawable.topic_show_poite);
						holder.menuLayout.setVisibility(View.VISIBLE);
						// Setting the root view's own layout params again asks it for a new layout
						// after the row's menu height changes.
						ViewGroup.LayoutParams lp = rootView.getLayoutParams();
						rootView.setLayoutParams(lp);
					} else {
						holder.menuArrow.setImageResource(R.drawable.topic_hide_poite);
						holder.menuLayout.setVisibility(View.GONE);
						ViewGroup.LayoutParams lp = rootView.getLayoutParams();
						rootView.setLayoutParams(lp);
					}
				}
			});

			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The final true argument and the two button labels are passed straight to
					// ConfirmVariantDialog.
					new ConfirmVariantDialog(activity, "提示", "确定要删除该回复吗？",
							"确定", "取消", true,
							new ConfirmVariantDialog.ConfirmVariantListener() {

								// Nothing runs from onConfirm; the collapse and the deletion below
								// run from onCancel.
								@Override
								public void onConfirm() {
								}

								@Override
								public void onCancel() {
									holder.menuArrow
											.setImageResource(R.drawable.topic_hide_poite);
									holder.menuLayout.setVisibility(View.GONE);
									
									// The reply is deleted by its "f_rid" under the "review" type,
									// not by the topic's "f_id".
									DeleteTask delTask = new DeleteTask(activity, "review", topic.optString("f_rid"),
											new DeleteTask.DeleteListener() {

												@Override
												public void onSuccess(String s) {
													AppUtils.showToast(activity, s);
													// 删除成功以后需要重新获取列表
													page = 0;
													loadTopics(savedState);
												}

												@Override
												public void onFailure(String s) {
													AppUtils.showToast(activity, s);
												}

											});
									delTask.execute();
								}
							}).show();

				}
			});

			holder.editView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Editing only shows a message dialog containing the word "edit".
					AppUtils.showMessageDialog(activity, "edit");
				}
			});
			return convertView;
		}
	}
}
