/*
 * Lists the user's system messages grouped under day headers, and opens the target of a tapped
 * message. ListActivity drives loading: requestData posts GetSystemMessages, and parseData
 * flattens the reply into dataList as day key strings, each followed by that day's message
 * objects. createItemView then turns each entry into either a header row or a message row. Tapping
 * a message marks it read on screen and runs MessageReadTask, which posts SetNotiRead and then
 * starts the reply, post or user page that matches the message type. A dialog sends bulk actions
 * through sendAction, onIndexedResult reports their replies, and leaving the screen broadcasts
 * userInfoUpdata.
 */
package cn.taldabex.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.activity.bbs.BBSWebInfoActivity;
import cn.taldabex.activity.bbs.BBSWebInfoHFActivity;
import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.ThreeButtonDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.activity.ListActivity;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSystemMsgListActivity extends ListActivity implements
		JsonRequestTask.IndexedCallback {
    private Button setReadButton;
    private ImageView emptyImage;
    private ImageView backButton;
    /**
     * Day keys from the last reply, which parseData walks in server order.
     */
    private JSONArray order;

    @Override
    public void onDestroy(){
        // Broadcasts before super.onDestroy so listeners can reload user data once this list is
        // gone.
        Intent intent = new Intent();
        intent.setAction("cn.taldabex.bbsclient");
        intent.putExtra("msg", "userInfoUpdata");
        activity.sendBroadcast(intent);
        super.onDestroy();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
    }

	@Override
	public XListView createListView() {
        backButton = (ImageView) findViewById(R.id.img_back);
        emptyImage = (ImageView) findViewById(R.id.iv_empty_content);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        setReadButton = (Button) findViewById(R.id.set_msg_read);
        setReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onSave sends action 111 and onCancel sends action 112; sendAction decides what
                // each code requests.
                ThreeButtonDialog dialog = new ThreeButtonDialog(activity, "提示", "请选择您要执行的操作：", "清空列表", "设置已读", "取消", new ThreeButtonDialog.ThreeButtonCallback() {

                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onSave() {
                        sendAction(111);
                    }

                    @Override
                    public void onCancel() {
                        sendAction(112);
                    }
                }
                );
                dialog.show();
            }
        });
		XListView listView = (XListView) activity.findViewById(R.id.listView);
		// Pull-up loading is off, so the list reloads only through refresh, with this activity as
		// the listener.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are looked up by item id, not position; for a day header optJSONObject
				// returns null, so no read request starts.
				JSONObject json = dataList.optJSONObject((int) id);
				ImageView imgRead = (ImageView) view.findViewWithTag("imgread");
                TextView msg_content = (TextView) view.findViewById(R.id.msg_content);
                // Only message rows carry the imgread tag set in createItemView, so header rows
                // skip the icon and colour change.
                if(imgRead!=null) {
                    imgRead.setImageResource(R.drawable.user_system_msg_read_note);
                    msg_content.setTextColor(Color.parseColor("#A5A5A5"));
                }
				if (json != null) {
					// The dot is hidden when the row has one; the task then opens the message's
					// target after the server accepts the read.
					ImageView dot = (ImageView) view.getTag(0);
					if(dot!=null)dot.setVisibility(View.GONE);
					new MessageReadTask(json, dot).execute("");
				}
			}
		});
		return listView;
	}

    // 111: mark all as read, 112: delete all system messages
    private void sendAction(int id){
        JsonRequestTask sn = null;
        MultipartEntity mpe = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
        UserDataStore uds = new UserDataStore(activity);
        try {
            mpe.addPart("userid", new StringBody(uds.getString("uid")));
            mpe.addPart("sid", new StringBody(uds.getString("sid")));
            mpe.addPart("code", new StringBody(uds.getString("code")));
            mpe.addPart("btime", new StringBody(uds.getString("btime")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(id== 111) {
            sn = new JsonRequestTask(activity, "SetMsgReadByApp",
                    mpe, 111);
        }else if(id== 112){
            sn = new JsonRequestTask(activity, "DelSysMessages",
                    mpe, 112);
        }
        sn.withMode(1);
        // The page callback hands the reply to onIndexedResult together with the code given as
        // index.
        sn.withPageCallback(this);
        sn.execute();

    }

    @Override
	public JSONObject requestData(ApiClient ac, MultipartEntity mpe, UserDataStore uds)
			throws ClientProtocolException, JSONException, IOException {
		// mpe arrives from the caller; this adds a v part set to 3 and returns the parsed reply.
		mpe.addPart("v", new StringBody("3",Charset.forName("UTF-8")));
		return ac.requestJson("GetSystemMessages", mpe);
	}

	@Override
	public void parseData(JSONObject json) {
		order = json.optJSONArray("order");
        // A missing or empty order shows the empty image and leaves dataList untouched.
        if(order == null || order.length() < 1){
            emptyImage.setVisibility(View.VISIBLE);
            return;
        }else{
            emptyImage.setVisibility(View.GONE);
        }
		JSONObject data = json.optJSONObject("sysmessage");
		JSONArray dayMessages = null;
		// Example: order [a, b] with sysmessage {a: [m1, m2], b: [m3]} yields the dataList entries
		// a, m1, m2, b, m3, so each header comes before its messages.
		for (int i = 0; i < order.length(); i++) {
            try {
                dayMessages = data.optJSONArray(order.getString(i));
                // The key is added before its array is checked, so a day with no message array
                // still gets a header; a key that cannot be read adds nothing.
                dataList.put(order.getString(i));
            } catch (JSONException e) {
                dayMessages = null;
            }

			if(dayMessages==null)continue;
			for (int j = 0; j < dayMessages.length(); j++) {
				dataList.put(dayMessages.optJSONObject(j));
			}
		}
	}

	@Override
	public View createItemView(int position, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Message entries are objects and headers are plain strings, so a null here selects the
		// header layout.
		JSONObject json = dataList.optJSONObject(position);
        JSONObject msg;
		View v;
		if (json != null) {
			msg = json.optJSONObject("f_content");
			// Each call inflates a new view with no parent; no existing row view is reused.
			v = inflater.inflate(R.layout.user_system_message_item, null);
			ImageView imgRead = (ImageView)v.findViewById(R.id.imageRead);
			// This tag lets the click handler find the read icon through findViewWithTag.
			imgRead.setTag("imgread");
			TextView uname=(TextView)v.findViewById(R.id.sendername);
			TextView tv_title = (TextView) v.findViewById(R.id.msg_title);
			TextView msg_content = (TextView) v
					.findViewById(R.id.msg_content);
            // f_read 1 shows an already-read message with the same icon and text colour that a tap
            // sets.
            if (json.optInt("f_read") == 1) {
                imgRead.setImageResource(R.drawable.user_system_msg_read_note);
                msg_content.setTextColor(Color.parseColor("#A5A5A5"));
            }
            if(json.optString("html")==null){
				tv_title.setText(msg.optString("title"));
			}else {
				String shtml=json.optString("html");
				String title=msg.optString("title");
				String sendername=msg.optString("uname");
				String status=msg.optString("femo");
				// The {uname} and {title} placeholders are removed and {femo} takes the femo
				// value. For example, the template "{uname} said {title}: {femo}" with femo ok
				// becomes " said : ok".
				title=shtml.replace("{uname}", "");
				title=title.replace("{title}", "");
				title=title.replace("{femo}", status);
                uname.setText(sendername);
				tv_title.setText(title);
				// The body line shows the message's own title, while the title line shows the
				// filled template.
				msg_content.setText(msg.optString("title"));
			}
		} else {
			v = inflater.inflate(R.layout.user_system_message_time, null);
			TextView dat = (TextView) v.findViewById(R.id.textView_time);
			// Header rows show the day key string as parseData stored it.
			dat.setText(dataList.optString(position));
		}
		return v;
	}

	@Override
	public int getLayoutId() {
		return R.layout.user_system_message;
	}

	@Override
	public TopBar createTitleBar() {
		return null;
	}

	@Override
	public boolean needsSession() {
		return true;
	}

	/**
	 * Marks one message read on the server and, once that succeeds, opens the page its type points
	 * to; a loading dialog covers the request.
	 */
	private class MessageReadTask extends AsyncTask<String, Integer, String> {
		JSONObject result;
		JSONObject message;
        private LoadingDialog loadingDialog;

		@Override
		protected String doInBackground(String... names) {
			return markRead(names);
		}

		@Override
		protected void onPostExecute(String data) {
			openMessageTarget(data);
		}
		public MessageReadTask(JSONObject json, ImageView dot) {
			message = json;
		}
		@Override
		protected void onPreExecute() {
            loadingDialog = AppUtils.createLoadingDialog(activity);
		}

		protected String markRead(String... names) {
			ApiClient ac = new ApiClient(activity);
			try {
				MultipartEntity mpe = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore uds = new UserDataStore(activity);
				mpe.addPart("userid", new StringBody(uds.getString("uid")));
				mpe.addPart("sid", new StringBody(uds.getString("sid")));
				mpe.addPart("code", new StringBody(uds.getString("code")));
				mpe.addPart("btime", new StringBody(uds.getString("btime")));
				mpe.addPart("sid", new StringBody(uds.getString("sid")));
                    // The message's f_id is sent as the id to mark read.
                    mpe.addPart("id", new StringBody(message
                            .optString("f_id")));

				// Failures are caught and leave result null, which skips navigation.
				result = ac.requestJson("SetNotiRead", mpe);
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

		protected void openMessageTarget(String data) {
			AppUtils.dismissLoadingDialog(loadingDialog);
			// The dialog is dismissed first so it closes whether or not navigation follows;
			// nothing opens unless error is 0.
			if(result!=null&&result.optInt("error")==0){
                JSONObject msg = message.optJSONObject("f_content");
                String f_type=message.optString("f_type");
                String reviewId=msg.optString("reviewid");
                // Types are tried in order, and freply, friend, fmadd and hdtz each have fixed
                // targets. Any other type opens the reply page when reviewid is not the literal
                // (null), and otherwise opens the post page.
                if (f_type.equals("freply")) {
                    Intent intent1 = new Intent();
                    intent1.putExtra("aid", "" + msg.optInt("topicid"));
                    intent1.putExtra("rid", "" + reviewId);
                    intent1.setClass(activity, BBSWebInfoHFActivity.class);
                    activity.startActivity(intent1);
                }
                else if (f_type.equals("friend")) {
                    Intent intent1 = new Intent();
                    intent1.putExtra("uid", msg.optString("uid"));
                    intent1.setClass(activity, UserOtherPersonInfo.class);
                    activity.startActivity(intent1);
                }
                else if (f_type.equals("fmadd")) {
                    Intent intent1 = new Intent();
                    intent1.putExtra("aid", "" + msg.optInt("topicid"));
                    intent1.setClass(activity, BBSWebInfoActivity.class);
                    activity.startActivity(intent1);
                }
                else if(f_type.equals("hdtz")){
                    Intent intent = new Intent();
                    // hdtz passes topicid through optString and adds f_uname and f_title, while
                    // the other post links pass topicid through optInt.
                    intent.putExtra("aid", "" + msg.optString("topicid"));
                    intent.putExtra("f_uname",
                            "" + msg.optString("uname"));
                    intent.putExtra("f_title",
                            "" + msg.optString("title"));
                    intent.setClass(activity,
                            BBSWebInfoActivity.class);
                    activity.startActivity(intent);
                }
                else if(reviewId!=null&&!reviewId.equals("(null)")){
                    Intent intent1 = new Intent();
                    intent1.putExtra("aid", "" + msg.optInt("topicid"));
                    intent1.putExtra("rid", "" + reviewId);
                    intent1.setClass(activity, BBSWebInfoHFActivity.class);
                    activity.startActivity(intent1);
                }
                else {
                    Intent intent = new Intent();
                    intent.putExtra("aid", "" + msg.optInt("topicid"));
                    intent.setClass(activity, BBSWebInfoActivity.class);
                    activity.startActivity(intent);
                }
			}
		}
	}

	@Override
	public void onIndexedResult(JSONObject result, int index) {
		// An error of 1 shows the server msg, and the code-specific toast below still runs, so two
		// toasts can appear.
		if(result.optInt("error")==1)
			AppUtils.showToast(activity, result.optString("msg"));
		if(index== 111){
			AppUtils.showToast(activity, result.optString("msg","设置成功"));
		}else if(index== 112){
            // For delete-all, the adapter is given an empty array and the empty image is shown
            // without reloading from the server.
            adapter.setData(new JSONArray());
            adapter.notifyDataSetChanged();
            emptyImage.setVisibility(View.VISIBLE);
			AppUtils.showToast(activity, result.optString("msg","设置成功"));
		}
	}
}
