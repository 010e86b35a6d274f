/*
 * Common base of measure aggregators, requiring only a name.
 */
package com.obsator.pivot.table;

public abstract interface TableAggregator {
	public abstract String getName();
}
