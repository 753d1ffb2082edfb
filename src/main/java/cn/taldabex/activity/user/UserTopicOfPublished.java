/*
 * Lists topics posted either by the signed-in user or by another user, depending on whether the
 * fragment arguments carry a "userid", with paging, pull-to-refresh and a per-row edit/delete
 * menu. initView wires the XListView and starts loadTopics with the stored arguments. Refresh,
 * load-more and a successful delete all change the shared page counter and call loadTopics again
 * with the same arguments. loadTopics chooses the endpoint and the response array key from those
 * arguments, merges the rows into topics and calls showTopics. PublishedAdapter builds each row,
 * including a title with icons from setTitleWithIcons.
 */
package cn.taldabex.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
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

@SuppressLint("ValidFragment")
public class UserTopicOfPublished extends Fragment {

	/**
	 * Zero-based page index, reset to 0 by refresh and after a delete, and advanced by load-more.
	 * onPostExecute reads it to decide whether to replace topics.
	 */
	private int page = 0;
	/**
	 * Starts at 1 so the first request passes the guards, and is then taken from each successful
	 * response's "total".
	 */
	private int totalPages = 1;

	private PublishedAdapter adapter;
	private XListView listView;
	private LinearLayout waitingLayout;
	private JSONArray topics;
	private Activity activity;
	private String refreshTimeText;
	private long lastRefreshMillis;
	private boolean firstLoad;

	private View view;
	/**
	 * Kept from createView so the adapter can inflate rows with the same inflater.
	 */
	private LayoutInflater inflater;

	/**
	 * The fragment arguments, saved once so refresh, load-more and delete reload the same user's
	 * list.
	 */
	private Bundle args;

	public UserTopicOfPublished(Activity act) {
		activity = act;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getArguments is read here and stored, then passed through createView to initView and
		// loadTopics.
		this.args = getArguments();
		return createView(inflater, activity, this.args);

	}


	public View createView(LayoutInflater inflater,
			Activity act, Bundle args) // 創建view
	{
		firstLoad = true;
		// view and waitingLayout are assigned before initView starts the first load, because its
		// callback uses both.
		view = inflater.inflate(R.layout.user_topic_listview, null);
        waitingLayout=(LinearLayout)view.findViewById(R.id.waiting_layout);
		activity = act;
		this.inflater = inflater;
		initView(args);

		return view;
	}

