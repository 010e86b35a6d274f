package com.obsator.table.group;

import java.util.EventListener;

/**
 * Told when a column model dropped its cached columns, so that models built on it drop theirs.
 */
public interface ColumnInvalidatorListener extends EventListener {

	public void columnsInvalidated();

}//ColumnInvalidatorListener
