/*
 * View holder that caches child lookups by id and exposes the item's root view. Instances come
 * only from inflate or wrap, because the constructor is private. getAuxView treats a root with
 * exactly two children as main content plus one extra view.
 */
package cn.taldabex.framework.library.widget.RefreshRecyclerView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {
	private View rootView;
	private SparseArray<View> viewCache;

	private RecyclerViewHolder(View view) {
		super(view);
		rootView = view;
		viewCache = new SparseArray<>();
	}
	
	public static RecyclerViewHolder inflate(Context context,int layoutId,
			ViewGroup parent) {
		View itemView = LayoutInflater.from(context).inflate(layoutId, parent,
				false);
		return new RecyclerViewHolder(itemView);
	}

	public static RecyclerViewHolder wrap(View view) {
		return new RecyclerViewHolder(view);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int viewId) {
		View converView = viewCache.get(viewId);
		// SparseArray.get returns null both for an absent id and for a stored null, so an id that
		// was not found is searched again on every call.
		if (converView == null) {
			converView = rootView.findViewById(viewId);
			viewCache.put(viewId, converView);
		}
		return (T) converView;
	}

	public View getRootView() {
		return rootView;
	}

	//获取主内容之外的第二个附加布局，没有则会返回空
	public View getAuxView() {
		// The root must be a ViewGroup or this cast throws.
		ViewGroup l = (ViewGroup) rootView;
		return l.getChildCount() == 2 ? l.getChildAt(1) : null;
	}

	public void setText(int viewId, String value) {
		TextView view = findView(viewId);
		view.setText(value);
	}

}
