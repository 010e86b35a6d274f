/*
 * Per-dimension aggregator contract for standard measures: one method lists the members to combine
 * for a table member, and the other computes the aggregate value over such members for a tuple.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.MemberList;

import java.util.List;

public abstract interface StandardMeasureAggregator extends TableAggregator {
	public abstract MemberList getAggregatedMembers(TableMember tablemember, TableConnection tableconnection, TableMeasure tablemeasure) throws DataSourceException;
	
	public abstract Object getAggregateValue(List members, TableTuple tuple, TableConnection connection, TableMeasure measure) throws DataSourceException;
}
