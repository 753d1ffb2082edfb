/*
 * Adds pull-to-refresh to a RecyclerView by placing a header layout into a HeaderFooterAdapter's
 * top container. The header's top padding starts at minus its measured height, which hides it.
 * onTouchEvent shrinks that negative padding as the user drags down from the top of the list,
 * switching between idle and ready as the padding crosses zero. On release, it either hides the
 * header again or opens it fully and calls OnRefreshListener. stopRefreshing hides the header once
 * loading ends. setAdapter must receive a HeaderFooterAdapter, and the header height is only known
 * after the posted measurement runs.
 */
package cn.taldabex.framework.library.widget.RefreshRecyclerView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import cn.taldabex.bbsclient.R;

public class RefreshRecyclerView extends RecyclerView {

	/**
	 * -1 means no drag origin yet; the first move after that point records it.
	 */
	private int startY = -1; 
	private View pullDownView;

	private final int idleState = 0;
	private final int readyState = 1; 
	private final int refreshingState = 2; 
	/**
	 * Moves idle to ready while dragging, then ready to refreshing on release; stopRefreshing
	 * returns it to idle.
	 */
	private int state = idleState;
	private OnRefreshListener refreshListener;
	private boolean footerVisible = false;
	private View footerView;
	private int footerHeight;
	private int headerHeight;
	private LinearLayout headerView;
	private TextView stateText;
	private ImageView arrowView;
	private ProgressBar progressBar;
	private TextView lastUpdateText;
	private RotateAnimation rotateUpAnimation;
	private RotateAnimation rotateDownAnimation;

	public RefreshRecyclerView(Context context) {
		super(context);
	}

	public RefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RefreshRecyclerView(Context context, AttributeSet attrs,
                               int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initAnimations() {
		// Turns the arrow to point up when ready, and a second animation turns it back down;
		// fillAfter keeps the end angle.
		rotateUpAnimation = new RotateAnimation(0f, -180f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnimation.setDuration(500);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180f, -360f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnimation.setDuration(500);
		rotateDownAnimation.setFillAfter(true);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		boolean handled = true;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = (int) ev.getY(); 
			break;
		case MotionEvent.ACTION_UP:
			startY = -1;   

			if(state == idleState){
				// Assuming the header is headerHeight plus its current padding tall, the animation
				// starts at the current padding and ends at -headerHeight, which hides it; e.g.
				// 120 high with padding 30 starts at -30.
				animatePadding(headerHeight - headerView.getHeight(),headerHeight,pullDownView);
			} else if (state == readyState) { 
				// Ends at padding 0, so the whole header stays visible while refreshing.
				animatePadding(headerHeight - headerView.getHeight(),0,pullDownView);
				state = refreshingState; 
				updateHeaderState();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags that begin without a down event, or restart after leaving the top, measure
			// from here.
			if (startY == -1) { 
				startY = (int) ev.getY(); 
			}
			if (state == refreshingState) {
				break;
			}
			
//			判断在顶部
			boolean isTop = false;
			LayoutManager layoutManager = getLayoutManager();
			if(layoutManager instanceof StaggeredGridLayoutManager)
			{
				int[] firstPositions =  ((StaggeredGridLayoutManager)getLayoutManager()).findFirstCompletelyVisibleItemPositions((int[]) null);
				// Position 0 is the top container, and position 1 is the first row after it, so
				// either one being fully visible counts as being at the top.
				if(firstPositions[0]==0 || firstPositions[0]==1)
					isTop = true;
			}
			else if(layoutManager instanceof LinearLayoutManager)
			{
				int firstPosition = ((LinearLayoutManager)getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				if(firstPosition==0 || firstPosition==1)
					isTop = true;
			}
			else if(layoutManager instanceof GridLayoutManager)
			{
				if(((GridLayoutManager)getLayoutManager()).findFirstVisibleItemPosition()<=1)
					isTop = true;
			}
			// Resetting startY means the pull distance counts only from the moment the list
			// reaches its top.
			if(!isTop){
				startY = -1;
				break;
			}
			
			int deltaY = (int) ev.getY() - startY; 
			if (deltaY > 0 && isTop) {
				// Padding grows from -headerHeight; with a 120px header, a 150px drag gives 30,
				// which crosses zero and so makes the state ready.
				int paddingTop = deltaY - headerHeight;
				if (paddingTop > 0 && state != readyState) {
					state = readyState;
					updateHeaderState();
				} else if (paddingTop < 0 && state != idleState) {
					state = idleState;
					updateHeaderState();
				}
				pullDownView.setPadding(0, paddingTop, 0, 0);
				// Consuming the move stops the list from scrolling while the header is being
				// pulled.
				return handled;
			}
			break;

		default:
			break;
		}
		handled = super.onTouchEvent(ev);
		return handled;
	}

	private void animatePadding(int start, int end,final View view) {
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int paddingTop = (Integer) animation.getAnimatedValue();
				// Negated, so animating toward headerHeight hides the header and animating toward
				// 0 shows it.
				view.setPadding(0, -paddingTop, 0, 0);
			}
		});
		animator.setDuration(500);
		animator.start();
	}

