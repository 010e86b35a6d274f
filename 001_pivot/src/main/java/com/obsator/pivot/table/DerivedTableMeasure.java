/*
 * Measure whose value is computed from another measure, its input measure, by the aggregator held
 * in its DerivedMeasureEvaluator definition.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapType;

public class DerivedTableMeasure extends TableMeasure {
	protected DerivedMeasureEvaluator definition;
	private TableMeasure inputMeasure;
	
	/**
	 * Copy form leaves definition and inputMeasure unset.
	 */
	DerivedTableMeasure(OlapMeasure parent, TableLevel level) {
		super(parent, level);
	}
	
	DerivedTableMeasure(String name, Class dataType, OlapType type, DerivedMeasureEvaluator definition, TableMeasure inputMeasure, TableLevel level) {
		super(name, dataType, type, level);
		this.definition = definition;
		this.inputMeasure = inputMeasure;
	}
	
	MeasureEvaluator getDefinition() {
		return definition;
	}
	
	public TableMeasure getInputMeasure() {
		return inputMeasure;
	}
	

	/**
	 * Reads the aggregator straight from the evaluator definition.
	 */
	public DerivedMeasureAggregator getAggregator() {
		return definition.aggregator;
	}
}
