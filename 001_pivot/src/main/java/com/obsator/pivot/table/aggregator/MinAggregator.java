/*
 * Finds the minimum of a measure across a member's child members. getAggregatedMembers selects the
 * children. getAggregateValue reads the measure over the uncached tuples and passes the values to
 * Functions.getMin, together with the result type from getType.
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
  * Finds the minimum value of its members.
  */
public class MinAggregator extends NumericalAggregator implements StandardMeasureAggregator {
    /**
     * The aggregation type will be the data type of the source measure.
     */
    public MinAggregator() {
        // The implicit super() call leaves the aggregation type null, so getType falls back to the
        // measure's own data type.
        EvaluationVersion.startEvaluation();
    }

    /**
     * @param aggregationType - Must be a numerical type.
     */
    public MinAggregator(OlapType aggregationType) {
        // The superclass throws a RuntimeException for a non-null type outside the six numeric
        // OlapType values.
        super(aggregationType);
        EvaluationVersion.startEvaluation();
    }

    public MemberList getAggregatedMembers(TableMember tableMember, TableConnection tableConnection, TableMeasure tableMeasure) throws DataSourceException {
        return OlapUtils.getChildrenMembers(tableMember, tableConnection);
    }

    public Object getAggregateValue(List uncachedTuples, TableTuple cachedTuple, TableConnection tableConnection, TableMeasure tableMeasure) throws DataSourceException {
        List dataValues = Aggregators.getDataValues(uncachedTuples, tableConnection, tableMeasure);
        return Functions.getMin(dataValues, getType(tableMeasure));
    }

    public String getName() {
        return "Minimum";
    }
}
