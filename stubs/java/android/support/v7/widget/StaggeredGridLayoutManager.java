/* Stand-in for the Android support library's StaggeredGridLayoutManager (recyclerview-v7 is not on
 * the classpath): lays a RecyclerView's items out in spanCount lanes, each item going to the
 * shortest lane, full-span items (LayoutParams.setFullSpan) across all lanes. The
 * find*VisibleItemPositions calls fill every lane's entry with the overall first / last (or first
 * completely) visible position (see RecyclerView for what counts as visible). */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library's StaggeredGridLayoutManager, which returns a separate first or last visible
 * position for each span, these find calls report one position shared by all lanes, so callers
 * cannot tell which lane holds which item.
 */
public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

	private final int spanCount;
	private final int orientation;

	public StaggeredGridLayoutManager(int spanCount, int orientation) {
		if (spanCount < 1) {
			throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
		}
		this.spanCount = spanCount;
		this.orientation = orientation;
	}

	public int[] findFirstVisibleItemPositions(int[] into) {
		return fill(into, recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findVisiblePosition(true));
	}

	public int[] findLastVisibleItemPositions(int[] into) {
		return fill(into, recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findVisiblePosition(false));
	}

	public int[] findFirstCompletelyVisibleItemPositions(int[] into) {
		return fill(into, recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findVisiblePosition(true, true));
	}

	private int[] fill(int[] into, int position) {
		if (into == null) {
			into = new int[spanCount];
		} else if (into.length < spanCount) {
			throw new IllegalArgumentException("Provided int[]'s size must be more than or equal to span count. Expected:"
					+ spanCount + ", array size:" + into.length);
		}
		for (int i = 0; i < spanCount; i++) {
			into[i] = position;
		}
		return into;
	}

	@Override
	int getOrientationInternal() {
		return orientation;
	}

	@Override
	int spanCount() {
		return spanCount;
	}

	@Override
	int spanSize(int position, View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		return lp instanceof LayoutParams && ((LayoutParams) lp).isFullSpan() ? spanCount : 1;
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return orientation == OrientationHelper.VERTICAL
				? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				: new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
		return new LayoutParams(context, attrs);
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof ViewGroup.MarginLayoutParams
				? new LayoutParams((ViewGroup.MarginLayoutParams) p) : new LayoutParams(p);
	}

	public static class LayoutParams extends RecyclerView.LayoutParams {

		private boolean fullSpan;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public void setFullSpan(boolean fullSpan) {
			this.fullSpan = fullSpan;
		}

		public boolean isFullSpan() {
			return fullSpan;
		}
	}
}
