package com.obsator.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import com.obsator.comparators.Comparators;

/**
 * Shows the rows of a source model sorted by one column. A left click on a column of the header
 * given to setHeader sorts by that column, ascending; a click on the sorted column reverses the
 * order. Equal values keep the source order, and any change of the source sorts again.
 */
public class SortTableModel extends AbstractTableModel implements TableModelListener {
	private final TableModel source;

	/**
	 * Source row of each row shown.
	 */
	private Integer[] rows = new Integer[0];

	/**
	 * Model column sorted by, -1 for the source order.
	 */
	private int sortColumn = -1;
	private boolean ascending = true;
	private JTableHeader header;
	private final MouseListener headerListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1)
				sortByHeaderColumnAt(e);
		}
	};

	public SortTableModel(TableModel source) {
		this.source = source;
		source.addTableModelListener(this);
		resort();
	}

	public TableModel getSourceModel() {
		return source;
	}//getSourceModel

	/**
	 * Sorts on clicks on header, instead of on the previous header.
	 */
	public void setHeader(JTableHeader header) {
		if (this.header != null)
			this.header.removeMouseListener(headerListener);
		this.header = header;
		if (header != null)
			header.addMouseListener(headerListener);
	}//setHeader

	private void sortByHeaderColumnAt(MouseEvent e) {
		if (header.getTable() == null)
			return;
		int viewColumn = header.columnAtPoint(e.getPoint());
		if (viewColumn == -1)
			return;
		int column = header.getTable().convertColumnIndexToModel(viewColumn);
		if (column < 0 || column >= getColumnCount())
			return;
		ascending = (column == sortColumn) ? !ascending : true;
		sortColumn = column;
		resort();
		fireTableDataChanged();
	}//sortByHeaderColumnAt

	private void resort() {
		int count = source.getRowCount();
		rows = new Integer[count];
		for (int i = 0; i < count; i++)
			rows[i] = Integer.valueOf(i);
		if (sortColumn == -1 || sortColumn >= source.getColumnCount())
			return;
		final Comparator values = Comparators.generalComparator();
		// Arrays.sort on objects is stable.
		Arrays.sort(rows, new Comparator() {
			public int compare(Object o1, Object o2) {
				int result = values.compare(
						source.getValueAt(((Integer)o1).intValue(), sortColumn),
						source.getValueAt(((Integer)o2).intValue(), sortColumn));
				return ascending ? result : -result;
			}
		});
	}//resort

	public void tableChanged(TableModelEvent e) {
		resort();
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
		return source.getValueAt(rows[row].intValue(), column);
	}//getValueAt

	public boolean isCellEditable(int row, int column) {
		return source.isCellEditable(rows[row].intValue(), column);
	}//isCellEditable

	public void setValueAt(Object value, int row, int column) {
		source.setValueAt(value, rows[row].intValue(), column);
	}//setValueAt

}//SortTableModel
