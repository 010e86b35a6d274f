/*
 * Evaluates a derived measure by handing the query, connection, measure and the measure's input
 * measure to the aggregator given at construction; the measure passed in must be a
 * DerivedTableMeasure.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.DataSourceException;

class DerivedMeasureEvaluator implements MeasureEvaluator {
	protected DerivedMeasureAggregator aggregator;

	public DerivedMeasureEvaluator(DerivedMeasureAggregator aggregator) {
		EvaluationVersion.startEvaluation();
		this.aggregator = aggregator;
	}

	public Object evaluate(TableQuery query, TableConnection connection, TableMeasure measure) throws DataSourceException {
		DerivedTableMeasure derivedMeasure = (DerivedTableMeasure)measure;
		return aggregator.aggregate(query, connection, measure, derivedMeasure.getInputMeasure());
	}//evaluate

}//DerivedMeasureEvaluator
