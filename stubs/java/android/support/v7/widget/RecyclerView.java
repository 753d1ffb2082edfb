/* Stand-in for the Android support library's RecyclerView (recyclerview-v7 is not on the
 * classpath): a small working replacement that shows all of the adapter's items. On setAdapter,
 * setLayoutManager and every notify* call it (re)creates one ViewHolder per position
 * (onCreateViewHolder, reusing old holders of the same view type), binds it and adds its itemView
 * as a child; nothing is recycled while scrolling. Children are laid out by the LayoutManager's
 * orientation and spans: a list (LinearLayoutManager), rows of spans (GridLayoutManager with its
 * SpanSizeLookup) or shortest-lane-first columns (StaggeredGridLayoutManager, full-span items
 * across all lanes). Like the real view it shows nothing without a LayoutManager. It scrolls by
 * drag and fling along the orientation and reports onScrolled / onScrollStateChanged to the
 * OnScrollListeners, also onScrolled(0, 0) after a layout that changed the visible range.
 * Visible positions count items at least partly inside the view, completely visible ones only items
 * wholly inside it; a view not laid out yet (size 0) counts every item as visible. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerView extends ViewGroup {

	public static final int NO_POSITION = -1;
	public static final int INVALID_TYPE = -1;
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	private Adapter adapter;
	private LayoutManager layoutManager;
	private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
	private final List<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
	private boolean rebuilding;
	private boolean rebuildAgain;
	private int crossSpace;
	private int contentLength;
	private int lastFirstVisible = NO_POSITION;
	private int lastLastVisible = NO_POSITION;

	private int scrollState = SCROLL_STATE_IDLE;
	private final OverScroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private float lastTouch;
	private boolean dragging;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		scroller = new OverScroller(context);
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			// The old adapter is only unregistered here; the library's RecyclerView also calls
			// onDetachedFromRecyclerView on it.
			this.adapter.observers.remove(this);
		}
		removeAllViews();
		holders.clear();
		scrollTo(0, 0);
		this.adapter = adapter;
		if (adapter != null) {
			adapter.observers.add(this);
			adapter.onAttachedToRecyclerView(this);
		}
		rebuild();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		if (this.layoutManager != null) {
			this.layoutManager.recyclerView = null;
		}
		// A LayoutManager already attached to another RecyclerView is taken over silently in this
		// stub; the library throws IllegalArgumentException for that.
		this.layoutManager = layoutManager;
		if (layoutManager != null) {
			layoutManager.recyclerView = this;
		}
		rebuild();
	}

	public LayoutManager getLayoutManager() {
		return layoutManager;
	}

	public void addOnScrollListener(OnScrollListener listener) {
		scrollListeners.add(listener);
	}

	/* Recreates the children from the adapter, reusing old holders of the same view type. */
	@SuppressWarnings("unchecked")
	void rebuild() {
		if (rebuilding) {
			rebuildAgain = true;
			return;
		}
		rebuilding = true;
		try {
			do {
				rebuildAgain = false;
				Map<Integer, List<ViewHolder>> pool = new HashMap<Integer, List<ViewHolder>>();
				for (ViewHolder h : holders) {
					List<ViewHolder> l = pool.get(h.itemViewType);
					if (l == null) {
						pool.put(h.itemViewType, l = new ArrayList<ViewHolder>());
					}
					l.add(h);
					h.position = NO_POSITION;
				}
				removeAllViews();
				holders.clear();
				int count = adapter == null || layoutManager == null ? 0 : adapter.getItemCount();
				for (int i = 0; i < count; i++) {
					int type = adapter.getItemViewType(i);
					List<ViewHolder> l = pool.get(type);
					ViewHolder h = l != null && !l.isEmpty() ? l.remove(0) : adapter.onCreateViewHolder(this, type);
					if (h == null) {
						throw new IllegalStateException("onCreateViewHolder returned null for view type " + type);
					}
					h.itemViewType = type;
					h.position = i;
					adapter.onBindViewHolder(h, i);
					ViewParent parent = h.itemView.getParent();
					if (parent instanceof ViewGroup) {
						((ViewGroup) parent).removeView(h.itemView);
					}
					addView(h.itemView);
					holders.add(h);
					adapter.onViewAttachedToWindow(h);
				}
			} while (rebuildAgain);
		} finally {
			rebuilding = false;
		}
		requestLayout();
		invalidate();
	}

	private boolean isVertical() {
		return layoutManager == null || layoutManager.getOrientationInternal() == OrientationHelper.VERTICAL;
	}

	private int spanCount() {
		return layoutManager == null ? 1 : Math.max(1, layoutManager.spanCount());
	}

	private int spanOf(int position, View child) {
		return Math.min(spanCount(), Math.max(1, layoutManager.spanSize(position, child)));
	}

	private static int childSpec(int avail, int dim, int margins, boolean mainAxis) {
		if (dim >= 0) {
			return MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY);
		}
		if (avail < 0 || (mainAxis && dim == LayoutParams.WRAP_CONTENT)) {
			return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		avail = Math.max(0, avail - margins);
		return MeasureSpec.makeMeasureSpec(avail,
				dim == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		boolean vertical = isVertical();
		int crossSpec = vertical ? widthSpec : heightSpec;
		int mainSpec = vertical ? heightSpec : widthSpec;
		int crossPad = vertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
		int mainPad = vertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
		int crossMode = MeasureSpec.getMode(crossSpec);
		int mainMode = MeasureSpec.getMode(mainSpec);
		int crossSize = MeasureSpec.getSize(crossSpec);
		int mainSize = MeasureSpec.getSize(mainSpec);
		int spans = spanCount();
		int cross = crossMode == MeasureSpec.UNSPECIFIED ? -1 : Math.max(0, crossSize - crossPad);
		int mainAvail = mainMode == MeasureSpec.UNSPECIFIED ? -1 : Math.max(0, mainSize - mainPad);
		int maxLane = 0;
		for (int i = 0; i < holders.size(); i++) {
			View c = holders.get(i).itemView;
			if (c.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
			int span = spanOf(i, c);
			int crossMargins = vertical ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
			int mainMargins = vertical ? lp.topMargin + lp.bottomMargin : lp.leftMargin + lp.rightMargin;
			int cs = childSpec(cross < 0 ? -1 : cross * span / spans, vertical ? lp.width : lp.height, crossMargins, false);
			int ms = childSpec(mainAvail, vertical ? lp.height : lp.width, mainMargins, true);
			c.measure(vertical ? cs : ms, vertical ? ms : cs);
			int childCross = (vertical ? c.getMeasuredWidth() : c.getMeasuredHeight()) + crossMargins;
			maxLane = Math.max(maxLane, (childCross + span - 1) / span);
		}
		int measuredCross;
		if (crossMode == MeasureSpec.EXACTLY) {
			measuredCross = crossSize;
		} else if (crossMode == MeasureSpec.AT_MOST) {
			measuredCross = Math.min(crossSize, maxLane * spans + crossPad);
		} else {
			measuredCross = maxLane * spans + crossPad;
		}
		crossSpace = Math.max(0, measuredCross - crossPad);
		contentLength = arrange(false);
		int measuredMain;
		if (mainMode == MeasureSpec.EXACTLY) {
			measuredMain = mainSize;
		} else if (mainMode == MeasureSpec.AT_MOST) {
			measuredMain = Math.min(mainSize, contentLength);
		} else {
			measuredMain = contentLength;
		}
		if (vertical) {
			setMeasuredDimension(measuredCross, measuredMain);
		} else {
			setMeasuredDimension(measuredMain, measuredCross);
		}
	}

	/* Places the children (when apply) and returns the content length along the orientation. */
	private int arrange(boolean apply) {
		boolean vertical = isVertical();
		int spans = spanCount();
		boolean staggered = layoutManager instanceof StaggeredGridLayoutManager;
		int mainStart = vertical ? getPaddingTop() : getPaddingLeft();
		int crossStart = vertical ? getPaddingLeft() : getPaddingTop();
		int[] lanes = new int[spans];
		for (int s = 0; s < spans; s++) {
			lanes[s] = mainStart;
		}
		int rowStart = mainStart;
		int rowEnd = mainStart;
		int spanPos = 0;
		for (int i = 0; i < holders.size(); i++) {
			View c = holders.get(i).itemView;
			if (c.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
			int w = c.getMeasuredWidth();
			int h = c.getMeasuredHeight();
			int size = vertical ? h + lp.topMargin + lp.bottomMargin : w + lp.leftMargin + lp.rightMargin;
			int span = spanOf(i, c);
			int lane;
			int start;
			if (staggered) {
				if (span == spans) {
					lane = 0;
					start = max(lanes);
					for (int s = 0; s < spans; s++) {
						lanes[s] = start + size;
					}
				} else {
					lane = 0;
					for (int s = 1; s < spans; s++) {
						if (lanes[s] < lanes[lane]) {
							lane = s;
						}
					}
					start = lanes[lane];
					lanes[lane] += size;
				}
			} else {
				if (spanPos + span > spans) {
					rowStart = rowEnd;
					spanPos = 0;
				}
				lane = spanPos;
				start = rowStart;
				rowEnd = Math.max(rowEnd, rowStart + size);
				spanPos += span;
			}
			if (apply) {
				int crossPos = crossStart + crossSpace * lane / spans;
				if (vertical) {
					int left = crossPos + lp.leftMargin;
					int top = start + lp.topMargin;
					c.layout(left, top, left + w, top + h);
				} else {
					int left = start + lp.leftMargin;
					int top = crossPos + lp.topMargin;
					c.layout(left, top, left + w, top + h);
				}
			}
		}
		int end = staggered ? max(lanes) : rowEnd;
		return end + (vertical ? getPaddingBottom() : getPaddingRight());
	}

	private static int max(int[] values) {
		int m = values[0];
		for (int v : values) {
			m = Math.max(m, v);
		}
		return m;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		arrange(true);
		scrollTo(getScrollX(), getScrollY());
		int first = findVisiblePosition(true);
		int last = findVisiblePosition(false);
		if (first != lastFirstVisible || last != lastLastVisible) {
			lastFirstVisible = first;
			lastLastVisible = last;
			dispatchScrolled(0, 0);
		}
	}

	private int mainExtent() {
		return isVertical() ? getHeight() : getWidth();
	}

	private int maxScroll() {
		return Math.max(0, contentLength - mainExtent());
	}

	/* The first (or last) adapter position whose item is at least partly visible. */
	int findVisiblePosition(boolean first) {
		return findVisiblePosition(first, false);
	}

	/* The first (or last) adapter position whose item is visible, wholly inside the view when completely. */
	int findVisiblePosition(boolean first, boolean completely) {
		int n = holders.size();
		if (n == 0) {
			return NO_POSITION;
		}
		int extent = mainExtent();
		if (extent == 0) {
			return first ? 0 : n - 1;
		}
		boolean vertical = isVertical();
		int viewStart = vertical ? getScrollY() : getScrollX();
		int viewEnd = viewStart + extent;
		for (int k = 0; k < n; k++) {
			int i = first ? k : n - 1 - k;
			View c = holders.get(i).itemView;
			if (c.getVisibility() == GONE) {
				continue;
			}
			int s = vertical ? c.getTop() : c.getLeft();
			int e = vertical ? c.getBottom() : c.getRight();
			if ((s >= viewStart && e <= viewEnd) || (!completely && s < viewEnd && e > viewStart)) {
				return i;
			}
		}
		return NO_POSITION;
	}

	/**
	 * This stub moves the whole view by its own scroll offset, clamped to the content. The
	 * library's RecyclerView only logs a warning in scrollTo and scrolls by moving its children,
	 * so its getScrollY stays 0.
	 */
	@Override
	public void scrollTo(int x, int y) {
		int max = maxScroll();
		if (isVertical()) {
			super.scrollTo(0, Math.max(0, Math.min(y, max)));
		} else {
			super.scrollTo(Math.max(0, Math.min(x, max)), 0);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		dispatchScrolled(l - oldl, t - oldt);
	}

	private void dispatchScrolled(int dx, int dy) {
		for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners)) {
			listener.onScrolled(this, dx, dy);
		}
	}

	private void setScrollState(int state) {
		if (state == scrollState) {
			return;
		}
		scrollState = state;
		for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners)) {
			listener.onScrollStateChanged(this, state);
		}
	}

	public int getScrollState() {
		return scrollState;
	}

	private float mainCoord(MotionEvent ev) {
		return isVertical() ? ev.getY() : ev.getX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouch = mainCoord(ev);
			dragging = !scroller.isFinished();
			scroller.abortAnimation();
			trackVelocity(ev, true);
			break;
		case MotionEvent.ACTION_MOVE:
			trackVelocity(ev, false);
			if (!dragging && Math.abs(mainCoord(ev) - lastTouch) > touchSlop && maxScroll() > 0) {
				dragging = true;
				lastTouch = mainCoord(ev);
				setScrollState(SCROLL_STATE_DRAGGING);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			lastTouch = mainCoord(ev);
			trackVelocity(ev, true);
			return true;
		case MotionEvent.ACTION_MOVE: {
			trackVelocity(ev, false);
			float pos = mainCoord(ev);
			if (!dragging && Math.abs(pos - lastTouch) > touchSlop) {
				dragging = true;
				lastTouch = pos;
				setScrollState(SCROLL_STATE_DRAGGING);
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			if (dragging) {
				int delta = (int) (lastTouch - pos);
				lastTouch = pos;
				if (isVertical()) {
					scrollBy(0, delta);
				} else {
					scrollBy(delta, 0);
				}
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			boolean fling = false;
			if (dragging && ev.getActionMasked() == MotionEvent.ACTION_UP && velocityTracker != null) {
				trackVelocity(ev, false);
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int v = (int) -(isVertical() ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity());
				if (Math.abs(v) > minFlingVelocity && maxScroll() > 0) {
					fling = true;
					if (isVertical()) {
						scroller.fling(0, getScrollY(), 0, v, 0, 0, 0, maxScroll());
					} else {
						scroller.fling(getScrollX(), 0, v, 0, 0, maxScroll(), 0, 0);
					}
					setScrollState(SCROLL_STATE_SETTLING);
					postOnAnimation(flinger);
				}
			}
			dragging = false;
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			if (!fling) {
				setScrollState(SCROLL_STATE_IDLE);
			}
			return true;
		}
		default:
			return true;
		}
	}

	private void trackVelocity(MotionEvent ev, boolean reset) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		} else if (reset) {
			velocityTracker.clear();
		}
		velocityTracker.addMovement(ev);
	}

	/* Moves a fling on, one animation frame at a time, until the scroller stops. */
	private final Runnable flinger = new Runnable() {
		@Override
		public void run() {
			if (scrollState != SCROLL_STATE_SETTLING) {
				return;
			}
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
				postOnAnimation(this);
			} else {
				setScrollState(SCROLL_STATE_IDLE);
			}
		}
	};

	@Override
	protected int computeVerticalScrollRange() {
		return isVertical() ? Math.max(contentLength, getHeight()) : super.computeVerticalScrollRange();
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return isVertical() ? super.computeHorizontalScrollRange() : Math.max(contentLength, getWidth());
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return layoutManager == null ? p instanceof LayoutParams : layoutManager.checkLayoutParams(p);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return layoutManager == null
				? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
				: layoutManager.generateDefaultLayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return layoutManager == null ? new LayoutParams(getContext(), attrs)
				: layoutManager.generateLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return layoutManager == null ? new LayoutParams(p) : layoutManager.generateLayoutParams(p);
	}

	public abstract static class Adapter<VH extends ViewHolder> {

		final List<RecyclerView> observers = new ArrayList<RecyclerView>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		}

		public void onViewAttachedToWindow(VH holder) {
		}

		/**
		 * Every attached RecyclerView rebinds all items inside this call. The library only marks
		 * the data as changed and binds during its next layout pass.
		 */
		public final void notifyDataSetChanged() {
			for (RecyclerView rv : new ArrayList<RecyclerView>(observers)) {
				rv.rebuild();
			}
		}

		/**
		 * position is ignored, and every item is rebuilt as in notifyDataSetChanged. The library
		 * reports just the one inserted item to the layout and the item animator.
		 */
		public final void notifyItemInserted(int position) {
			notifyDataSetChanged();
		}

		/**
		 * positionStart and itemCount are ignored, and every item is rebound, unlike the library,
		 * which updates only the inserted range.
		 */
		public final void notifyItemRangeInserted(int positionStart, int itemCount) {
			notifyDataSetChanged();
		}
	}

	public abstract static class ViewHolder {

		public final View itemView;
		int position = NO_POSITION;
		int itemViewType = INVALID_TYPE;

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			this.itemView = itemView;
		}

		public final int getLayoutPosition() {
			return position;
		}

		/**
		 * Always equals the layout position in this stub. The library's value can differ from it,
		 * or be NO_POSITION, while adapter changes wait for layout.
		 */
		public final int getAdapterPosition() {
			return position;
		}

		public final int getItemViewType() {
			return itemViewType;
		}
	}

	/* Decides orientation, spans and item LayoutParams; RecyclerView does the work. */
	public abstract static class LayoutManager {

		RecyclerView recyclerView;

		int getOrientationInternal() {
			return OrientationHelper.VERTICAL;
		}

		int spanCount() {
			return 1;
		}

		int spanSize(int position, View child) {
			return 1;
		}

		void requestLayout() {
			if (recyclerView != null) {
				recyclerView.requestLayout();
			}
		}

		public abstract LayoutParams generateDefaultLayoutParams();

		public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
			return p instanceof LayoutParams;
		}

		public LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
			return new LayoutParams(context, attrs);
		}

		public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
			return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
		}
	}

	public static class LayoutParams extends MarginLayoutParams {

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public abstract static class OnScrollListener {

		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		}

		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}
	}
}
