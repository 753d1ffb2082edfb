/*
 * Runs the forum client's home screen: a pull-to-refresh XListView with no rows of its own, whose
 * single header holds a banner pager, an ad image and six embedded section lists. initViews builds
 * the list and banner views, then calls onBeforeInit, which starts a LoadHomeTask unless a load
 * began within the last 5 seconds. The task fetches category data, which it stores in
 * UserDataStore, and then the index content off the UI thread. Back on the UI thread it fills the
 * banner, the ad and six JsonListAdapters from the "module" array. Adapters are created on the
 * first load, and later loads only swap their data.
 */
package cn.taldabex.activity.bbs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.SystemOutDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.taldabex.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.taldabex.framework.library.widget.autoscrollviewpager.ImagePagerAdapter;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also acts as the XListView listener, registered in initHomeList.
 */
public class BBSActivity extends BasicActivity implements XListView.IXListViewListener {
    private XListView xListView;
    private View headerView;
    private ListView motherList;
    private ListView readList;
    private ListView liveList;
    private ListView activityList;
    private ListView resList;
    private ListView webList;

    private AutoScrollViewPager flashPager;
    private CirclePage flashIndicator;
    private JSONArray flashData;
    FlashPagerAdapter flashAdapter;

    /**
     * Stays true until setupBanner runs, and decides whether a non-empty banner array builds a new
     * adapter or is pushed into the existing one.
     */
    private boolean firstLoad = true;
    /**
     * Start time in milliseconds of the last load that ran. It starts at 0, so the first
     * onBeforeInit always passes the 5-second check.
     */
    private Long lastLoadTime = 0L;

    private JsonListAdapter motherAdapter;
    private JsonListAdapter readAdapter;
    private JsonListAdapter liveAdapter;
    private JsonListAdapter activityAdapter;
    private JsonListAdapter resAdapter;
    private JsonListAdapter webAdapter;

    /**
     * Replaced by the response's "module" array on each successful load. Indexes 0 to 5 feed the
     * mother, read, live, activity, res and web lists, in that order.
     */
    private JSONArray moduleData = new JSONArray();


    @Override
    public void initViews() {

        initHomeList();
        initFlashView();

        // Runs last because the load path calls xListView.stopRefresh and fills the header lists,
        // so initHomeList must already have found them.
        onBeforeInit();


    }

    private void initFlashView() {
        flashPager = (AutoScrollViewPager) activity.findViewById(R.id.index_viewpager);
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The banner height is 3/8 of the screen width, so a 1080 px wide screen gives a 405 px
        // tall pager.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth * 3 / 8);
        flashPager.setLayoutParams(lp);

        flashIndicator = (CirclePage) activity.findViewById(R.id.indicator);
    }

    private void initHomeList() {
        xListView = (XListView) activity.findViewById(R.id.home_xlistview);
        xListView.setPullLoadEnable(false);
        xListView.setDividerHeight(0);

        // The header is inflated without a parent. The ad image and all six section lists live
        // inside it, so later lookups go through headerView rather than the activity.
        headerView = LayoutInflater.from(activity).inflate(R.layout.activity_home, null);
        xListView.addHeaderView(headerView);
        xListView.setXListViewListener(this);
        xListView.setAdapter(null);

        motherList = (ListView) headerView.findViewById(R.id.motherList);
        readList = (ListView) headerView.findViewById(R.id.readList);
        liveList = (ListView) headerView.findViewById(R.id.liveList);
        activityList = (ListView) headerView.findViewById(R.id.ActList);
        resList = (ListView) headerView.findViewById(R.id.resList);
        webList = (ListView) headerView.findViewById(R.id.webList);
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_home_main;
    }

    @Override
    public TopBar createTitleBar() {
        TopBar topbar = new TopBar(activity);
        topbar.hideBack();
        topbar.showSearch();
        topbar.showSignIn();

        topbar.setTitle("宝宝地带");
        return topbar;
    }

    @Override
    public void onBeforeInit() {
        if (AppUtils.isNetworkAvailable(activity)) {
            // Reloads within 5 seconds of the last one only end the refresh
            if (System.currentTimeMillis() - lastLoadTime > 5000) {
                lastLoadTime = System.currentTimeMillis();
                // The time is stamped before the task starts, so a second trigger 3 seconds later
                // only stops the refresh indicator. The empty-string argument reaches requestData,
                // which never reads it.
                new LoadHomeTask().execute(new String[]{""});
            } else {
                xListView.stopRefresh();
            }
        } else {
            AppUtils.showNetworkErrorTip(activity);
        }
    }

