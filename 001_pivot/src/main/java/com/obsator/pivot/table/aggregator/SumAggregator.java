/*
 * Sums a measure's data values when an axis member is rolled up over the children that OlapUtils
 * returns for it. getAggregatedMembers picks which members feed the total. getAggregateValue turns
 * the data values collected for them into one sum.
 */
package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.MemberList;
import com.obsator.pivot.olap.metadata.OlapType;
import com.obsator.pivot.table.StandardMeasureAggregator;
import com.obsator.pivot.table.TableConnection;
import com.obsator.pivot.table.TableMeasure;
import com.obsator.pivot.table.TableMember;
import com.obsator.pivot.table.TableTuple;

import java.util.List;

/**
 * Sums up values in the measure matrix.
 */
public class SumAggregator extends NumericalAggregator implements StandardMeasureAggregator {
	/**
	 * Constructs an instance of this class.
	 */
	public SumAggregator() {
        EvaluationVersion.startEvaluation();
    }
	
	/**
	 * Constructs an instance of this class.
	 * 
	 * @param type type of the aggregation result.
	 */
	public SumAggregator(OlapType type) {
		// Hands the result type to the parent class; getAggregateValue later asks getType(measure)
		// for the type to sum in.
		super(type);
        EvaluationVersion.startEvaluation();
	}
	
	public MemberList getAggregatedMembers(TableMember axisMember, TableConnection connection,
			TableMeasure measure) throws DataSourceException {
		return OlapUtils.getChildrenMembers(axisMember, connection);
	}

	public Object getAggregateValue(List dataValues, TableTuple axisTuple, TableConnection connection,
			TableMeasure measure) throws DataSourceException {
		// Aggregators.getDataValues first pulls this measure's values out of the raw data list,
		// then Functions.getSum adds them up.
		return Functions.getSum(Aggregators.getDataValues(dataValues, connection, measure), getType(measure));
	}	
	
	public String getName() {
		return "Sum";
	}
}
