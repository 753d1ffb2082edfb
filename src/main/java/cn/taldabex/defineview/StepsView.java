/*
 * Custom view that draws a horizontal step bar. It shows a base-colored line across all steps, a
 * progress-colored segment up to the current step, a dot for each step and a centered label under
 * each dot. Setters store a value and invalidate, returning this so calls can be chained. onDraw
 * reads the labels and colors on each pass, and the dot positions come from splitting the content
 * width into equal cells.
 */
package cn.taldabex.defineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 步骤进度条：一排圆点连成一条线，每点下面是步骤名；已完成的步骤用 progressColor，当前步骤用 highlightColor
 */
public class StepsView extends View {

	/**
	 * Never null: setLabels swaps null for an empty array, which onDraw treats as nothing to draw.
	 */
	private String[] labels = new String[0];
	private int barColor = Color.LTGRAY;
	private int progressColor = Color.DKGRAY;
	private int labelColor = Color.GRAY;
	private int highlightColor = Color.BLACK;
	private int completedPosition = 0;
	private float radius;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public StepsView(Context context) {
		super(context);
		init();
	}

	public StepsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StepsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The dot radius is 6dp, the line stroke is half of that, and the current step's dot is
		// drawn 1.4 times larger.
		radius = 6 * getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(radius / 2);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	public StepsView setLabels(String[] labels) {
		this.labels = labels == null ? new String[0] : labels;
		invalidate();
		return this;
	}

	public StepsView setBarColor(int color) {
		barColor = color;
		invalidate();
		return this;
	}

	public StepsView setProgressColor(int color) {
		progressColor = color;
		invalidate();
		return this;
	}

	public StepsView setLabelColor(int color) {
		labelColor = color;
		invalidate();
		return this;
	}

	public StepsView setHighlightColor(int color) {
		highlightColor = color;
		invalidate();
		return this;
	}

	public StepsView setCompletedPosition(int position) {
		completedPosition = position;
		invalidate();
		return this;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height fits the enlarged dot plus two text lines: four radii, plus twice the text
		// size, plus vertical padding. The width takes whatever the parent allows over the
		// suggested minimum.
		int height = (int) (radius * 4 + textPaint.getTextSize() * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * Returns the center of cell index within the padded width. With 300px of content and 3
	 * labels, each cell is 100px and the centers are 50, 150 and 250. It is only called when
	 * labels is non-empty.
	 */
	private float stepX(int index) {
		int n = labels.length;
		float cell = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / n;
		return getPaddingLeft() + cell * index + cell / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = labels.length;
		if (n == 0) {
			return;
		}
		// Clamps the position into the label range, so 5 with three labels draws step 2 as
		// current, and -1 draws step 0.
		int completed = Math.max(0, Math.min(completedPosition, n - 1));
		float y = getPaddingTop() + radius * 2;
		paint.setColor(barColor);
		canvas.drawLine(stepX(0), y, stepX(n - 1), y, paint);
		paint.setColor(progressColor);
		canvas.drawLine(stepX(0), y, stepX(completed), y, paint);
		float textY = y + radius * 2 + textPaint.getTextSize() * 1.2f;
		for (int i = 0; i < n; i++) {
			int color = i == completed ? highlightColor : (i < completed ? progressColor : barColor);
			paint.setColor(color);
			canvas.drawCircle(stepX(i), y, i == completed ? radius * 1.4f : radius, paint);
			textPaint.setColor(i == completed ? highlightColor : labelColor);
			canvas.drawText(labels[i], stepX(i), textY, textPaint);
		}
	}
}
