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
 *  Sums up weighted values in the measure matrix.
 */
public class WeightedSumAggregator extends NumericalAggregator implements StandardMeasureAggregator {
	/**
	 * Measure used as weight value.
	 */
    protected TableMeasure weight;

	/**
	 * Constructs an instance of this class.
	 * 
	 * @param weight measure used as weight value.
	 */
    public WeightedSumAggregator(TableMeasure weight) {
        // A null type leaves the choice of result type to the superclass.
        this(weight, null);
    }

	/**
	 * Constructs an instance of this class.
	 * 
	 * @param weight measure used as weight value.
	 * @param type   type of the aggregation result.
	 */
    public WeightedSumAggregator(TableMeasure weight, OlapType type) {
        super(type);
        EvaluationVersion.startEvaluation();
        this.weight = weight;
    }

	public MemberList getAggregatedMembers(TableMember axisMember, TableConnection connection,
			TableMeasure measure) throws DataSourceException {
		// The rows summed for a member are its direct children.
		return OlapUtils.getChildrenMembers(axisMember, connection);
	}

	public Object getAggregateValue(List dataValues, TableTuple axisTuple, TableConnection connection,
			TableMeasure measure) throws DataSourceException {
		// Measure values and weights come from the same data values, so they pair up by position.
		return Functions.getWeightedSum(Aggregators.getDataValues(dataValues, connection, measure),
				Aggregators.getDataValues(dataValues, connection, weight), getType(measure));
	}

	/**
	 * Fixed identifier of this aggregation.
	 */
	public String getName() {
		return "WeightedSum";
	}
}
