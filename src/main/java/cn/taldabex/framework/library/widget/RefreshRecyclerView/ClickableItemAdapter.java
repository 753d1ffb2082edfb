/*
 * Adapter that adds click handling to the data rows of a header/footer list. Data rows are
 * inflated from getItemLayoutId and filled by convertItem, while every other view type is created
 * by HeaderFooterAdapter and is not bound here. After filling a row, bindItem sets a listener on
 * the whole row. When the row has an auxiliary view, it also sets one listener for each id in
 * childIds.
 */
package cn.taldabex.framework.library.widget.RefreshRecyclerView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ClickableItemAdapter<T> extends
		HeaderFooterAdapter<T> {

	protected OnItemClickListener<T> itemClickListener;
	/**
	 * Paired by index with childClickListeners: the id at index i fires listener i, so each id
	 * needs a listener at the same index or clicking it throws.
	 */
	protected ArrayList<Integer> childIds = new ArrayList<>();
	protected ArrayList<OnChildClickListener<T>> childClickListeners =  new ArrayList<>();
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		return createHolder(parent, viewType);
	}

	public ClickableItemAdapter(Context context, List<T> dataList,
			boolean loadMoreEnabled) {
		super(context, dataList, loadMoreEnabled);
	}

	@Override
	public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
		return isNormalViewType(viewType) ? RecyclerViewHolder.inflate(this.context,
				getItemLayoutId(), parent) :super.createHolder(parent, viewType);
	}

	protected abstract int getItemLayoutId();

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (isNormalViewType(holder.getItemViewType())) {
			// Skips the headers plus one more leading slot, so with 2 headers, adapter position 3
			// binds dataList item 0.
			bindItem((RecyclerViewHolder) holder, position - getHeaderCount() - 1);
		}
	}

	/**
	 * 按顺序绑定整个Item点击事件和Item内部子控件的点击事件
	 * */
	private void bindItem(final RecyclerViewHolder holder, int position) {
		// The index is fixed at bind time, but the listeners read dataList when clicked, so they
		// get whatever item sits at this index then.
		final int index = position;
		T data = dataList.get(position);
		convertItem(holder, data, position);
		
		holder.getRootView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(holder, dataList.get(index), index);
				}
			}
		});
		
		if(childIds.size()>0 && childClickListeners.size()>0 && holder.getAuxView()!=null)
		{
			ViewGroup body = ((ViewGroup) holder.getAuxView());
			
			for (int i = 0; i<childIds.size(); i++ ) {
				final int id = i;
				// Each id must exist inside the auxiliary view, because the lookup result is used
				// without a null check.
				body.findViewById(
						childIds.get(i)).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								childClickListeners.get(id).onChildClick(
										holder,
										dataList.get(index),
										index);
							}
						});
			}
		}
	}

	protected abstract void convertItem(RecyclerViewHolder holder, T data,
			int position);

	@Override
	protected int getDataViewType(int position, T data) {
		// All data rows report one type, so they share the single layout from getItemLayoutId.
		return 300000;
	}

	public void setItemClickListener(
			OnItemClickListener<T> itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public interface OnItemClickListener<T> {
		void onItemClick(RecyclerViewHolder holder, T data, int position);
	}

	public interface OnChildClickListener<T> {
		void onChildClick(RecyclerViewHolder holder, T data, int position);
	}
}
