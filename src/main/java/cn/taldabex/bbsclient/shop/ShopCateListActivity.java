/*
 * Lists the goods of one category in a two-column grid, taking the category id and name from
 * intent extras that ShopActivity's category slots supply. Each load runs on a background
 * CateLoadTask that posts the page and category id to "getCateList". The result handler replaces,
 * appends or ends the list according to pageIndex, which onBeforeInit resets and onAfterInit
 * advances. Pull-to-refresh sets refreshing so that the handler stops the spinner, and taps open
 * trade SDK item or order pages.
 */
package cn.taldabex.bbsclient.shop;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.model.CateGoods;
import cn.taldabex.defineview.LogoutDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.RefreshRecyclerView;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.ClickableItemAdapter;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.HeaderFooterAdapter;
import cn.taldabex.framework.library.widget.RefreshRecyclerView.RecyclerViewHolder;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCateListActivity extends BasicActivity implements  View.OnClickListener {

    protected RefreshRecyclerView recyclerView;
    protected TextView titleView;

    protected ImageView backButton;
    protected ImageView exitLoginButton;
    protected ImageView myOrderButton;

    /**
     * Set by pull-to-refresh; every path that finishes or drops a first-page load clears it and
     * stops the spinner.
     */
    private boolean refreshing;
    /**
     * Page sent with each request; 0 is the first page, and the handler reads it again to choose
     * between replace and append.
     */
    private int pageIndex = 0;

    Gson gson;
    List<CateGoods> goodsList;
    private CateGoodsAdapter goodsAdapter;
    private AlibcShowParams showParams;
    private Map<String, String> tradeParams;

    /**
     * Both values come from the launching intent; cateName becomes the title, and cateId is sent
     * with every request.
     */
    String cateId;
    String cateName;

    @Override
    public int getLayoutId() {
        return R.layout.activity_shop_cate_list;
    }

    @Override
    public TopBar createTitleBar() {
        return null;
    }

    @Override
    public void initViews() {
        // The extras are read before findViews, because findViews puts cateName into the title
        // view.
        cateId = getIntent().getStringExtra("cate_id");
        cateName = getIntent().getStringExtra("cate_name");
        findViews();
        initRecyclerView();
        onBeforeInit();
    }

    private void findViews(){
        recyclerView = (RefreshRecyclerView) findViewById(R.id.recyclerview);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(cateName);
        backButton = (ImageView) findViewById(R.id.button_go_back);
        backButton.setOnClickListener(this);
        exitLoginButton = (ImageView) findViewById(R.id.exit_login_iv);
        exitLoginButton.setOnClickListener(this);
        myOrderButton = (ImageView) findViewById(R.id.my_order_iv);
        myOrderButton.setOnClickListener(this);
    }
    /**
     * 初始化数据
     */
    private void initRecyclerView() {

        // Show and trade parameters are built once and shared by every item click.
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
        goodsAdapter = new CateGoodsAdapter(this, null, true);
        //添加空试图
        View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
        goodsAdapter.setEmptyView(emptyView);
        //添加底部加载更多
        goodsAdapter.setLoadMoreLayout(R.layout.load_loading_layout);
        // Reaching the footer calls onAfterInit to fetch the next page.
        goodsAdapter.setLoadMoreListener(new HeaderFooterAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean loading) {
                onAfterInit();
            }
        });
        goodsAdapter.setItemClickListener(new ClickableItemAdapter.OnItemClickListener<CateGoods>() {
            @Override
            public void onItemClick(RecyclerViewHolder holder, CateGoods itemT, int position) {
                AlibcDetailPage page;
                // isEmpty covers null and ""; that value is passed unchanged, and any other id is
                // trimmed.
                if (TextUtils.isEmpty(itemT.getItemId())) {
                    page = new AlibcDetailPage(itemT.getItemId());
                } else {
                    page = new AlibcDetailPage(itemT.getItemId().trim());
                }
                AlibcTrade.show(activity, page, showParams, null, tradeParams, new ShopTradeCallback());

            }
        });
        // Two columns scrolling vertically.
        GridLayoutManager manager = new GridLayoutManager(this, 2); //类型
        manager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
    }

    @Override
    public void onBeforeInit() {
        // Any reload restarts at the first page.
        pageIndex = 0;
        if (AppUtils.isNetworkAvailable(activity)) {
            new CateLoadTask(false).execute("");
        } else {
            AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
            // With no network no task runs, so a pending refresh spinner is stopped here.
            if (refreshing) {
                refreshing = false;
                recyclerView.stopRefreshing();
            }
        }
    }

    @Override
    public void onAfterInit() {
        if (AppUtils.isNetworkAvailable(activity)) {
            // Incremented before the task starts, because doInBackground reads the field.
            pageIndex += 1;
            new CateLoadTask(true).execute("");
        } else {
            AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
        }
    }

    @Override
    public boolean needsSession() {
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
            // Opens the purchased-orders page with fresh show parameters and no trade parameters.
            AlibcMyOrdersPage myOrdersPage = new AlibcMyOrdersPage(0, true);
            AlibcTrade.show(activity, myOrdersPage, new AlibcShowParams(OpenType.Auto, false), null, null, new ShopTradeCallback());
        }
    }

    /**
     * 异步请求数据类
     */
    private class CateLoadTask extends AsyncTask<String, Integer, String> {

        /**
         * Filled by the POST in the background and left null on an exception; it is read by
         * handleResult on the UI thread.
         */
        JSONObject result;
        UserDataStore store;
        Boolean failed = false;
        private LoadingDialog loadingDialog;
        /**
         * True for later pages; those loads skip the loading dialog.
         */
        private boolean loadMore;


        public CateLoadTask(boolean loadMore) {
            this.loadMore = loadMore;
        }

        @Override
        protected void onPreExecute() {
            if (!loadMore) {
                loadingDialog = AppUtils.createLoadingDialog(activity);
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            ApiClient api = new ApiClient(activity);
            MultipartEntity raw = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            store = new UserDataStore(activity);
            try {
                // The form carries the page as text, e.g. "1" for the second page, plus the
                // category id from the intent.
                raw.addPart("page", new StringBody("" + pageIndex));
                raw.addPart("cate_id", new StringBody(cateId));
                result = api.post("getCateList",raw);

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
            // Always returns null; the outcome is carried by result and failed.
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
         * A null result shows an error; "error" 0, or a missing field since optInt defaults to 0,
         * counts as success; any other code shows the server's "msg". Each failure path stops a
         * pending refresh.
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
                        // Unlike the home response, goods_info is read from the top level of the
                        // response, not from under info.
                        goodsList = gson.fromJson( result.getJSONArray("goods_info").toString(),
                                new TypeToken<ArrayList<CateGoods>>() {
                                }.getType());
                        // Page 0 replaces the data, reattaches the adapter, stops the refresh and
                        // restores the loading footer. A later page appends its items, and an
                        // empty later page shows the end footer instead.
                        if (pageIndex == 0) {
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
                    AppUtils.showToast(ShopCateListActivity.this, result.optString("msg"));
                    if (refreshing) {
                        refreshing = false;
                        recyclerView.stopRefreshing();
                    }
                }
            }
        }

    }

    /**
     * 商品adapter
     */
    public class CateGoodsAdapter extends ClickableItemAdapter<CateGoods> {

        public CateGoodsAdapter(Context context, List<CateGoods> dataList, boolean loadMoreEnabled) {
            super(context, dataList, loadMoreEnabled);


        }

        @Override
        protected int getItemLayoutId() {
            // Grid cells use their own item layout, which has no sales count.
            return R.layout.activity_shop_cate_item;
        }

        @Override
        protected void convertItem(RecyclerViewHolder holder, CateGoods item, int position) {
            holder.setText(R.id.goods_name,item.getTitle());
            holder.setText(R.id.new_price_tv,"¥ "+item.getPrice());
            TextView oldPriceTv = (TextView) holder.findView(R.id.old_price_tv);
            oldPriceTv.setText("¥ "+item.getOldPrice());
            // setFlags replaces the paint's flag set with strike-through, crossing out the old
            // price.
            oldPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            ImageView goods_iv = (ImageView) holder.findView(R.id.goods_iv);
            // Passes R.drawable.bbs_default where the home list passes 0.
            AppUtils.displayImage(activity, item.getImageUrl(), goods_iv, null, R.drawable.bbs_default);
        }
    }
}
