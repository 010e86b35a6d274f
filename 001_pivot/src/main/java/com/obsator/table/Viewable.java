package com.obsator.table;

/**
 * The part of a table a user may resize by dragging its lower edge: a row of cells, or the
 * header. It holds the limit that applies while dragging.
 */
public class Viewable {
	private int minResizeHeight = 8;

	public Viewable() {
	}

	/**
	 * The smallest height a drag may leave.
	 */
	public int getMinResizeHeight() {
		return minResizeHeight;
	}//getMinResizeHeight

	public void setMinResizeHeight(int minResizeHeight) {
		this.minResizeHeight = minResizeHeight;
	}//setMinResizeHeight

}//Viewable
