/*
 * Shows one message thread, chosen by the "mid" intent extra, as a pull-to-refresh list.
 * MsgBoxLoadTask posts the stored session values, the page and the thread id to
 * "GetStationLettersById" off the UI thread. It copies the thread's subject and the accepting user
 * into activity fields, then appends the "reply" array to the shared messages array that
 * MsgBoxAdapter reads. The reply button passes those fields on to UserMsgBoxHfActivity. A
 * broadcast whose "msg" is "hfrefresh" reloads the thread from page 0.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.taldabex.framework.library.widget.CircleImage.MyCircleImageView;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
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

public class UserMsgBoxListActivity extends Activity implements
		XListView.OnXListViewListener {
	 private Activity activity;
	 /**
	  * Shared store of the rows shown. showReplies replaces it on page 0 and appends to it, and
	  * MsgBoxAdapter reads it directly for its count and its rows.
	  */
	 private JSONArray messages;
	 /**
	  * Page number sent with the request. Both onRefresh and onLoadMore set it to 0, so each load
	  * takes the first-page path in showReplies.
	  */
	 private int page = 0;
	 /**
	  * Compared with page in fetchReplies to decide whether a request is sent; fetchReplies resets
	  * it to 0 after each request.
	  */
	 private int totalPages = 0;
	 private MsgBoxAdapter adapter;
	 private ReplyReceiver receiver;
	 /**
	  * Thread id sent as the "id" part of every request.
	  */
	 private String mid;
	 private TextView titleView;
	 private XListView listView;
	 /**
	  * This field and the five below are filled from the response's "subject" and "accept"
	  * objects; they stay null until a load has parsed them.
	  */
	 private String subjectId; 
	 private String subject;
	 private String recId;
	 private String recName;
	 private String acceptUserId;
	 private String acceptName;
	 
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.user_msg_box_list);
	        this.activity = this;
	        this.titleView = (TextView)this.findViewById(R.id.tv_news_title);
	        this.mid = this.getIntent().getStringExtra("mid");
	        // The first load starts before the receiver is registered and before the list view is
	        // set up; showReplies calls initList on page 0 before it touches listView.
	        this.onRefresh();	   
	        this.registerReplyReceiver();
	        ImageButton button_back = (ImageButton)this.activity.findViewById(R.id.button_back);
	        button_back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
				UserMsgBoxListActivity.this.activity.finish();
				}
			});
	        TextView hfButton = (TextView)this.activity.findViewById(R.id.Button_hf);
	        // Forwards the subject and accepting-user values from the last load; before any load
	        // has parsed them, the extras are null.
	        hfButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.putExtra("subject_id", UserMsgBoxListActivity.this.subjectId);
					intent.putExtra("subject", UserMsgBoxListActivity.this.subject);
					intent.putExtra("accept", UserMsgBoxListActivity.this.acceptUserId);
					intent.putExtra("accetp_name", UserMsgBoxListActivity.this.acceptName);
					intent.setClass(UserMsgBoxListActivity.this.activity, UserMsgBoxHfActivity.class);
					UserMsgBoxListActivity.this.activity.startActivity(intent);
				}
		 });
	 }
	 
	/**
	 * Each call binds the list view to a new MsgBoxAdapter and registers this activity for refresh
	 * and load-more callbacks; the messages parameter is not read.
	 */
	public void initList(final JSONArray messages) {
		this.listView = (XListView) this.activity
				.findViewById(R.id.meun_listView);
		this.listView.setPullLoadEnable(true);
		this.listView.setXListViewListener(this);
		this.adapter = new MsgBoxAdapter(this.activity, this.listView);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}	
	 
	@Override
	public void onRefresh() {
		this.page = 0;
		LinearLayout waitingLayout = (LinearLayout) this.activity.findViewById(R.id.waiting_layout);
		waitingLayout.setVisibility(LinearLayout.VISIBLE);
		// Without a network the task is not started and the waiting layout stays visible.
		if (NetUtil.isNetworkAvailable(this.activity)) {
			new MsgBoxLoadTask().execute(new String[] { "" });
		}
	}

	@Override
	public void onLoadMore() {
		// Like onRefresh it sets page to 0, so the result rebuilds the list rather than adding to
		// the current rows.
		this.page = 0;
		LinearLayout waitingLayout = (LinearLayout) this.activity.findViewById(R.id.waiting_layout);
		waitingLayout.setVisibility(LinearLayout.VISIBLE);
		if (NetUtil.isNetworkAvailable(this.activity)) {
			new MsgBoxLoadTask().execute(new String[] { "" });
		}
	}
	
	
	/**
	 * Registered through AppUtils for the action "cn.taldabex.bbsclient"; ReplyReceiver reacts
	 * only to extras whose "msg" is "hfrefresh".
	 */
	public void registerReplyReceiver() {
		this.receiver = new ReplyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.taldabex.bbsclient");
		AppUtils.registerAppReceiver(this.activity, this.receiver, intentFilter);
	}	

	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so the statistics library can track time on this
		// screen.
		StatService.onResume(this.activity);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this.activity);
	}
	
 class ReplyReceiver extends BroadcastReceiver {
	      @Override 
          public void onReceive(Context context, Intent intent) { 
              Bundle bundle = intent.getExtras(); 
              String msg = bundle.getString("msg");
              // A matching broadcast reloads the thread and shows a confirmation toast; any other
              // "msg" value is ignored.
              if (msg.equals("hfrefresh")) {
            	  UserMsgBoxListActivity.this.onRefresh();
            	  NetUtil.showToast(UserMsgBoxListActivity.this.activity, "回复成功");
              }
          }
	 }	 
 
	/**
	 * Runs fetchReplies on a worker thread, then showReplies on the UI thread. The parsed response
	 * is kept in replies and result between the two steps, and each load uses a new task instance.
	 */
	private class MsgBoxLoadTask extends AsyncTask {
		JSONArray replies;
		JSONObject result;
		
		@Override
		protected Object doInBackground(Object[] params) {
			return this.fetchReplies((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.showReplies((String) result);
		}

		@Override
		protected void onPreExecute() {

		}

		protected String fetchReplies(String... postId) {
			// A request is sent when another page remains or page is 0. For example, with page 0
			// and totalPages 0, 0+1<=0 is false but page==0 holds, so it posts. If neither holds,
			// replies stays null.
			if ((UserMsgBoxListActivity.this.page + 1 <= UserMsgBoxListActivity.this.totalPages)
			|| (UserMsgBoxListActivity.this.page == 0)) {
				ApiClient ac = new ApiClient(UserMsgBoxListActivity.this.activity);
				try {
					MultipartEntity post = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					UserDataStore userData = new UserDataStore(
							UserMsgBoxListActivity.this.activity);
					post.addPart("userid",
							new StringBody(userData.getString("uid")));
					post.addPart("sid",
							new StringBody(userData.getString("sid")));
					post.addPart("code",
							new StringBody(userData.getString("code")));
					post.addPart("btime",
							new StringBody(userData.getString("btime")));
					post.addPart("sid",
							new StringBody(userData.getString("sid")));
					post.addPart("page", new StringBody(""
							+ UserMsgBoxListActivity.this.page));
					post.addPart("id", new StringBody("" + UserMsgBoxListActivity.this.mid));
					this.result = ac.postRequest("GetStationLettersById", post);
					
					// If "subject" or "accept" is missing, the JSONException skips the remaining
					// field copies, but the second block below can still read "reply" from the
					// same result.
					JSONObject subJsonObject = this.result.getJSONObject("subject");
					JSONObject acpJsonObject = this.result.getJSONObject("accept");				
					UserMsgBoxListActivity.this.acceptUserId = acpJsonObject.getString("userid");
					UserMsgBoxListActivity.this.acceptName = acpJsonObject.getString("name");
					UserMsgBoxListActivity.this.subjectId = subJsonObject.getString("f_subject_id");
					UserMsgBoxListActivity.this.subject = subJsonObject.getString("f_subject");
					UserMsgBoxListActivity.this.recId = subJsonObject.getString("f_rec_id");
					UserMsgBoxListActivity.this.recName = subJsonObject.getString("f_rec_name");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					// Runs even after a failed request; result is then null, so replies stays null
					// and showReplies takes its empty branch.
					UserMsgBoxListActivity.this.totalPages = 0;
					// no response: replies stay null
					if (this.result != null) {
						this.replies = this.result.getJSONArray("reply");
					}
				} catch (JSONException e) {
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void showReplies(String postId) {		
			// On page 0 the shared array and adapter are rebuilt and the title is set, falling
			// back to a placeholder text when the subject is null or empty.
			if (UserMsgBoxListActivity.this.page == 0) {
				UserMsgBoxListActivity.this.messages = new JSONArray();
				UserMsgBoxListActivity.this.initList(UserMsgBoxListActivity.this.messages);
				if(TextUtils.isEmpty(UserMsgBoxListActivity.this.subject)){
					UserMsgBoxListActivity.this.subject = "主题为空!";
				}
				UserMsgBoxListActivity.this.titleView.setText(UserMsgBoxListActivity.this.subject);
			}
			
			// A null replies array means no request was sent, the request failed, or the response
			// has no "reply" array. The list stops its refresh indicators, shows a toast and hides
			// the waiting layout.
			if (this.replies == null) {
				UserMsgBoxListActivity.this.listView.stopRefresh();
				UserMsgBoxListActivity.this.listView.stopLoadMore();

				NetUtil.showToast(UserMsgBoxListActivity.this.activity, "您没有信息");
				LinearLayout waitingLayout = (LinearLayout) UserMsgBoxListActivity.this.activity.findViewById(R.id.waiting_layout);
				waitingLayout.setVisibility(LinearLayout.GONE);
			} else {

				for (int i = 0; i < this.replies.length(); ++i) {
					try {
						// Elements that cannot be read are logged and skipped, so the list can
						// hold fewer rows than replies.length().
						UserMsgBoxListActivity.this.messages.put(this.replies.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				UserMsgBoxListActivity.this.adapter.notifyDataSetChanged();
				UserMsgBoxListActivity.this.listView.stopRefresh();
				UserMsgBoxListActivity.this.listView.stopLoadMore();
				
				
				try {
					// An "error" of 0 stores the response's session values through UserDataStore,
					// with optString giving "" for missing keys. Any other value shows the
					// server's "msg"; a missing "error" key is logged, and the waiting layout is
					// still hidden.
					if (this.result.getInt("error") == 0) {										
						UserDataStore userData = new UserDataStore(UserMsgBoxListActivity.this.activity);
						userData.putString(result.optString("sid"), "sid");
						userData.putString(result.optString("uid"), "uid");
						userData.putString(result.optString("code"), "code");
						userData.putString(result.optString("btime"), "btime");
					} else {
						NetUtil.showToast(UserMsgBoxListActivity.this.activity,this.result.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				LinearLayout waitingLayout = (LinearLayout) UserMsgBoxListActivity.this.activity.findViewById(R.id.waiting_layout);
				waitingLayout.setVisibility(LinearLayout.GONE);
			}						
		}
	}
	
	/**
	 * Built with no items of its own; getCount and getView read the activity's messages array
	 * instead.
	 */
	public class MsgBoxAdapter extends ArrayAdapter<Object> {
		private Activity context;

		public MsgBoxAdapter(Activity context, ListView listView) {
			super(context, 0);
			this.context = context;
		}

		public int getCount() {
			return UserMsgBoxListActivity.this.messages.length();
		}

		public View getView(int position, View article, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; the passed view is not reused.
			View row = inflater.inflate(R.layout.user_msg_box_cell, null);

			TextView msg_content = (TextView) row.findViewById(R.id.msg_content);
			TextView msg_sendName = (TextView) row.findViewById(R.id.msg_sendName);
			TextView msg_sendTime = (TextView) row.findViewById(R.id.msg_sendTime);	
			
			MyCircleImageView avatar = (MyCircleImageView) row.findViewById(R.id.user_focus_circleiv_photo);
			JSONObject message = null;
			try {
				message = UserMsgBoxListActivity.this.messages.getJSONObject(position);
				msg_content.setText(message.getString("f_content"));
				msg_sendName.setText(message.getString("f_username"));
				msg_sendTime.setText(NetUtil.formatTime(message.getString("f_timefield")));
				// The image is loaded only when "f_avatar" is non-empty. A missing text field
				// throws before this point, so the row keeps its layout defaults from that field
				// on.
				if (!TextUtils.isEmpty(message.optString("f_avatar"))) {
					AppUtils.loadImage(UserMsgBoxListActivity.this.activity, message.optString("f_avatar"),avatar, null, 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return row;
		}

	}
}
