package com.obsator.table;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows the rows of a source model that pass every column filter. A column filter is the set of
 * values a row may have in that column; a column without one accepts all rows. Any change of the
 * source refilters the rows.
 */
public class FilterTableModel extends AbstractTableModel implements TableModelListener {
	private final TableModel source;

	/**
	 * Column index to its Set of accepted values.
	 */
	private final Map filters = new HashMap();

	/**
	 * Source row of each row shown.
	 */
	private int[] rows = new int[0];

	public FilterTableModel(TableModel source) {
		this.source = source;
		source.addTableModelListener(this);
		refilter();
	}

	public TableModel getSourceModel() {
		return source;
	}//getSourceModel

	/**
	 * The accepted values of column, or null when the column is not filtered.
	 */
	public Set getColumnFilter(int column) {
		Set values = (Set)filters.get(Integer.valueOf(column));
		return (values == null) ? null : new HashSet(values);
	}//getColumnFilter

	/**
	 * Shows only the rows whose value in column is one of values; null removes the column's
	 * filter.
	 */
	public void setColumnFilter(int column, Collection values) {
		if (values == null)
			filters.remove(Integer.valueOf(column));
		else
			filters.put(Integer.valueOf(column), new HashSet(values));
		refilter();
		fireTableDataChanged();
	}//setColumnFilter

	private void refilter() {
		int count = source.getRowCount();
		int[] accepted = new int[count];
		int n = 0;
		for (int row = 0; row < count; row++) {
			if (accept(row))
				accepted[n++] = row;
		}
		rows = new int[n];
		System.arraycopy(accepted, 0, rows, 0, n);
	}//refilter

	private boolean accept(int row) {
		for (Iterator it = filters.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			int column = ((Integer)entry.getKey()).intValue();
			if (column < source.getColumnCount() && !((Set)entry.getValue()).contains(source.getValueAt(row, column)))
				return false;
		}
		return true;
	}//accept

	public void tableChanged(TableModelEvent e) {
		refilter();
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
			fireTableStructureChanged();
		else
			fireTableDataChanged();
	}//tableChanged

	public int getRowCount() {
		return rows.length;
	}//getRowCount

	public int getColumnCount() {
		return source.getColumnCount();
	}//getColumnCount

	public String getColumnName(int column) {
		return source.getColumnName(column);
	}//getColumnName

	public Class getColumnClass(int column) {
		return source.getColumnClass(column);
	}//getColumnClass

	public Object getValueAt(int row, int column) {
		return source.getValueAt(rows[row], column);
	}//getValueAt

	public boolean isCellEditable(int row, int column) {
		return source.isCellEditable(rows[row], column);
	}//isCellEditable

	public void setValueAt(Object value, int row, int column) {
		source.setValueAt(value, rows[row], column);
	}//setValueAt

}//FilterTableModel
