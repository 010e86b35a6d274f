/*
 * Returns the weighted value of only the first of a member's child members, with the weight taken
 * from a second measure. getAggregatedMembers chooses the children. getAggregateValue reads the
 * data and weight measures over the same uncached tuples, keeps the pair at position 0 and passes
 * it to Functions.getWeightedSum as one-element lists. getType resolves the result type from the
 * aggregation type, or from the measure's data type when that is null.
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

import java.util.ArrayList;
import java.util.List;

/**
  * Generates the weighted value of the first of the aggregated child
  * members, weighted by the value of the weight measure.
  */
public class HWeightedFirstValueAggregator extends NumericalAggregator implements StandardMeasureAggregator {
    
	/**
	 * Measure that supplies the weight, read over the same tuples as the aggregated measure.
	 */
	protected TableMeasure weight;
        
    /**
     * The aggregation type will be the data type of the source measure.
     */
    public HWeightedFirstValueAggregator(TableMeasure weight) {
        this(weight, null);
    }
                                                                            
    /**
     * @param aggregationType - Must be a numerical type.
     */
    public HWeightedFirstValueAggregator(TableMeasure weight, OlapType aggregationType) {
        super(aggregationType);
        EvaluationVersion.startEvaluation();
        this.weight = weight;
    }
                                                                            
    public MemberList getAggregatedMembers(TableMember tableMember, TableConnection tableConnection, TableMeasure tableMeasure) throws DataSourceException {
        return OlapUtils.getChildrenMembers(tableMember, tableConnection);
    }

    public Object getAggregateValue(final List uncachedTuples, TableTuple cachedTuple, TableConnection tableConnection, TableMeasure tableMeasure) throws DataSourceException {
        List dataValues = Aggregators.getDataValues(uncachedTuples, tableConnection, tableMeasure);
        List weightValues = Aggregators.getDataValues(uncachedTuples, tableConnection, this.weight);
        
        // With no tuples there is no first value, so null is returned before any get(0) call.
        if(dataValues.size()==0)
        	return null;
        
        // Position 0 is used even when its value is null, because nulls are not skipped here. The
        // weight is read at the same index, so the weight list must hold at least one entry
        // whenever the data list does.
        Object dataVal = dataValues.get(0);
        Object weightVal = weightValues.get(0);
        
        // Wrapping the single pair in one-element lists lets the list-based weighted-sum helper
        // work on just that pair.
        List wrapped = new ArrayList(1);
        wrapped.add(dataVal);
        List wrappedWeight = new ArrayList(1);
        wrappedWeight.add(weightVal);
        
        return Functions.getWeightedSum(wrapped, wrappedWeight, getType(tableMeasure));
    }

    public String getName() {
		return "HierarchicalWeightedFirst";
	}
}
