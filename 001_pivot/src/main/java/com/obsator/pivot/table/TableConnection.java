/*
 * Connection to a TableDataSource that runs OLAP selections through that data source and keeps the
 * cube and locale set for the session. close hands the connection back to the data source. execute
 * and getSchema throw IllegalStateException while the data source reference is null.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapSchema;

import java.util.Locale;

public class TableConnection implements Connection{
	private TableDataSource dataSource;
	private Locale locale;
	private OlapCube cube;
	
	TableConnection(TableDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public void close() throws DataSourceException {
		dataSource.closeConnection(this);
	}
	
	/**
	 * Passes itself, so the data source has this connection's cube and locale at hand while
	 * executing.
	 */
	public Object execute(OlapSelection selection) throws DataSourceException {
		if(dataSource == null)
			throw new IllegalStateException("connection has been closed.");
		else
			return dataSource.executeSelection(selection, this);
	}
	
	public OlapCube getCube() {
		return cube;
	}
	
	public TableDataSource getDataSource() {
		return dataSource;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public OlapSchema getSchema() {
		if(dataSource == null)
			throw new IllegalStateException("connection has been closed.");
		else
			return dataSource.getSchema();
	}
	
	public void setCube(OlapCube cube) {
		this.cube = cube;
	}
	
	/**
	 * Setting null puts the connection into the closed state that execute and getSchema check for.
	 */
	void setDataSource(TableDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public void setLocale(Locale lc) {
		locale = lc;
	}	
}
