package com.obsator.treetable;

import javax.swing.tree.TreeModel;

/**
 * Tree model whose nodes also have column values, column 0 being the row label.
 */
public interface TreeTableModel extends TreeModel {
	/**
	 * Source of the TreeModelEvent fired when the columns, not the nodes, changed.
	 */
	public static final Object CHANGE_COLUMN_SOURCE = new Object() {
		public String toString() {
			return "CHANGE_COLUMN_SOURCE";
		}//toString
	};

	public Class getColumnClass(int column);

	public int getColumnCount();

	public String getColumnName(int column);

	/**
	 * @return the value of node in the given column
	 */
	public Object getValueAt(Object node, int column);

}//TreeTableModel
