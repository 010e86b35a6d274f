/*
 * Contract for selections whose result is an OlapTuple obtained through a Connection; failures
 * surface as DataSourceException.
 */
package com.obsator.pivot.olap.tuple;

import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.data.OlapTuple;

/**
 * Interface for all tuple selection types.
 */
public interface TupleSelection extends OlapSelection {
	public OlapTuple resolveTuple(Connection connection)
			throws DataSourceException;
}
