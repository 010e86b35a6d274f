package com.obsator.treetable;

import java.beans.PropertyChangeListener;

import javax.swing.JTree;
import javax.swing.table.TableModel;

/**
 * Table model showing the visible rows of a JTree over a TreeTableModel: table row i is tree row i.
 */
public interface TreeTableModelAdapterIF extends TableModel {

	/**
	 * Adds a listener of the "TreeTableModel" property.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l);

	/**
	 * @return the tree whose visible rows are the rows
	 */
	public JTree getTree();

	public TreeTableModel getTreeTableModel();

}//TreeTableModelAdapterIF
