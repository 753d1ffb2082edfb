/*
 * Wraps one scrollable child between a hidden header and a footer, and turns drags at the child's
 * scroll edges into refresh and load-more calls. The header sits at index 0 with a top margin
 * equal to minus its height, so the content is child 1. Once a drag passes the touch slop at an
 * edge, onInterceptTouchEvent takes it over. onTouchEvent then moves the header's margin, which
 * shifts header, content and footer together. A release past a threshold sets refreshing and calls
 * the listener; the matching complete method must then be called to restore the resting margin.
 */
package cn.taldabex.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 包住一个可滚动的子控件(通常是WebView)，顶部下拉刷新、底部上拉加载
 */
public class PullToRefreshView extends LinearLayout {

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private TextView headerView;
	private TextView footerView;
	private int headerHeight;
	private int touchSlop;
	/**
	 * Uses raw screen y, so deltas stay correct while margin changes move the view itself.
	 */
	private float lastY;
	private int pullState = PULL_NONE;
	private boolean refreshing = false;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
		headerView = createHintView("下拉刷新");
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		addView(headerView, 0, params);
	}

	private TextView createHintView(String text) {
		TextView view = new TextView(getContext());
		view.setGravity(Gravity.CENTER);
		view.setText(text);
		return view;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		footerView = createHintView("上拉加载更多");
		// Added here so it follows the children inflated from XML. A view built in code gets no
		// footer, and up-pulls then never start.
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}

	public void onHeaderRefreshComplete() {
		refreshing = false;
		setHeaderTopMargin(-headerHeight);
		headerView.setText("下拉刷新");
	}

	public void onFooterRefreshComplete() {
		refreshing = false;
		// Resets the header margin because pulling up moves the header's margin, not the footer.
		setHeaderTopMargin(-headerHeight);
		if (footerView != null) {
			footerView.setText("上拉加载更多");
		}
	}

	private View getContentView() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private boolean isRefreshViewScroll(float deltaY) {
		View content = getContentView();
		if (refreshing || content == null || Math.abs(deltaY) < touchSlop) {
			return false;
		}
		// Direction -1 means the content can still scroll up. A down-pull starts only at the
		// content's top, and an up-pull only at its bottom.
		if (deltaY > 0 && headerListener != null && !content.canScrollVertically(-1)) {
			pullState = PULL_DOWN;
			return true;
		}
		if (deltaY < 0 && footerListener != null && footerView != null && !content.canScrollVertically(1)) {
			pullState = PULL_UP;
			return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isRefreshViewScroll(ev.getRawY() - lastY)) {
				// Resetting lastY makes the first move in onTouchEvent measure from the takeover
				// point rather than from ACTION_DOWN.
				lastY = ev.getRawY();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Drags are damped to 30%. With a 180 px header, a 300 px drag moves the margin from
			// -180 to -90, so reaching 0 takes 600 px.
			int top = getHeaderTopMargin() + (int) (deltaY * 0.3f);
			if (pullState == PULL_DOWN) {
				setHeaderTopMargin(Math.max(top, -headerHeight));
				headerView.setText(top >= 0 ? "松开后刷新" : "下拉刷新");
			} else if (pullState == PULL_UP) {
				setHeaderTopMargin(Math.min(top, -headerHeight));
				footerView.setText(top <= -2 * headerHeight ? "松开后加载" : "上拉加载更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int margin = getHeaderTopMargin();
			// The listener is non-null here because a pull state is set only when its listener
			// exists.
			if (pullState == PULL_DOWN && margin >= 0) {
				refreshing = true;
				setHeaderTopMargin(0);
				headerView.setText("正在刷新...");
				headerListener.onHeaderRefresh(this);
			} else if (pullState == PULL_UP && margin <= -2 * headerHeight) {
				refreshing = true;
				setHeaderTopMargin(-2 * headerHeight);
				footerView.setText("正在加载...");
				footerListener.onFooterRefresh(this);
			} else {
				setHeaderTopMargin(-headerHeight);
			}
			pullState = PULL_NONE;
			break;
		}
		return true;
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		headerView.setLayoutParams(params);
	}

	/**
	 * Both methods have defaults, so implementers may override either one; onHeaderRefresh
	 * forwards to onRefresh, which does nothing by default.
	 */
	public interface OnHeaderRefreshListener {
		default void onHeaderRefresh(PullToRefreshView view) {
			onRefresh(view);
		}

		default void onRefresh(PullToRefreshView view) {
		}
	}

	public interface OnFooterRefreshListener {
		default void onFooterRefresh(PullToRefreshView view) {
			onLoadMore(view);
		}

		default void onLoadMore(PullToRefreshView view) {
		}
	}
}
