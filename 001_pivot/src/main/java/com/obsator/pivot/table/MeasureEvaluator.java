package com.obsator.pivot.table;

import com.obsator.pivot.olap.data.DataSourceException;

/**
 * An object that evaluates OLAP measures
 * within tuple-context.
 */
interface MeasureEvaluator {

	/**
	 * Returns the measure's value within the query's tuple context.
	 */
	Object evaluate(TableQuery query, TableConnection connection, TableMeasure measure) throws DataSourceException;

}//MeasureEvaluator
