package com.obsator.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import com.obsator.comparators.Comparators;

/**
 * Shows the rows of a source model sorted by one column. A left click on a column of the header
 * given to setHeader sorts by that column, ascending; a click on the sorted column reverses the
 * order. Equal values keep the source order, and any change of the source sorts again.
 */
public class SortTableModel extends RowMappedTableModel {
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
		super(source);
		mapRows();
	}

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
		mapRows();
		fireTableDataChanged();
	}//sortByHeaderColumnAt

	protected void mapRows() {
		int count = source.getRowCount();
		Integer[] sorted = new Integer[count];
		for (int i = 0; i < count; i++)
			sorted[i] = Integer.valueOf(i);
		if (sortColumn != -1 && sortColumn < source.getColumnCount()) {
			final Comparator values = Comparators.generalComparator();
			// Arrays.sort on objects is stable.
			Arrays.sort(sorted, new Comparator() {
				public int compare(Object o1, Object o2) {
					int result = values.compare(
							source.getValueAt(((Integer)o1).intValue(), sortColumn),
							source.getValueAt(((Integer)o2).intValue(), sortColumn));
					return ascending ? result : -result;
				}
			});
		}
		rows = new int[count];
		for (int i = 0; i < count; i++)
			rows[i] = sorted[i].intValue();
	}//mapRows

}//SortTableModel
