// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.common.util;

import java.util.Arrays;

/** Growable list of ints. */
public class IntVector {

	private int[] data = new int[8];
	private int size;

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int get(int i) {
		check(i, size);
		return data[i];
	}

	public void add(int value) {
		add(size, value);
	}

	public void add(int i, int value) {
		check(i, size + 1);
		if (size == data.length) {
			data = Arrays.copyOf(data, 2 * size);
		}
		System.arraycopy(data, i, data, i + 1, size - i);
		data[i] = value;
		size++;
	}

	public int remove(int i) {
		check(i, size);
		int value = data[i];
		System.arraycopy(data, i + 1, data, i, size - i - 1);
		size--;
		return value;
	}

	public int removeLast() {
		return remove(size - 1);
	}

	public void clear() {
		size = 0;
	}

	public void sort() {
		Arrays.sort(data, 0, size);
	}

	public int indexOf(int value) {
		for (int i = 0; i < size; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(int value) {
		return indexOf(value) >= 0;
	}

	private static void check(int i, int limit) {
		if (i < 0 || i >= limit) {
			throw new IndexOutOfBoundsException("Index " + i + " out of range");
		}
	}
}
