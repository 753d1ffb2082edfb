/*
 * Shows a paged, pull-to-refresh list of forum topics: the signed-in user's own posts, or another
 * user's topics when the argument bundle carries a "userid". inflateView builds the layout and
 * calls initListView, which sets up the XListView and starts the first loadTopics. The refresh and
 * load-more callbacks change the shared page counter and call loadTopics again. Each loadTopics
 * call posts the stored session fields and the page number on a background thread, then on the UI
 * thread merges the returned items into the shared topics array and calls updateList, which
 * creates TopicAdapter or tells it to redraw.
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
import android.text.SpannableString;
import android.text.Spanned;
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

/**
 * The lint suppression covers the non-default constructor below; the no-argument constructor is
 * still kept for the framework.
 */
@SuppressLint("ValidFragment")
public class UserOtherTopicOfPublished extends Fragment {

    private Activity activity;
    private LayoutInflater inflater;
    private Bundle args;
    /**
     * Zero-based page index sent to the server; 0 also tells onPostExecute to start a fresh topics
     * array.
     */
    private int page = 0;
    /**
     * Set on every inflateView and cleared the first time the empty-content image is shown, so
     * that image is shown at most once per inflated view.
     */
    private boolean isFirstLoad;
    /**
     * Page count taken from the response's "total" on each successful load; starts at 1 so the
     * first load-more check has a value.
     */
    private int totalPages = 1;
    /**
     * Holds the topics of every page loaded so far; TopicAdapter reads it directly by position.
     */
    private JSONArray topics;
    private XListView listView;
    private View rootView;
    private TopicAdapter adapter;
    /**
     * Time of the last accepted refresh, used by onRefresh to ignore pulls that come less than 5
     * seconds later.
     */
    private long lastRefreshTime;
    private LinearLayout waitingLayout;
    /**
     * Formatted text of the previous refresh time; onRefresh puts it on the list header before
     * storing the new time.
     */
    private String refreshTimeText;

    /**
     * Used when the framework recreates the fragment; the args field then stays null and
     * onCreateView reads the bundle through getArguments.
     */
    public UserOtherTopicOfPublished() {
    }

    /**
     * Keeps the bundle both in the args field and through setArguments, so getArguments in
     * onCreateView returns the same bundle.
     */
    public UserOtherTopicOfPublished(LayoutInflater inflater, Activity activity, Bundle args) {
        this.args = args;
        this.inflater = inflater;
        this.activity = activity;
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes the framework's current activity and arguments, so the view is built the same way
        // whichever constructor was used.
        return inflateView(inflater, getActivity(), getArguments());
    }

    /**
     * Must run before initListView and loadTopics, which look up views in rootView and write into
     * waitingLayout.
     */
    public View inflateView(LayoutInflater inflater, Activity activity, Bundle args) {
        this.isFirstLoad = true;
        this.rootView = inflater.inflate(R.layout.user_topic_listview, null);
        this.waitingLayout = (LinearLayout) rootView.findViewById(R.id.waiting_layout);
        this.activity = activity;
        this.inflater = inflater;
        initListView(args);
        return rootView;
    }

