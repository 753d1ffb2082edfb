/*
 * Row of page-indicator dots centered in the view; the current page's dot is solid white and the
 * rest are translucent white.
 */
package cn.taldabex.framework.library.widget.autoscrollviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 轮播图下方的圆点，当前页的圆点高亮
 */
public class CirclePage extends View {

	private int count;
	private int currentPage;
	private float radius;
	private float gap;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePage(Context context) {
		super(context);
		init();
	}

	public CirclePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		radius = 3 * density;
		gap = 6 * density;
	}

	public void setCount(int count) {
		this.count = count;
		// Keeps the highlight in range when the count shrinks. requestLayout follows because the
		// measured width depends on the count.
		if (currentPage >= count) {
			currentPage = 0;
		}
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int page) {
		// Not range-checked; a page outside 0 to count-1 leaves every dot unhighlighted.
		currentPage = page;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2.0 the radius is 6px and the gap 12px, so three dots need 36 + 24 = 60px
		// plus padding.
		int width = (int) (count * 2 * radius + Math.max(count - 1, 0) * gap) + getPaddingLeft() + getPaddingRight();
		int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float total = count * 2 * radius + Math.max(count - 1, 0) * gap;
		// Starts the first dot one radius in from the row's left edge, so the row stays centered
		// whatever width the parent gave.
		float x = (getWidth() - total) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == currentPage ? Color.WHITE : Color.parseColor("#80ffffff"));
			canvas.drawCircle(x, y, radius, paint);
			x += 2 * radius + gap;
		}
	}
}
