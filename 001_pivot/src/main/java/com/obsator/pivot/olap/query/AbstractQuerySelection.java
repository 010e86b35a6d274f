/*
 * Lets a query selection evaluate itself: resolveCellSet passes this selection to the connection's
 * execute and casts the result, and resolveSelection delegates to it.
 */
package com.obsator.pivot.olap.query;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapCellSet;

public abstract class AbstractQuerySelection implements QuerySelection
{
    protected AbstractQuerySelection()
    {
        EvaluationVersion.startEvaluation();
    }

    public final OlapCellSet resolveCellSet(Connection connection)
        throws DataSourceException
    {
        // A result that is not an OlapCellSet raises ClassCastException; a DataSourceException
        // from execute passes through unchanged.
        return (OlapCellSet) connection.execute(this);
    }

    public final Object resolveSelection(Connection connection)
        throws DataSourceException
    {
        return resolveCellSet(connection);
    }
}
