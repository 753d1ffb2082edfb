/*
 * Builds a row of tabs inside this layout's tabs_container child, inflating one tab view per title
 * and reporting clicks by index. Each tab keeps its index as its view tag, and one shared click
 * listener reads it back and forwards it to OnTabClickListener. Clicking does not select a tab:
 * setItemSelected draws the selection by showing the chosen tab's indicator bar and colouring its
 * title, so the listener is expected to call it. buildTabs or buildTabsFromRes must run first,
 * because tabItems stays null until then.
 */
package cn.taldabex.defineview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;

public class Tabs extends LinearLayout {

    private Context context;
    private TabItem[] tabItems;
    private ViewGroup tabContainer;
    private LayoutInflater inflater;
    private OnTabClickListener onTabClickListener;
    private OnClickListener tabClickListener;

    public Tabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);
        tabClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag set in buildTabs is an Integer index, unboxed here; a click that arrives
                // before any listener is set is ignored.
                int index = (Integer) v.getTag();
                if (onTabClickListener != null) onTabClickListener.onTabClick(index);
            }
        };
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    public void buildTabs(String[] titles) {
        int count = titles.length;
        tabItems = new TabItem[count];
        // The container is looked up among this view's existing children, so they must already be
        // inflated when buildTabs is called.
        tabContainer = (ViewGroup) findViewById(R.id.tabs_container);
        for (int i = 0; i < count; i++) {
            TabItem item = new TabItem();
            item.itemView = inflater.inflate(R.layout.tab, null);
            item.itemView.setBackgroundResource(R.drawable.btn_tab);
            item.itemView.setTag(i);
            // A single tab has nothing to switch to, so it gets no click listener and is made
            // unclickable.
            if (count == 1) {
                item.itemView.setClickable(false);
            } else {
                item.itemView.setOnClickListener(tabClickListener);
            }
            item.titleView = (TextView) item.itemView.findViewById(R.id.text);
            item.indicator = item.itemView.findViewById(R.id.bar);
            item.titleView.setText(titles[i]);
            tabContainer.addView(item.itemView);
            tabItems[i] = item;
        }
        // Inflating with a null parent leaves each tab without layout params, so they are read
        // only after addView has given it the container's defaults. Weight 1 then splits the
        // container equally, so three tabs take a third each; the cast assumes the container is a
        // LinearLayout.
        for (int i = 0; i < tabItems.length; i++) {
            LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) tabItems[i].itemView.getLayoutParams();
            if (params != null) {
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                params.weight = 1.0f;
                params.gravity = Gravity.CENTER;
            }
            tabItems[i].itemView.setLayoutParams(params);
        }
    }

    public void buildTabsFromRes(int[] ids) {
        int count = ids.length;
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            titles[i] = context.getString(ids[i]);
        }
        buildTabs(titles);
        // Unlike buildTabs on its own, this path also marks the first tab selected.
        setItemSelected(0);
    }

    public void setItemSelected(int index) {
        // An index outside 0 to count minus 1 leaves every tab unselected.
        for (int i = 0; i < tabItems.length; i++) {
            if (index == i) {
                tabItems[i].indicator.setVisibility(View.VISIBLE);
                tabItems[i].titleView.setTextColor(Color.parseColor("#22d5e6"));
                tabItems[i].titleView.setTextSize(18);
            } else {
                tabItems[i].indicator.setVisibility(View.INVISIBLE);
                tabItems[i].titleView.setTextColor(Color.parseColor("#555555"));
                tabItems[i].titleView.setTextSize(18);
            }
        }
    }

    private class TabItem {

        private View itemView;
        private TextView titleView;
        private View indicator;
    }

    public interface OnTabClickListener {

        void onTabClick(int index);
    }
}
