package com.obsator.table.locked;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * How many columns and rows a scroll pane keeps frozen, by region: 0 leading columns, 1 trailing
 * columns, 2 leading rows, 3 trailing rows. Setters take the count first, then the region.
 */
public class LockedTableModel {
	public static final int LEADING_COLUMNS = 0;
	public static final int TRAILING_COLUMNS = 1;
	public static final int LEADING_ROWS = 2;
	public static final int TRAILING_ROWS = 3;

	private final int[] counts = new int[4];
	private final EventListenerList listenerList = new EventListenerList();

	public LockedTableModel() {
	}

	public int getLockedColumns(int region) {
		return counts[region];
	}//getLockedColumns

	public void setLockedColumns(int count, int region) {
		setCount(count, region);
	}//setLockedColumns

	public int getLockedRows(int region) {
		return counts[region];
	}//getLockedRows

	public void setLockedRows(int count, int region) {
		setCount(count, region);
	}//setLockedRows

	/**
	 * Told after each change of a count.
	 */
	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}//addChangeListener

	private void setCount(int count, int region) {
		if (counts[region] == count)
			return;
		counts[region] = count;
		ChangeEvent e = new ChangeEvent(this);
		ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class);
		for (int i = 0; i < listeners.length; i++)
			listeners[i].stateChanged(e);
	}//setCount

}//LockedTableModel
