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
 *  Finds the weighted average of values in the measure matrix.  
 */
public class WeightedAvgAggregator extends NumericalAggregator implements StandardMeasureAggregator {
	/**
	 * Measure used as weight value.
	 */
    protected TableMeasure weight;

	/**
	 * Constructs an instance of this class.
	 * 
	 * @param weight measure used as weight value.
	 */
    public WeightedAvgAggregator(TableMeasure weight) {
        // A null type leaves the choice of result type to the superclass.
        this(weight, null);
    }

	/**
	 * Constructs an instance of this class.
	 * 
	 * @param weight measure used as weight value.
	 * @param type   type of the aggregation result.
	 */
    public WeightedAvgAggregator(TableMeasure weight, OlapType type) {
        super(type);
        EvaluationVersion.startEvaluation();
        this.weight = weight;
    }

	public MemberList getAggregatedMembers(TableMember axisMember, TableConnection connection,
			TableMeasure measure) throws DataSourceException {
		// Members are fetched with the flag value 64 rather than as direct children, unlike the
		// other aggregators here.
		return OlapUtils.getMembers(axisMember, 64, connection);
	}

	public Object getAggregateValue(List dataValues, TableTuple axisTuple, TableConnection connection,
			TableMeasure measure) throws DataSourceException {
		// Values and weights are both read from the same data values, one list for the measure and
		// one for the weight measure. The last argument is passed as false on every call.
		return Functions.getWeightedAverage(Aggregators.getDataValues(dataValues, connection, measure),
				Aggregators.getDataValues(dataValues, connection, weight), getType(measure), false);
	}

	/**
	 * Fixed identifier of this aggregation.
	 */
	public String getName() {
		return "WeightedAverage";
	}
}
