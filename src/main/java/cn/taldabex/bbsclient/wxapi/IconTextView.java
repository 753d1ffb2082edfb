/*
 * Compound view that inflates icontext_layout into itself and drives a leading image, a text label
 * and the orientation of an inner container. Text setters all funnel into setStyledText, which
 * applies size and colour together with the text.
 */
package cn.taldabex.bbsclient.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;

public class IconTextView extends LinearLayout{
	private ImageView icon;
	private TextView label;
	private ImageView trailingIcon;
	private LinearLayout container;
	private String text;
	private float textSize;
	private int textColor;
	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Child lookups are skipped in the layout editor, so the fields stay null there and any
		// setter called in that mode would fail.
		if(!super.isInEditMode()){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        inflater.inflate(R.layout.icontext_layout, this);
        icon = (ImageView) this.findViewById(R.id.iconimg);
        label = (TextView) this.findViewById(R.id.label);
        trailingIcon = (ImageView) this.findViewById(R.id.trailingicon);
        container= (LinearLayout) this.findViewById(R.id.container);
		}
	}
	/**
	 * The size passes to TextView.setTextSize(float), which reads it in scaled pixels.
	 */
	public void setStyledText(String text,float textSize,int textColor){
		this.text = text;
		this.textSize = textSize;
		this.textColor = textColor;
		label.setTextSize(this.textSize);
		label.setTextColor(this.textColor);
		label.setText(this.text);
	}
	public int getDirection(){
		return this.container.getOrientation();
	}
	public TextView getTextView(){
		return this.label;
	}
	public void setDirection(int direction){
		// Any value other than HORIZONTAL, for example 5, falls through to VERTICAL.
		if(direction == HORIZONTAL){
			container.setOrientation(HORIZONTAL);
		}else{
			container.setOrientation(VERTICAL);
		}
	}
	public void setImageBitmap(Bitmap bitmap){
		this.icon.setImageBitmap(bitmap);
	}
	public void setImageResource(int id){
		this.icon.setImageResource(id);
	}
	/**
	 * The resource string goes through setText(String), so it also gets the 11sp gray style.
	 */
	public void setText(int text){
		String textstr = this.getContext().getResources().getString(text);
		this.setText(textstr);
	}
	public void setText(String text){
		setStyledText(text, 11, Color.GRAY);
	}
	/**
	 * Only the label changes, so the textColor field still holds the colour from the last
	 * setStyledText call.
	 */
	public void setTextColor(int color){
		this.label.setTextColor(color);
	}
}
