/*
 * A callback that reports a wheel's previous and new current values.
 */
package cn.taldabex.library;

/**
 * 滚轮当前项改变时的回调
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
