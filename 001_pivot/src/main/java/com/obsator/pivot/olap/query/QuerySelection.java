/*
 * Contract for an OLAP selection that a Connection can resolve into an OlapCellSet.
 */
package com.obsator.pivot.olap.query;

import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapCellSet;
import com.obsator.pivot.olap.data.OlapSelection;

public interface QuerySelection extends OlapSelection
{
    OlapCellSet resolveCellSet(Connection connection)
        throws DataSourceException;
}
