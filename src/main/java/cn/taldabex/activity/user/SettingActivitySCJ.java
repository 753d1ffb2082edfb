/*
 * Shows the user's favorites, identified by ids kept in UserDataStore, as a paged list; it opens
 * an entry on tap and deletes entries from a per-row menu. onCreate wires up the list and starts
 * the first load. loadFavorites runs LoadFavoritesTask, which posts the stored credentials and the
 * page index to GetFavorite, then either replaces or extends the shared favorites array and
 * switches between the list and an empty image. FavoriteAdapter binds the rows and keeps each
 * row's source and article id in its view holder for the click handler. A successful
 * DeleteFavoriteTask resets to page 0 and reloads the whole list.
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.activity.checkgoto.AdvActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.ConfirmVariantDialog;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivitySCJ extends BasicActivity {
    private UserDataStore userData;
    /**
     * Zero-based; 0 means the next reply replaces the list.
     */
    private int page=0;//第几页
    /**
     * Page count from the reply's total field. It is 0 until the first successful load, so
     * load-more is refused until then.
     */
    private int totalPages;
    private XListView listView;
    private ApiClient apiClient;
    private ImageView emptyView;//收藏为0时显示的背景图片
    private JSONArray favorites;
    private FavoriteAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userData = new UserDataStore(activity);
        apiClient = new ApiClient(activity);

        listView = (XListView) findViewById(R.id.scj_listView);
        listView.setDividerHeight(0);
        emptyView = (ImageView) findViewById(R.id.ifNoCollect);
        // The first load starts before the pull listener is set; pulls are blocked anyway while a
        // task runs.
        loadFavorites();
        listView.setXListViewListener(new XListView.IXListViewListener() {
            // pull to refresh
            @Override
            public void onRefresh() {
                page = 0;
                loadFavorites();
            }

            // pull up to load the next page
            @Override
            public void onLoadMore() {
                // With totalPages 2, page 0 may advance to 1. At page 1 the load-more spinner is
                // stopped here, because no task will stop it.
                if (page + 1 < totalPages) {
                    page++;
                    loadFavorites();
                } else {
                    listView.stopLoadMore();
                    AppUtils.showToast(SettingActivitySCJ.this.activity, "已经是最后一页了");
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Relies on the tag set in getView: from and artId were copied from this row's
                // item when the row was last bound.
                FavoriteViewHolder holder = (FavoriteViewHolder) view.getTag();
                // Entries from source H open in AdvActivity, with the article id formatted into a
                // fixed page address. Every other source goes to the shared link handler.
                if (holder.from.equals("H")) {
                    Intent intent = new Intent();
                    intent.putExtra("url", String.format("http://mobile.site.example/huiben/book/%s.shtml", holder.artId));
                    intent.setClass(activity, AdvActivity.class);
                    activity.startActivity(intent);
                }
                else
                    AppUtils.handleLinkClick(activity, holder.from, holder.artId);
            }
        });
    }

    @Override
    public void initViews() {

    }

    @Override
    public void onBeforeInit() {

    }

    @Override
    public void onAfterInit() {

    }

    @Override
    public TopBar createTitleBar() {
        TopBar topBar = new TopBar(this.activity);
        topBar.hideEdit();
        topBar.setTitle("我的收藏");
        return topBar;
    }

    @Override
    public int getLayoutId() {
        return R.layout.more_scj;
    }

    @Override
    public boolean needsSession() {
        return false;
    }

    private void loadFavorites(){
        if (AppUtils.isNetworkAvailable(activity)){
            new LoadFavoritesTask().execute(new String[] { "" });
        }
        else
            AppUtils.showToast(activity, "请检查您的网络~");
    }

    /**
     * Called only for page 0 results. A null or empty array hides the list and shows the empty
     * image; otherwise the adapter is created once and afterwards only notified.
     */
    private void refreshList() {
        if (favorites == null || favorites.length() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            if (adapter == null) {
                adapter = new FavoriteAdapter(activity);
                listView.setAdapter(adapter);
            }
            else
                adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    class LoadFavoritesTask extends AsyncTask {

        private LoadingDialog loadingDialog;
        JSONObject result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = AppUtils.createLoadingDialog(activity);
            // Pull gestures are off while a request runs, so refresh and load-more cannot start
            // overlapping tasks; handleFavorites turns them back on.
            listView.setPullLoadEnable(false);
            listView.setPullRefreshEnable(false);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestFavorites((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleFavorites((String) o);
        }

        /**
         * Builds its own entity instead of using ApiClient.createEntity, and returns null; the
         * parsed reply goes to the result field.
         */
        protected String requestFavorites(String... params)
        {
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                multipartEntity.addPart("userid" , new StringBody(userData.getString("uid") + ""));
                multipartEntity.addPart("code" , new StringBody(userData.getString("code") + ""));
                multipartEntity.addPart("btime" , new StringBody(userData.getString("btime") + ""));
                multipartEntity.addPart("sid" , new StringBody(userData.getString("sid") + ""));
                multipartEntity.addPart("page", new StringBody(page + ""));
                result = apiClient.postUserQuery("GetFavorite", multipartEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleFavorites(String result) {
            super.onPostExecute(result);
            // A null or empty reply skips straight to the cleanup below, leaving the list as it
            // was.
            if (this.result == null || this.result.length() == 0) {}
            else {
                if (this.result.optInt("error") == 0) {
                    if (page == 0) { // new list
                        favorites = this.result.optJSONArray("info");
                        // Only the first page sets totalPages, so later pages are bounded by that
                        // first count.
                        totalPages = this.result.optInt(
                                "total");
                        refreshList();
                    }
                    else {
                        JSONArray array = this.result.optJSONArray("info");
                        // Appends at the end: with 15 favorites and 5 new entries, the new ones go
                        // to indexes 15 to 19. refreshList is not called here, so the empty view
                        // is not checked again.
                        int startIndex = favorites.length();
                        for (int i = 0; i < array.length(); i++)
                            try {
                                favorites.put(startIndex + i, array.get(i));
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    AppUtils.showMessageDialog(activity, this.result.optString("msg"));
            }
            // Runs for every outcome, so the spinners stop, pulls are re-enabled and the dialog
            // closes even after a failure.
            listView.stopLoadMore();
            listView.stopRefresh();
            listView.setPullLoadEnable(true);
            listView.setPullRefreshEnable(true);
            AppUtils.dismissLoadingDialog(loadingDialog);
        }

    }

    class FavoriteAdapter extends BaseAdapter {

        private Activity activity;

        /**
         * Keeps the activity passed in, for inflating rows and showing dialogs.
         */
        public FavoriteAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return favorites.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final FavoriteViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.knowledge_view_cell, null);
                viewHolder = new FavoriteViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.knowledge_title);
                viewHolder.menuLayout = (LinearLayout) view.findViewById(R.id.topic_menu);
                viewHolder.editIcon = (ImageView) view.findViewById(R.id.topic_edit);
                viewHolder.deleteIcon = (ImageView) view.findViewById(R.id.topic_del);
                viewHolder.expandIcon = (ImageView) view.findViewById(R.id.tv_topic_menuImg);
                view.setTag(viewHolder);
            }
            else
                viewHolder = (FavoriteViewHolder) view.getTag();
            final JSONObject item = favorites.optJSONObject(i);
            viewHolder.title.setText(item.optString("f_title"));
            // Stored on the holder so the list's item click handler can read them from the view
            // tag.
            viewHolder.from = item.optString("f_from");
            viewHolder.artId = item.optString("f_art_id");
            // Toggles the row's edit and delete menu and swaps the arrow icon to match. The
            // listener is set again on each bind, so it refers to this holder.
            viewHolder.expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.menuLayout.getVisibility() == View.GONE) {
                        viewHolder.expandIcon.setImageResource(R.drawable.topic_show_poite);
                        viewHolder.menuLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.expandIcon.setImageResource(R.drawable.topic_hide_poite);
                        viewHolder.menuLayout.setVisibility(View.GONE);
                    }
                }
            });
            viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmVariantDialog dialog = new ConfirmVariantDialog(activity, "提示", "删除此收藏？", "确定", "取消", true, new ConfirmVariantDialog.ConfirmVariantListener() {
                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onCancel() {
                            // Collapses the menu before the delete request starts, then passes the
                            // item's f_id as the task's only parameter.
                            viewHolder.expandIcon.setImageResource(R.drawable.topic_hide_poite);
                            viewHolder.menuLayout.setVisibility(View.GONE);
                            new DeleteFavoriteTask().execute(new String[] { item.optString("f_id") });
                        }
                    });
                    dialog.show();
                }
            });
            viewHolder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showMessageDialog(activity, "edit");
                }
            });
            return view;
        }

    }

    class DeleteFavoriteTask extends AsyncTask {

        private JSONObject result;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = AppUtils.createLoadingDialog(activity);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return deleteFavorite((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleDelete((Void)o);
        }

        /**
         * Builds its entity through ApiClient.createEntity and posts with postAction; params[0] is
         * the favorite id. Returns null and keeps the reply in the result field.
         */
        protected Void deleteFavorite(String... params) {
            ApiClient apiClient = new ApiClient(activity);
            MultipartEntity multipartEntity = apiClient.createEntity();
            UserDataStore userDataStore = new UserDataStore(activity);
            try {
                multipartEntity.addPart("userid", new StringBody(userDataStore.getString("uid")));
                multipartEntity.addPart("sid" , new StringBody(userDataStore.getString("sid")));
                multipartEntity.addPart("code" , new StringBody(userDataStore.getString("code")));
                multipartEntity.addPart("btime" , new StringBody(userDataStore.getString("btime")));
                multipartEntity.addPart("id" , new StringBody(params[0]));
                result = apiClient.postAction("FavoriteDeleteById", multipartEntity);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleDelete(Void voyd) {
            super.onPostExecute(voyd);
            AppUtils.dismissLoadingDialog(loadingDialog);
            // A missing error field defaults to 1 and counts as a failure. Success shows the
            // server message, resets to page 0 and reloads, which replaces the whole list. A null
            // reply shows nothing.
            if (result != null)
                if (result.optInt("error", 1) != 0)
                    AppUtils.showMessageDialog(activity, result.optString("msg"));
                else {
                    AppUtils.showToast(activity, result.optString("msg"));
                    page = 0;
                    loadFavorites();
                }
        }

    }

    /**
     * Besides the row views, it carries from and artId, the data the item click handler needs.
     */
    class FavoriteViewHolder {
        TextView title;
        String from;
        String artId;
        LinearLayout menuLayout;
        ImageView expandIcon;
        ImageView editIcon;
        ImageView deleteIcon;
    }

}
