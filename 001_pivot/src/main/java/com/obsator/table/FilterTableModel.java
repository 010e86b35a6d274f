package com.obsator.table;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.table.TableModel;

/**
 * Shows the rows of a source model that pass every column filter. A column filter is the set of
 * values a row may have in that column; a column without one accepts all rows. Any change of the
 * source refilters the rows.
 */
public class FilterTableModel extends RowMappedTableModel {
	/**
	 * Column index to its Set of accepted values.
	 */
	private final Map filters = new HashMap();

	public FilterTableModel(TableModel source) {
		super(source);
		mapRows();
	}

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
		mapRows();
		fireTableDataChanged();
	}//setColumnFilter

	protected void mapRows() {
		int count = source.getRowCount();
		int[] accepted = new int[count];
		int n = 0;
		for (int row = 0; row < count; row++) {
			if (accept(row))
				accepted[n++] = row;
		}
		rows = new int[n];
		System.arraycopy(accepted, 0, rows, 0, n);
	}//mapRows

	private boolean accept(int row) {
		for (Iterator it = filters.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			int column = ((Integer)entry.getKey()).intValue();
			if (column < source.getColumnCount() && !((Set)entry.getValue()).contains(source.getValueAt(row, column)))
				return false;
		}
		return true;
	}//accept

}//FilterTableModel
