/*
 * Measure fed from source table columns, which hands every aggregation setting to its
 * AggregatorResolver. The resolver holds a leaf aggregator for raw rows plus an aggregator and a
 * priority per dimension. The setters write through to that resolver rather than storing anything
 * on the measure.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapType;

public class StandardTableMeasure extends TableMeasure{
	protected AggregatorResolver definition;
	
	StandardTableMeasure(OlapMeasure parent, TableLevel level) {
		super(parent, level);
	}
	
	StandardTableMeasure(String name, Class dataType, OlapType type, AggregatorResolver definition, TableLevel level) {
		super(name, dataType, type, level);
		this.definition = definition;
	}
	
	/**
	 * Looks the aggregator up by dimension in the resolver; what comes back for a dimension
	 * without an entry is decided by AggregatorResolver.
	 */
	public StandardMeasureAggregator getAggregator(TableDimension d) {
		return definition.getAggregator(d);
	}
	
	public TableLeafAggregator getLeafAggregator() {
		return definition.getLeafAggregator();		
	}
	
	MeasureEvaluator getDefinition() {
		return definition;
	}
	
	public int getPriority(TableDimension dimension) {
		return definition.getPriority(dimension);
	}
	
	/**
	 * Without a priority argument, the priority is whatever AggregatorResolver.addAggregator
	 * assigns.
	 */
	public void setAggregator(StandardMeasureAggregator aggregator, TableDimension dimension) {
		definition.addAggregator(aggregator, dimension);		
	}
	
	public void setAggregator(StandardMeasureAggregator aggregator, TableDimension dimension, int priority) {
		definition.addAggregator(aggregator, dimension, priority);
	}	
	
	public void setLeafAggregator(TableLeafAggregator leafAggregator) {
		definition.setLeafAggregator(leafAggregator);
	}
	
	public void setPriority(TableDimension dimension, int priority) {
		definition.setPriority(dimension, priority);
	}
}
