/* Stand-in for the Android support library's GridLayoutManager (recyclerview-v7 is not on the
 * classpath): lays a RecyclerView's items out in rows of getSpanCount() spans, each item taking
 * as many spans as its SpanSizeLookup says (1 by default). */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GridLayoutManager extends LinearLayoutManager {

	private final int spanCount;
	private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			return 1;
		}
	};

	public GridLayoutManager(Context context, int spanCount) {
		super(context);
		if (spanCount < 1) {
			throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
		}
		this.spanCount = spanCount;
	}

	public int getSpanCount() {
		return spanCount;
	}

	public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
		this.spanSizeLookup = spanSizeLookup;
		requestLayout();
	}

	@Override
	int spanCount() {
		return spanCount;
	}

	@Override
	int spanSize(int position, View child) {
		return spanSizeLookup.getSpanSize(position);
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return getOrientation() == VERTICAL
				? new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				: new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public abstract static class SpanSizeLookup {

		public abstract int getSpanSize(int position);
	}
}
