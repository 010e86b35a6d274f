/*
 * Supplies leaf values for a standard measure: it reads one fixed column from a row list and
 * combines lists of values with a Functions function, which is the sum unless one is given.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.table.aggregator.Functions;

import java.util.List;

public class DefaultTableLeafAggregator implements TableLeafAggregator{
	protected int column;
	
	protected Functions.Function function;
	
	public DefaultTableLeafAggregator(int column) {
		this(column, Functions.getSumFunction());
	}
	
	public DefaultTableLeafAggregator(int column, Functions.Function function) {
		EvaluationVersion.startEvaluation();
		this.column = column;
		this.function = function;
	}
	
	/**
	 * Passes the measure's OLAP type so the function can handle the values by type.
	 */
	public Object aggregate(List list, TableMeasure member) {
		return function.evaluate(list, member.getDataType());
	}
	
	/**
	 * Column is a zero-based List index; for example column 2 on [a, b, c] gives c.
	 */
	public Object extractValue(List list, TableMeasure member) {
		return list.get(column);
	}
}
