/*
 * Hierarchical average for a measure: getAggregatedMembers chooses the members to combine through
 * OlapUtils.getMembers, and getAggregateValue fetches their data values through Aggregators and
 * averages them with Functions.getAverage, boxing the result in the type that getType reports for
 * the measure.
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

public class HAvgAggregator extends NumericalAggregator implements StandardMeasureAggregator {

    public HAvgAggregator() {
        EvaluationVersion.startEvaluation();
    }

    public HAvgAggregator(OlapType p_type) {
        super(p_type);
        EvaluationVersion.startEvaluation();
    }

    public MemberList getAggregatedMembers(TableMember p_member, TableConnection p_con,
                                           TableMeasure p_measure)
        throws DataSourceException {
        return OlapUtils.getMembers(p_member, 64, p_con);
    }

    public Object getAggregateValue(List p_members, TableTuple p_tuple, TableConnection p_con,
                                    TableMeasure p_measure)
        throws DataSourceException {
        List values = Aggregators.getDataValues(p_members, p_con, p_measure);
        // Passing true puts members without a value into the divisor, e.g. [6, null, 9] as INTEGER
        // averages to 15 / 3 = 5 instead of 15 / 2 = 7; an empty or all-null list gives null.
        return Functions.getAverage(values, getType(p_measure), true);
    }

    public String getName() {
        return "HierarchicalAverage";
    }
}
