/*
 * A round image view that adds nothing to the framework's MyCircleImageView. Its three
 * constructors forward unchanged for creation in code, from XML, and from XML with a default
 * style.
 */
package cn.taldabex.defineview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形头像，同 framework.library.widget.CircleImage.MyCircleImageView
 */
public class MyCircleImageView extends cn.taldabex.framework.library.widget.CircleImage.MyCircleImageView {

	public MyCircleImageView(Context context) {
		super(context);
	}

	public MyCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
