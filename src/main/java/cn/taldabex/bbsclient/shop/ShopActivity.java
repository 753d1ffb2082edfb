/*
 * Shows a paged feed of goods under a header that holds an auto-scrolling banner and four category
 * shortcuts, and opens the trade SDK's item or order pages when they are tapped. initViews finds
 * the views, builds the adapter and requests page 0. A background HomeLoadTask posts the current
 * pageIndex to "getHomeList", and its UI-thread result handler replaces, appends or ends the list
 * depending on that same index. The refreshing flag links pull-to-refresh to the handler, which
 * stops the spinner, and firstLoad makes the banner get built from the first successful response
 * only.
 */
package cn.taldabex.bbsclient.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.model.HomeGoods;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LogoutDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.RefreshRecyclerView;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.ClickableItemAdapter;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.HeaderFooterAdapter;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.RecyclerViewHolder;
import cn.taldabex.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.taldabex.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;
import cn.taldabex.library.UserDataStore;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends BasicActivity implements  View.OnClickListener {

    /**
     * Pull-to-refresh list; it only receives goodsAdapter once the first page arrives in
     * handleResult.
     */
    protected RefreshRecyclerView recyclerView;

    //banner
    protected AutoScrollViewPager bannerPager;
    protected CirclePage circlePage;

    //category
    protected LinearLayout firstCateLayout;
    protected LinearLayout secondCateLayout;
    protected LinearLayout thirdCateLayout;
    protected LinearLayout fourCateLayout;
    protected ImageView firstCateIcon;
    protected TextView firstCateText;
    protected ImageView secondCateIcon;
    protected TextView secondCateText;
    protected ImageView thirdCateIcon;
    protected TextView thirdCateText;
    protected ImageView fourCateIcon;
    protected TextView fourCateText;

    protected ImageView backButton;
    protected ImageView exitLoginButton;
    protected ImageView myOrderButton;

    private JSONArray bannerItems;
    /**
     * Cleared by setupBanner, so banner data is read from the first successful response only and
     * later refreshes keep the same banner.
     */
    private boolean firstLoad = true;//第一次加载
    /**
     * Page sent with each request: onBeforeInit resets it to 0 and onAfterInit raises it before
     * starting a task. The task reads it again when the result arrives, and that value decides
     * between replacing and appending.
     */
    private int pageIndex = 0;

    /**
     * Inflated with no parent and added as the adapter's header, so the banner and category views
     * are looked up through it, not through the activity.
     */
    View headerView;
    private HomeGoodsAdapter goodsAdapter;
    private AlibcShowParams showParams;
    private Map<String, String> tradeParams;

    /**
     * Set by pull-to-refresh; each path that finishes or abandons a first-page load clears it and
     * stops the spinner, so the spinner does not stay visible.
     */
    private boolean refreshing;
    Gson gson;
    List<HomeGoods> goodsList;

    private ImagePagerAdapter bannerAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_shop;
    }

    @Override
    public TopBar createTitleBar() {
        return null;
    }

    @Override
    public void initViews() {
        // findViews must run first because initRecyclerView uses recyclerView and headerView;
        // onBeforeInit then starts the first load.
        findViews();
        initRecyclerView();
        onBeforeInit();
    }

    /**
     * 初始化
     */
    private void findViews(){
        recyclerView = (RefreshRecyclerView) findViewById(R.id.recyclerview);

        // Only the three top buttons come from the activity layout; the remaining lookups go
        // through this header view.
        headerView = LayoutInflater.from(this).inflate(R.layout.activity_shop_home_head_view, null);
        backButton = (ImageView) findViewById(R.id.button_go_back);
        backButton.setOnClickListener(this);
        exitLoginButton = (ImageView) findViewById(R.id.exit_login_iv);
        exitLoginButton.setOnClickListener(this);
        myOrderButton = (ImageView) findViewById(R.id.my_order_iv);
        myOrderButton.setOnClickListener(this);

        bannerPager = (AutoScrollViewPager) headerView.findViewById(R.id.index_viewpager);
        circlePage = (CirclePage) headerView.findViewById(R.id.indicator);

        firstCateLayout = (LinearLayout) headerView.findViewById(R.id.first_cate_linear);
        secondCateLayout = (LinearLayout) headerView.findViewById(R.id.second_cate_linear);
        thirdCateLayout = (LinearLayout) headerView.findViewById(R.id.thrid_cate_linear);
        fourCateLayout = (LinearLayout) headerView.findViewById(R.id.four_cate_linear);
        firstCateIcon = (ImageView) headerView.findViewById(R.id.first_cate_iv);
        firstCateText = (TextView) headerView.findViewById(R.id.first_cate_tv);
        secondCateIcon = (ImageView) headerView.findViewById(R.id.second_cate_iv);
        secondCateText = (TextView) headerView.findViewById(R.id.second_cate_tv);
        thirdCateIcon = (ImageView) headerView.findViewById(R.id.thrid_cate_iv);
        thirdCateText = (TextView) headerView.findViewById(R.id.thrid_cate_tv);
        fourCateIcon = (ImageView) headerView.findViewById(R.id.four_cate_iv);
        fourCateText = (TextView) headerView.findViewById(R.id.four_cate_tv);

    }


    /**
     * 初始化数据
     */
    private void initRecyclerView() {

        // Show and trade parameters are built once and reused by every item click.
        showParams = new AlibcShowParams(OpenType.Auto, false);
        tradeParams = new HashMap<>();
        tradeParams.put("isv_code", "appisvcode");
        tradeParams.put("alibaba", "阿里巴巴"); //自定义taokeParams

        gson= new Gson();

        recyclerView.setOnRefreshListener(new RefreshRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                onBeforeInit();
            }
        });

        //商品适配器
        goodsAdapter = new HomeGoodsAdapter(this, null, true);
        //添加空试图
        View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
        goodsAdapter.setEmptyView(emptyView);
        //添加底部加载更多
        goodsAdapter.setLoadMoreLayout(R.layout.load_loading_layout);
        // Reaching the footer calls onAfterInit, which moves on to the next page.
        goodsAdapter.setLoadMoreListener(new HeaderFooterAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean loading) {
                onAfterInit();
            }
        });
        goodsAdapter.setItemClickListener(new ClickableItemAdapter.OnItemClickListener<HomeGoods>() {
            @Override
            public void onItemClick(RecyclerViewHolder holder, HomeGoods itemT, int position) {
                AlibcDetailPage page;
                // isEmpty is true for null and "", and that value is passed unchanged; any other
                // id is trimmed first, e.g. " 123 " becomes "123".
                if (TextUtils.isEmpty(itemT.getItemId())) {
                    page = new AlibcDetailPage(itemT.getItemId());
                } else {
                    page = new AlibcDetailPage(itemT.getItemId().trim());
                }
                AlibcTrade.show(activity, page, showParams, null, tradeParams, new ShopTradeCallback());

            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        //添加头部分类
        goodsAdapter.addHeaderView(headerView);
    }

    @Override
    public void onBeforeInit() {
        // Any reload starts again from the first page.
        pageIndex = 0;
        if (AppUtils.isNetworkAvailable(activity)) {
            new HomeLoadTask(false).execute("");
        } else {
            AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
            // With no network no task runs, so the spinner of a pending refresh has to be stopped
            // here.
            if (refreshing) {
                refreshing = false;
                recyclerView.stopRefreshing();
            }
        }
    }

    @Override
    public void onAfterInit() {
        if (AppUtils.isNetworkAvailable(activity)) {
            // Incremented before the task starts, because doInBackground reads the field rather
            // than a parameter.
            pageIndex += 1;
            new HomeLoadTask(true).execute("");
        } else {
            AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
        }
    }

    @Override
    public boolean needsSession() {
        // The shop pages open without a logged-in session.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_go_back) {//返回按钮
            activity.finish();
        } else if (v.getId() == R.id.exit_login_iv) {//注销淘宝账号
            new LogoutDialog(activity).setTitle("注销淘宝账号").setContent("您是否要注销当前页面已登录的淘宝账号?")
                    .setGoodText("确定").setRefuseText("取消").
                    show();
        } else if (v.getId() == R.id.my_order_iv) {//跳转到淘宝已购订单
            // Opens the purchased-orders page through the trade SDK with fresh show parameters and
            // no trade parameters.
            AlibcMyOrdersPage myOrdersPage = new AlibcMyOrdersPage(0, true);
            AlibcTrade.show(activity, myOrdersPage, new AlibcShowParams(OpenType.Auto, false), null, null, new ShopTradeCallback());
        }
    }

    /**
     * 异步请求数据类
     */
    private class HomeLoadTask extends AsyncTask<String, Integer, String> {

        /**
         * Filled by the POST in the background; it stays null if an exception is thrown, and it is
         * read on the UI thread by handleResult.
         */
        JSONObject result;
        UserDataStore store;
        /**
         * Set when the request throws; handleResult then shows an error toast.
         */
        Boolean failed = false;
        private LoadingDialog loadingDialog;
        private boolean loadMore;

        /**
         * True for pages after the first; such loads skip the blocking loading dialog and rely on
         * the list footer.
         */
        public HomeLoadTask(boolean loadMore) {
            this.loadMore = loadMore;
        }

        @Override
        protected void onPreExecute() {
            if (!loadMore) {
                // The dialog is created on the UI thread before the background work starts.
                loadingDialog = AppUtils.createLoadingDialog(activity);
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            ApiClient api = new ApiClient(activity);
            // The request body is a multipart form with one "page" field holding the index as
            // text, e.g. pageIndex 2 is sent as "2".
            MultipartEntity raw = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            store = new UserDataStore(activity);
            try {
                raw.addPart("page", new StringBody("" + pageIndex));
                result = api.post("getHomeList",raw);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                failed = true;
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            // The return value is always null; the outcome travels through the result and failed
            // fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String page) {
            handleResult(page);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * A null result shows an error; "error" 0 means success, and optInt also yields 0 when the
         * field is missing; any other code shows the server's "msg" text. Each failure path stops
         * a pending refresh.
         */
        protected void handleResult(String page) {
            AppUtils.dismissLoadingDialog(loadingDialog);
            if (failed) {
                AppUtils.showToast(activity, "获取数据错误");
            }
            AppUtils.dismissLoadingDialog(loadingDialog);
            if (result == null) {
                AppUtils.showToast(activity, "获取数据错误");
                if (refreshing) {
                    refreshing = false;
                    recyclerView.stopRefreshing();
                }
            } else {
                int error = result.optInt("error");
                if (error == 0) {
                    try {
                        // Banner items come from info.commend, are saved as JSON text through
                        // UserDataStore, and are handed to setupBanner, which clears firstLoad.
                        if(firstLoad){
                            bannerItems = new JSONArray();
                            bannerItems = result.getJSONObject("info").getJSONArray("commend");
                            store.putString(bannerItems.toString(), "newflashIndex");
                            setupBanner();
                        }
                        // The TypeToken carries the generic list type, which a plain class literal
                        // cannot express for Gson.
                        goodsList = gson.fromJson( result.getJSONObject("info").getJSONArray("goods_info").toString(),
                                new TypeToken<ArrayList<HomeGoods>>() {
                                }.getType());
                        // Page 0 rebinds the categories, replaces the data, reattaches the adapter
                        // and restores the loading footer that a previous end of data may have
                        // replaced. A later page appends its items, and an empty later page swaps
                        // in the end footer.
                        if (pageIndex == 0) {
                            loadCategories(result);
                            goodsAdapter.setData(goodsList);
                            recyclerView.setAdapter(goodsAdapter);
                            if (refreshing) {
                                refreshing = false;
                                recyclerView.stopRefreshing();
                            }
                            goodsAdapter.setLoadMoreLayout(R.layout.load_loading_layout);
                        } else if (pageIndex != 0 && goodsList.size() != 0) {
                            goodsAdapter.appendData(goodsList);
                        } else if (pageIndex != 0 && goodsList.size() == 0) {
                            goodsAdapter.setFooterLayout(R.layout.load_end_layout);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    AppUtils.showToast(ShopActivity.this, result.optString("msg"));
                    if (refreshing) {
                        refreshing = false;
                        recyclerView.stopRefreshing();
                    }
                }
            }
        }

    }

    /**
     * 加载上部分类
     * @param result
     * @throws JSONException
     */
    private void loadCategories(JSONObject result) throws JSONException {
        // Only the first four entries of info.cate are bound, each to its fixed slot; further
        // entries are ignored, and slots without an entry keep their layout defaults.
        JSONArray cateList = result.getJSONObject("info").getJSONArray("cate");
        for (int i = 0; i < cateList.length(); i++) {
            JSONObject category = cateList.optJSONObject(i);
            if(i==0){
                bindCategory(category,firstCateLayout,firstCateText,firstCateIcon);
            }else if(i==1){
                bindCategory(category,secondCateLayout,secondCateText,secondCateIcon);
            }else if(i==2){
                bindCategory(category,thirdCateLayout,thirdCateText,thirdCateIcon);
            }else if(i==3){
                bindCategory(category,fourCateLayout,fourCateText,fourCateIcon);
            }
        }
    }

    /**
     * Clicking a slot opens ShopCateListActivity with "cate_id" and "cate_name" extras, which that
     * activity reads in initViews. optString gives "" for a missing key.
     */
    private void bindCategory(final JSONObject category,LinearLayout cateLayout,TextView cateText,ImageView cateIcon) {
        cateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("cate_id",category.optString("id"));
                intent.putExtra("cate_name",category.optString("cate_name"));
                intent.setClass(activity, ShopCateListActivity.class);
                activity.startActivity(intent);
            }
        });
        AppUtils.displayImage(activity, category.optString("cate_img"), cateIcon, null, 0);
        cateText.setText(category.optString("cate_name"));
    }

    /**
     * 设置轮播图
     */
    public void setupBanner()
    {
        // Cleared first so later responses do not rebuild the banner.
        firstLoad = false;
        bannerAdapter = new ImagePagerAdapter(this, true, bannerItems);
        bannerPager.setAdapter(bannerAdapter);
        // The indicator gets one dot per banner item, e.g. three dots for three items.
        circlePage.setCount(bannerItems.length());

        // Cycling is enabled, so pager positions can grow beyond the item count; the listener maps
        // them back.
        bannerPager.setCycle(true);
        bannerPager.setInterval(5000); // 自动滚动的间隔，单位ms
        bannerPager.startAutoScroll(); // 开始轮播
        bannerPager.setOnPageChangeListener(new MyOnPageChangeListener());// 设定页面变化监听器
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Auto-scroll is resumed here and stopped in onPause, so the banner does not scroll while
        // the activity is hidden.
        bannerPager.startAutoScroll();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        bannerPager.stopAutoScroll();
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageSelected(int position) {
            // The guard keeps the modulo below from dividing by zero when the banner is empty.
            if(bannerItems.length() == 0){
                circlePage.setCurrentPage(0);
            }else{
                // Maps a cycled pager position to its dot, e.g. with 3 items position 7 gives 7 %
                // 3 = 1.
                int selectIndex = position % bannerItems.length();
                circlePage.setCurrentPage(selectIndex);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    }

    /**
     * 商品adapter
     */
    public class HomeGoodsAdapter extends ClickableItemAdapter<HomeGoods> {

        public HomeGoodsAdapter(Context context, List<HomeGoods> dataList, boolean loadMoreEnabled) {
            super(context, dataList, loadMoreEnabled);


        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.activity_shop_home_item;
        }

        @Override
        protected void convertItem(RecyclerViewHolder holder, HomeGoods item, int position) {
            holder.setText(R.id.goods_name,item.getTitle());
            // Prices get a "¥ " prefix; the sales count is followed by "人已购" (people bought).
            holder.setText(R.id.new_price_tv,"¥ "+item.getPrice());
            holder.setText(R.id.sales_num_tv,item.getSalesNum()+"人已购");
            TextView oldPriceTv = (TextView) holder.findView(R.id.old_price_tv);
            oldPriceTv.setText("¥ "+item.getOldPrice());
            // setFlags replaces the paint's whole flag set with strike-through, which crosses out
            // the old price.
            oldPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            ImageView goods_iv = (ImageView) holder.findView(R.id.goods_iv);
            AppUtils.displayImage(activity, item.getImageUrl(), goods_iv, null, 0);
        }
    }


}
