/*
 * Draws a vertical picker: adapter items at a fixed row height around the view's center, the
 * current one in black between two lines. Drags reach doScroll through the GestureDetector. A
 * fling runs the Scroller, and computeScroll feeds each frame's change to the same doScroll, which
 * folds each whole row of offset into currentItem. When the finger lifts with no fling running, or
 * when the fling ends, justify snaps to the nearer row.
 */
package cn.taldabex.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：显示适配器的几项，中间一项为当前项，可拖动和快速滑动
 */
public class WheelView extends View {

	private WheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private int itemHeight;
	private float scrollingOffset = 0;
	private int lastScrollY;
	private boolean scrolling = false;
	private Paint itemPaint;
	private Paint centerPaint;
	private GestureDetector gestureDetector;
	private Scroller scroller;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setColor(Color.parseColor("#dddddd"));
		centerPaint.setStrokeWidth(2);
		// Row height is 2.2 times the 18sp text size; at a density of 2 the text is 36px and each
		// row 79px after truncation.
		itemHeight = (int) (itemPaint.getTextSize() * 2.2f);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				scrolling = true;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				doScroll(-distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The fling starts at 0 and lastScrollY is reset, so computeScroll passes only
				// each frame's change to doScroll; plus or minus items × itemHeight bounds the
				// travel to one full pass.
				lastScrollY = 0;
				int max = itemHeight * getItemsCount();
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -max, max);
				invalidate();
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		scrollingOffset = 0;
		// Clamps the old index into the new range without notifying listeners; an empty adapter
		// gives max(0, min(current, -1)) = 0.
		currentItem = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (getItemsCount() == 0) {
			return;
		}
		// Out-of-range indexes are clamped, so 9 with 5 items becomes 4; listeners hear only of
		// real changes.
		index = Math.max(0, Math.min(index, getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	public void addChangedListener(WheelChangedListener listener) {
		addChangingListener(listener);
	}

	public void removeChangedListener(WheelChangedListener listener) {
		removeChangingListener(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void doScroll(float delta) {
		scrollingOffset += delta;
		// The cast truncates toward zero: with 80px rows an offset of 130 folds 1 row (current 3
		// becomes 2, with 50 left), and -70 folds none. Positive offsets move rows down toward
		// earlier items.
		int count = (int) (scrollingOffset / itemHeight);
		int pos = currentItem - count;
		// At either end the offset is pinned to 0, so the wheel cannot be dragged past the first
		// or last item.
		if (pos < 0) {
			count = currentItem;
			pos = 0;
			scrollingOffset = Math.min(scrollingOffset, count * itemHeight);
		} else if (pos >= getItemsCount()) {
			count = currentItem - getItemsCount() + 1;
			pos = getItemsCount() - 1;
			scrollingOffset = Math.max(scrollingOffset, count * itemHeight);
		}
		scrollingOffset -= count * itemHeight;
		if (pos != currentItem && getItemsCount() > 0) {
			setCurrentItem(pos);
		}
		invalidate();
	}

	// snap to the nearest item when the finger and the fling have stopped
	private void justify() {
		// itemHeight / 2 is integer division. With 80px rows, an offset of 50 scrolls the
		// remaining 30 so currentItem moves one row, while 40 or less is simply dropped to 0.
		if (Math.abs(scrollingOffset) > itemHeight / 2) {
			doScroll(scrollingOffset > 0 ? itemHeight - scrollingOffset : -itemHeight - scrollingOffset);
		}
		scrollingOffset = 0;
		invalidate();
	}

	@Override
	public void computeScroll() {
		// A finishing Scroller returns true once more on its last frame, so the isFinished check
		// catches it for justify; postInvalidate keeps frames coming until then.
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			doScroll(y - lastScrollY);
			lastScrollY = y;
			if (scroller.isFinished()) {
				justify();
			}
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return true;
		}
		// The detector runs first, so an UP that ends in a fling has already started the scroller;
		// justify then waits for computeScroll instead of snapping mid-fling.
		gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrolling) {
			scrolling = false;
			if (scroller.isFinished()) {
				justify();
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, centerPaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, centerPaint);
		if (adapter == null) {
			return;
		}
		// ascent is negative, so this half-sum shifts the baseline to center the glyphs on each
		// row's y.
		float textOffset = (itemPaint.descent() + itemPaint.ascent()) / 2;
		// One extra row on each side paints rows sliding in with the offset; 5 visible rows draw
		// positions current-3 to current+3.
		int half = visibleItems / 2 + 1;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			String text = i >= 0 && i < getItemsCount() ? adapter.getItem(i) : null;
			if (text == null) {
				continue;
			}
			float y = centerY + (i - currentItem) * itemHeight + scrollingOffset;
			itemPaint.setColor(i == currentItem ? Color.BLACK : Color.GRAY);
			canvas.drawText(text, centerX, y - textOffset, itemPaint);
		}
	}
}
