package com.obsator.table.group;

import java.beans.PropertyChangeListener;

import javax.swing.JTree;
import javax.swing.table.TableColumnModel;

/**
 * Flat TableColumnModel over a TreeTableColumnModel: the visible rows of a JTree showing the
 * column tree (root hidden) are the columns, so expanding a node adds its children's columns.
 */
public interface TreeTableColumnModelAdapter extends TableColumnModel {
	/**
	 * Listens to the adapter's properties: "TreeTableColumnModel" is fired when the column tree
	 * model is replaced.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * @return the tree whose visible rows are the columns
	 */
	public JTree getTree();

	public TreeTableColumnModel getTreeTableColumnModel();

}//TreeTableColumnModelAdapter
