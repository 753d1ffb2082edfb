/*
 * Wraps a RecyclerView adapter around a data list. It lays the list out as a top container at
 * position 0, then registered header views, then the data items, then a load-more container in the
 * last slot. getItemViewType and createHolder share fixed view-type numbers: 10001 for the top
 * slot, 10002 for the empty view, 200000 for load-more, and 400000 plus an index for headers. When
 * attached to a RecyclerView, it makes those extra rows span the full width and installs a scroll
 * listener that calls OnLoadMoreListener once the last row is reached. RefreshRecyclerView puts
 * its pull-down header into the top container.
 */
package cn.taldabex.framework.library.widget.RefreshRecyclerView;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderFooterAdapter<T> extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Keys are view types from 400000 upward, assigned in insertion order, so keyAt(i) is also the
	 * i-th header.
	 */
	private SparseArrayCompat<View> headerViews = new SparseArrayCompat<View>();
	private SparseArrayCompat<View> footerViews = new SparseArrayCompat<View>();
	protected List<T> dataList;

	/**
	 * Created lazily by either createHolder or setTopView, and reused so the same holder view
	 * always hosts the top content.
	 */
	private RelativeLayout topContainer;

	/**
	 * Shows either the load-more view or the footer view, never both; loadMore checks which one is
	 * current.
	 */
	private RelativeLayout loadMoreContainer;

	private boolean loadMoreEnabled;
	private OnLoadMoreListener loadMoreListener;
	private View loadMoreView;
	private View footerView;
	private View emptyView;
	/**
	 * Stays true until a scroll event finds the list not already at its end; until then
	 * onScrollStateChanged does not trigger loads.
	 */
	private boolean firstScroll = true;
	protected Context context;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
													  int viewType) {
		return createHolder(parent, viewType);
	}

	public HeaderFooterAdapter(Context context, List<T> dataList,
							   boolean loadMoreEnabled) {
		this.context = context;
		// A null list is replaced by an empty one; otherwise the caller's list is kept and later
		// mutated by setData and appendData.
		if (dataList == null) {
			dataList = new ArrayList<T>();
		}
		this.dataList = dataList;
		this.loadMoreEnabled = loadMoreEnabled;
	}

	/**
	 * Builds holders for the top, empty, load-more and header types; any other view type returns
	 * null from this method.
	 */
	public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
		RecyclerViewHolder holder = null;
		switch (viewType) {
			case 10001: // top view

				if (topContainer == null) {
					topContainer = new RelativeLayout(context);
				}
				holder = RecyclerViewHolder.wrap(topContainer);

				break;
			case 10002: // empty view
				holder = RecyclerViewHolder.wrap(emptyView);
				break;
			case 200000: // load more view
				if (loadMoreContainer == null) {
					loadMoreContainer = new RelativeLayout(context);
				}
				holder = RecyclerViewHolder.wrap(loadMoreContainer);
				break;
			default:
				break;
		}
		// Header view types are checked after the switch, so a registered header always wins.
		holder = headerViews.get(viewType) != null ? RecyclerViewHolder.wrap(headerViews
				.get(viewType)) : holder;
		return holder;
	}

	@Override
	public int getItemCount() {
		// With no data and an empty view, there is exactly one row; otherwise the row count is the
		// top slot plus headers plus data plus the load-more row.
		return dataList.isEmpty() && emptyView != null ? 1 : dataList.size()
				+ getFooterCount() + getHeaderCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		int itemViewType;
		// The empty check comes first, so the single row reports 10002 even though it is position
		// 0.
		if (dataList.isEmpty() && emptyView != null) {
			itemViewType = 10002;
		} else if (isTopPosition(position)) {
			itemViewType = 10001;
		} else if (isHeaderPosition(position)) {// 头部
			// Position 1 maps to keyAt(0) because position 0 is the top slot.
			itemViewType = headerViews.keyAt(position - 1);
		} else if (isLoadMorePosition(position)) {
			itemViewType = 200000;
		} else {
			// Skips the top slot and the headers; with 2 headers, position 3 reads dataList index
			// 0.
			itemViewType = getDataViewType(position,
					dataList.get(position - 1 - getHeaderCount()));
		}
		return itemViewType;
	}

	private boolean isHeaderPosition(int position) {
		return position != 0 && position <= getHeaderCount();
	}

	public int getHeaderCount() {
		return headerViews.size();
	}

	public int getFooterCount() {
		// The load-more row is counted only when there is data to load more of.
		return loadMoreEnabled && !dataList.isEmpty() ? 1 : 0;
	}

	private boolean isLoadMorePosition(int position) {
		// Only the final adapter position counts, e.g. item count 9 gives position 8.
		return loadMoreEnabled && position >= getItemCount() - 1;
	}

	private boolean isTopPosition(int position) {
		return position == 0;
	}

	/**
	 * 判断viewType是不是普通的数据Holder
	 */
	protected boolean isNormalViewType(int viewType) {
		// Anything at or above 400000 is a header type.
		return viewType != 10002
				&& viewType < 400000
				&& viewType != 200000
				&& viewType != 10001;
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		int position = holder.getLayoutPosition();
		if (isHeaderPosition(position) || isLoadMorePosition(position)
				|| isTopPosition(position)) {
			ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
			// In a staggered grid, the top, header and load-more rows stretch across all spans.
			if (params != null && params instanceof StaggeredGridLayoutManager.LayoutParams) {
				StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) params;
				p.setFullSpan(true);
			}
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		final RecyclerView.LayoutManager layoutManager = recyclerView
				.getLayoutManager();
		if (layoutManager instanceof GridLayoutManager) {
			final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
			gridLayoutManager
					.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							// The same rows take the whole span count in a grid; data rows take
							// one span.
							return (isHeaderPosition(position)
									|| isLoadMorePosition(position) || isTopPosition(position)) ? gridLayoutManager
									.getSpanCount() : 1;
						}
					});
		}
		attachLoadMoreListener(recyclerView, layoutManager);

	}

	private void attachLoadMoreListener(RecyclerView recyclerView,
										final RecyclerView.LayoutManager layoutManager) {
		// The scroll listener is added only if a listener was set before the adapter is attached
		// to the RecyclerView.
		if (loadMoreEnabled && loadMoreListener != null) {

			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView,
							  int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					// Zero is the idle scroll state, so a load is checked only after a fling or
					// drag comes to rest on the last row.
					if (newState == 0 && !firstScroll) {
						int lastVisibleItem = findLastVisiblePosition(layoutManager);
						if (lastVisibleItem + 1 == getItemCount()) {
							loadMore();
						}
					}

				}

				@Override
				public void onScrolled(RecyclerView recyclerView,
							  int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// 首次滚动时已在末尾则加载更多
					if (firstScroll) {
						// If the very first scroll already shows the last row, loads keep firing
						// on each scroll event; firstScroll only clears once the end is out of
						// view.
						int lastVisiblePos = findLastVisiblePosition(layoutManager);
						if (lastVisiblePos + 1 == getItemCount()) {
							loadMore();
						} else {
							firstScroll = false;
						}
					}

				}
			});
		}
	}

	private void loadMore() {
		// Loads only while the load-more view is showing; after setFooterView swaps it out, no
		// more loads fire.
		if (loadMoreContainer != null && loadMoreContainer.getChildAt(0) == loadMoreView) {
			if (loadMoreListener != null) {
				loadMoreListener.onLoadMore(false);
			}
		}
	}

	private int findLastVisiblePosition(RecyclerView.LayoutManager layoutManager) {
		int lastVisibleItem = -1;
		// Returns -1 for other layout managers, which can never equal the row count minus one.
		if(layoutManager instanceof LinearLayoutManager)
			lastVisibleItem = ((LinearLayoutManager)(layoutManager)).findLastVisibleItemPosition();
		else if(layoutManager instanceof StaggeredGridLayoutManager)
			lastVisibleItem = findMax(((StaggeredGridLayoutManager) layoutManager)
					.findLastVisibleItemPositions((int[]) null));
		return lastVisibleItem;
	}

	private void clearLoadMoreContainer() {
		loadMoreContainer.removeAllViews();
	}
	private void clearTopContainer() {
		topContainer.removeAllViews();
	}

	private void showInLoadMoreContainer(View view) {
		if (view != null) {
			if (loadMoreContainer == null) {
				loadMoreContainer = new RelativeLayout(context);
			}
			// Empties the container first, so the new view replaces whatever was shown.
			clearLoadMoreContainer();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			loadMoreContainer.addView(view, params);
		}
	}
	public void addHeaderView(View headerView) {
		// Does not notify the adapter, so headers added after binding appear only after a later
		// refresh.
		headerViews.put(headerViews.size()+400000,
				headerView);
	}

	public void setTopView(View topView){
		if (topView != null) {
			if (topContainer == null) {
				topContainer = new RelativeLayout(context);
			}
			clearTopContainer();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			topContainer.addView(topView, params);
		}
	}
	public void appendData(List<T> appendData) {
		// This is the position of the first new row: 1 top slot plus headers plus old data; with 2
		// headers and 5 items, insertion starts at 8.
		int oldSize = dataList.size() + 1 + getHeaderCount();
		dataList.addAll(appendData);

		notifyItemRangeInserted(oldSize, appendData.size());
	}
	public void setData(List<T> data) {
		// Clears and refills the same list object, then redraws everything.
		dataList.clear();
		dataList.addAll(data);
		notifyDataSetChanged();
	}

	public void setLoadMoreView(View loadMoreView) {
		this.loadMoreView = loadMoreView;
		showInLoadMoreContainer(loadMoreView);
	}

	public void setLoadMoreLayout(int layoutId) {
		setLoadMoreView(inflateView(context, layoutId));
	}

	public void setFooterView(View footerView) {
		this.footerView = footerView;
		showInLoadMoreContainer(this.footerView);
	}

	public void setFooterLayout(int layoutId) {
		setFooterView(inflateView(context, layoutId));
	}

	public void setEmptyView(View emptyView) {
		this.emptyView = emptyView;
	}

	public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public int findMax(int[] lastPositions) {
		// The array must have at least one entry; a staggered grid returns one value per span.
		int max = lastPositions[0];
		for (int value : lastPositions) {
			if (value > max) {
				max = value;
			}
		}
		return max;
	}

	public View inflateView(Context context, int layoutId) {
		// Inflates without a parent, so root layout params from the XML are not applied;
		// non-positive ids yield null.
		return layoutId > 0 ? LayoutInflater.from(context).inflate(layoutId,
				null) : null;
	}

	protected abstract int getDataViewType(int position, T data);

	public interface OnLoadMoreListener {
		void onLoadMore(boolean beforePlayVideo);
	}


}
