package com.obsator.treetable;

import javax.swing.tree.MutableTreeNode;

/**
 * Tree table model whose nodes, values and column names can be changed.
 */
public interface MutableTreeTableModel extends TreeTableModel {

	/**
	 * Inserts newChild into parent at index and notifies the listeners.
	 */
	public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index);

	/**
	 * Replaces all the column names.
	 */
	public void setColumnNames(String[] names);

	public void setValueAt(Object value, Object node, int column);

}//MutableTreeTableModel
