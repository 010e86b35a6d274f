/*
 * Computes a weighted average of a measure over a member's aggregated members, with a second
 * measure's values as the weights. getAggregatedMembers picks the members to aggregate.
 * getAggregateValue then reads both measures over the same uncached tuples and passes the two
 * value lists to Functions.getWeightedAverage. The result type comes from getType, so an explicit
 * aggregation type takes precedence over the measure's own data type.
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
  * Generates a hierarchical weighted average of the measure, weighted
  * by the values of the weight measure.
  */
public class HWeightedAvgAggregator extends NumericalAggregator implements StandardMeasureAggregator {
    
	/**
	 * Measure that supplies the weights. It is read over the same tuples as the aggregated
	 * measure, so its values line up with the data values by position.
	 */
	protected TableMeasure weight;
        
    /**
     * The aggregation type will be the data type of the source measure.
     */
    public HWeightedAvgAggregator(TableMeasure weight) {
        this(weight, null);
    }
                                                                            
    /**
     * @param aggregationType - Must be a numerical type.
     */
    public HWeightedAvgAggregator(TableMeasure weight, OlapType aggregationType) {
        // The superclass throws a RuntimeException for any non-null type outside the six numeric
        // OlapType values, so an invalid type fails here before the weight is stored.
        super(aggregationType);
        EvaluationVersion.startEvaluation();
        this.weight = weight;
    }
                                                                            
    public MemberList getAggregatedMembers(TableMember tableMember, TableConnection tableConnection, TableMeasure tableMeasure) throws DataSourceException {
        return OlapUtils.getMembers(tableMember, 64, tableConnection);
    }

    public Object getAggregateValue(final List uncachedTuples, TableTuple cachedTuple, TableConnection tableConnection, TableMeasure tableMeasure) throws DataSourceException {
        List dataValues = Aggregators.getDataValues(uncachedTuples, tableConnection, tableMeasure);
        List weightValues = Aggregators.getDataValues(uncachedTuples, tableConnection, weight);
        return Functions.getWeightedAverage(dataValues, weightValues, getType(tableMeasure), true);
    }

    public String getName() {
		return "HierarchicalWeightedAverage";
	}
}
