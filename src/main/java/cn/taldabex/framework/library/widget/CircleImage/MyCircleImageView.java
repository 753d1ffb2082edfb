/*
 * Image view that clips its drawing to the largest circle that fits centered in the view.
 */
package cn.taldabex.framework.library.widget.CircleImage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片裁成内切圆
 */
public class MyCircleImageView extends ImageView {

	private Path clipPath = new Path();

	public MyCircleImageView(Context context) {
		super(context);
	}

	public MyCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Half the shorter side: a 100x60 view gets a 30px circle centered at (50, 30), which cuts
		// off the wider sides.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clipPath.reset();
		clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		// Restoring right after the image keeps the clip from affecting anything drawn later on
		// this canvas.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
