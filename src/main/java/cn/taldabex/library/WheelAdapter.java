/*
 * Gives a wheel picker its item count and each item's text.
 */
package cn.taldabex.library;

/**
 * 滚轮选择器的数据
 */
public interface WheelAdapter {

	int getItemsCount();

	String getItem(int index);
}
