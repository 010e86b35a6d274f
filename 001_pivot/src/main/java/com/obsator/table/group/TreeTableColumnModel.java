package com.obsator.table.group;

import javax.swing.table.TableColumn;
import javax.swing.tree.TreeModel;

/**
 * Tree of table columns: every node of the tree model carries a TableColumn.
 */
public interface TreeTableColumnModel extends TreeModel {

	/**
	 * @return the column of node, never null for a node of this model
	 */
	public TableColumn getColumn(Object node);

	/**
	 * Inserts a node carrying column under parent at index and notifies the listeners.
	 * @param node the node to insert, or null to have the model create one
	 * @return the inserted node
	 */
	public Object insertColumnInto(TableColumn column, Object node, Object parent, int index);

	/**
	 * Removes node, with its descendants and their columns, and notifies the listeners.
	 */
	public void removeColumnFrom(Object node);

}//TreeTableColumnModel
