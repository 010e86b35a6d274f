package com.obsator.table;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over a Vector of row Vectors. A row may be shorter than the header: its missing
 * cells read as null.
 */
public class DefaultListTableModel extends AbstractTableModel {
	/**
	 * Vector of row Vectors.
	 */
	protected Vector rows;
	protected Vector columnNames;

	private final static long serialVersionUID = 1L;

	public DefaultListTableModel(Vector rows, Vector columnNames) {
		this.rows = (rows == null) ? new Vector() : rows;
		this.columnNames = (columnNames == null) ? new Vector() : columnNames;
	}

	/**
	 * Empty cells, default column names.
	 */
	public DefaultListTableModel(int rowCount, int columnCount) {
		rows = new Vector(rowCount);
		for (int i = 0; i < rowCount; i++) {
			Vector row = new Vector(columnCount);
			row.setSize(columnCount);
			rows.add(row);
		}
		columnNames = new Vector(columnCount);
		columnNames.setSize(columnCount);
	}

	public int getColumnCount() {
		return columnNames.size();
	}//getColumnCount

	/**
	 * Null names fall back to AbstractTableModel's A, B, C...
	 */
	public String getColumnName(int column) {
		Object name = (column >= 0 && column < columnNames.size()) ? columnNames.get(column) : null;
		return (name == null) ? super.getColumnName(column) : name.toString();
	}//getColumnName

	/**
	 * The class of the column's first non-null value, so dates and numbers get their renderers;
	 * Object when the column holds none.
	 */
	public Class getColumnClass(int column) {
		for (int row = 0; row < rows.size(); row++) {
			Object value = getValueAt(row, column);
			if (value != null)
				return value.getClass();
		}
		return Object.class;
	}//getColumnClass

	public int getRowCount() {
		return rows.size();
	}//getRowCount

	public Object getValueAt(int row, int column) {
		Vector r = (Vector)rows.get(row);
		if (r == null || column < 0 || column >= r.size())
			return null;
		return r.get(column);
	}//getValueAt

	/**
	 * Short rows are lengthened to reach the column.
	 */
	public void setValueAt(Object value, int row, int column) {
		Vector r = (Vector)rows.get(row);
		if (r == null) {
			r = new Vector();
			rows.set(row, r);
		}
		if (column >= r.size())
			r.setSize(column + 1);
		r.set(column, value);
		fireTableCellUpdated(row, column);
	}//setValueAt

}//DefaultListTableModel
