package com.obsator.pivot.olap;

import com.obsator.pivot.PivotRowAdapter;

import javax.swing.tree.TreePath;

/**
 * Row adapter for OLAP tables.
 *
 */
public interface OlapRowAdapter extends PivotRowAdapter {
	
	/**
	 * Get the adapter for the specified path.
	 * 
	 * @param parent The parent TreePath.
	 * @return The OlapRowAdapter for the specified parent path.
	 */
	public OlapRowAdapter getOlapAdapter(TreePath parent);
	
	/**
	 * Get the OlapTableModel.
	 * 
	 * @return The model.
	 */
	public OlapTableModel getOlapModel();

}
