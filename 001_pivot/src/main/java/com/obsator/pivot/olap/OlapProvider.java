package com.obsator.pivot.olap;

import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.tuple.TupleSelection;

import javax.swing.tree.TreePath;

/**
 * The base interface for analytical OLAP providers.
 */
public interface OlapProvider {
	
	/**
	 * Add a listener for row/column member edge changes.
	 * 
	 * @param l The listener.
	 */
	public void addOlapProviderListener(OlapProviderListener l);
	
	/**
	 * Get the column dimension tree adapter.
	 * 
	 * @return The column dimension tree adapter.
	 */
	public OlapColumnAdapter getColumnAdapter();
	
	/**
	 * Get the connection.
	 * 
	 * @return The Connection.
	 */
	public Connection getConnection();
	
	/**
	 * Get the default cube.
	 * 
	 * @return The default cube.
	 */
	public OlapCube getCube();
	
	/**
	 * Get the default measure for this provider.
	 * 
	 * @return The default OlapMeasure.
	 */
	public OlapMeasure getDefaultMeasure();

	/**
	 * Get the row dimension tree adapter.
	 * 
	 * @return The row dimension tree adapter.
	 */
	public OlapRowAdapter getRowAdapter();
	
	/**
	 * Get the current TupleSelection representing all slicing filters.
	 * 
	 * @return The TupleSelection for the current slicing filters.
	 */
	public TupleSelection getSlicingMembers();

	/**
	 * Get cell data.
	 * 
	 * @param pathsY Array of TreePaths represent row data.
	 * @param pathsX Array of TreePaths represent column data.
	 * @return A single cell value.
	 */
	public Object getDataValueAt(TreePath[] pathsY, TreePath[] pathsX);
	
	/**
	 * Whether the cell's value is cached.
	 * 
	 * @param pathsY Array of TreePaths represent row data.
	 * @param pathsX Array of TreePaths represent column data.
	 * @return If the data is cached or not.
	 */
	public boolean isDataValueCached(TreePath[] pathsY, TreePath[] pathsX);
	
	/**
	 * Remove a listener for row/column member edge changes.
	 * 
	 * @param l The listener.
	 */
	public void removeOlapProviderListener(OlapProviderListener l);
	

}
