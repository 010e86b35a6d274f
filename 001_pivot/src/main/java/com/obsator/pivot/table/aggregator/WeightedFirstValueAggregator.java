/*
 * For one cell, takes the first non-null value of the measure among an axis member's children and
 * pairs it with the weight measure's value at the same index. It returns their weighted sum, or
 * null when no value is non-null.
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
 * Finds the weighted sum of the first data values in the measure matrix.
 */
public class WeightedFirstValueAggregator extends NumericalAggregator implements StandardMeasureAggregator {
    /**
     * Measure whose values weigh the picked value.
     */
    protected TableMeasure weight;

    public WeightedFirstValueAggregator(TableMeasure weight) {
        // Passes a null result type on to the parent.
        this(weight, null);
    }

    public WeightedFirstValueAggregator(TableMeasure weight, OlapType type) {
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
		List values = Aggregators.getDataValues(dataValues, connection, measure);
		// Read from the same data list as the values; the loop below reads weights at the same
		// index.
		List weights = Aggregators.getDataValues(dataValues, connection, weight);
		Object value = null;
		Object cellWeight = null;
		// Stops at the lowest index holding a non-null value; values [null, 4, 7] with weights [2,
		// 3, 5] pick 4 and weight 3.
		for (int i = 0, size = values.size(); i < size; i++) {
			Object val = values.get(i);
			if (val != null) {
				value = val;
				cellWeight = weights.get(i);
				break;
			}
		}
		// An empty list or all-null values ends here, before getWeightedSum is called.
		if (value == null) {
			return null;
		}
		// Wraps the single pair in one-element lists so the list-based getWeightedSum can be
		// reused.
		List valueList = new ArrayList();
		valueList.add(value);
		List weightList = new ArrayList();
		weightList.add(cellWeight);
		return Functions.getWeightedSum(valueList, weightList, getType(measure));
	}

	public String getName() {
		return "WeightedFirst";
	}
}
