package com.obsator.table;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Sizes a table's columns to their contents and offers a header popup to fit columns and to hide
 * or show them.
 * Resize modes are flags: FIT_HEADER counts the header's width, FIT_CELLS the widths of all
 * cells, SHRINK lets a column also become narrower (without it a column only widens). 7 is all
 * of them.
 */
public class TableAssistant {
	public static final int FIT_HEADER = 1;
	public static final int FIT_CELLS = 2;
	public static final int SHRINK = 4;

	private final JTable table;
	/**
	 * The mode for columns added to a tracked column model; 0 leaves them alone.
	 */
	private int resizeMode;
	private boolean showPopup = true;
	private int maxColumns = Integer.MAX_VALUE;
	/**
	 * Columns hidden through the popup, to be offered again.
	 */
	private final List hiddenColumns = new ArrayList();
	private final Set unregistered = Collections.newSetFromMap(new WeakHashMap());
	private final ColumnTracker columnTracker = new ColumnTracker();
	private final MouseAdapter popupListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}
	};

	/**
	 * Tracks the table's column model, and later ones, and adds the popup to its header.
	 */
	public TableAssistant(JTable table) {
		this.table = table;
		register(table.getColumnModel());
		if (table.getTableHeader() != null)
			table.getTableHeader().addMouseListener(popupListener);
		table.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if ("columnModel".equals(e.getPropertyName())) {
					if (e.getOldValue() != null)
						((TableColumnModel) e.getOldValue()).removeColumnModelListener(columnTracker);
					register((TableColumnModel) e.getNewValue());
				} else if ("tableHeader".equals(e.getPropertyName())) {
					if (e.getOldValue() != null)
						((JTableHeader) e.getOldValue()).removeMouseListener(popupListener);
					if (e.getNewValue() != null)
						((JTableHeader) e.getNewValue()).addMouseListener(popupListener);
				}
			}
		});
	}

	/**
	 * The mode used to size columns added to a tracked column model; 0, the default, sizes none.
	 */
	public void setResizeMode(int resizeMode) {
		this.resizeMode = resizeMode;
	}//setResizeMode

	public void setShowPopup(boolean showPopup) {
		this.showPopup = showPopup;
	}//setShowPopup

	/**
	 * How many columns the popup offers to hide or show at most.
	 */
	public void setMaxColumns(int maxColumns) {
		this.maxColumns = maxColumns;
	}//setMaxColumns

	/**
	 * Stops tracking columnModel, now and when it is set on the table again.
	 */
	public void unregister(TableColumnModel columnModel) {
		columnModel.removeColumnModelListener(columnTracker);
		unregistered.add(columnModel);
	}//unregister

	/**
	 * Sizes the column at view index column to its contents, as mode says.
	 */
	public void resizeColumn(int column, int mode) {
		TableColumn tc = table.getColumnModel().getColumn(column);
		int width = 0;
		if ((mode & FIT_HEADER) != 0)
			width = getHeaderWidth(tc, column);
		if ((mode & FIT_CELLS) != 0)
			for (int row = 0; row < table.getRowCount(); row++)
				width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, column), row, column).getPreferredSize().width);
		width += table.getIntercellSpacing().width;
		if ((mode & SHRINK) == 0)
			width = Math.max(width, tc.getWidth());
		// The preferred width counts when the table fits its columns to the viewport, the width
		// when it does not.
		tc.setPreferredWidth(width);
		tc.setWidth(width);
	}//resizeColumn

	public void resizeColumns(int mode) {
		for (int i = 0; i < table.getColumnCount(); i++)
			resizeColumn(i, mode);
	}//resizeColumns

	private void register(TableColumnModel columnModel) {
		if (columnModel == null || unregistered.contains(columnModel))
			return;
		columnModel.removeColumnModelListener(columnTracker);
		columnModel.addColumnModelListener(columnTracker);
	}//register

	private int getHeaderWidth(TableColumn tc, int column) {
		JTableHeader header = table.getTableHeader();
		TableCellRenderer renderer = tc.getHeaderRenderer();
		if (renderer == null && header != null)
			renderer = header.getDefaultRenderer();
		if (renderer == null)
			return 0;
		return renderer.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column).getPreferredSize().width;
	}//getHeaderWidth

	private void maybeShowPopup(MouseEvent e) {
		if (!showPopup || !e.isPopupTrigger())
			return;
		JTableHeader header = (JTableHeader) e.getSource();
		int x = e.getX();
		if (table instanceof AdvancedJTable && ((AdvancedJTable) table).scroller != null)
			x = ((AdvancedJTable) table).scroller.convertX(x);
		final int column = header.columnAtPoint(new Point(x, e.getY()));
		JPopupMenu menu = new JPopupMenu();
		JMenuItem fit = new JMenuItem("Fit Column");
		fit.setEnabled(column >= 0);
		fit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				resizeColumn(column, FIT_HEADER | FIT_CELLS | SHRINK);
			}
		});
		menu.add(fit);
		JMenuItem fitAll = new JMenuItem("Fit All Columns");
		fitAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				resizeColumns(FIT_HEADER | FIT_CELLS | SHRINK);
			}
		});
		menu.add(fitAll);
		menu.addSeparator();
		TableColumnModel columnModel = table.getColumnModel();
		// A hidden column whose model column is shown again (e.g. after the table rebuilt its
		// columns) is no longer offered.
		for (Iterator it = hiddenColumns.iterator(); it.hasNext();)
			if (isShown(((TableColumn)it.next()).getModelIndex()))
				it.remove();
		List columns = new ArrayList(Collections.list(columnModel.getColumns()));
		columns.addAll(hiddenColumns);
		for (int i = 0; i < columns.size() && i < maxColumns; i++) {
			final TableColumn tc = (TableColumn)columns.get(i);
			final boolean hidden = hiddenColumns.contains(tc);
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(tc.getHeaderValue()), !hidden);
			// The last shown column stays.
			item.setEnabled(hidden || columnModel.getColumnCount() > 1);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					setShown(tc, hidden);
				}
			});
			menu.add(item);
		}
		menu.show(header, e.getX(), e.getY());
	}//maybeShowPopup

	/**
	 * Shows a hidden column again, at the end, or hides a shown one.
	 */
	private void setShown(TableColumn tc, boolean show) {
		if (show) {
			hiddenColumns.remove(tc);
			table.getColumnModel().addColumn(tc);
		} else {
			hiddenColumns.add(tc);
			table.getColumnModel().removeColumn(tc);
		}
	}//setShown

	private boolean isShown(int modelIndex) {
		TableColumnModel columnModel = table.getColumnModel();
		for (int i = 0; i < columnModel.getColumnCount(); i++)
			if (columnModel.getColumn(i).getModelIndex() == modelIndex)
				return true;
		return false;
	}//isShown

	/**
	 * Sizes columns added to a tracked column model. It runs after the current event, once the
	 * model that added them has settled; a column gone by then is skipped.
	 */
	private class ColumnTracker implements TableColumnModelListener {
		public void columnAdded(TableColumnModelEvent e) {
			if (resizeMode == 0)
				return;
			TableColumnModel columnModel = table.getColumnModel();
			if (e.getToIndex() < 0 || e.getToIndex() >= columnModel.getColumnCount())
				return;
			final TableColumn tc = columnModel.getColumn(e.getToIndex());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					TableColumnModel current = table.getColumnModel();
					for (int i = 0; i < current.getColumnCount(); i++)
						if (current.getColumn(i) == tc) {
							resizeColumn(i, resizeMode);
							return;
						}
				}
			});
		}//columnAdded

		public void columnRemoved(TableColumnModelEvent e) {
		}

		public void columnMoved(TableColumnModelEvent e) {
		}

		public void columnMarginChanged(ChangeEvent e) {
		}

		public void columnSelectionChanged(ListSelectionEvent e) {
		}
	}//ColumnTracker

}//TableAssistant
