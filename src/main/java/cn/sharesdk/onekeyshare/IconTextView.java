/*
 * A compound widget that inflates an icon, a text label and a small point image into itself, then
 * exposes setters for each part. Both constructors inflate the same layout and look up the four
 * child views. In the editor preview inflation is skipped, so those fields stay null there. Every
 * text setter ends in the three-argument setText, which stores the text, size and color before
 * applying them to the label.
 */
package cn.sharesdk.onekeyshare;

import cn.taldabex.bbsclient.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconTextView extends LinearLayout {

	private ImageView imageView;
	private ImageView imgpoint;
	private LinearLayout llParent;
	private TextView textView;

	private String text;
	private float fontSize;
	private int fontColor;

	public IconTextView(Context context, AttributeSet attributeset) {
		super(context, attributeset);

		if (!isInEditMode()) {
			((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.view_icontext, this);

			imageView = (ImageView) findViewById(R.id.icon);
			textView = (TextView) findViewById(R.id.text);
			imgpoint = (ImageView) findViewById(R.id.point);
			llParent = (LinearLayout) findViewById(R.id.ll_parent);
		}
	}

	public IconTextView(Context context) {
		super(context);

		if (!isInEditMode()) {
			((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.view_icontext, this);

			imageView = (ImageView) findViewById(R.id.icon);
			textView = (TextView) findViewById(R.id.text);
			imgpoint = (ImageView) findViewById(R.id.point);
			llParent = (LinearLayout) findViewById(R.id.ll_parent);
		}
	}

	/**
	 * Reads the inner container's orientation, not this view's own. HORIZONTAL is 0 and VERTICAL
	 * is 1, which matches the 0 test in setDirection.
	 */
	public int getDirection() {
		return llParent.getOrientation();
	}

	public TextView getTextView() {
		return textView;
	}

	public void setDirection(int direction) {
		// Only 0 selects horizontal; any other value, such as 1 or -1, selects vertical.
		if (direction == 0) {
			llParent.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			llParent.setOrientation(LinearLayout.VERTICAL);
		}
	}

	public void setImageBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}

	public void setImageSize(int width, int height) {
		// The icon's existing params must be LinearLayout.LayoutParams, or this cast throws.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView
				.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		imageView.setLayoutParams(layoutParams);
	}

	public void setMargins(int left, int top, int right,
			int bottom){
		// Fresh wrap_content params replace the label's params, so any size or weight the layout
		// gave it is lost.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(left, top, right, bottom);
		textView.setLayoutParams(layoutParams);
	}

	public void setPoinGone() {
		imgpoint.setVisibility(View.GONE);
	}

	public void setPointVisible() {
		imgpoint.setVisibility(View.VISIBLE);
	}

	public void setText(int resId) {
		setText(getContext().getResources().getString(resId));
	}

	public void setText(String text) {
		// Uses 11 in TextView's default sp unit, in gray.
		setText(text, 11.0F, Color.GRAY);
	}

	public void setText(String text, float fontSize, int fontColor) {
		// getText returns only what was stored here. setTextColor changes the label's color
		// without updating fontColor.
		this.text = text;
		this.fontSize = fontSize;
		this.fontColor = fontColor;
		textView.setTextSize(this.fontSize);
		textView.setTextColor(this.fontColor);
		textView.setText(this.text);
	}

	public void setLabel(String text, float fontSize, int fontColor) {
		setText(text, fontSize, fontColor);
	}

	public String getText() {
		return text;
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setTextColorSelected() {
		textView.setTextColor(getResources().getColor(R.color.blue_green));
	}

}