    @Override
    public void onAfterInit() {

    }

    /**
     * Called for the first non-empty banner load and clears firstLoad, so later loads go through
     * refreshFlash instead. Cycling uses a 5000 ms interval. Auto-scroll and the indicator start
     * only with two or more entries, so a single image stays still.
     */
    public void setupBanner() {
        firstLoad = false;
        flashAdapter = new FlashPagerAdapter(activity, true, flashData);
        flashPager.setAdapter(flashAdapter);
        flashIndicator.setCount(flashData.length());
        flashPager.setCycle(true);
        flashPager.setInterval(5000);
        if (flashData.length() > 1) {
            flashPager.startAutoScroll();
            flashIndicator.setVisibility(View.VISIBLE);
        }
        flashPager.setOnPageChangeListener(new MyOnPageChangeListener());

    }

    /**
     * Shows the header ad image and loads its picture from "f_picurl". A click sends "f_from" and
     * "f_art_id" to handleLinkClick, the same pair of fields the banner items use.
     */
    public void showAd(final JSONObject ad) {
        ImageView image = (ImageView) headerView.findViewById(R.id.adImg);
        image.setVisibility(View.VISIBLE);
        AppUtils.displayImage(
                activity, ad.optString("f_picurl"), image, null, 0);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.handleLinkClick(activity, ad.optString("f_from"), ad.optString("f_art_id"));
            }
        });
    }


    /**
     * FlashPagerAdapter keeps its own data and count besides what setData receives, and its
     * getView and toRealPosition read those copies. Both must be updated here, or the modulo would
     * still use the old length.
     */
    private void refreshFlash(JSONArray arr) {
        flashAdapter.setData(arr);
        flashAdapter.data = arr;
        flashAdapter.count = arr.length();
        flashAdapter.notifyDataSetChanged();
    }

    /**
     * doInBackground only delegates to requestData, and onPostExecute to onDataLoaded. The JSON
     * fields are written on the background thread and read on the UI thread afterwards. Each load
     * creates a new task, so homeData starts out null every time.
     */
    private class LoadHomeTask extends AsyncTask {
        JSONObject homeData;

        JSONObject topData;
        JSONObject childData;
        JSONObject categoryData;
        LoadingDialog loadingDialog;

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestData((String[]) objects);
        }


        @Override
        protected void onPostExecute(Object o) {
            onDataLoaded((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts. onDataLoaded dismisses it whether or not
            // the load succeeded.
            loadingDialog = AppUtils.createLoadingDialog(activity);
        }


        /**
         * Requests GetTopicCategory first and stores its "top" and "childs" objects under the same
         * keys, then posts GetTopicIndexContent with the entity from createEntity. If any step
         * throws, the exception is only printed and homeData stays null if it was not yet set,
         * which onDataLoaded treats as nothing to show. The method always returns null, so the
         * result string passed on is never used.
         */
        protected String requestData(String... params) {
            ApiClient apiClient = new ApiClient(activity);
            MultipartEntity entity = apiClient.createEntity();
            try {
                categoryData = apiClient.request("GetTopicCategory", null);
                topData = categoryData.getJSONObject("top");
                childData = categoryData.getJSONObject("childs");
                UserDataStore dataStore = new UserDataStore(activity);
                dataStore.putJsonObject(topData, "top");
                dataStore.putJsonObject(childData, "childs");
                homeData = apiClient.requestWithEntity("GetTopicIndexContent", entity);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;

        }

        /**
         * The refresh indicator and the dialog are cleared first, so they end even when the load
         * failed. A nonzero "error" shows the server's "msg" in a toast and leaves every view as
         * it was.
         */
        protected void onDataLoaded(String result) {
            super.onPostExecute(result);
            xListView.stopRefresh();
            AppUtils.dismissLoadingDialog(loadingDialog);
            if (homeData != null) {
                if (homeData.optInt("error") != 0) {
                    AppUtils.showToast(activity, homeData.optString("msg"));
                } else {
                    moduleData = homeData.optJSONArray("module");
                    flashData = homeData.optJSONArray("flash");
                    JSONObject adverObj = homeData.optJSONObject("adment");
                    if (adverObj != null) {
                        showAd(adverObj);
                    }

                    // The pager is hidden when "flash" is missing or empty. In that case the block
                    // below leaves the adapter alone, so its old entries stay behind the hidden
                    // pager.
                    if (flashData == null || flashData.length() == 0) {
                        flashPager.setVisibility(View.GONE);
                    } else {
                        flashPager.setVisibility(View.VISIBLE);
                    }

                    if (flashData != null && flashData.length() > 0) {
                        if (firstLoad) {
                            setupBanner();
                        } else {
                            refreshFlash(flashData);
                        }
                    }

                    // All six lists get their adapters together, so a null adapter on motherList
                    // marks the first successful load for every section.
                    if (motherList.getAdapter() == null) {
                        motherAdapter = new JsonListAdapter(moduleData.optJSONArray(0));
                        readAdapter = new JsonListAdapter(moduleData.optJSONArray(1));
                        liveAdapter = new JsonListAdapter(moduleData.optJSONArray(2));
                        activityAdapter = new JsonListAdapter(moduleData.optJSONArray(3));
                        resAdapter = new JsonListAdapter(moduleData.optJSONArray(4));
                        webAdapter = new JsonListAdapter(moduleData.optJSONArray(5));

                        motherList.setAdapter(motherAdapter);
                        readList.setAdapter(readAdapter);
                        liveList.setAdapter(liveAdapter);
                        activityList.setAdapter(activityAdapter);
                        resList.setAdapter(resAdapter);
                        webList.setAdapter(webAdapter);

                    } else {
                        // Later loads replace each adapter's array and notify, keeping the adapter
                        // instances and list positions instead of building new ones.
                        motherAdapter.data = moduleData.optJSONArray(0);
                        readAdapter.data = moduleData.optJSONArray(1);
                        liveAdapter.data = moduleData.optJSONArray(2);
                        activityAdapter.data = moduleData.optJSONArray(3);
                        resAdapter.data = moduleData.optJSONArray(4);
                        webAdapter.data = moduleData.optJSONArray(5);
                        motherAdapter.notifyDataSetChanged();
                        readAdapter.notifyDataSetChanged();
                        liveAdapter.notifyDataSetChanged();
                        activityAdapter.notifyDataSetChanged();
                        resAdapter.notifyDataSetChanged();
                        webAdapter.notifyDataSetChanged();
                    }

                    // Runs after the adapters hold the new arrays, on both the first and later
                    // loads.
                    AppUtils.setListViewHeight(motherList);
                    AppUtils.setListViewHeight(readList);
                    AppUtils.setListViewHeight(liveList);
                    AppUtils.setListViewHeight(activityList);
                    AppUtils.setListViewHeight(resList);
                    AppUtils.setListViewHeight(webList);
                }

            }
        }

    }

    @Override
    public boolean needsSession() {
        return false;
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            // A cycling pager can report positions beyond the entry count. With 3 entries,
            // position 7 maps to indicator page 1.
            i %= flashData.length();
            flashIndicator.setCurrentPage(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }


    /**
     * Keeps its own data, loop and count fields separate from the superclass, and every position
     * lookup below uses these copies.
     */
    class FlashPagerAdapter extends ImagePagerAdapter {
        private JSONArray data;
        private Activity activity;
        private boolean loop;
        private int count;
        private int screenWidth;

        public FlashPagerAdapter(Activity activity, boolean loop, JSONArray data) {
            super(activity, loop, data);
            this.screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            this.data = data;
            this.activity = activity;
            this.loop = loop;
            this.count = data.length();
        }

        /**
         * With loop on, a position is wrapped into the entry range, so position 9 with 4 entries
         * gives entry 1. Without loop, it is returned unchanged.
         */
        private int toRealPosition(int position) {
            if (loop) {
                return position % count;
            }
            return position;
        }


        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            final FlashItemHolder holder;

            // A new item view starts with its image at 3/8 of the screen width, the same as the
            // pager, until a loaded picture resizes it.
            if (view == null) {
                holder = new FlashItemHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.flash_view_item, null);

                holder.image = (ImageView) view.findViewById(R.id.adv_image);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth * 3 / 8);
                holder.image.setLayoutParams(lp);
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.waiting_bar);
                view.setTag(holder);

            } else {
                holder = (FlashItemHolder) view.getTag();
            }
            // The listener is set on every bind, not only on inflate, because a recycled view may
            // last have shown another entry.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String link = data.optJSONObject(toRealPosition(position)).optString("f_from");
                    AppUtils.handleLinkClick(activity, link, "" + data.optJSONObject(toRealPosition(position)).optString("f_art_id"));
                }
            });

            // The URL must be longer than one character. Otherwise the default_long drawable is
            // shown and nothing is loaded.
            if (data.optJSONObject(toRealPosition(position)).optString("f_picurl").length() > 1) {
                ImageLoader.getInstance().displayImage(data.optJSONObject(toRealPosition(position)).optString("f_picurl"), holder.image, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // The height follows the picture's aspect ratio at full screen width: a
                        // 640x240 image on a 1080 px screen gives a rate of 0.375 and a height of
                        // 405. A zero result keeps the earlier layout and leaves the progress bar
                        // visible.
                        double rate = ((double) holder.image.getDrawable().getMinimumHeight()) / holder.image.getDrawable().getMinimumWidth();
                        int height = (int) (rate * screenWidth);
                        if (height != 0) {
                            RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                            holder.image.setLayoutParams(linearParams);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        if (holder.progressBar != null) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                holder.image.setImageResource(R.drawable.default_long);
            }
            return view;
        }
    }


    private class FlashItemHolder {
        ImageView image;
        ProgressBar progressBar;
    }

    /**
     * Binds one row per element of the given JSONArray, with getCount reading the array's length.
     * getItem and getItemId return fixed values, and each row handles its own click.
     */
    private class JsonListAdapter extends BaseAdapter {
        private JSONArray data;

        public JsonListAdapter(JSONArray data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.length();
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
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ListItemHolder holder;
            if (view == null) {
                holder = new ListItemHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.home_list_mother, null);
                holder.icon = (ImageView) view.findViewById(R.id.list_img);
                holder.title = (TextView) view.findViewById(R.id.list_title);
                holder.pingCount = (TextView) view.findViewById(R.id.list_ping);
                holder.readCount = (TextView) view.findViewById(R.id.list_read);
                holder.todayCount = (TextView) view.findViewById(R.id.list_today);
                holder.content = (TextView) view.findViewById(R.id.list_content);
                view.setTag(holder);

            } else {
                holder = (ListItemHolder) view.getTag();
            }


            final JSONObject item = data.optJSONObject(i);

            holder.title.setText(item.optString("f_description"));
            String content = item.optString("f_rule");
            // Rule text longer than 18 characters is cut to its first 17 plus "...". A
            // 20-character rule therefore shows 17 characters and the ellipsis.
            if (content.length() > 18) {
                content = content.substring(0, 17) + "...";
            }
            holder.content.setText(content);
            holder.pingCount.setText(" " + item.optString("f_reviews"));
            holder.readCount.setText(" " + item.optString("f_threads"));
            holder.todayCount.setText(item.optString("f_todayreviews"));
            AppUtils.displayImage(
                    activity, item.optString("f_picurl"), holder.icon, null, 0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens BBSListActivity with "fid" as a string built from "f_id" and "pid" as
                    // an int from "f_parent_id".
                    Intent it = new Intent();
                    it.putExtra("fid", "" + item.optInt("f_id"));
                    it.putExtra("pid", item.optInt("f_parent_id"));
                    it.setClass(activity, BBSListActivity.class);
                    activity.startActivity(it);
                }
            });
            return view;
        }

    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation instead of closing the screen. "退出" kills the process, "最小化"
        // sends the user to the launcher and leaves this activity running, and cancel does
        // nothing.
        SystemOutDialog dialog = new SystemOutDialog(activity, "是否退出?", "最小化", "退出", "取消",
                new SystemOutDialog.SystemOutCallback() {
                    @Override
                    public void onOut() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onSmall() {
                        // Launching the home screen with NEW_TASK moves the app to the background
                        // without finishing this activity.
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                });
        dialog.show();
    }

    /**
     * Caches one row's views through setTag, so recycled rows skip the findViewById lookups.
     */
    class ListItemHolder {
        ImageView icon;
        TextView title;
        TextView readCount;
        TextView pingCount;
        TextView todayCount;
        TextView content;
    }

}
