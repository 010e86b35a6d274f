package com.obsator.util;

import java.io.Serializable;

/**
 * Growable list of int values, kept in insertion order; duplicates allowed.
 */
public class FieldIndexList implements Serializable {
	private int[] values = new int[8];
	private int size;

	public void add(int value) {
		if (size == values.length) {
			int[] grown = new int[size * 2];
			System.arraycopy(values, 0, grown, 0, size);
			values = grown;
		}
		values[size++] = value;
	}//add

	public int get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		return values[index];
	}//get

	public int size() {
		return size;
	}//size

	public int indexOf(int value) {
		for (int i = 0; i < size; i++)
			if (values[i] == value)
				return i;
		return -1;
	}//indexOf

	/**
	 * Removes the first occurrence of the value, not the value at an index.
	 */
	public void remove(int value) {
		int i = indexOf(value);
		if (i == -1)
			return;
		System.arraycopy(values, i + 1, values, i, size - i - 1);
		size--;
	}//remove

	public int[] toIntArray() {
		int[] r = new int[size];
		System.arraycopy(values, 0, r, 0, size);
		return r;
	}//toIntArray

}//FieldIndexList
