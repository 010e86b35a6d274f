/*
 * Base of table measures: a member on the cube's measure level that carries a Java value class and
 * an OLAP data type. Subclasses supply the evaluator definition that drives aggregation. A measure
 * reports a member count of zero.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapType;

public abstract class TableMeasure extends TableMember implements OlapMeasure {
	protected Class dataType;
	protected OlapType type;
	
	TableMeasure(OlapMeasure parent, TableLevel level) {
		super(parent, level);
		dataType = parent.getJavaDataType();
		type = parent.getDataType();
	}
	
	TableMeasure(String name, Class dataType, OlapType type, TableLevel level) {
		super(name, level);
		this.dataType = dataType;
		this.type = type;
	}
	
	void setType(OlapType type) {
		this.type = type;
	}
	
	public OlapType getDataType() {
		return type;
	}
	
	public Class getJavaDataType() {
		return dataType;
	}
	
	abstract MeasureEvaluator getDefinition();
	
	public int getMemberCount() {
		return 0;
	}
}
