/*
 * Base fragment that routes view creation through a chain of overridable methods and runs two
 * setup hooks once the host activity exists. Whichever link a subclass overrides supplies the
 * view. If none is overridden, the four-argument onCreateView returns null and the fragment has no
 * view. setUp always runs before initData, and both run after view creation.
 */
package cn.taldabex.defineview;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment 基类：onCreateView 依次经过 createView → inflateView → createContentView → onCreateView(4参数)，
 * 子类重写其中任意一个来给出界面；onActivityCreated 时调用 setUp 和 initData。
 */
public class BaseFragment extends Fragment {

	public View rootView;
	public View view;
	public View contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(inflater, container, getActivity(), savedInstanceState);
	}

	public View createView(LayoutInflater inflater, ViewGroup container, Activity activity, Bundle savedInstanceState) {
		return inflateView(inflater, container, activity, savedInstanceState);
	}

	public View inflateView(LayoutInflater inflater, ViewGroup container, Activity activity, Bundle savedInstanceState) {
		return createContentView(inflater, container, activity, savedInstanceState);
	}

	public View createContentView(LayoutInflater inflater, ViewGroup container, Activity activity, Bundle savedInstanceState) {
		return onCreateView(inflater, container, activity, savedInstanceState);
	}

	/**
	 * This is an overload, not the framework callback; its activity argument is getActivity() from
	 * the three-argument version.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Activity activity, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUp(savedInstanceState);
		initData(savedInstanceState);
	}

	public void setUp(Bundle savedInstanceState) {
	}

	public void initData(Bundle savedInstanceState) {
	}

	/**
	 * initViews and initView are not called by this class; a subclass has to call them itself.
	 */
	public void initViews(Bundle savedInstanceState) {
	}

	public void initView(Bundle savedInstanceState) {
	}
}
