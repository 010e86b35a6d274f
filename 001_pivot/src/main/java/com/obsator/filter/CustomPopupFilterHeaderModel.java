package com.obsator.filter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import com.obsator.comparators.Comparators;
import com.obsator.table.FilterTableModel;
import com.obsator.table.SortTableModel;

/**
 * Filters a table from popups on its header. The popup trigger on a column lists the column's
 * distinct values, each checked while rows with that value are shown, after an "(All)" entry
 * that removes the column's filter. Choosing a value shows or hides its rows. The filter is set
 * on the first FilterTableModel in the table's model chain (through SortTableModels); a table
 * without one gets no popup.
 */
public class CustomPopupFilterHeaderModel {
	private JTable table;
	private final MouseAdapter popupListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger())
				showPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger())
				showPopup(e);
		}
	};

	public CustomPopupFilterHeaderModel() {
	}

	/**
	 * Adds the popups to the header of table, instead of to the previous table's header.
	 */
	public void attachToTable(JTable table) {
		if (this.table != null && this.table.getTableHeader() != null)
			this.table.getTableHeader().removeMouseListener(popupListener);
		this.table = table;
		if (table != null && table.getTableHeader() != null)
			table.getTableHeader().addMouseListener(popupListener);
	}//attachToTable

	private FilterTableModel findFilterModel() {
		TableModel model = table.getModel();
		while (model instanceof SortTableModel)
			model = ((SortTableModel)model).getSourceModel();
		return (model instanceof FilterTableModel) ? (FilterTableModel)model : null;
	}//findFilterModel

	private void showPopup(MouseEvent e) {
		final FilterTableModel filterModel = findFilterModel();
		JTableHeader header = (JTableHeader)e.getSource();
		int viewColumn = header.columnAtPoint(e.getPoint());
		if (filterModel == null || viewColumn == -1)
			return;
		final int column = table.convertColumnIndexToModel(viewColumn);
		final TableModel source = filterModel.getSourceModel();
		if (column < 0 || column >= source.getColumnCount())
			return;

		final List values = distinctValues(source, column);
		Set accepted = filterModel.getColumnFilter(column);
		JPopupMenu popup = new JPopupMenu();
		JMenuItem all = new JMenuItem("(All)");
		all.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				filterModel.setColumnFilter(column, null);
			}
		});
		popup.add(all);
		popup.addSeparator();
		for (int i = 0; i < values.size(); i++) {
			final Object value = values.get(i);
			JCheckBoxMenuItem item = new JCheckBoxMenuItem((value == null) ? "(empty)" : value.toString());
			item.setSelected(accepted == null || accepted.contains(value));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					toggle(filterModel, column, values, value);
				}
			});
			popup.add(item);
		}
		popup.show(header, e.getX(), e.getY());
	}//showPopup

	/**
	 * Hides the rows with value if they are shown, and shows them otherwise. Showing every value
	 * again removes the filter.
	 */
	private void toggle(FilterTableModel filterModel, int column, List values, Object value) {
		Set accepted = filterModel.getColumnFilter(column);
		if (accepted == null)
			accepted = new HashSet(values);
		if (!accepted.remove(value))
			accepted.add(value);
		filterModel.setColumnFilter(column, accepted.containsAll(values) ? null : accepted);
	}//toggle

	/**
	 * The values of column in all rows of model, each once, sorted.
	 */
	private static List distinctValues(TableModel model, int column) {
		Set seen = new HashSet();
		List values = new ArrayList();
		for (int row = 0; row < model.getRowCount(); row++) {
			Object value = model.getValueAt(row, column);
			if (seen.add(value))
				values.add(value);
		}
		Collections.sort(values, Comparators.generalComparator());
		return values;
	}//distinctValues

}//CustomPopupFilterHeaderModel
