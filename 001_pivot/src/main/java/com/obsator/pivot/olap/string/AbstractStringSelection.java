/*
 * Base for selections that yield a string: resolveSelection forwards to resolveString, which hands
 * this object to the connection's execute. Both methods are final, so subclasses cannot change
 * that path.
 */
package com.obsator.pivot.olap.string;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;

/**
 * Abstract implementation of the StringSelection interface.
 */
public abstract class AbstractStringSelection implements StringSelection {
	protected AbstractStringSelection() {
		EvaluationVersion.startEvaluation();
	}

	public final Object resolveSelection(Connection connection)
			throws DataSourceException {
		return resolveString(connection);
	}

	public final String resolveString(Connection connection)
			throws DataSourceException {
		// A result that is not a String throws ClassCastException.
		return (String) connection.execute(this);
	}
}
