/*
 * Base for selections that yield a TabularSet: resolveSelection forwards to resolveTabular, which
 * passes this object to the connection's execute and casts the returned value.
 */
package com.obsator.pivot.olap.tab;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.TabularSet;

public abstract class AbstractTabularSelection implements TabularSelection {
	protected AbstractTabularSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	public final TabularSet resolveTabular(Connection connection)
			throws DataSourceException {
		// A result of any other type throws ClassCastException, while null passes through.
		return (TabularSet) connection.execute(this);
	}

	public final Object resolveSelection(Connection connection)
			throws DataSourceException {
		return resolveTabular(connection);
	}
}
