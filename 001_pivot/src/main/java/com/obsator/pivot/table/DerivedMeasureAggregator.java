/*
 * Aggregator contract for derived measures, computing a measure's value from a query, a connection
 * and an input measure.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.data.DataSourceException;

public abstract interface DerivedMeasureAggregator extends TableAggregator{
	public abstract Object aggregate(TableQuery query, TableConnection connection, TableMeasure measure, TableMeasure inputMeasure)
			throws DataSourceException;
}