	private void updateHeaderState() {
		switch (state) {
		case idleState:
			arrowView.startAnimation(rotateDownAnimation);
			stateText.setText("下拉刷新");
			break;
		case readyState:
			arrowView.startAnimation(rotateUpAnimation);
			stateText.setText("松开刷新数据");
			break;
		case refreshingState:
			arrowView.clearAnimation();
			arrowView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			stateText.setText("正在刷新中..");
			break;

		default:
			break;
		}
	}

	public void stopRefreshing() {
		if (footerVisible) {
			footerVisible = false;
			footerView.setPadding(0, -footerHeight, 0, 0);
		}else{
			// Slides the header from fully shown to hidden, resetting the texts and indicators on
			// every frame.
			ValueAnimator animator = ValueAnimator.ofInt(0, headerHeight);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int paddingTop = (Integer) animation.getAnimatedValue();
					pullDownView.setPadding(0, -paddingTop, 0, 0);
					pullDownView.requestLayout();
					state = idleState;
					progressBar.setVisibility(View.INVISIBLE);
					arrowView.setVisibility(View.VISIBLE);
					stateText.setText("下拉刷新");
					lastUpdateText.setText(getCurrentTime());
				}
			});
			animator.start();
		}
	}
	
	
	private String getCurrentTime(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(new Date());
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// Any other adapter type fails this cast; the header is inflated fresh on every call.
		HeaderFooterAdapter headerFooterAdapter = ((HeaderFooterAdapter) adapter);
		initHeaderView();
		headerFooterAdapter.setTopView(headerView);
		super.setAdapter(headerFooterAdapter);
	}
	
	private void initHeaderView(){

		headerView = (LinearLayout) View.inflate(getContext(), R.layout.refresh_recyclerview_header, null);
		pullDownView = headerView.findViewById(R.id.ll_refresh_header_view_pull_down);
		arrowView = (ImageView) headerView.findViewById(R.id.iv_refresh_header_view_pull_down_arrow);
		progressBar = (ProgressBar) headerView.findViewById(R.id.pb_refresh_header_view_pull_down);
		stateText = (TextView) headerView.findViewById(R.id.tv_refresh_header_view_pull_down_state);
		lastUpdateText = (TextView) headerView.findViewById(R.id.tv_refresh_header_view_pull_down_last_update_time);
		headerView.post(new Runnable() {
			
			@Override
			public void run() {
				// Runs after layout is posted, so headerHeight and the animations are zero or null
				// until then.
				pullDownView.measure(0,0);
				headerHeight = pullDownView.getMeasuredHeight();//拿到头的高度
				System.out.println("头布局的高度: "+headerHeight);
				pullDownView.setPadding(0, -headerHeight, 0, 0);
				initAnimations();
			}
		});
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
