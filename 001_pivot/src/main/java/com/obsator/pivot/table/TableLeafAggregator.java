/*
 * Contract for reading a measure value from a row and combining lists of such values.
 */
package com.obsator.pivot.table;

import java.util.List;

public abstract interface TableLeafAggregator{
	public abstract Object aggregate(List list, TableMeasure measure);
	
	public abstract Object extractValue(List list, TableMeasure measure);
}
