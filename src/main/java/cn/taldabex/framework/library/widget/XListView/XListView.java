/*
 * ListView with a pull-down header and a load-more footer. Dragging down at the top grows the
 * header's height. Releasing beyond headerHeight sets the refreshing state and calls onRefresh;
 * the header then rests at headerHeight until stopRefresh shrinks it to zero. Once enabled, the
 * footer calls onLoadMore on a tap or when scrolling stops at the end, and stays in its loading
 * state until stopLoadMore. The view registers itself as the ListView's scroll listener and
 * forwards events to the listener the caller sets.
 */
package cn.taldabex.framework.library.widget.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;

/**
 * 下拉刷新、上拉加载更多的列表 (Maxwin XListView)
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	private static final int SCROLL_DURATION = 400;
	/**
	 * Finger travel is divided by this value, so a 90px drag grows the header by 50px.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	private Scroller scroller;
	/**
	 * -1 means no move is being tracked; the end of every gesture resets it to -1.
	 */
	private float lastY = -1;
	private OnScrollListener scrollListener;
	private IXListViewListener listViewListener;

	// header
	private LinearLayout headerView;
	private View headerContainer;
	private View headerContent;
	private TextView headerHint;
	private TextView headerTime;
	private ProgressBar headerProgress;
	/**
	 * Pixel height read from resources. It serves both as the release-to-refresh threshold and as
	 * the header's resting height while refreshing.
	 */
	private int headerHeight;
	private boolean enablePullRefresh = true;
	private boolean pullRefreshing = false;

	// footer
	private View footerView;
	private View footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;
	private boolean enablePullLoad = false;
	private boolean pullLoading = false;
	private boolean footerReady = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		headerView = new LinearLayout(context);
		headerContainer = inflater.inflate(R.layout.xlistview_header, headerView, false);
		// A height of 0 keeps the header hidden until a drag sets its layout height.
		headerView.addView(headerContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		headerContent = headerContainer.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) headerContainer.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerContainer.findViewById(R.id.xlistview_header_time);
		headerProgress = (ProgressBar) headerContainer.findViewById(R.id.xlistview_header_progressbar);
		headerHeight = getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
		// Added here so the header is always at position 0, which the getFirstVisiblePosition() ==
		// 0 checks rely on.
		addHeaderView(headerView, null, false);

		// Inflated now, but attached only on the first setAdapter call.
		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerContent.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// the footer goes last, once
		if (!footerReady) {
			footerReady = true;
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (!enable) {
			footerContent.setVisibility(View.GONE);
			footerView.setOnClickListener(null);
			footerView.setClickable(false);
		} else {
			// Re-enabling clears any loading state left over from before.
			pullLoading = false;
			footerContent.setVisibility(View.VISIBLE);
			showFooterNormal();
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
			headerHint.setText("下拉刷新");
			headerProgress.setVisibility(View.INVISIBLE);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			showFooterNormal();
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void setXListViewListener(IXListViewListener listener) {
		listViewListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// The ListView's own listener stays this view; the caller's listener only receives
		// forwarded calls.
		scrollListener = listener;
	}

	private void showFooterNormal() {
		footerHint.setVisibility(View.VISIBLE);
		footerHint.setText("查看更多");
		footerProgress.setVisibility(View.INVISIBLE);
	}

	private void startLoadMore() {
		// Ignores repeat triggers while a load is running, so onLoadMore fires once per
		// stopLoadMore.
		if (!enablePullLoad || pullLoading) {
			return;
		}
		pullLoading = true;
		footerHint.setText("正在加载...");
		footerProgress.setVisibility(View.VISIBLE);
		if (listViewListener != null) {
			listViewListener.onLoadMore();
		}
	}

	private int getVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		// Clamped so that an upward drag cannot make the height negative.
		lp.height = Math.max(height, 0);
		headerContainer.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		setVisibleHeight((int) delta + getVisibleHeight());
		if (enablePullRefresh && !pullRefreshing) {
			headerHint.setText(getVisibleHeight() > headerHeight ? "松开刷新数据" : "下拉刷新");
		}
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = getVisibleHeight();
		// Skips when the header is already hidden, or when refreshing and the header is no taller
		// than the resting height.
		if (height == 0 || (pullRefreshing && height <= headerHeight)) {
			return;
		}
		int finalHeight = pullRefreshing ? headerHeight : 0;
		// Animates from the current height to the target height; computeScroll applies each step.
		// Refreshing at 200px with headerHeight 120 scrolls by -80 over 400ms.
		scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			setVisibleHeight(scroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds lastY when this view did not see the gesture's ACTION_DOWN.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header only moves while the top item is visible and either the header is already
			// showing or the finger moves down. Upward moves then shrink it.
			if (enablePullRefresh && getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
				if (scrollListener instanceof OnXScrollListener) {
					((OnXScrollListener) scrollListener).onXScrolling(this);
				}
			}
			break;
		// Reached for ACTION_UP, ACTION_CANCEL and any other action, and ends the gesture.
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (enablePullRefresh && !pullRefreshing && getVisibleHeight() > headerHeight) {
					pullRefreshing = true;
					headerHint.setText("正在加载...");
					headerProgress.setVisibility(View.VISIBLE);
					if (listViewListener != null) {
						listViewListener.onRefresh();
					}
				}
				// Called after the refresh check so that a newly started refresh settles at
				// headerHeight instead of collapsing.
				resetHeaderHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// scrolled down to the footer: load the next page
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
				&& getFirstVisiblePosition() > 0 && !pullRefreshing) {
			startLoadMore();
		}
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public interface OnXListViewListener extends IXListViewListener {
	}

	public interface XListViewListener extends IXListViewListener {
	}

	/**
	 * onXScrolling is called on each header drag move, but only when the caller's scroll listener
	 * implements this interface.
	 */
	public interface OnXScrollListener extends AbsListView.OnScrollListener {
		void onXScrolling(View view);
	}
}
