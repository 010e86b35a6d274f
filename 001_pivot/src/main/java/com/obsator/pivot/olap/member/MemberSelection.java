/*
 * Contract for selections that yield a single OlapMember. resolveMember obtains it against a
 * connection and may throw DataSourceException.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
 * Represents a selection over members.
 * 
 */

public interface MemberSelection extends OlapSelection
{
    public OlapMember resolveMember(Connection connection)
        throws DataSourceException;
}
