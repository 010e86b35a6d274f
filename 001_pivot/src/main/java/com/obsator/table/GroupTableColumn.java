package com.obsator.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;

/**
 * A header group: a column that holds child columns, plain ones or other groups, and is drawn
 * above them, as wide as they are together. A group child knows its parent group.
 */
public class GroupTableColumn extends TableColumn {
	private final static long serialVersionUID = 1L;

	private final List columns = new ArrayList();
	private GroupTableColumn parent;

	public GroupTableColumn(Object headerValue) {
		this.headerValue = headerValue;
	}

	/**
	 * Appends column; a group gets this as its parent.
	 */
	public void addColumn(TableColumn column) {
		insertColumn(column, columns.size());
	}//addColumn

	/**
	 * @return the enclosing group, null for a group in none (or the root group)
	 */
	public GroupTableColumn getParent() {
		return parent;
	}//getParent

	public TableColumn getTableColumnAt(int index) {
		return (TableColumn)columns.get(index);
	}//getTableColumnAt

	public int getTableColumnCount() {
		return columns.size();
	}//getTableColumnCount

	/**
	 * @return the index of column, compared by identity, or -1
	 */
	public int indexOfColumn(TableColumn column) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i) == column)
				return i;
		}
		return -1;
	}//indexOfColumn

	/**
	 * Inserts column at index; a group gets this as its parent.
	 */
	public void insertColumn(TableColumn column, int index) {
		columns.add(index, column);
		if (column instanceof GroupTableColumn)
			((GroupTableColumn)column).setParent(this);
	}//insertColumn

	/**
	 * Removes the child at index; a group removed keeps no parent, unless it was given another
	 * one meanwhile.
	 */
	public void removeColumn(int index) {
		TableColumn column = (TableColumn)columns.remove(index);
		if (column instanceof GroupTableColumn && ((GroupTableColumn)column).parent == this)
			((GroupTableColumn)column).setParent(null);
	}//removeColumn

	public void setParent(GroupTableColumn parent) {
		this.parent = parent;
	}//setParent

}//GroupTableColumn
