/*
 * Contract for selections that evaluate to a Boolean. resolveLogical runs the selection against a
 * connection and may throw DataSourceException.
 */
package com.obsator.pivot.olap.logical;

import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSelection;

/**
 * Represents a bool-valued selection expression.
 * 
 */

public interface LogicalSelection extends OlapSelection
{
    public Boolean resolveLogical(Connection connection)
        throws DataSourceException;
}
