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
 * Finds the weighted sum of the last data values in the measure matrix.
 */
public class WeightedLastValueAggregator extends NumericalAggregator implements StandardMeasureAggregator {
	/**
	 * Measure used as weight value.
	 */
    protected TableMeasure weight;

	/**
	 * Constructs an instance of this class.
	 * 
	 * @param weight measure used as weight value.
	 */
    public WeightedLastValueAggregator(TableMeasure weight) {
        // A null type leaves the choice of result type to the superclass.
        this(weight, null);
    }

	/**
	 * Constructs an instance of this class.
	 * 
	 * @param weight measure used as weight value.
	 * @param type   type of the aggregation result.
	 */
    public WeightedLastValueAggregator(TableMeasure weight, OlapType type) {
        super(type);
        EvaluationVersion.startEvaluation();
        this.weight = weight;
    }

	public MemberList getAggregatedMembers(TableMember axisMember, TableConnection connection,
			TableMeasure measure) throws DataSourceException {
		return OlapUtils.getChildrenMembers(axisMember, connection);
	}

	public Object getAggregateValue(List dataValues, TableTuple axisTuple, TableConnection connection,
			TableMeasure measure) throws DataSourceException {
		// Weights are looked up by the same index as values, so both lists must line up and hold
		// at least as many entries as the values list.
		List values = Aggregators.getDataValues(dataValues, connection, measure);
		List weights = Aggregators.getDataValues(dataValues, connection, weight);
		Object value = null;
		Object cellWeight = null;
		// Counts down from size - 1 to 0, so the last non-null value wins. With size 3 the loop
		// visits 2, 1 and then 0. An empty list skips the loop entirely.
		for (int i = values.size(); i-- > 0;) {
			Object val = values.get(i);
			if (val != null) {
				value = val;
				cellWeight = weights.get(i);
				break;
			}
		}
		// An empty list, or one holding only null values, yields no aggregate.
		if (value == null) {
			return null;
		}
		// The single pair goes through the same weighted-sum routine and result typing as
		// WeightedSumAggregator.
		List valueList = new ArrayList();
		valueList.add(value);
		List weightList = new ArrayList();
		weightList.add(cellWeight);
		return Functions.getWeightedSum(valueList, weightList, getType(measure));
	}

	public String getName() {
		return "WeightedLast";
	}
}
