/*
 * Produces a scaled sum of a measure across a member's child members, with a second measure as the
 * scale. getAggregatedMembers chooses the children. getAggregateValue reads the data and weight
 * measures over the same uncached tuples and passes both lists, plus the type from getType, to
 * Functions.getScaledSum.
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
  * Generates a scaled sum of the child members' values, using the
  * values of the weight measure.
  */
public class ScaledSumAggregator extends NumericalAggregator implements StandardMeasureAggregator {
    
	/**
	 * Measure whose values scale the data values. It is read over the same tuples as the
	 * aggregated measure, so each weight pairs with the data value at the same index.
	 */
	protected TableMeasure weight;
        
    /**
     * The aggregation type will be the data type of the source measure.
     */
    public ScaledSumAggregator(TableMeasure weight) {
    	this(weight, null);
    }
                                                                            
    /**
     * @param aggregationType - Must be a numerical type.
     */
    public ScaledSumAggregator(TableMeasure weight, OlapType aggregationType) {
        // The superclass throws a RuntimeException for any non-null type outside the six numeric
        // OlapType values.
        super(aggregationType);
        EvaluationVersion.startEvaluation();
        this.weight = weight;
    }
                                                                            
    public MemberList getAggregatedMembers(TableMember tableMember, TableConnection tableConnection, TableMeasure tableMeasure) throws DataSourceException {
        return OlapUtils.getChildrenMembers(tableMember, tableConnection);
    }

    public Object getAggregateValue(final List uncachedTuples, TableTuple cachedTuple, TableConnection tableConnection, TableMeasure tableMeasure) throws DataSourceException {
        List dataValues = Aggregators.getDataValues(uncachedTuples, tableConnection, tableMeasure);
        // Reading the weights from the same uncachedTuples list, in the same order, keeps each
        // weight at the same index as its data value.
        List weightValues = Aggregators.getDataValues(uncachedTuples, tableConnection, weight);
        
        return Functions.getScaledSum(dataValues, weightValues, getType(tableMeasure));
                                             
    }

    public String getName() {
		return "ScaledSum";
	}
}
