/*
 * Contract for selections whose result is a String obtained through a Connection; failures surface
 * as DataSourceException.
 */
package com.obsator.pivot.olap.string;

import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSelection;

/**
 * Interface for all string selection types.
 */
public interface StringSelection extends OlapSelection {
	public String resolveString(Connection connection)
			throws DataSourceException;
}