    public void initListView(final Bundle args) {
        this.listView = (XListView) rootView.findViewById(R.id.lv_topic_dynmic);
        this.listView.setDividerHeight(0);
        this.listView.setPullLoadEnable(true);
        this.listView.setPullRefreshEnable(true);
        // Counts setup as a refresh, so a pull within 5 seconds of opening the list is ignored.
        this.lastRefreshTime = System.currentTimeMillis();
        this.refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
        this.listView.setRefreshTime(refreshTimeText);
        // Starts the first load before the listeners below are set; this is harmless because
        // onPostExecute runs on the UI thread only after this method returns.
        loadTopics(args);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the id from TopicAdapter.getItemId, which equals the adapter position, as
                // the index into topics; a negative or out-of-range id makes optJSONObject return
                // null, so the click does nothing.
                JSONObject topic = topics.optJSONObject((int) id);
                if (topic != null) {
                    Intent intent = new Intent();
                    // The topic id is passed as a string extra; a missing f_id gives "0".
                    intent.putExtra("aid", "" + topic.optInt("f_id"));
                    intent.setClass(activity, BBSWebInfoActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        this.listView.setXListViewListener(new XListView.OnXListViewListener() {

            @Override
            public void onRefresh() {

                // Throttle: with the last refresh at t=0, a pull at 3 s only stops the spinner,
                // while a pull at 6 s reloads page 0.
                if (System.currentTimeMillis() - lastRefreshTime < 5 * 1000) {
                    listView.stopRefresh();
                } else {
                    // The header shows the time of the previous refresh; only after that are the
                    // timestamp and its text moved to now.
                    listView.setRefreshTime(refreshTimeText);
                    lastRefreshTime = System.currentTimeMillis();
                    refreshTimeText = AppUtils.formatFullDate(lastRefreshTime);
                    page = 0;
                    // The args field is set only by the three-argument constructor; when it is
                    // null, loadTopics requests GetMyPosts.
                    loadTopics(UserOtherTopicOfPublished.this.args);
                }
            }

            @Override
            public void onLoadMore() {

                // page is zero-based and totalPages is a count, so with total 3 a load-more from
                // page 2 gives 3 >= 3 and shows the last-page dialog instead of loading.
                if (page + 1 >= totalPages) {
                    new AlertDialog.Builder(activity).setMessage("已经达到最后一页").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.cancel();
                        }
                    }).show();
                    listView.stopLoadMore();
                } else if (AppUtils.isNetworkAvailable(activity)) {
                    // Increments before loading so the request carries the new page; with no
                    // network nothing is requested.
                    page = page + 1;
                    loadTopics(UserOtherTopicOfPublished.this.args);
                }
            }
        });
    }

    /**
     * Each call starts a new AsyncTask; the request and its handling read and write the fragment's
     * page, totalPages and topics fields.
     */
    public void loadTopics(final Bundle args) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            private JSONObject response;
            private JSONArray list;
            private LoadingDialog loadingDialog;

            @Override
            protected void onPreExecute() {
                // The loading dialog is created before the background work and dismissed first
                // thing in onPostExecute.
                loadingDialog = AppUtils.createLoadingDialog(activity);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Skips the request once the page is past the total, e.g. page 3 with total 3
                // gives 4 > 3; page 0 is always requested. A skipped request leaves response null,
                // so onPostExecute takes the failure branch.
                if (page + 1 > totalPages && page != 0)
                    return null;

                ApiClient client = new ApiClient(activity);

                try {
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // The local variable has the same name as its class; the getString calls below
                    // go to this instance.
                    UserDataStore UserDataStore = new UserDataStore(activity);

                    entity.addPart("userid", new StringBody(UserDataStore.getString("uid")));
                    entity.addPart("sid", new StringBody(UserDataStore.getString("sid")));
                    entity.addPart("code", new StringBody(UserDataStore.getString("code")));
                    entity.addPart("btime", new StringBody(UserDataStore.getString("btime")));
                    entity.addPart("page", new StringBody(page + ""));

                    // A "userid" in the bundle selects GetTopicByStrangerId with that id as
                    // "strangid"; otherwise GetMyPosts is called with the session uid, added as
                    // "userid" a second time.
                    if (args != null && args.getString("userid") != null) {
                        entity.addPart("strangid", new StringBody(args.getString("userid")));
                        response = client.postEntity("GetTopicByStrangerId", entity);
                    } else {
                        entity.addPart("userid", new StringBody(UserDataStore.getString("uid")));
                        response = client.postEntity("GetMyPosts", entity);
                    }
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
            protected void onPostExecute(Void result) {
                AppUtils.dismissLoadingDialog(loadingDialog);

                // With no response, both list indicators are stopped and a failure dialog is
                // shown; topics is left as it was.
                if (response == null) {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    waitingLayout.setVisibility(View.GONE);
                    AppUtils.showMessageDialog(activity, "加载失败");
                    return;
                }

                try {
                    // "error" 0 means success; any other value shows the server's "msg" in a
                    // dialog.
                    if (response.optInt("error") == 0) {
                        response.toString();
                        totalPages = response.optInt("total");
                        // The array key depends on the endpoint: "topic" for the user's own posts,
                        // "list" for another user's topics.
                        if (args == null || args.getString("userid") == null) {
                            list = response.optJSONArray("topic");
                        } else {
                            list = response.optJSONArray("list");
                        }
                        // Page 0 replaces the array, so a refresh or a delete reload drops the
                        // items loaded before.
                        if (page == 0) {
                            topics = new JSONArray();
                        }
                        // An empty page stops both indicators and returns early without calling
                        // updateList; the existing adapter is still told to redraw.
                        if (list == null || list.length() < 1) {
                            UserOtherTopicOfPublished.this.listView.stopRefresh();
                            UserOtherTopicOfPublished.this.listView.stopLoadMore();

                            // Shows the empty-content image only on the first load, and only when
                            // topics is null or holds at most one item.
                            if (topics == null || (topics != null && topics.length() <= 1)) {
                                if (isFirstLoad) {
                                    rootView.findViewById(R.id.iv_empty_content).setVisibility(View.VISIBLE);
                                    isFirstLoad = false;
                                }
                            }

                            waitingLayout.setVisibility(View.INVISIBLE);
                            // Hides the list itself when no topics have been collected.
                            if (topics == null || topics.length() < 1) {
                                listView.setVisibility(View.INVISIBLE);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return;
                        }

                        // Appends the new items in server order after those already held; an entry
                        // that fails to read is logged and skipped.
                        for (int i = 0; i < list.length(); i++) {
                            try {
                                topics.put(list.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        updateList();

                    } else {
                        AppUtils.showMessageDialog(activity, response.optString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after success or a server error; the empty-page path instead makes the
                // layout INVISIBLE before returning.
                waitingLayout.setVisibility(View.GONE);
            }
        };
        task.execute();
    }

    /**
     * Creates and attaches the adapter only on page 0 when none exists yet; every other call
     * reuses it and only notifies it, since topics already holds the new items.
     */
    public void updateList() {
        UserOtherTopicOfPublished.this.listView.stopRefresh();
        UserOtherTopicOfPublished.this.listView.stopLoadMore();

        if (page == 0 && adapter == null) {
            adapter = new TopicAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds each entry of topics to a row; getCount relies on topics being non-null, which holds
     * because the adapter is created only after topics is filled.
     */
    class TopicAdapter extends BaseAdapter {

        private View view;

        @Override
        public int getCount() {
            return topics.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the topic; rows read the JSON from topics
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, which the item click listener uses as its index into
            // topics.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Inflates a row and caches its child views in a ViewHolder tag only for new rows;
            // recycled rows reuse the cached views.
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.user_topic_published_item, null);
                holder.titleView = (TextView) view.findViewById(R.id.tv_topic_published);
                holder.replyNumView = (TextView) view.findViewById(R.id.tv_replynum_topic);
                holder.areaView = (TextView) view.findViewById(R.id.tv_area_topic);
                holder.timeView = (TextView) view.findViewById(R.id.tv_timestonow_topic);
                holder.viewsView = (TextView) view.findViewById(R.id.tv_looks);
                holder.menuLayout = (LinearLayout) view.findViewById(R.id.topic_menu);
                holder.editView = (ImageView) view.findViewById(R.id.topic_edit);
                holder.deleteView = (ImageView) view.findViewById(R.id.topic_del);
                holder.menuImage = (ImageView) view.findViewById(R.id.tv_topic_menuImg);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // setData
            final JSONObject item = topics.optJSONObject(position);
            // The three flag fields are passed as strings and parsed as integers in
            // setTitleWithTags.
            setTitleWithTags(item.optString("f_title"), holder.titleView, item.optString("f_digest"), item.optString("f_help"), item.optString("f_attachment"));
            holder.areaView.setText(item.optString("f_typename"));
            holder.replyNumView.setText(" " + item.optString("f_reviews"));
            // f_timefield is read as a long; a missing value gives 0.
            holder.timeView.setText(AppUtils.formatTimeAgo(item.optLong("f_timefield")));
            holder.viewsView.setText(item.optString("f_views"));

            // The menu toggle is hidden again each time any row is bound, whatever the item holds.
            holder.menuImage.setVisibility(View.GONE);

            holder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Switches the icon and the visibility of the edit/delete menu; setting the
                    // layout params again asks the view to lay itself out anew.
                    if (holder.menuLayout.getVisibility() == View.GONE) {
                        holder.menuImage.setImageResource(R.drawable.topic_show_poite);
                        holder.menuLayout.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = view.getLayoutParams();

                        // 设置布局参数
                        view.setLayoutParams(params);
                    } else {
                        holder.menuImage.setImageResource(R.drawable.topic_hide_poite);
                        holder.menuLayout.setVisibility(View.GONE);
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        view.setLayoutParams(params);
                    }
                }
            });

            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete request is sent from the onCancel callback; onConfirm has an
                    // empty body.
                    new ConfirmVariantDialog(activity, "提示", "确定要删除该帖吗？", "确定", "取消", true, new ConfirmVariantDialog.ConfirmVariantListener() {

                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void onCancel() {
                            holder.menuImage.setImageResource(R.drawable.topic_hide_poite);
                            holder.menuLayout.setVisibility(View.GONE);
                            // Deletes by the item's f_id with the type string as written; on
                            // success the list reloads from page 0.
                            new DeleteTask(activity, "topic ", item.optString("f_id"), new DeleteTask.DeleteListener() {

                                @Override
                                public void onSuccess(String msg) {
                                    AppUtils.showToast(activity, msg);
                                    page = 0;
                                    // Here args is the fragment's field, since getView has no
                                    // parameter of that name.
                                    loadTopics(args);
                                }

                                @Override
                                public void onFailure(String msg) {
                                    AppUtils.showToast(activity, msg);
                                }
                            }).execute();
                        }
                    }).show();
                }
            });

            holder.editView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The edit action only shows a message dialog with fixed text.
                    AppUtils.showMessageDialog(activity, "edit");
                }
            });
            return view;
        }
    }

    /**
     * Appends a placeholder word for each flag above zero, then covers each word, but not its
     * leading space, with an icon span. Example: title "Hi", attachment "2", digest "1", help "0"
     * gives "Hi f_attachment f_digest"; " f_digest" begins at index 15, so the digest icon spans
     * 16 to 24. Each flag must be a decimal integer string, or parseInt throws
     * NumberFormatException.
     */
    private void setTitleWithTags(String title, TextView textView, String digest, String help, String attachment) {

        StringBuilder sb = new StringBuilder(title);

        Drawable classicDrawable = activity.getResources().getDrawable(R.drawable.bbs_list_ico_classic_doubledx);
        // ImageSpan draws a drawable within its bounds, so each icon is given its intrinsic size;
        // without bounds the icons would draw at zero size.
        classicDrawable.setBounds(0, 0, classicDrawable.getIntrinsicWidth(), classicDrawable.getIntrinsicHeight());
        Drawable zdDrawable = activity.getResources().getDrawable(R.drawable.bbs_list_ico_zd_doubledx);
        zdDrawable.setBounds(0, 0, zdDrawable.getIntrinsicWidth(), zdDrawable.getIntrinsicHeight());
        Drawable picDrawable = activity.getResources().getDrawable(R.drawable.bbs_list_ico_pic_doubledx);
        picDrawable.setBounds(0, 0, picDrawable.getIntrinsicWidth(), picDrawable.getIntrinsicHeight());

        if (Integer.parseInt(attachment) > 0) {
            sb.append(" f_attachment");
        }

        if (Integer.parseInt(digest) > 0) {
            sb.append(" f_digest");
        }

        if (Integer.parseInt(help) > 0) {
            sb.append(" f_help");
        }

        // The spans are placed on a SpannableString copy of the built text, so the placeholder
        // words stay in the text and the icons are drawn over them.
        SpannableString sb2 = new SpannableString(sb);

        if (Integer.parseInt(digest) > 0) {
            sb2.setSpan(new ImageSpan(classicDrawable, ImageSpan.ALIGN_BASELINE), sb.indexOf(" f_digest") + 1, sb.indexOf(" f_digest") + new String(" f_digest").length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (Integer.parseInt(help) > 0) {

            sb2.setSpan(new ImageSpan(zdDrawable, ImageSpan.ALIGN_BASELINE), sb.indexOf(" f_help") + 1, sb.indexOf(" f_help") + new String(" f_help").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (Integer.parseInt(attachment) > 0) {

            sb2.setSpan(new ImageSpan(picDrawable, ImageSpan.ALIGN_BASELINE), sb.indexOf(" f_attachment") + 1, sb.indexOf(" f_attachment") + new String(" f_attachment").length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(sb2);
    }

    /**
     * Holds the looked-up child views of one row; it is stored as the row's tag so recycled rows
     * skip findViewById.
     */
    class ViewHolder {
        TextView titleView;
        TextView replyNumView;
        TextView areaView;
        TextView timeView;
        TextView viewsView;
        ImageView menuImage;
        LinearLayout menuLayout;
        ImageView editView;
        ImageView deleteView;
    }

}
