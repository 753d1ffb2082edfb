/* Stand-in for the Android support library's LinearLayoutManager (recyclerview-v7 is not on the
 * classpath): lays a RecyclerView's items out as one list, vertical (default) or horizontal, and
 * tells the first / last visible and first completely visible positions (see RecyclerView for what
 * counts as visible). */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public static final int HORIZONTAL = OrientationHelper.HORIZONTAL;
	public static final int VERTICAL = OrientationHelper.VERTICAL;

	private int orientation = VERTICAL;

	public LinearLayoutManager(Context context) {
	}

	public void setOrientation(int orientation) {
		if (orientation != HORIZONTAL && orientation != VERTICAL) {
			throw new IllegalArgumentException("invalid orientation:" + orientation);
		}
		if (orientation != this.orientation) {
			this.orientation = orientation;
			requestLayout();
		}
	}

	public int getOrientation() {
		return orientation;
	}

	@Override
	int getOrientationInternal() {
		return orientation;
	}

	public int findFirstVisibleItemPosition() {
		return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findVisiblePosition(true);
	}

	public int findLastVisibleItemPosition() {
		return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findVisiblePosition(false);
	}

	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findVisiblePosition(true, true);
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
