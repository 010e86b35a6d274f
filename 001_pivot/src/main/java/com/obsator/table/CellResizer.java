package com.obsator.table;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Lets the user change a column's width by dragging a vertical cell border inside the table
 * body, as in the header. Off by default. AdvancedJTable passes its mouse events here first.
 */
public class CellResizer {
	/**
	 * How close to a border, in pixels, a press starts resizing.
	 */
	private static final int MARGIN = 3;

	private final JTable table;
	private boolean columnResizingEnabled;
	/**
	 * The column being resized, or null.
	 */
	private TableColumn column;
	private int startX;
	private int startWidth;

	public CellResizer(JTable table) {
		this.table = table;
	}

	public void setColumnResizingEnabled(boolean columnResizingEnabled) {
		this.columnResizingEnabled = columnResizingEnabled;
	}//setColumnResizingEnabled

	/**
	 * The resize cursor when p lies on a column border that can be dragged, otherwise null.
	 */
	Cursor getCursor(Point p) {
		return getColumnAt(p) == null ? null : Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
	}//getCursor

	/**
	 * Starts, continues or ends a resize drag; true when the event belongs to one.
	 */
	boolean handle(MouseEvent e) {
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			column = SwingUtilities.isLeftMouseButton(e) ? getColumnAt(e.getPoint()) : null;
			if (column == null)
				return false;
			startX = e.getX();
			startWidth = column.getWidth();
			return true;
		case MouseEvent.MOUSE_DRAGGED:
			if (column == null)
				return false;
			// With the header's resizing column set, JTable's layout gives the change to this
			// column, as when dragging in the header.
			JTableHeader header = table.getTableHeader();
			if (header != null)
				header.setResizingColumn(column);
			column.setWidth(startWidth + e.getX() - startX);
			return true;
		case MouseEvent.MOUSE_RELEASED:
			if (column == null)
				return false;
			if (table.getTableHeader() != null)
				table.getTableHeader().setResizingColumn(null);
			column = null;
			return true;
		default:
			return column != null;
		}
	}//handle

	/**
	 * The resizable column whose right border lies within MARGIN of p, or null.
	 */
	private TableColumn getColumnAt(Point p) {
		if (!columnResizingEnabled)
			return null;
		int c = table.columnAtPoint(p);
		if (c < 0)
			return null;
		// A merged cell has borders only around its span.
		int row = table.rowAtPoint(p);
		Rectangle r = table instanceof AdvancedJTable ? ((AdvancedJTable) table).getSpanDrawer().getCellRect(row, c, true) : table.getCellRect(row, c, true);
		if (p.x < r.x + MARGIN)
			c = table.columnAtPoint(new Point(r.x - 1, p.y));
		else if (p.x >= r.x + r.width - MARGIN)
			c = table.columnAtPoint(new Point(r.x + r.width - 1, p.y));
		else
			return null;
		if (c < 0)
			return null;
		TableColumn tc = table.getColumnModel().getColumn(c);
		return tc.getResizable() ? tc : null;
	}//getColumnAt

}//CellResizer
