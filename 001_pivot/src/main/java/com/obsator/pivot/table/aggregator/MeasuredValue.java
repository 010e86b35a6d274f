/*
 * Bundles one value with the table tuple it belongs to and the measure it came from, so a number
 * can be traced back to its cell and source.
 */
package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.table.TableTuple;

/**
 * "Decorated" value that also holds information about the tuple and the source measure.
 */
class MeasuredValue {
    protected TableTuple tuple;
    protected Object value;
    protected OlapMeasure measure;

    public MeasuredValue(TableTuple tuple, Object value, OlapMeasure measure) {
        EvaluationVersion.startEvaluation();
        this.tuple = tuple;
        this.value = value;
        this.measure = measure;
    }

    public OlapMeasure getMeasure() {
        return measure;
    }

    public TableTuple getTuple() {
        return tuple;
    }

    public Object getValue() {
        return value;
    }

	public String toString() {
		// Prints as tuple:measure:value, each part through its own toString.
		return tuple + ":" + measure + ":" + value;
	}
}
