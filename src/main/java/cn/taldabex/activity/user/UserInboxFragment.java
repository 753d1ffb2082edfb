/*
 * Shows the user's received messages in a list that supports pull-to-refresh and load-more, and
 * opens a conversation screen when a row is tapped. createContentView resets the state and calls
 * initView, which wires the list listeners and starts the first loadInbox. Each loadInbox runs an
 * AsyncTask that posts the stored session fields and the zero-based page to GetInBox and records
 * the server's total in totalPages. On the UI thread it then either replaces messages (page 0) or
 * appends to it, and refreshAdapter rebinds or notifies InboxAdapter. The fields page, totalPages
 * and messages are shared by the listeners, the task and the adapter.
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
import cn.taldabex.defineview.LoadingDialog;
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
 *  收件箱
 */
public class UserInboxFragment extends BaseFragment {
    private Activity activity;
    /* 消息列表：json array */
    private JSONArray messages;
    private LayoutInflater inflater;
    private XListView listView;
    private InboxAdapter adapter;
    /**
     * page is zero-based, and totalPages takes the server's total field. totalPages starts at 1 so
     * that the first request passes the page + 1 <= totalPages check in doInBackground.
     */
    private int page = 0, totalPages = 1;
    /**
     * Used to throttle pull-to-refresh: a pull is accepted only if at least 5000 ms have passed
     * since the last accepted refresh.
     */
    private long lastRefreshMillis;
    /**
     * Formatted time of the latest refresh, shown as the previous refresh time when the user next
     * pulls to refresh.
     */
    private String refreshTimeText;
    /**
     * Set only in createContentView, and cleared once the empty-content image has been shown.
     */
    private boolean firstLoad = false;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,  Activity activity,
                                 Bundle savedInstanceState) {
        firstLoad = true;
        this.activity = activity;
        this.inflater = inflater;
        // Starting from page 0 makes the first loadInbox replace messages rather than append to
        // it.
        page = 0;
        rootView = inflater.inflate(R.layout.user_msg_inbox_list, null);
        initView(new Bundle());
        return rootView;
    }

    @Override
    public void initView(Bundle state) {
        listView = (XListView)rootView.findViewById(R.id.meun_listView);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);

        lastRefreshMillis = System.currentTimeMillis();
        refreshTimeText = AppUtils.formatFullDate(lastRefreshMillis);
        listView.setRefreshTime(refreshTimeText);

        loadInbox();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // l is the adapter id, which InboxAdapter sets to the row index, so it indexes
                // messages directly.
                JSONObject obj = messages.optJSONObject((int) l);
                // The subject id is sent as a string extra, and the type extra marks the
                // conversation as coming from the inbox.
                intent.putExtra("mid", obj.optInt("f_subject_id") + "");
                intent.putExtra("photourl", obj.optString("f_sender_avatar"));
                intent.putExtra("type", "inBox");
                intent.setClass(activity, UserMsgBoxListActivity.class);
                activity.startActivity(intent);
            }
        });
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A pull within 5 seconds of the last accepted refresh only closes the header and
                // sends no request.
                if (System.currentTimeMillis() - lastRefreshMillis < 5000) {
                    listView.stopRefresh();
                }
                else {
                    // 上次刷新时间
                    listView.setRefreshTime(refreshTimeText);
                    // 新的刷新时间
                    lastRefreshMillis = System.currentTimeMillis();
                    refreshTimeText = AppUtils.formatFullDate(lastRefreshMillis);
                    // A total of 0 from the last response means there is nothing to fetch, so both
                    // spinners are closed without a request.
                    if (totalPages == 0) {
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                    else {
                        // A refresh reloads from the first page, which makes onPostExecute discard
                        // the old rows.
                        page = 0;
                        loadInbox();
                    }
                }

            }

            @Override
            public void onLoadMore() {
                // page is zero-based. With totalPages 2 and page 1 the check is 2 > 2, so page
                // becomes 2 and loadInbox runs. At page 2 the check is 3 > 2, so the last-page
                // dialog shows instead.
                if (page + 1 > totalPages) {
                    new AlertDialog.Builder(activity).setMessage("已经达到最后一页").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).show();
                    listView.stopLoadMore();
                }
                else {
                    // Without a network connection, page is left unchanged and no request is made.
                    if (AppUtils.isNetworkAvailable(activity)) {
                        page++;
                        loadInbox();
                    }
                }

            }
        });

    }//end init

    private void loadInbox() {

        new AsyncTask<Void, Void, Void>() {
            // json, list and loadingDialog belong to this single request; the fetched rows are
            // merged into the fragment's messages in onPostExecute.
            private JSONObject json;
            /* 消息列表：json array */
            private JSONArray list;
            private LoadingDialog loadingDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is created before the background work starts and is dismissed first
                // thing in onPostExecute.
                loadingDialog = AppUtils.createLoadingDialog(activity);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // When page is past the known total the request is skipped, and json stays null.
                if (page + 1 <= totalPages) {
                    ApiClient client = new ApiClient(activity);
                    try {
                        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                        UserDataStore userdata = new UserDataStore(activity);
                        // Session values come from UserDataStore and are refreshed from a
                        // successful response in onPostExecute.
                        multipartEntity.addPart("userid", new StringBody(userdata.getString("uid")));
                        multipartEntity.addPart("sid", new StringBody(userdata.getString("sid")));
                        multipartEntity.addPart("code", new StringBody(userdata.getString("code")));
                        multipartEntity.addPart("btime", new StringBody(userdata.getString("btime")));
                        multipartEntity.addPart("sid", new StringBody(userdata.getString("sid")));
                        multipartEntity.addPart("page", new StringBody(page+""));
                        // Any exception leaves json null, and onPostExecute treats that as a
                        // failed request.
                        json = client.postJson("GetInBox", multipartEntity);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (json != null) {
                        // totalPages is written here on the background thread and is also read by
                        // the refresh and load-more listeners.
                        totalPages = json.optInt("total");
                        // The list field is read only when the total is non-zero; otherwise list
                        // stays null.
                        if (totalPages != 0) {
                            list = json.optJSONArray("list");
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                AppUtils.dismissLoadingDialog(loadingDialog);
                // If the request failed while earlier rows exist, those rows are kept and page
                // steps back by one, so the next load-more asks for the same page again. For
                // example, a failure on page 2 leaves page at 1.
                if (json == null && messages != null && (page + 1) <= totalPages) {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    if (page > 0)
                        page -= 1;
                    return;
                }
                // Page 0 means a first load or a refresh, so the old rows are dropped before the
                // new list is appended.
                if (page == 0) {
                    messages = new JSONArray();
                }

                // When no rows come back and nothing has been loaded yet, the list is hidden. The
                // empty-content image is shown only on the fragment's first load.
                if (list == null || list.length() < 1) {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    if (messages == null || messages.length() < 1) {
                        if (firstLoad) {
                            // 第一次没有数据。显示空白页面
                            rootView.findViewById(R.id.iv_empty_content).setVisibility(View.VISIBLE);
                            firstLoad = false;
                        }

                        listView.setVisibility(View.INVISIBLE);
                    }
                    return;
                }

                if (totalPages == 0) {
                    // 空数据
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    listView.setVisibility(View.INVISIBLE);
                }else{

                    for (int i = 0; i < list.length(); i++) {
                        try {
                            // Rows are appended in server order after any rows already loaded.
                            messages.put(list.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    refreshAdapter();

                    // Rows are shown before the error field is checked. On success, the session
                    // values in the response are written back to UserDataStore; otherwise the
                    // server's msg is shown in a dialog.
                    if (json.optInt("error") == 0) {
                        UserDataStore userDataStore = new UserDataStore(activity);
                        userDataStore.putString(json.optString("sid"), "sid");
                        userDataStore.putString(json.optString("uid"), "uid");
                        userDataStore.putString(json.optString("code"), "code");
                        userDataStore.putString(json.optString("btime"), "btime");
                    }else{
                        AppUtils.showMessageDialog(activity, json.optString("msg"));
                    }
                }
            }
        }.execute();

    }

    private void refreshAdapter () {
        listView.stopRefresh();
        listView.stopLoadMore();
        // Page 0 attaches a fresh adapter, which returns the list to the top. Later pages only
        // notify, because messages was appended in place.
        if (page == 0) {
            adapter = new InboxAdapter();
            listView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Reads rows straight from the fragment's messages, so it must only be attached after messages
     * has been created.
     */
    public class InboxAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.length();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View cell, ViewGroup viewGroup) {
            // A new cell is inflated on every call instead of reusing the recycled one, so the
            // new-message icon starts from the layout's default visibility each time.
            cell = inflater.inflate(R.layout.user_msg_cell, null);
            TextView sendName = (TextView) cell.findViewById(R.id.msg_sendName);
            TextView content = (TextView) cell.findViewById(R.id.msg_content);
            MyCircleImageView photourl = (MyCircleImageView) cell.findViewById(R.id.user_message_circleiv_photo);
            TextView times = (TextView) cell.findViewById(R.id.user_message_post_times);

            JSONObject obj = messages.optJSONObject(i);

            content.setText(obj.optString("f_content", ""));
            sendName.setText(obj.optString("f_sender_name"));
            String source = obj.optString("f_timefield");
            times.setText(AppUtils.formatDateTime(source));


            // The avatar is loaded only when the URL is non-empty; otherwise the layout's default
            // image stays.
            if (!TextUtils.isEmpty(obj.optString("f_sender_avatar")))
                AppUtils.displayImage(activity, obj.optString("f_sender_avatar"), photourl, null, 0);

            ImageView newIcon = (ImageView) cell.findViewById(R.id.imageView_new_ico);
            // An f_read of 1 hides the new icon. Any other value leaves it visible, including a
            // missing field, since optInt then gives 0.
            if (obj.optInt("f_read") == 1) {
                newIcon.setVisibility(View.GONE);
            }

            return cell;
        }
    }
}//end class
