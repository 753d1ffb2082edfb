/*
 * ViewPager that advances one page per interval, using a main-thread Handler message that
 * reschedules itself after each scroll. startAutoScroll and stopAutoScroll set the running flag
 * and post or remove the message. A touch pauses scrolling, and its release resumes scrolling only
 * if the touch did the pausing.
 */
package cn.taldabex.framework.library.widget.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 每隔 interval 毫秒自动翻到下一页的 ViewPager；手指按住时暂停
 */
public class AutoScrollViewPager extends ViewPager {

	private static final int SCROLL_WHAT = 0;

	private long interval = 1500;
	private boolean cycle = true;
	private boolean autoScroll = false;
	private boolean stopByTouch = false;
	/**
	 * Each delivered message scrolls once and posts the next one, so the loop runs until
	 * autoScroll is cleared or the message is removed.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SCROLL_WHAT && autoScroll) {
				scrollOnce();
				sendScrollMessage();
			}
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setCycle(boolean cycle) {
		this.cycle = cycle;
	}

	public void startAutoScroll() {
		autoScroll = true;
		sendScrollMessage();
	}

	public void stopAutoScroll() {
		autoScroll = false;
		handler.removeMessages(SCROLL_WHAT);
	}

	private void sendScrollMessage() {
		// Removing first keeps at most one message pending, so repeated starts do not speed up the
		// pager.
		handler.removeMessages(SCROLL_WHAT);
		handler.sendEmptyMessageDelayed(SCROLL_WHAT, interval);
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		if (adapter == null || adapter.getCount() <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next < adapter.getCount()) {
			setCurrentItem(next, true);
		} else if (cycle) {
			setCurrentItem(0, false);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN && autoScroll) {
			stopByTouch = true;
			stopAutoScroll();
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stopByTouch) {
			stopByTouch = false;
			startAutoScroll();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		// autoScroll stays set, so onAttachedToWindow restarts the loop when the view is attached
		// again.
		handler.removeMessages(SCROLL_WHAT);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (autoScroll) {
			sendScrollMessage();
		}
	}
}
