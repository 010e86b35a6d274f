/*
 * Base for axis selections: resolving one hands the selection itself to the connection to execute
 * and casts the result to AxisOlapSet, and resolveSelection returns that same axis.
 */
package com.obsator.pivot.olap.axis;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.AxisOlapSet;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;

public abstract class AbstractAxisSelection implements AxisSelection
{
  protected AbstractAxisSelection()
  {
	  EvaluationVersion.startEvaluation();
  }

	public final AxisOlapSet resolveAxis(Connection conn) throws DataSourceException
	{
		return (AxisOlapSet) conn.execute(this);
	}

	public final Object resolveSelection(Connection conn) throws DataSourceException
	{
    return resolveAxis(conn);
	}
}
