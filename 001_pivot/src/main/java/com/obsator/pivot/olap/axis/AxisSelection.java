/*
 * OLAP selection that a connection can resolve into an AxisOlapSet for one query axis.
 */
package com.obsator.pivot.olap.axis;

import com.obsator.pivot.olap.data.AxisOlapSet;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSelection;

public interface AxisSelection extends OlapSelection
{
 	AxisOlapSet resolveAxis(Connection conn) throws DataSourceException;
}