	public void initView(
			Bundle args) {
		
		listView = (XListView) view.findViewById(R.id.lv_topic_dynmic);
		listView.setDividerHeight(0);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Seeding the timestamp means a pull within five seconds of opening is ignored.
		lastRefreshMillis = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatFullDate(lastRefreshMillis);
		listView.setRefreshTime(refreshTimeText);
		loadTopics(args);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row id equals the adapter position, because getItemId returns it, so it
				// indexes topics directly. Only "aid" is passed, with no isJP extra.
				JSONObject topic = topics.optJSONObject((int) arg3);
				if (topic != null) {
					Intent intent = new Intent();
					intent.putExtra("aid", topic.optInt("f_id") + "");
					intent.setClass(activity, BBSWebInfoActivity.class);
					activity.startActivity(intent);
				}

			}
		});
		listView
				.setXListViewListener(new XListView.IXListViewListener() {
					@Override
					public void onRefresh() {
						// ignore refreshes within five seconds of the previous one
						if (System.currentTimeMillis() - lastRefreshMillis < 5000l) {
							listView.stopRefresh();
						} else {
							// Shows the previous refresh's time, then records the current time for
							// the next pull.
							listView.setRefreshTime(refreshTimeText);
							lastRefreshMillis = System.currentTimeMillis();
							refreshTimeText = AppUtils
									.formatFullDate(lastRefreshMillis);
							page = 0;
							loadTopics(UserTopicOfPublished.this.args);
						}
					}

					@Override
					public void onLoadMore() {
						// Example: with total 2 and page 1, 1+1 >= 2, so the "last page" dialog is
						// shown and nothing is requested.
						if (page + 1 >= totalPages) {
							new AlertDialog.Builder(activity)
									.setMessage("已经达到最后一页")
									.setNegativeButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
												}
											}).show();
							listView.stopLoadMore();
							return;
						}
						// Offline, page is left unchanged, so a later attempt asks for the same
						// page.
						if (AppUtils.isNetworkAvailable(activity)) {
							page += 1;
							loadTopics(UserTopicOfPublished.this.args);
						} else {
							return;
						}
					}
				});
	}

	/**
	 * With a non-null args carrying "userid", the request goes to GetTopicByStrangerId with that
	 * id as "strangid", and the rows are read from "list". Otherwise it goes to GetMyPosts and the
	 * rows come from "topic". Both requests send the stored session fields and the current page.
	 */
	public void loadTopics(final Bundle args) {

		new AsyncTask<Void, Void, Void>() {

			private JSONObject json;
			private JSONArray jsonArray;
			// Each task has its own dialog, created in onPreExecute and dismissed in
			// onPostExecute.
			private LoadingDialog loadingDialog;
			

			@Override
			protected void onPreExecute() {
				loadingDialog = AppUtils.createLoadingDialog(activity);

			}

			@Override
			protected Void doInBackground(Void... params) {
				// Page 0 always passes because totalPages starts at 1; a later page needs page+1
				// within the last reported total.
				if (page + 1 <= totalPages || page == 0) {
					ApiClient apiClient = new ApiClient(activity);

					MultipartEntity requestEntity = null;
					try {

						requestEntity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						UserDataStore dataStore = new UserDataStore(activity);
						requestEntity.addPart("userid", new StringBody(
								dataStore.getString("uid")));
						requestEntity.addPart("sid", new StringBody(dataStore
								.getString("sid")));
						requestEntity.addPart("code", new StringBody(dataStore
								.getString("code")));
						requestEntity.addPart("btime", new StringBody(dataStore
								.getString("btime")));
						requestEntity.addPart("page",
								new StringBody(page + ""));
						if (args != null
								&& args.getString("userid") != null) {
							requestEntity.addPart("strangid",
									new StringBody(args
											.getString("userid")));
							json = apiClient.post("GetTopicByStrangerId",
									requestEntity);
						} else {
							requestEntity.addPart("userid", new StringBody(
									dataStore.getString("uid")));
							// Any of the caught exceptions leaves json null, and the UI then shows
							// the connection-failure message.
							json = apiClient.post("GetMyPosts", requestEntity);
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
				AppUtils.dismissLoadingDialog(loadingDialog);
				if (json == null) {
					listView.stopRefresh();
					listView.stopLoadMore();
					waitingLayout.setVisibility(View.GONE);
					AppUtils.showMessageDialog(activity, "网络连接失败，请稍后重试");
					return;
				}
				try {
					if (json.optInt("error") == 0) {
						totalPages = json.optInt("total");

						// This has to use the same test as the request so that the rows are read
						// under the key the chosen endpoint returns.
						if (args != null
								&& args.getString("userid") != null) {
							jsonArray = json.optJSONArray("list");

						} else {
							jsonArray = json.optJSONArray("topic");
						}
						// A page-0 response replaces the accumulated rows; later pages are
						// appended to them.
						if (page == 0) {
							topics = new JSONArray();
						}
						if (jsonArray != null && jsonArray.length() >= 1) {
							for (int i = 0; i < jsonArray.length(); i++) {
								try {
									topics.put(jsonArray.get(i));
								} catch (JSONException e) {

									e.printStackTrace();
								}
							}
							showTopics();
						} else {
							listView.stopRefresh();
							listView.stopLoadMore();
							// The empty-content image is shown only on the first empty response,
							// when topics holds at most one row.
							if ((topics == null || topics.length() <= 1)
									&& firstLoad) {
								view.findViewById(R.id.iv_empty_content)
										.setVisibility(View.VISIBLE);

								firstLoad = false;
							}
							waitingLayout.setVisibility(View.INVISIBLE);
							// The list is hidden only when no rows at all have been loaded.
							if (topics == null || topics.length() < 1) {
								listView.setVisibility(View.INVISIBLE);
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							return;
						}
					} else {
						AppUtils.showMessageDialog(activity,
								json.optString("msg"));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				waitingLayout.setVisibility(View.GONE);
			}

		}.execute();
	}

	/**
	 * Unlike the digest list, the adapter is created only once: a later page-0 reload, after a
	 * refresh or a delete, notifies the existing adapter, which reads the replaced topics array.
	 */
	public void showTopics() {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (page == 0 && adapter == null) {
			adapter = new PublishedAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Appends a placeholder token for each flag above zero, then covers the token with an
	 * ImageSpan so the icon replaces its text. Example: with title "Hi" and attachment "1", digest
	 * "1", help "0", the text is "Hi f_attachment f_digest". " f_digest" starts at 15, so its span
	 * runs from 16 to 24, leaving the leading space as a gap before the icon.
	 */
	private void setTitleWithIcons(String title,TextView titleTv,String digest,String help,String attachment){
		StringBuilder textBuilder=new StringBuilder(title);
		Drawable digestIcon=activity.getResources().getDrawable(R.drawable.bbs_list_ico_classic_doubledx);
		digestIcon.setBounds(0, 0,digestIcon.getIntrinsicWidth(),digestIcon.getIntrinsicHeight());
		Drawable helpIcon=activity.getResources().getDrawable(R.drawable.bbs_list_ico_zd_doubledx);
		helpIcon.setBounds(0, 0,helpIcon.getIntrinsicWidth(),helpIcon.getIntrinsicHeight());
		Drawable attachmentIcon=activity.getResources().getDrawable(R.drawable.bbs_list_ico_pic_doubledx);
		attachmentIcon.setBounds(0, 0,attachmentIcon.getIntrinsicWidth(),attachmentIcon.getIntrinsicHeight());
		// Each flag must be a decimal integer string; Integer.parseInt throws
		// NumberFormatException otherwise, including for the empty string that optString returns
		// when a field is missing.
		if(Integer.parseInt(attachment)>0){
			String add = " f_attachment";
			textBuilder.append(add);
		}
		
		if(Integer.parseInt(digest)>0){
			String add = " f_digest";
			textBuilder.append(add);
		}
		
        if(Integer.parseInt(help)>0){
        	String add = " f_help";
			textBuilder.append(add);
		}
        
        
		// Spans are set only after all tokens are appended, so the indexOf offsets are final.
		SpannableString spannString=new SpannableString(textBuilder);
		if(Integer.parseInt(digest)>0){
			spannString.setSpan(new ImageSpan(digestIcon, ImageSpan.ALIGN_BASELINE), textBuilder.indexOf(" f_digest")+1, textBuilder.indexOf(" f_digest")+new String(" f_digest").length(),    
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		if(Integer.parseInt(help)>0){
			spannString.setSpan(new ImageSpan(helpIcon, ImageSpan.ALIGN_BASELINE), textBuilder.indexOf(" f_help")+1, textBuilder.indexOf(" f_help")+new String(" f_help").length(),    
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		}
		if(Integer.parseInt(attachment)>0){
			spannString.setSpan(new ImageSpan(attachmentIcon, ImageSpan.ALIGN_BASELINE), textBuilder.indexOf(" f_attachment")+1, textBuilder.indexOf(" f_attachment")+new String(" f_attachment").length(),    
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		titleTv.setText(spannString);
		
	}

	class PublishedAdapter extends BaseAdapter {
		/**
		 * Set on every getView call, so it holds the row view most recently returned. The menu
		 * click handler reads it when the click happens.
		 */
		private View currentView;

		@Override
		public int getCount() {
			return topics.length();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			final PublishedViewHolder viewHolder;
			// A recycled row keeps the holder stored as its tag; only a new row inflates the
			// layout and looks up its child views.
			if (arg1 == null) {
				viewHolder = new PublishedViewHolder();
				currentView = inflater.inflate(
						R.layout.user_topic_published_item, null);
				viewHolder.title = (TextView) currentView
						.findViewById(R.id.tv_topic_published);
				viewHolder.replyCount = (TextView) currentView
						.findViewById(R.id.tv_replynum_topic);
				viewHolder.area = (TextView) currentView
						.findViewById(R.id.tv_area_topic);
				viewHolder.time = (TextView) currentView
						.findViewById(R.id.tv_timestonow_topic);
				viewHolder.views = (TextView) currentView
						.findViewById(R.id.tv_looks);
				viewHolder.menuLayout = (LinearLayout) currentView
						.findViewById(R.id.topic_menu);
				viewHolder.editImg = (ImageView) currentView
						.findViewById(R.id.topic_edit);
				viewHolder.deleteImg = (ImageView) currentView
						.findViewById(R.id.topic_del);
				viewHolder.menuImg = (ImageView) currentView.findViewById(R.id.tv_topic_menuImg);
				currentView.setTag(viewHolder);
			} else {
				currentView = arg1;
				viewHolder = (PublishedViewHolder) currentView.getTag();
			}
			final JSONObject jsonTemp = topics.optJSONObject(arg0);
			// The title goes through setTitleWithIcons, so the row's f_digest, f_help and
			// f_attachment values must parse as integers.
			setTitleWithIcons(jsonTemp.optString("f_title"), viewHolder.title, jsonTemp.optString("f_digest"),jsonTemp.optString("f_help"), jsonTemp.optString("f_attachment"));
			viewHolder.area.setText(jsonTemp.optString("f_typename"));
			viewHolder.replyCount.setText(" "+jsonTemp.optString("f_reviews"));
			viewHolder.time.setText(AppUtils.formatTimeAgo(jsonTemp
					.optLong("f_timefield")));
			viewHolder.views.setText(jsonTemp.optString("f_views"));

			// Each tap toggles the row's edit/delete menu and swaps the arrow icon to match.
			viewHolder.menuImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (viewHolder.menuLayout.getVisibility() == View.GONE) {
						viewHolder.menuImg.setImageResource(R.drawable.topic_show_poite);
						viewHolder.menuLayout.setVisibility(View.VISIBLE);
						// Setting the existing layout params again requests a new layout so the
						// list can resize for the shown or hidden menu.
						ViewGroup.LayoutParams params = currentView.getLayoutParams();
						currentView.setLayoutParams(params);
					} else {
						viewHolder.menuImg.setImageResource(R.drawable.topic_hide_poite);
						viewHolder.menuLayout.setVisibility(View.GONE);
						ViewGroup.LayoutParams params = currentView.getLayoutParams();
						currentView.setLayoutParams(params);
					}
				}
			});
			

			// Asks for confirmation before deleting. The delete request is sent from the
			// listener's onCancel path, and onConfirm does nothing.
			viewHolder.deleteImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					final ConfirmVariantDialog deleteDialog = new ConfirmVariantDialog(
							activity, "提示", "确定要删除该帖吗？", "确定", "取消", true,new ConfirmVariantDialog.ConfirmVariantListener() {
								
								@Override
								public void onConfirm() {
								}
								
								@Override
								public void onCancel() {
									viewHolder.menuImg.setImageResource(R.drawable.topic_hide_poite);
									viewHolder.menuLayout.setVisibility(View.GONE);
									// Deletes by the row's f_id. On success the list reloads from
									// page 0 with the stored arguments; on failure only the
									// message is shown.
									DeleteTask task=new DeleteTask(activity, "topic ", jsonTemp.optString("f_id"), 
											new DeleteTask.DeleteListener() {
												
												@Override
												public void onSuccess(String msg) {
													AppUtils.showToast(activity, msg);
													page=0;
													loadTopics(args);
												}
												
												@Override
												public void onFailure(String msg) {
													AppUtils.showToast(activity, msg);
												}
											});
									task.execute();
								}
							});
					deleteDialog.show();
				}
			});
			// Edit only shows a message dialog with the text "edit".
			viewHolder.editImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AppUtils.showMessageDialog(activity, "edit");
					
				}
			});

			return currentView;
		}

	}

	class PublishedViewHolder {
		TextView title;
		TextView area;
		TextView replyCount;
		TextView time;
		TextView views;
		LinearLayout menuLayout;
		ImageView editImg;
		ImageView deleteImg;
		ImageView menuImg;
	}

}
