/*
 * Base for selections that yield an OlapTuple: resolveSelection forwards to resolveTuple, which
 * passes this object to the connection's execute and casts the result.
 */
package com.obsator.pivot.olap.tuple;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapTuple;

/**
 * Abstract implementation of the TupleSelection interface.
 */
public abstract class AbstractTupleSelection implements TupleSelection {
	protected AbstractTupleSelection() {
		EvaluationVersion.startEvaluation();
	}

	public final Object resolveSelection(Connection connection)
			throws DataSourceException {
		return resolveTuple(connection);
	}

	public final OlapTuple resolveTuple(Connection connection)
			throws DataSourceException {
		// A result of another type throws ClassCastException, while null passes through.
		return (OlapTuple) connection.execute(this);
	}
}
