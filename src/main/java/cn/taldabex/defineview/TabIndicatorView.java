/*
 * Horizontal row of equal-width text tabs; the selected tab gets its own color and a 2dp
 * underline. setupLayout rebuilds the row from a title list and selects the first tab. A tap or a
 * call to setCurrentTab changes the selection, recolors the tabs, redraws the underline and can
 * report the index to the listener.
 */
package cn.taldabex.defineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPagerIndicatorView 上方的一排标签：点一个标签即选中它，当前标签高亮并画下划线
 */
public class TabIndicatorView extends LinearLayout {

	private static final int COLOR_NORMAL = Color.parseColor("#757575");
	private static final int COLOR_SELECTED = Color.parseColor("#f26685");

	private List<TextView> tabs = new ArrayList<TextView>();
	private int currentTab = 0;
	private OnIndicateChangeListener onIndicateChangeListener;
	private Paint linePaint = new Paint();

	public TabIndicatorView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		linePaint.setColor(COLOR_SELECTED);
	}

	public void setOnIndicateChangeListener(OnIndicateChangeListener listener) {
		onIndicateChangeListener = listener;
	}

	/**
	 * Discards the previous tabs; the selection resets to 0 without notifying the listener.
	 */
	public void setupLayout(List<String> titles) {
		removeAllViews();
		tabs.clear();
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < titles.size(); i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(titles.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, padding, 0, padding);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index, true);
				}
			});
			// Width 0 with weight 1 gives each tab an equal share of the row.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			tabs.add(tab);
		}
		currentTab = 0;
		refresh();
	}

	/**
	 * Out-of-range indexes are ignored. Pass notify as false when syncing from an outside source,
	 * so the change is not reported back to it.
	 */
	public void setCurrentTab(int index, boolean notify) {
		if (index < 0 || index >= tabs.size()) {
			return;
		}
		currentTab = index;
		refresh();
		if (notify && onIndicateChangeListener != null) {
			onIndicateChangeListener.onIndicateSelected(index);
		}
	}

	public void refresh() {
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setTextColor(i == currentTab ? COLOR_SELECTED : COLOR_NORMAL);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the underline lies over them; the size check skips it while
		// there are no tabs.
		if (currentTab < tabs.size()) {
			View tab = tabs.get(currentTab);
			float lineHeight = 2 * getResources().getDisplayMetrics().density;
			canvas.drawRect(tab.getLeft(), getHeight() - lineHeight, tab.getRight(), getHeight(), linePaint);
		}
	}

	public interface OnIndicateChangeListener {
		void onIndicateSelected(int pos);
	}
}
