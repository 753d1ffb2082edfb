/*
 * Lists recommended apps fetched from the GetCommendImg query and opens the chosen app's address
 * with a view intent. initViews sets up the list and triggers the first load through onBeforeInit,
 * which pull to refresh reuses. LoadAppsTask builds its ApiClient on the UI thread and stores the
 * reply in a field during the background request. Back on the UI thread, it copies the info array
 * into the shared apps field that the adapter and the click handler read. Loading more is switched
 * off, so a single page is all the screen shows.
 */
package cn.taldabex.activity.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoreAppActivity extends BasicActivity implements XListView.IXListViewListener {

    private XListView listView;
    /**
     * Apps from the last reply that had an info array. It stays null until then, and a failed
     * later load keeps the previous array.
     */
    private JSONArray apps;

    @Override
    public void initViews() {
        initListView();
        onBeforeInit();
    }

    private void initListView() {
        listView = (XListView) this.activity.findViewById(R.id.more_app_xListView);
        // Only one page exists, so pull-up loading is turned off.
        listView.setPullLoadEnable(false);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // List positions are one ahead of the apps indexes, so position 1 opens the first
                // app.
                String url = apps.optJSONObject(i - 1).optString("f_url");
                Intent it = new Intent();
                it.setAction(Intent.ACTION_VIEW);
                it.setData(Uri.parse(url));
                startActivity(it);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.more_app_view;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar bar = new TopBar(activity);
        bar.setTitle("应用推荐");
        bar.hideEdit();
        return bar;
    }

    @Override
    public void onBeforeInit() {
        // Called both at startup and on each pull refresh; each call with a network starts a new
        // task.
        if (AppUtils.isNetworkAvailable(activity))
            new LoadAppsTask().execute(new String[] { "" });
        else
            AppUtils.showNetworkErrorTip(activity);
    }

    @Override
    public void onAfterInit() {

    }

    @Override
    public boolean needsSession() {
        return false;
    }

    // pull to refresh: same as the initial load
    @Override
    public void onRefresh() {
        onBeforeInit();
    }

    @Override
    public void onLoadMore() {

    }

    class ViewHolder {
        TextView title;
        TextView description;
        ImageView icon;
        ProgressBar progressBar;
    }

    private class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps.length();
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
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.tools_view_cell, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.tool_title);
                viewHolder.description = (TextView) view.findViewById(R.id.tool_description);
                viewHolder.icon = (ImageView) view.findViewById(R.id.tool_image);
                viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.waiting_bar);
                view.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) view.getTag();

            // Rows are recycled through the ViewHolder tag, so each call rewrites the title,
            // description and icon for position i.
            JSONObject app = apps.optJSONObject(i);
            viewHolder.title.setText(app.optString("f_title"));
            viewHolder.description.setText(app.optString("f_description"));
            AppUtils.displayImage(activity, app.optString("picurl"), viewHolder.icon, viewHolder.progressBar, 0);
            return view;
        }
    }

    class LoadAppsTask extends AsyncTask {
        LoadingDialog loadingDialog;
        JSONObject result;
        ApiClient apiClient;

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestApps((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = AppUtils.createLoadingDialog(activity);
            // Created here, before doInBackground runs, because requestApps uses it on the worker
            // thread.
            apiClient = new ApiClient(activity);
        }

        /**
         * Returns null and keeps the parsed reply in the result field. An exception leaves that
         * field null, since each task is new.
         */
        protected String requestApps(String... params) {
            MultipartEntity multipartEntity = apiClient.createEntity();
            try {
                multipartEntity.addPart("mobile_type", new StringBody("0", Charset.forName("UTF-8")));
                multipartEntity.addPart("client_type", new StringBody("1", Charset.forName("UTF-8")));
                result = apiClient.postQuery("GetCommendImg", multipartEntity);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            AppUtils.dismissLoadingDialog(loadingDialog);
            if (this.result != null)
                apps = this.result.optJSONArray("info");
            // After a successful load the list gets a fresh adapter, the refresh animation stops
            // and pull to refresh is switched off, so no further pull refresh is offered.
            if (apps != null) {
                listView.setAdapter(new AppListAdapter());
                listView.stopRefresh();
                listView.setPullRefreshEnable(false);
            }
        }
    }
}
