/*
 * Wraps an array for a wheel adapter, turning each element into text on request and holding a
 * fixed starting index.
 */
package cn.taldabex.library;

public class ArrayWheelAdapter<T> implements WheelAdapter {

	private T[] items;
	private int currentItem;
	
	public ArrayWheelAdapter(T[] items, int currentItem) {
		this.items = items;
		this.currentItem = currentItem;
	}
	
	 public ArrayWheelAdapter(T[] items) {
		this(items, -1);
	}
	
	@Override
	public String getItem(int index) {
		// Indices outside 0..length-1 return null rather than throwing.
		if (index >= 0 && index < items.length) {
			return items[index].toString();
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
	
	public int getCurrentItem() {
		return currentItem;
	}

}
