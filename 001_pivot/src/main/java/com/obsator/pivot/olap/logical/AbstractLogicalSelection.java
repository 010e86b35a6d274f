/*
 * Base for selections that yield a Boolean. Evaluation is handed to the connection, and
 * resolveSelection simply calls resolveLogical, so both entry points return the same result.
 */
package com.obsator.pivot.olap.logical;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;

/**
 * Serves as the base class for deriving classes that represent logical
 * selections.
 * 
 */

public abstract class AbstractLogicalSelection implements LogicalSelection
{
    protected AbstractLogicalSelection()
    {
        EvaluationVersion.startEvaluation();
    }
    public final Boolean resolveLogical(Connection connection)
        throws DataSourceException
    {
        // The cast expects the connection to return a Boolean for a logical selection. Any other
        // result type throws ClassCastException here.
        return (Boolean) connection.execute(this);
    }

    public final Object resolveSelection(Connection connection)
        throws DataSourceException
    {
        return resolveLogical(connection);
    }
}
