package com.obsator.table;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows chosen rows of a source model, in a chosen order: row i is source row rows[i]. Any
 * change of the source maps the rows again.
 */
abstract class RowMappedTableModel extends AbstractTableModel implements TableModelListener {
	protected final TableModel source;

	/**
	 * Source row of each row shown.
	 */
	protected int[] rows = new int[0];

	/**
	 * The subclass maps the rows at the end of its own constructor, once its fields are set.
	 */
	protected RowMappedTableModel(TableModel source) {
		this.source = source;
		source.addTableModelListener(this);
	}

	/**
	 * Sets rows from the source's current rows.
	 */
	protected abstract void mapRows();

	public TableModel getSourceModel() {
		return source;
	}//getSourceModel

	public void tableChanged(TableModelEvent e) {
		mapRows();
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

}//RowMappedTableModel
