/*
 * Returns the last non-null value of a measure among a member's child members. The value is
 * returned as read, with no numeric type conversion, because this class does not extend
 * NumericalAggregator.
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

/**
  * Produces the last non-null value from the uncached tuples.
  */
public class LastValueAggregator implements StandardMeasureAggregator {
    
    public LastValueAggregator() {
        EvaluationVersion.startEvaluation();
    }

    public MemberList getAggregatedMembers(TableMember tableMember, TableConnection tableConnection, TableMeasure tableMeasure) throws DataSourceException {
        return OlapUtils.getChildrenMembers(tableMember, tableConnection);
    }

    public Object getAggregateValue(List uncachedTuples, TableTuple cachedTuple, TableConnection tableConnection, TableMeasure tableMeasure) throws DataSourceException {
        List dataValues = Aggregators.getDataValues(uncachedTuples, tableConnection, tableMeasure);
        int idx = dataValues.size();
        
        // idx starts at the list size, and the post-decrement makes the first read happen at
        // size-1, walking back to 0. For example, values [5, null] read index 1 (null), then index
        // 0, and return 5.
        while(idx-- > 0) {
        	Object val = dataValues.get(idx);
        	if(val != null)
        		return val;
        }
        
        // Reached when the list is empty or when every value is null.
        return null;  
    }

    public String getName() {
        return "LastValue";
    }
}
