/* Stand-in for the Android support library's SparseArrayCompat (support-v4 r7 on the classpath
 * lacks it): the members the app uses, backed by the platform's android.util.SparseArray. */
package android.support.v4.util;

import android.util.SparseArray;

public class SparseArrayCompat<E> {

	private final SparseArray<E> array = new SparseArray<E>();

	public SparseArrayCompat() {
	}

	public E get(int key) {
		return array.get(key);
	}

	public void put(int key, E value) {
		array.put(key, value);
	}

	public int size() {
		return array.size();
	}

	public int keyAt(int index) {
		return array.keyAt(index);
	}
}
