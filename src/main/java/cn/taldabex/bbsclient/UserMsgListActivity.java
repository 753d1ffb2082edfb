/*
 * Lists the user's station-letter inbox page by page and opens a conversation when a row is
 * tapped. onCreate calls onRefresh, which resets to page 0 and starts MsgListLoadTask. onLoadMore
 * either shows a last-page dialog or moves page forward and loads the next page. The task posts
 * the session values and the page to "GetInBox", stores "total" in totalPages and keeps the "list"
 * array. showPage rebuilds messages and the list on page 0, appends the new items, and saves the
 * returned session values when the error code is 0. Tapping a row passes its f_subject_id as "mid"
 * to UserMsgBoxListActivity.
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

public class UserMsgListActivity extends Activity implements XListView.OnXListViewListener {
	 private Activity activity;
	 /**
	  * The load task appends to this array and MsgListAdapter reads it by position. It is replaced
	  * with a new array whenever page 0 is shown.
	  */
	 private JSONArray messages;
	 private MsgListAdapter adapter;
	 private XListView listView;	
	 /**
	  * page is the zero-based page being requested. totalPages holds the server's "total" and is
	  * compared against page+1, which treats it as a page count.
	  */
	 private int page = 0;
	 private int totalPages = 0;
	 
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.user_msg_list);
	        this.activity = this;	        
	        new ActivityInitializer(this).init();
	        this.onRefresh();
	 }
	 
	/**
	 * The captured messages parameter is the array showPage has just created. Later pages are
	 * appended to that same array, so taps on appended rows still resolve, until the next page-0
	 * load replaces both the array and the listener.
	 */
	public void initList(final JSONArray messages) {
		this.listView = (XListView) this.activity
				.findViewById(R.id.meun_listView);
		this.listView.setPullLoadEnable(true);
		this.listView.setXListViewListener(this);
		this.adapter = new MsgListAdapter(this.activity, this.listView);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				
			    Intent intent = new Intent();
				JSONObject headline = null;
				try {
					// The adapter's row id is used as the index into messages. If the lookup
					// fails, headline stays null.
					headline = messages.getJSONObject((int) id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// The id is turned into a string because UserMsgBoxListActivity reads "mid"
					// with getStringExtra.
					intent.putExtra("mid", headline.getInt("f_subject_id") + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(UserMsgListActivity.this.activity, UserMsgBoxListActivity.class);
				UserMsgListActivity.this.activity.startActivity(intent);

			}
		});
	}	
	 
	@Override
	public void onRefresh() {
		this.page = 0;
		LinearLayout waitingLayout = (LinearLayout) this.activity.findViewById(R.id.waiting_layout);
		waitingLayout.setVisibility(LinearLayout.VISIBLE);
		if (NetUtil.isNetworkAvailable(this.activity)) {
			new MsgListLoadTask().execute(new String[] { "" });
		}
	}

	@Override
	public void onLoadMore() {
	     // The dialog appears only past the last page on a non-zero page. With totalPages 3, page
	     // 3 gives 4 > 3 and shows the dialog, while page 2 moves on to page 3. With totalPages 0,
	     // page 0 moves to 1, and fetchPage then skips the request because 2 <= 0 is false.
	     if ((UserMsgListActivity.this.page + 1 > UserMsgListActivity.this.totalPages) && (UserMsgListActivity.this.page != 0)){	           	
	    	new AlertDialog.Builder(this.activity)
			.setMessage("已经达到最后一页")
			.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialoginterface, int i) {
				dialoginterface.cancel();
				}
			}).show();
			// The loading footer has to be stopped here because no task runs to stop it.
			this.listView.stopLoadMore();
			}else{
			if (NetUtil.isNetworkAvailable(this.activity)) {
				// page is only advanced when a request will actually start, so going offline does
				// not skip a page.
				UserMsgListActivity.this.page ++;
				new MsgListLoadTask().execute(new String[] { "" });
			}
		}		
	}
		
	public void onResume() {
		super.onResume();
		StatService.onResume(this.activity);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this.activity);
	}

	private class MsgListLoadTask extends AsyncTask {
		JSONObject result;
		JSONArray list;

		@Override
		protected Object doInBackground(Object[] params) {
			return this.fetchPage((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.showPage((String) result);
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * The gate matches onLoadMore: page 0 always requests, and later pages request only while
		 * page+1 <= totalPages.
		 */
		protected String fetchPage(String... postId) {
			if ((UserMsgListActivity.this.page + 1 <= UserMsgListActivity.this.totalPages)
			|| (UserMsgListActivity.this.page == 0)) {
				ApiClient ac = new ApiClient(UserMsgListActivity.this.activity);
				try {
					MultipartEntity post = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					UserDataStore userData = new UserDataStore(
							UserMsgListActivity.this.activity);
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
							+ UserMsgListActivity.this.page));

					this.result = ac.postRequest("GetInBox", post);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// no response: list stays null
				if (this.result != null) {
					try {
						// If "total" is missing, the JSONException also skips reading "list". list
						// then stays null and the user sees the "no messages" toast.
						UserMsgListActivity.this.totalPages = this.result.getInt("total");
						this.list = this.result.getJSONArray("list");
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

		protected void showPage(String postId) {
		
            if (UserMsgListActivity.this.page == 0) {
				UserMsgListActivity.this.messages = new JSONArray();
				UserMsgListActivity.this.initList(UserMsgListActivity.this.messages);
			} 
									
			// When a later page returns nothing, the items already shown stay in place and only
			// the toast and the indicator resets happen.
			if (this.list == null) {
				UserMsgListActivity.this.listView.stopRefresh();
				UserMsgListActivity.this.listView.stopLoadMore();

				NetUtil.showToast(UserMsgListActivity.this.activity, "您没有信息");
				LinearLayout waitingLayout = (LinearLayout) UserMsgListActivity.this.activity.findViewById(R.id.waiting_layout);
				waitingLayout.setVisibility(LinearLayout.GONE);
			} else {

				for (int i = 0; i < this.list.length(); ++i) {
					try {
						UserMsgListActivity.this.messages.put(this.list.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				UserMsgListActivity.this.adapter.notifyDataSetChanged();
				UserMsgListActivity.this.listView.stopRefresh();
				UserMsgListActivity.this.listView.stopLoadMore();
				
				
				
				try {
					// On success the returned session values are saved, with the value passed
					// first and the key second. Absent keys are stored as empty strings.
					if (this.result.getInt("error") == 0) {										
						UserDataStore userData = new UserDataStore(UserMsgListActivity.this.activity);
						userData.putString(result.optString("sid"), "sid");
						userData.putString(result.optString("uid"), "uid");
						userData.putString(result.optString("code"), "code");
						userData.putString(result.optString("btime"), "btime");
					} else {
						NetUtil.showToast(UserMsgListActivity.this.activity,this.result.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				LinearLayout waitingLayout = (LinearLayout) UserMsgListActivity.this.activity.findViewById(R.id.waiting_layout);
				waitingLayout.setVisibility(LinearLayout.GONE);
			}						
		}
	}
	
	/**
	 * Like MsgBoxAdapter, the ArrayAdapter base holds no items, and the rows come from the
	 * activity's messages array, which must be set before the adapter is attached.
	 */
	public class MsgListAdapter extends ArrayAdapter<Object> {
		private Activity context;

		public MsgListAdapter(Activity context, ListView listView) {
			super(context, 0);
			this.context = context;
		}

		public int getCount() {
			return UserMsgListActivity.this.messages.length();
		}

		public View getView(int position, View article, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.user_msg_cell, null);

			TextView msg_title = (TextView) row.findViewById(R.id.msg_title);
			TextView msg_content = (TextView) row.findViewById(R.id.msg_content);
			TextView msg_sendName = (TextView) row.findViewById(R.id.msg_sendName);
			TextView msg_sendTime = (TextView) row.findViewById(R.id.msg_sendTime);	
			
			JSONObject message = null;
			try {
				message = UserMsgListActivity.this.messages.getJSONObject(position);				
				String infoContent = message.getString("f_content");
				 // Content longer than 25 characters is cut to its first 23 followed by "……". For
				 // example, 30 characters become 23 plus the ellipsis, while exactly 25 are shown
				 // whole.
				 if (infoContent.length() > 25) {
					 infoContent = infoContent.substring(0,23) + "……";
				 }
				 msg_title.setText(message.getString("f_subject"));
				 msg_content.setText(infoContent);
				 msg_sendName.setText("发送人："+message.getString("f_sender_name"));
				 // The list shows only the date, through formatDate, while the conversation screen
				 // shows the time through formatTime.
				 msg_sendTime.setText("最后更新："+NetUtil.formatDate(message.getString("f_timefield")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return row;
		}

	}	 
	
	 
}
