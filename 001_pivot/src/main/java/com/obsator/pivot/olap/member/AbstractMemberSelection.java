/*
 * Base for selections that yield a member. Resolving sends the selection to the connection, and
 * both resolve methods return the same OlapMember.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
 * Base class for deriving classes that represent member selections.
 * 
 */

public abstract class AbstractMemberSelection implements MemberSelection
{
    protected AbstractMemberSelection()
    {
        super();
        EvaluationVersion.startEvaluation();
    }

    public final OlapMember resolveMember(Connection connection)
        throws DataSourceException
    {
        // The cast expects the connection to return an OlapMember for a member selection.
        return (OlapMember) connection.execute(this);
    }

    public final Object resolveSelection(Connection connection)
        throws DataSourceException
    {
        return resolveMember(connection);
    }
}
