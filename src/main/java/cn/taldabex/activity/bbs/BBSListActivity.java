/*
 * Shows a paged list of forum topics fetched from a server API and lets the user re-sort it,
 * switch to a child forum or open a topic. initViews reads the forum and parent ids from the
 * intent and calls onBeforeInit, which resets paging and starts a LoadTopicsTask. The task posts a
 * multipart form to one of two endpoints and stores the pinned topics, forum info and ad on the
 * activity; handleResult then merges the page into the shared topics array behind the adapter. The
 * first successful response also builds child-forum buttons from cached data. Those buttons and
 * the header's sort popup change forumId, parentId or orderBy, which every later request reads,
 * and then reload.
 */
package cn.taldabex.activity.bbs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.CircleImage.MyCircleImageView;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.NetUtil;
import cn.taldabex.library.UserDataStore;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSListActivity extends BasicActivity implements XListView.IXListViewListener{

	/**
	 * Current forum id as a string; it is sent as "id" or "eid" and compared with the child
	 * buttons' tags.
	 */
	private String forumId;
	/**
	 * Pinned topics from the last response's "topTopic" array; a non-null value is what lets the
	 * header view be built.
	 */
	JSONArray topTopics;
	JSONObject adInfo;
	
	JSONObject forumInfo;
	private JSONArray topics;
	/**
	 * Zero-based page index sent with each request; reset to 0 by every reload and by every change
	 * of sort order.
	 */
	private int page = 0;
	private int totalPages = 0;
	/**
	 * 0 means the list belongs to a top-level forum, otherwise the parent of forumId; rootId keeps
	 * the intent's value so the "all" button can restore it.
	 */
	private int parentId = 0;
	private int rootId = 0;
	private XListView listView;
	private TopicListAdapter topicAdapter;
	private RefreshReceiver refreshReceiver;
	LoadingDialog loadingDialog;
	/**
	 * Stays true until the child-forum buttons are built; it selects the endpoint and gates the
	 * error dialog and button creation.
	 */
	private boolean firstLoad = true;
	/**
	 * Guards against adding a second header view to the list.
	 */
	private boolean headerAdded =  false;
	/**
	 * One of "default", "date" or "replay", sent as the "order" form field.
	 */
	private String orderBy = "default";
	private RadioButton latestPostButton;
	private RadioButton replyCountButton;
	private RadioButton latestReplyButton;
	private View headView;
	
	@Override
	public void initViews() {
		Intent intent =getIntent();
		forumId=intent.getStringExtra("fid");
		// A missing "pid" extra gives 0, which puts the screen in top-level mode.
		parentId=intent.getIntExtra("pid",0);
		rootId = parentId;
		
		
		listView=(XListView) activity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		
		// The first load starts only after the list listener is wired, so the task's stopRefresh
		// and stopLoadMore calls reach a ready list.
		onBeforeInit();	
	}
	
	
	
	
	
	@Override
	public int getLayoutId() {
		return R.layout.bbs_list_view;
	}

	@Override
	public TopBar createTitleBar() {
		TopBar topBar=new TopBar(activity);
		topBar.setTitle("帖子列表");
		ImageView imageView = (ImageView) activity.findViewById(R.id.top_edit);
		imageView.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View view) {
				Intent intent =new Intent();
				intent.putExtra("title", "");
				
				// The ids swap roles by mode. With forumId "12" and parentId 0, cid is "12" and
				// eid is "0"; with parentId 5, cid is "5" and eid is "12".
				if(parentId == 0){
					intent.putExtra("cid", ""+forumId);
					intent.putExtra("eid", ""+parentId);
					
					Log.e("aaa",forumId+"P:"+parentId);
					
				}else{
					intent.putExtra("cid", ""+parentId);
					intent.putExtra("eid", ""+forumId);
					Log.e("aaa",forumId+"P:"+parentId);
				}
				
				// A logged-out user is sent to login, with the posting activity's class name
				// passed under "activity".
				if(!AppUtils.isLoggedIn(activity)){
					intent.putExtra("activity", "cn.taldabex.activity.bbs.BBSPostingActivity");
					intent.setClass(activity, UserLoginActivity.class);
				}else{
					intent.setClass(activity, BBSPostingActivity.class);
				}
				activity.startActivity(intent);
			}
		});
		return topBar;
	}

	public void loadChildForums(int parentId){
		// Cached child forums are keyed by the parent id as a string; a missing key leaves
		// childForum null, which adds no child buttons.
		JSONObject childs = new UserDataStore(activity).getJsonObject("childs");
		JSONArray childForum = null;
		try {
			childForum = childs.getJSONArray(""+parentId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		addCategoryButtons(childForum);
	}
	
	public void addCategoryButtons(JSONArray forums){
		final LinearLayout topBtnLayout = (LinearLayout)activity.findViewById(R.id.top_btn_lay);
		final Button allButton = new Button(activity);
		allButton.setText("全部");
		allButton.setTag(forumId);
		// The "all" button is only added in top-level mode, and its tag freezes the forumId
		// current at creation.
		if(parentId == 0)
			topBtnLayout.addView(allButton);
		allButton.setTextColor(Color.parseColor("#22d5e6"));
		allButton.setBackgroundResource(R.drawable.bbs_radiobtn_bg);
		
		allButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Greys every button, then restores the root parent and the original forum and
				// reloads from page 0 with default order; setting headerAdded stops the header
				// from being built again.
				for(int i = 0;i<topBtnLayout.getChildCount();i++){
					
					((Button)topBtnLayout.getChildAt(i)).setTextColor(Color.parseColor("#757575"));
				}
				parentId = rootId;
				forumId = allButton.getTag().toString();
				topics = new JSONArray();
				resetOrder();
				headerAdded = true;
				onBeforeInit();
				allButton.setTextColor(Color.parseColor("#22d5e6"));
				allButton.setBackgroundResource(R.drawable.bbs_radiobtn_bg);
			}
		});
		
		// Each child button's tag is its integer f_id, and it starts highlighted when that id
		// matches the current forumId.
		for(int i=0;forums!=null&&i<forums.length();i++){
			final Button button = new Button(activity);
			try {
				final JSONObject forumObj = forums.getJSONObject(i);
				button.setText(forumObj.getString("name"));
				button.setTextColor(Color.parseColor("#757575"));
				button.setBackgroundResource(R.drawable.bbs_radiobtn_bg);
				button.setTag(forumObj.getInt("f_id"));
				if(forumId.equals(""+forumObj.getInt("f_id")))
					button.setTextColor(Color.parseColor("#22d5e6"));
				button.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						for(int i = 0;i<topBtnLayout.getChildCount();i++){
							resetOrder();
							((Button)topBtnLayout.getChildAt(i)).setTextColor(Color.parseColor("#757575"));
						}
						// Switches only forumId and keeps parentId, so the next request goes to
						// the level-2 endpoint.
						forumId = button.getTag().toString();
						topics = new JSONArray();
						onBeforeInit();
						button.setTextColor(Color.parseColor("#22d5e6"));
					}
				});
				topBtnLayout.addView(button);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// From here on, requests with a non-zero parentId use the level-2 endpoint, and
		// handleResult no longer rebuilds the buttons.
		firstLoad = false;
	}
	
	class RefreshReceiver extends BroadcastReceiver {
		BBSListActivity listActivity;
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only an intent whose "msg" extra equals "refresh" triggers a reload from page 0 and
			// a toast saying a post succeeded.
			String action = intent.getExtras().getString("msg");
			if(action.equals("refresh")){
				listActivity.onBeforeInit();
				NetUtil.showToast(listActivity.activity, "发帖成功");
			}
		}
	}
	
	/**
	 * Creates the adapter on the first call and otherwise notifies it. The header is added before
	 * setAdapter because platform ListViews on older Android versions reject headers added after
	 * an adapter is set.
	 */
	public void showTopicList(JSONArray topics){
		if(topicAdapter == null)
			topicAdapter = new TopicListAdapter();
		else
			topicAdapter.notifyDataSetChanged();
		if(!headerAdded&&topTopics != null&&listView.getHeaderViewsCount() <= 1)
			showHeaderPopup();
		listView.setAdapter(topicAdapter);
	}
	/**
	 * Builds the list header: thread and review counts, a sort button that drops down a radio
	 * popup, an ad image or a plain background, and the pinned-topic list. forumInfo must be
	 * non-null here.
	 */
	private void showHeaderPopup(){ 
		
		final View topView = LayoutInflater.from(activity).inflate(R.layout.bbslist_pop_view, null);
		
		final RadioGroup radioGroup = (RadioGroup)topView.findViewById(R.id.pop_group);
		latestPostButton = (RadioButton)topView.findViewById(R.id.btn_zxfb);
		replyCountButton = (RadioButton)topView.findViewById(R.id.btn_hfsl);
		latestReplyButton = (RadioButton)topView.findViewById(R.id.btn_zhhf);
		// Once the radio buttons exist, this checks "latest reply" so the popup matches the
		// default order.
		resetOrder();
		// The popup is focusable and has a background drawable, so a touch outside dismisses it;
		// the dismiss listener then restores the arrow icon.
		final PopupWindow window = new PopupWindow(topView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		window.setOutsideTouchable(true);
		window.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_touming)); 
		
		headView = LayoutInflater.from(activity).inflate(R.layout.bbs_list_head_view, null);
		
		final ImageView orderImage = (ImageView) headView.findViewById(R.id.bbs_order);

        TextView textView_FThreads = (TextView) headView.findViewById(R.id.f_threads);
        textView_FThreads.setText(""+forumInfo.optInt("f_threads",0));

        TextView textView_FReviews = (TextView)headView.findViewById(R.id.f_reviews);
        textView_FReviews.setText(""+forumInfo.optInt("f_reviews",0));
		
		window.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

				orderImage.setImageResource(R.drawable.bbs_pop_show);
			}
		});
		
		orderImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(window.isShowing()){
					window.dismiss();
					orderImage.setImageResource(R.drawable.bbs_pop_show);
				}else{
					window.showAsDropDown(orderImage);
					orderImage.setImageResource(R.drawable.bbs_pop_hide);
				}
			}
		});
		
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any order change restarts at page 0. The mapping is btn_zhhf to "default",
				// btn_zxfb to "date" and btn_hfsl to "replay".
				page = 0;
				switch (checkedId) {
				case R.id.btn_zhhf:
					orderBy = "default";
					new LoadTopicsTask().execute(new String[]{""});
					break;
				case R.id.btn_zxfb:
					orderBy = "date";
					new LoadTopicsTask().execute(new String[]{""});
					break;
				case R.id.btn_hfsl:
					orderBy = "replay";
					new LoadTopicsTask().execute(new String[]{""});
					break;
				}
				window.dismiss();
			}
		});
		
		
		
		
		ListView headList = (ListView)headView.findViewById(R.id.bbs_headList);
		// With an ad, the background is hidden and a click opens the ad's link, built from its
		// f_from type and f_art_id.
		if(adInfo!=null){
			headView.findViewById(R.id.bg_view).setVisibility(View.GONE);
			ImageView ad_image = (ImageView) headView.findViewById(R.id.adImg);
			ad_image.setVisibility(View.VISIBLE);
			AppUtils.displayImage(activity, adInfo.optString("f_picurl"), ad_image, null, 1);
			ad_image.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AppUtils.handleLinkClick(activity, adInfo.optString("f_from"), adInfo.optInt("f_art_id")+"");
				}
			});
		}else{
			headView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
		}
		headList.setAdapter(new HeadListAdapter());
		AppUtils.setListViewHeight(headList);
		
		listView.addHeaderView(headView);
		headerAdded = true;
	}
	/**
	 * Rows for the pinned topics; each row is freshly inflated, and a click opens the topic with
	 * link type "F".
	 */
	private class HeadListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return topTopics.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view  = LayoutInflater.from(activity).inflate(R.layout.bbs_headlist_item, parent, false);
			TextView textView = (TextView) view.findViewById(R.id.title);
			final JSONObject topTopic = topTopics.optJSONObject(position);
			textView.setText(topTopic.optString("f_title"));
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					AppUtils.handleLinkClick(activity, "F",topTopic.optInt("f_id")+"");
				}
			});
			return view;
		}
		
	}
	/**
	 * The radio buttons exist only after the header is built; before that, only the field is
	 * reset.
	 */
	private void resetOrder(){
		orderBy = "default";
		if(latestPostButton == null)
			return;
		latestPostButton.setChecked(false);
		replyCountButton.setChecked(false);
		latestReplyButton.setChecked(true);
	}
	@Override
	public void onBeforeInit() {
		page = 0;
		orderBy = "default";
		LoadTopicsTask loadTopicsTask = new LoadTopicsTask();
		if(NetUtil.isNetworkAvailable(activity))  
			loadTopicsTask.execute(new String[]{""});
	}

	@Override
	public void onAfterInit() {
		// Trace: with totalPages 3, page 2 passes, becomes 3 and fetches page 3; at page 3, 4 > 3
		// shows the last-page dialog. Page 0 always passes.
		if(page+1>totalPages&&page!=0){
			new AlertDialog.Builder(activity)
			.setMessage("已经达到最后一页")
			.setNegativeButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();
			listView.stopLoadMore();
		}else if(NetUtil.isNetworkAvailable(activity)){
			page+=1;
			new LoadTopicsTask().execute(new String[]{""});
		}
	}
	
	public void unregisterRefreshReceiver(){
		// Unregisters only when a receiver is set; onDestroy calls this.
		if(refreshReceiver!=null){
			activity.unregisterReceiver(refreshReceiver);
		}
	}
	
	@Override
	public boolean needsSession() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forwards the lifecycle to Baidu's statistics SDK, which pairs onResume with onPause.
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
	 * Cached in each recycled row's tag so findViewById runs once per row view.
	 */
	class ViewHolder{
		TextView titleView;
		TextView commentView;
		TextView timeView;
		TextView userNameView;
		ImageView attachmentView;
		ImageView digestView;
		ImageView helpView;
		MyCircleImageView avatarView;
		TextView newView;
	}
	
	/**
	 * One instance per request. response and topicList belong to the task, but the parsed totals,
	 * pinned topics, info and ad are written to activity fields that later tasks reuse.
	 */
	private class LoadTopicsTask extends AsyncTask<String, Void, String> {
		JSONObject response;
		JSONArray topicList;
		@Override
		protected String doInBackground(String... params) {
			return fetchTopics(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			// Each task overwrites the shared dialog field, and handleResult dismisses whatever it
			// holds at that moment.
			loadingDialog = AppUtils.createLoadingDialog(activity);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppUtils.dismissLoadingDialog(loadingDialog);
		}

		protected String fetchTopics(String... params) {
			ApiClient api = new ApiClient(activity);
			
			try { 
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// Example: a first load with parentId 5 posts id "5" to the level-1 endpoint.
				// After forum 12 is picked, it posts id "5" and eid "12" to the level-2 endpoint.
				if(!firstLoad&&parentId != 0){
					reqEntity.addPart("order",new StringBody(orderBy,Charset.forName("UTF-8")));
					reqEntity.addPart("id", new StringBody(""+parentId,Charset.forName("UTF-8")));
					reqEntity.addPart("page", new StringBody(""+page,Charset.forName("UTF-8")));
					reqEntity.addPart("eid", new StringBody(""+forumId,Charset.forName("UTF-8")));
					response = api.postForm("GetTopicLevel2Content", reqEntity);
				}else{
					reqEntity.addPart("order",new StringBody(orderBy,Charset.forName("UTF-8")));
					if(parentId == 0){
						reqEntity.addPart("id", new StringBody(""+forumId,Charset.forName("UTF-8")));
					}else
						reqEntity.addPart("id", new StringBody(""+parentId,Charset.forName("UTF-8")));
					
					reqEntity.addPart("page", new StringBody(""+page,Charset.forName("UTF-8")));
					response = api.postForm("GetTopicLevel1Content", reqEntity);
				}
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A failed request leaves response null, and handleResult then only stops the
			// indicators.
			if(response == null)
				return null;
			// Two separate try blocks let one group of fields parse when the other is missing.
			// Within a group, a missing field skips the fields after it, and the activity fields
			// keep their earlier values.
			try {
				totalPages = response.getInt("total");
				topTopics = response.getJSONArray("topTopic");
				forumInfo = response.getJSONObject("info");
			} catch (JSONException e1) {}
			try {
				totalPages = response.getInt("total");
				topicList = response.getJSONArray("topicList");
				adInfo = response.getJSONObject("adment");
			} catch (JSONException e) {

			}
			return null;
		}

		protected void handleResult(String result) {
			listView.stopRefresh();
			listView.stopLoadMore();
			AppUtils.dismissLoadingDialog(loadingDialog);
			if(response == null)
				return;
			// The error check runs only on the first load. A missing "error" field defaults to 1,
			// so it counts as an error.
			if(firstLoad&&response.optInt("error",1)!=0){
				AppUtils.showConfirmDialog(activity, response.optString("msg","请求错误~"),true);
				return;
			}
			if(firstLoad){
				// forumId must parse as an integer here, or parseInt throws.
				if(parentId == 0)
					loadChildForums(Integer.parseInt(forumId));
				else
					loadChildForums(parentId);
				// With no pinned topics, the header is never built, and one more load is started.
				if(topTopics == null || topTopics.length()==0)
					new LoadTopicsTask().execute(new String[]{""});
			}
			if(forumInfo!=null){
				forumId = forumInfo.optString("id");
				// Example: intent pid 0 and a server parentid of 5 set parentId to 5 and repeat
				// the request, skipping the merge below. A missing parentid falls back to rootId.
				int currentParentId = forumInfo.optInt("parentid",rootId);
				// the server reports another parent forum: reload with it
				if(currentParentId!=parentId){
					parentId = currentParentId;
					new LoadTopicsTask().execute(new String[]{""});
					return;
				}
			}
			if(topicList == null)
				topicList = new JSONArray();
			// Three merge cases. Page 0 in a non-default order replaces the array and relies on an
			// adapter created by an earlier default load. Page 0 in default order builds a fresh
			// array, shows the list and then copies items. Later pages append.
			if(!orderBy.equals("default")&&page == 0){
				topics = topicList;
				topicAdapter.notifyDataSetChanged();
			}else if(page == 0&&orderBy.equals("default")){
				topics = new JSONArray();
				showTopicList(topics);
				for(int i=0;i<topicList.length();i++){
					try {
						topics.put(topicList.get(i));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				topicAdapter.notifyDataSetChanged();
			}else{
				for(int i=0;i<topicList.length();i++){
					try {
						topics.put(topicList.get(i));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				topicAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Reads the topics field on every call, so after topics is reassigned, notifyDataSetChanged
	 * shows the new array.
	 */
	private class TopicListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return topics.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder cellHolder;
			if(convertView == null){
				cellHolder = new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.bbs_list_cell_item, null);
				cellHolder.commentView=(TextView) convertView.findViewById(R.id.bbs_comment);
				cellHolder.titleView=(TextView) convertView.findViewById(R.id.bbs_title);
				cellHolder.timeView=(TextView) convertView.findViewById(R.id.bbs_time);
				cellHolder.userNameView=(TextView) convertView.findViewById(R.id.bbs_user_name);
				cellHolder.digestView=(ImageView) convertView.findViewById(R.id.bbs_diamonds);
				cellHolder.helpView=(ImageView) convertView.findViewById(R.id.bbs_help);
				cellHolder.attachmentView=(ImageView) convertView.findViewById(R.id.bbs_pic);
				cellHolder.avatarView=(MyCircleImageView) convertView.findViewById(R.id.bbs_img);
				cellHolder.newView=(TextView) convertView.findViewById(R.id.bbs_new);
				
				convertView.setTag(cellHolder);
			}else{
				cellHolder = (ViewHolder) convertView.getTag();
			}
			final JSONObject topic = topics.optJSONObject(position);
			cellHolder.commentView.setText("  "+topic.optInt("f_reviews",0));
			String title = topic.optString("f_title","");
			// Titles longer than 25 characters keep the first 23 plus "...", so a 30-character
			// title becomes 26 characters; a title of exactly 25 is kept whole.
			if(title.length()>25)
				title = title.substring(0, 23)+"..."; 
			cellHolder.titleView.setText(title);
			cellHolder.timeView.setText("  "+AppUtils.formatLastTime(topic.optString("f_lasttime","")));
			cellHolder.userNameView.setText("  "+topic.optString("f_uname","匿名用户"));
			
			// Digest, attachment and help icons show for any positive flag, but the new badge
			// shows only when f_is_new equals 1.
			if(topic.optInt("f_digest",0)>0)
				cellHolder.digestView.setVisibility(View.VISIBLE);
			else
				cellHolder.digestView.setVisibility(View.GONE);
			if(topic.optInt("f_attachment",0)>0)
				cellHolder.attachmentView.setVisibility(View.VISIBLE);
			else
				cellHolder.attachmentView.setVisibility(View.GONE);
			if(topic.optInt("f_help",0)>0)
				cellHolder.helpView.setVisibility(View.VISIBLE);
			else
				cellHolder.helpView.setVisibility(View.GONE);
			if(topic.optInt("f_is_new",0)==1)
				cellHolder.newView.setVisibility(View.VISIBLE);
			else
				cellHolder.newView.setVisibility(View.GONE);
			AppUtils.displayImage(activity, topic.optString("f_avatar"), cellHolder.avatarView, null, 0);
			// A new listener is set on each bind, so a recycled row opens the topic it currently
			// shows.
			convertView.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View v) {
					AppUtils.handleLinkClick(activity, "F",topic.optInt("f_id")+"");
				}
			});
			return convertView;
		}
	}

}
