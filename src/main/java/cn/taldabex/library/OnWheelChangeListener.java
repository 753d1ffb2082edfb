/*
 * Lets older listeners that implement onItemSelected receive every wheel change through the
 * default onChanged.
 */
package cn.taldabex.library;

/**
 * 旧版的滚轮回调：onItemSelected 即 onChanged
 */
public interface OnWheelChangeListener extends OnWheelChangedListener {

	void onItemSelected(WheelView wheel, int oldValue, int newValue);

	@Override
	default void onChanged(WheelView wheel, int oldValue, int newValue) {
		onItemSelected(wheel, oldValue, newValue);
	}
}
