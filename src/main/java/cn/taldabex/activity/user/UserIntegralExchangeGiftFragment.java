/*
 * Shows the exchangeable gifts as a paged, pull-to-refresh list that lays two gifts side by side
 * in each row. Page requests go to the "GetGiftList" service through JsonRequestTask, each tagged
 * with one of three request indices. onIndexedResult uses that index to decide whether the
 * returned "list" replaces the adapter's array (initial load, refresh) or is merged with it (load
 * more). currentPage and totalPages are shared by the list listener and the result handler and
 * decide whether another page may be requested. GiftAdapter reads the shared JSONArray and the
 * fragment's inflater, and each gift cell opens UserIntegralGiftDetailActivity with that gift's
 * "f_id".
 */
package cn.taldabex.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.activity.network.JsonRequestTask;
import cn.taldabex.bbsclient.R;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.AppUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIntegralExchangeGiftFragment extends Fragment implements JsonRequestTask.IndexedCallback {

    /**
     * Request indices handed to JsonRequestTask and echoed back to onIndexedResult, so a reply can
     * tell whether it answers the first load, a pull-down refresh or a load-more.
     */
    private static final int LOAD_GIFTS_INITIAL_CALLBACK = 200;
    private static final int LOAD_GIFTS_REFRESH_CALLBACK = 201;
    private static final int LOAD_GIFTS_LOADMORE_CALLBACK = 202;
    private XListView giftListView;
    private GiftAdapter adapter;
    /**
     * Page count from the "total" field of the last initial or refresh reply. While it is still 0,
     * load-more treats the list as already at its end, since 0 + 1 >= 0.
     */
    private int totalPages = 0;
    /**
     * Zero-based index of the last page requested. Refresh resets it to 0, and load-more advances
     * it before sending.
     */
    private int currentPage = 0;
    /**
     * GiftAdapter inflates its rows with this inflater, so it must be set before the adapter is
     * attached.
     */
    private LayoutInflater inflater;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.user_fragment_exchangegift, null);
        giftListView = (XListView) v.findViewById(R.id.xlistview);

        giftListView.setPullLoadEnable(true);
        giftListView.setPullRefreshEnable(true);
        giftListView.setXListViewListener(new XListView.OnXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh always restarts from page 0, and its reply replaces the adapter's whole
                // array instead of adding to it.
                currentPage = 0;
                loadGifts(currentPage, LOAD_GIFTS_REFRESH_CALLBACK);
            }

            @Override
            public void onLoadMore() {
                // Pages are zero-based, so with totalPages 3 the last valid page is 2. At
                // currentPage 2 the check 3 >= 3 shows the last-page dialog instead of requesting
                // page 3.
                if (currentPage + 1 >= totalPages) {
                    new AlertDialog.Builder(
                            getActivity()).setMessage("已经达到最后一页")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();

                    // No request is sent on this path, so onIndexedResult will never stop the
                    // load-more indicator; it is stopped here instead.
                    giftListView.stopLoadMore();
                } else {
                    // Without a network nothing is sent and currentPage stays unchanged.
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        currentPage++;
                        loadGifts(currentPage, LOAD_GIFTS_LOADMORE_CALLBACK);
                    }
                }
            }
        });

        adapter = new GiftAdapter();

        giftListView.setAdapter(adapter);
        // The first request goes out as soon as the view is built, for page 0 with the initial
        // index; currentPage already starts at 0.
        loadGifts(0, LOAD_GIFTS_INITIAL_CALLBACK);


        return v;
    }

    /**
     * Posts the zero-based page number as a multipart form field. The reply arrives later in
     * onIndexedResult, carrying the given callback index.
     */
    private void loadGifts(int page, int callback) {
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            entity.addPart("page", new StringBody(page + ""));
        } catch (UnsupportedEncodingException e) {
            // If the part cannot be encoded, the request is still sent, only without a page field.
            e.printStackTrace();
        }

        JsonRequestTask task = new JsonRequestTask(getActivity(), "GetGiftList", entity, callback);
        task.withMode(1);
        task.withPageCallback(this);

        task.execute();
    }

    /**
     * Sizes an image view as a square whose side is half the screen width, with zero left, right
     * and top margins. On a 1080-pixel-wide screen that gives 540 by 540.
     */
    private static void setHalfScreenSize(Activity activity, ImageView v) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = activity.getResources().getDisplayMetrics();

        int screenWidth = dm.widthPixels;// 获取屏幕分辨率宽度
        int screenHeight = dm.heightPixels;
        float margin = 0;
        float interval = 30;
        // With margin 0 the subtraction is 30 × 0, so the width is exactly screenWidth / 2 in
        // integer division; 1081 pixels gives 540.
        int width = (int) (screenWidth / 2 - interval * margin);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        int left = (int) margin;
        int right = (int) margin;
        int top = (int) margin;
        params.leftMargin = left;
        params.rightMargin = right;
        params.topMargin = top;
        v.setLayoutParams(params);

    }

    @Override
    public void onIndexedResult(JSONObject result, int requestIndex) {
        // Both indicators are stopped for every reply, whichever request it answers, before the
        // error field is examined.
        giftListView.stopLoadMore();
        giftListView.stopRefresh();

        int error = result.optInt("error");
        // An error value of 1 only shows the server's "msg"; the list, currentPage and totalPages
        // are left as they were.
        if (error == 1) {
            AppUtils.showToast(getActivity(), result.optString("msg"));
        }else {
            JSONArray giftArray;
            switch (requestIndex) {
                case LOAD_GIFTS_REFRESH_CALLBACK:
                    // Refresh and initial replies are handled identically: totalPages comes from
                    // "total" and "list" replaces the adapter's array. An error value other than 0
                    // or 1 leaves everything unchanged.
                    if (error == 0) {
                        totalPages = result.optInt("total");
                        giftArray = result.optJSONArray("list");
                        // optJSONArray yields null when "list" is missing. The adapter accepts
                        // that and then reports zero rows.
                        adapter.setItems(giftArray);
                        adapter.notifyDataSetChanged();
                    }
                    break;


                case LOAD_GIFTS_INITIAL_CALLBACK:
                    if (error == 0) {
                        totalPages = result.optInt("total");
                        giftArray = result.optJSONArray("list");
                        adapter.setItems(giftArray);
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case LOAD_GIFTS_LOADMORE_CALLBACK:
                    // Load-more replies are not checked for error 0, so whatever "list" holds is
                    // merged, and totalPages is not updated here.
                    giftArray = result.optJSONArray("list");

                    // The array returned by AppUtils.mergeJsonArrays becomes the adapter's only
                    // backing array.
                    JSONArray mergedItems = AppUtils.mergeJsonArrays(adapter.getItems(), giftArray);

                    adapter.setItems(mergedItems);
                    adapter.notifyDataSetChanged();

                    break;
            }
        }


    }

    /**
     * Caches the views of one row so recycled rows skip findViewById. Fields without the 2 suffix
     * belong to the left gift; those with it belong to the right gift.
     */
    class ViewHolder {

        ImageView imgGift;
        TextView tvName;
        TextView tvIntegral;
        TextView tvFlower;
        TextView tvStorage;

        /**
         * rowContainer is hidden on a single-gift last row and shown again on full rows.
         * bottomLine marks the final row of the list.
         */
        View rowContainer;
        View leftContainer;
        View rightContainer;

        ImageView imgGift2;
        TextView tvName2;
        TextView tvIntegral2;
        TextView tvFlower2;
        TextView tvStorage2;

        View bottomLine;
    }

    private class GiftAdapter extends BaseAdapter {
        /**
         * Shared backing array of gifts, shown two per row. setItems replaces it as a whole rather
         * than editing it in place.
         */
        private JSONArray items = new JSONArray();

        /**
         * Swaps the reference only, so callers must follow with notifyDataSetChanged, as
         * onIndexedResult does.
         */
        public void setItems(JSONArray arrays) {
            items = arrays;
        }

        public JSONArray getItems() {
            return items;
        }

        @Override
        public int getCount() {
            if (items == null || items.length() == 0)
                return 0;
            else {
                // The row count is the gift count divided by two, rounded up: 5 gifts give 5 / 2 +
                // 5 % 2 = 2 + 1 = 3 rows, and 4 gifts give 2.
                return items.length() / 2 + items.length() % 2;
            }
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row position p shows item 2p on the left and item 2p + 1 on the right.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.item_exchange_gift, null);

                holder.rowContainer = convertView.findViewById(R.id.rl_2);
                holder.leftContainer = convertView.findViewById(R.id.rl_left);
                holder.rightContainer = convertView.findViewById(R.id.rl_right);

                holder.imgGift = (ImageView) convertView.findViewById(R.id.img_gift);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvIntegral = (TextView) convertView.findViewById(R.id.tv_integral);
                holder.tvFlower = (TextView) convertView.findViewById(R.id.tv_flower);
                holder.tvStorage = (TextView) convertView.findViewById(R.id.tv_storage);

                holder.imgGift2 = (ImageView) convertView.findViewById(R.id.img_gift2);
                holder.tvName2 = (TextView) convertView.findViewById(R.id.tv_name2);
                holder.tvIntegral2 = (TextView) convertView.findViewById(R.id.tv_integral2);
                holder.tvFlower2 = (TextView) convertView.findViewById(R.id.tv_flower2);
                holder.tvStorage2 = (TextView) convertView.findViewById(R.id.tv_storage2);

                holder.bottomLine = convertView.findViewById(R.id.bottomline);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // the last row holds a single gift when the count is odd
            if (items.length()%2 != 0 && items.length() <= position*2+1) {

                // For 5 gifts, position 2 gives 5 <= 5, so only item 4 is drawn, on the left.
                // Position 1 gives 5 <= 3, which is false, so the two-gift branch draws items 2
                // and 3.
                try {

                    holder.bottomLine.setVisibility(View.VISIBLE);
                    // Rows are recycled, so each branch sets rowContainer and bottomLine
                    // explicitly; the two-gift branch turns rowContainer back on.
                    holder.rowContainer.setVisibility(View.GONE);

                    setHalfScreenSize(getActivity(), holder.imgGift);

                    AppUtils.displayImage(getActivity(), items.getJSONObject(position * 2).optString("f_picurl"), holder.imgGift, null, 0);
                    // The index is copied into a final local for the click listener, which is set
                    // anew on every bind. The listener reads items only when tapped, so it uses
                    // whatever array is current at that moment.
                    final int index = position * 2;
                    holder.leftContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent detailIntent = new Intent(getActivity(), UserIntegralGiftDetailActivity.class);
                            try {
                                detailIntent.putExtra("id",items.getJSONObject(index).optString("f_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(detailIntent);
                        }
                    });

                    // The value is wrapped in a font tag so that Html.fromHtml colours only the
                    // number inside the required-points label.
                    holder.tvIntegral.setText(Html.fromHtml("所需积分：" + "<font color='#f26685'>" + items.getJSONObject(position * 2).optString("f_fortune") + "</font>" + "分"));

                    // f_is_deduct "1" labels f_prestige as flowers deducted, and "0" labels it as
                    // a flower limit. Any other value leaves tvFlower's current text untouched.
                    if (items.getJSONObject(position * 2).optString("f_is_deduct").equals("1")) {
                        holder.tvFlower.setText(Html.fromHtml("扣除小红花：" + "<font color='#f26685'>" + items.getJSONObject(position * 2).optString("f_prestige") + "</font>" + "朵"));
                    }
                    if (items.getJSONObject(position * 2).optString("f_is_deduct").equals("0")) {
                        holder.tvFlower.setText(Html.fromHtml("限制小红花：" + "<font color='#f26685'>" + items.getJSONObject(position * 2).optString("f_prestige") + "</font>" + "朵"));
                    }
                    holder.tvStorage.setText(Html.fromHtml("剩余数量：" + "<font color='#f26685'>" + items.getJSONObject(position * 2).optString("f_storage") + "</font>" + "个"));

                    holder.tvName.setText(items.getJSONObject(position * 2).optString("f_name"));


                } catch (JSONException e) {
                    // A missing or non-object entry stops binding at that point, and the rest of
                    // the row keeps whatever it showed before.
                    e.printStackTrace();

                }
            }else {
                try {


                    AppUtils.displayImage(getActivity(), items.getJSONObject(position * 2).optString("f_picurl"), holder.imgGift, null, 0);
                    final int index = position * 2;


                    setHalfScreenSize(getActivity(), holder.imgGift);

                    holder.leftContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent detailIntent = new Intent(getActivity(), UserIntegralGiftDetailActivity.class);
                            try {
                                detailIntent.putExtra("id",items.getJSONObject(index).optString("f_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(detailIntent);
                        }
                    });

                    holder.tvName.setText(items.getJSONObject(position * 2).optString("f_name"));
                    holder.tvIntegral.setText(Html.fromHtml("所需积分：" + "<font color='#f26685'>" + items.getJSONObject(position * 2).optString("f_fortune") + "</font>" + "分"));

                    if (items.getJSONObject(position * 2).optString("f_is_deduct").equals("1")) {
                        holder.tvFlower.setText(Html.fromHtml("扣除小红花：" + "<font color='#f26685'>" + items.getJSONObject(position * 2).optString("f_prestige") + "</font>" + "朵"));
                    }
                    if (items.getJSONObject(position * 2).optString("f_is_deduct").equals("0")) {
                        holder.tvFlower.setText(Html.fromHtml("限制小红花：" + "<font color='#f26685'>" + items.getJSONObject(position * 2).optString("f_prestige") + "</font>" + "朵"));
                    }
                    holder.tvStorage.setText(Html.fromHtml("剩余数量：" + "<font color='#f26685'>" + items.getJSONObject(position * 2).optString("f_storage") + "</font>" + "个"));

                    setHalfScreenSize(getActivity(), holder.imgGift2);

                    AppUtils.displayImage(getActivity(), items.getJSONObject(position * 2 + 1).optString("f_picurl"), holder.imgGift2, null, 0);
                    // index1 is 2p + 1, the right-hand gift of this row.
                    final int index1 = position * 2 + 1;
                    holder.rightContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent detailIntent = new Intent(getActivity(), UserIntegralGiftDetailActivity.class);
                            try {
                                detailIntent.putExtra("id",items.getJSONObject(index1).optString("f_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(detailIntent);
                        }
                    });
                    holder.tvName2.setText(items.getJSONObject(position * 2 + 1).optString("f_name"));

                    holder.tvIntegral2.setText(Html.fromHtml("所需积分：" + "<font color='#f26685'>" + items.getJSONObject(position * 2 + 1).optString("f_fortune") + "</font>" + "分"));

                    if (items.getJSONObject(position * 2 + 1).optString("f_is_deduct").equals("1")) {
                        holder.tvFlower2.setText(Html.fromHtml("扣除小红花：" + "<font color='#f26685'>" + items.getJSONObject(position * 2 + 1).optString("f_prestige") + "</font>" + "朵"));
                    }
                    if (items.getJSONObject(position * 2 + 1).optString("f_is_deduct").equals("0")) {
                        holder.tvFlower2.setText(Html.fromHtml("限制小红花：" + "<font color='#f26685'>" + items.getJSONObject(position * 2 + 1).optString("f_prestige") + "</font>" + "朵"));
                    }
                    holder.tvStorage2.setText(Html.fromHtml("剩余数量：" + "<font color='#f26685'>" + items.getJSONObject(position * 2 + 1).optString("f_storage") + "</font>" + "个"));

                } catch (JSONException e) {
                    e.printStackTrace();

                }

                // These visibility resets run on every full row because the recycled view may come
                // from a single-gift last row.
                holder.rowContainer.setVisibility(View.VISIBLE);
                holder.bottomLine.setVisibility(View.GONE);
                // With an even count, the last full row gets the bottom line: for 4 gifts,
                // position 1 gives 2 × 1 + 1 = 3 = 4 − 1.
                if ((position * 2 + 1) == items.length() - 1) {
                    holder.bottomLine.setVisibility(View.VISIBLE);
                }
            }

            convertView.setTag(holder);


            return convertView;
        }

    }
}
