/*
 * Hierarchical first-value aggregator: the members combined are the children of the given member,
 * as returned by OlapUtils.getChildrenMembers, and the result is the first data value that
 * Aggregators fetches for them.
 */
package com.obsator.pivot.table.aggregator;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.MemberList;
import com.obsator.pivot.table.StandardMeasureAggregator;
import com.obsator.pivot.table.TableConnection;
import com.obsator.pivot.table.TableMeasure;
import com.obsator.pivot.table.TableMember;
import com.obsator.pivot.table.TableTuple;

import java.util.List;

public class HFirstValueAggregator implements StandardMeasureAggregator {

    public HFirstValueAggregator() {
        EvaluationVersion.startEvaluation();
    }

    public MemberList getAggregatedMembers(TableMember p_member, TableConnection p_con,
                                           TableMeasure p_measure)
        throws DataSourceException {
        return OlapUtils.getChildrenMembers(p_member, p_con);
    }

    public Object getAggregateValue(List p_members, TableTuple p_tuple, TableConnection p_con,
                                    TableMeasure p_measure)
        throws DataSourceException {
        List values = Aggregators.getDataValues(p_members, p_con, p_measure);
        // Unlike Functions.getFirst with nulls skipped, a null at index 0 is returned as is rather
        // than passed over, and an empty list gives null.
        return values.size() == 0 ? null : values.get(0);
    }

    public String getName() {
        return "HierarchicalFirst";
    }
}
