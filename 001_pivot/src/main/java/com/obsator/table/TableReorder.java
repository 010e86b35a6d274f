package com.obsator.table;

import com.obsator.event.ReorderEvent;
import com.obsator.event.ReorderListener;

import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Keeps a table's selection across a reorder of its rows: a ReorderEvent, sent before the rows
 * change, records the selected rows and columns, which are selected again once the change is
 * done (later on the event thread).
 */
public class TableReorder implements ReorderListener {
	protected JTable table;
	/**
	 * The selection recorded at the last reorder event; null if none.
	 */
	protected int[] selectedRows;
	protected int[] selectedColumns;
	/**
	 * Whether reselecting scrolls the last reselected row into view.
	 */
	protected boolean scrollToSelection = true;

	/**
	 * @param table the table to look after, may be null
	 */
	public TableReorder(JTable table) {
		setTable(table);
	}

	/**
	 * Selects rows and columns again, skipping indices the table no longer has.
	 */
	public void reselectTableRows(int[] rows, int[] columns) {
		if (table == null || rows == null)
			return;
		table.clearSelection();
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i] < table.getColumnCount())
					table.addColumnSelectionInterval(columns[i], columns[i]);
			}
		}
		int last = -1;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] < table.getRowCount()) {
				table.addRowSelectionInterval(rows[i], rows[i]);
				last = rows[i];
			}
		}
		if (scrollToSelection && last >= 0) {
			Rectangle r = table.getCellRect(last, 0, false);
			Rectangle visible = table.getVisibleRect();
			r.x = visible.x;
			r.width = visible.width;
			table.scrollRectToVisible(r);
		}
	}//reselectTableRows

	/**
	 * Records the selection and reselects it after the rows have changed.
	 */
	public void rowsReordered(ReorderEvent event) {
		if (table == null)
			return;
		final JTable reordered = table;
		selectedRows = table.getSelectedRows();
		selectedColumns = table.getSelectedColumns();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (table == reordered)
					reselectTableRows(selectedRows, selectedColumns);
			}
		});
	}//rowsReordered

	/**
	 * Looks after table from now on, null for none; any recorded selection is dropped.
	 */
	public void setTable(JTable table) {
		this.table = table;
		selectedRows = null;
		selectedColumns = null;
	}//setTable

}//TableReorder
