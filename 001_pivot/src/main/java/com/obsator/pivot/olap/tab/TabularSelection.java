/*
 * Contract for selections whose result is a TabularSet obtained through a Connection; failures
 * surface as DataSourceException.
 */
package com.obsator.pivot.olap.tab;

import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.data.TabularSet;

/**
 * Interface for all tabular selection types.
 */
public interface TabularSelection extends OlapSelection {
	public TabularSet resolveTabular(Connection connection)
			throws DataSourceException;
}
