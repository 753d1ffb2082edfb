/*
 * Shows a paged list of activity entries in a fragment, fetched from the GetActivityInfo query.
 * Pull gestures on the XListView call onRefresh or onLoadMore, which set the zero-based page field
 * and start a LoadListTask. The task posts the page number and stores the parsed reply in the
 * shared data field; then, on the UI thread, it replaces or extends the items array that
 * ItemAdapter reads. An optional adment object in the reply is shown once, as a clickable image
 * header above the list.
 */
package cn.taldabex.activity.rec;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XXHDFragment extends Fragment implements XListView.IXListViewListener {
    /**
     * Latest parsed reply. The background request writes it and handleResult reads it afterwards;
     * it is null when the request failed.
     */
    private JSONObject data;
    private XListView listView;
    private JSONArray items = new JSONArray();
    /**
     * Zero-based page index sent as the p parameter; 0 means the list is rebuilt rather than
     * extended.
     */
    private int page;
    /**
     * Page count from the last successful reply. It defaults to 1, so load-more is refused until
     * the server reports more pages.
     */
    private int totalPage = 1;
    private ItemAdapter adapter;
    boolean adShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rec_fragment_mrjc, null);
        listView = (XListView) view.findViewById(R.id.MRJC_listview);
        listView.setDividerHeight(0);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        // Starts the first load as soon as the list exists, using the same path as a pull to
        // refresh.
        onRefresh();
        return view;
    }

    // pull to refresh: reload from the first page
    @Override
    public void onRefresh() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            page = 0;
            new LoadListTask().execute("");
        }
        else {
            // Ends the pull animation here because no task will run to end it.
            listView.stopRefresh();
            AppUtils.showNetworkErrorTip(getActivity());
        }
    }

    // pull up: load the next page if there is one
    @Override
    public void onLoadMore() {
        // With totalPage 3, pages 0 and 1 may advance; at page 2, 2 + 1 < 3 fails and only the
        // toast is shown.
        if (page + 1 < totalPage) {
            page++;
            new LoadListTask().execute("");
        }
        else {
            AppUtils.showToast(getActivity(), "已经是最后一页了");
        }
    }

    private class LoadListTask extends AsyncTask {
        LoadingDialog loadingDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = AppUtils.createLoadingDialog(getActivity());
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return requestInfo();
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

        /**
         * Runs on the background thread. It returns null and hands its result over through the
         * data field, which is reset first so that a failed request leaves null instead of the
         * previous reply.
         */
        protected String requestInfo(String... params) {
            ApiClient apiClient = new ApiClient(getActivity());
            MultipartEntity multipartEntity = apiClient.createEntity();
            data = null;
            try {
                multipartEntity.addPart("online", new StringBody("0", Charset.forName("UTF-8")));
                multipartEntity.addPart("p", new StringBody("" + XXHDFragment.this.page, Charset.forName("UTF-8")));
                data = apiClient.postQuery("GetActivityInfo", multipartEntity);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            listView.stopRefresh();
            listView.stopLoadMore();
            // A null reply only closes the dialog; the list keeps what it already shows.
            if (data == null)
                AppUtils.dismissLoadingDialog(loadingDialog);
            else if (data.optInt("error") != 0) {
                AppUtils.dismissLoadingDialog(loadingDialog);
                AppUtils.showToast(getActivity(), data.optString("msg"));
            }
            else { // success
                // Set before the page split, so onLoadMore bounds the next request by the latest
                // reply.
                totalPage = data.optInt("totalpage", 1);
                if (page == 0) { // new list
                    JSONArray newItems = data.optJSONArray("info");
                    // With no info array on the first page, the old items stay and the adapter is
                    // not touched.
                    if (newItems == null) {
                        AppUtils.dismissLoadingDialog(loadingDialog);
                        return;
                    }
                    items = newItems;
                }
                else {
                    JSONArray info = data.optJSONArray("info");
                    // Appends after the existing entries: with 20 items and 10 new ones, the new
                    // ones go to indexes 20 to 29.
                    int startIndex = items.length();
                    for (int i = 0; info != null && i < info.length(); i++) {
                        try {
                            items.put(startIndex + i, info.get(i));
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // after get data
                if (adapter == null) {
                    // The adapter is created once, on the first success. Later loads only notify
                    // it, because it reads the items field directly.
                    adapter = new ItemAdapter();
                    listView.setAdapter(adapter);
                }
                else {
                    adapter.notifyDataSetChanged();
                }
                JSONObject ad = data.optJSONObject("adment");
                if (ad != null) {
                    showAdHeader(ad);
                }
                else {
                    adShown = false;
                }
                AppUtils.dismissLoadingDialog(loadingDialog);
            }
        }

    }

    /**
     * Binds each entry of items to a row. getItem and getItemId return placeholders, so the click
     * handling is attached to each row view in getView instead.
     */
    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.length();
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
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.xxhd_list_item, null);
                holder.image = (ImageView) view.findViewById(R.id.img);
                holder.button = (ImageView) view.findViewById(R.id.imgbtn);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.days = (TextView) view.findViewById(R.id.days);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            // The click listener captures this row's item, so a recycled row is rebound to its
            // current entry on each call.
            final JSONObject item = items.optJSONObject(i);
            holder.title.setText(item.optString("f_title", ""));
            AppUtils.displayImage(getActivity(), item.optString("f_img"), holder.image, null, 1);
            holder.days.setText("" + item.optInt("f_show_num"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.handleLinkClick(getActivity(), item.optString("f_from"), item.optInt("f_topic_id") + "");
                }
            });
            return view;
        }
    }

    /**
     * Adds the ad image as a header only while the list has exactly one header. After the first
     * add the count is two, so later replies carrying an ad change nothing.
     */
    public void showAdHeader(final JSONObject ad) {
        if (listView.getHeaderViewsCount() == 1) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.adment_view, null);
            ImageView adImg = (ImageView) view.findViewById(R.id.adImg);
            AppUtils.displayImage(getActivity(), ad.optString("f_picurl"), adImg, null, 0);
            adImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.handleLinkClick(getActivity(), ad.optString("f_from"), ad.optString("f_art_id"));
                }
            });
            listView.addHeaderView(view);
        }
    }

    class ViewHolder {
        ImageView image;
        ImageView button;
        TextView title;
        TextView days;
    }
}
