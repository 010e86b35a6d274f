package com.obsator.table;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.JTableHeader;

/**
 * Lets the user change row heights by dragging the lower border of a cell in the table body and,
 * once attached to a header, the header's height by dragging its lower edge. The viewable model
 * tells where dragging is allowed and how small a drag may go. AdvancedJTable passes its mouse
 * events here first.
 */
public class ViewableResizer {
	/**
	 * How close to a border, in pixels, a press starts resizing.
	 */
	private static final int MARGIN = 3;
	private static final Cursor RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);

	private final JTable table;
	private DefaultViewableModel viewableModel = new DefaultViewableModel();
	private final HeaderListener headerListener = new HeaderListener();
	/**
	 * The row being resized, or -1.
	 */
	private int row = -1;
	private int startY;
	private int startHeight;
	private int minHeight;

	public ViewableResizer(JTable table) {
		this.table = table;
	}

	public DefaultViewableModel getViewableModel() {
		return viewableModel;
	}//getViewableModel

	public void setViewableModel(DefaultViewableModel viewableModel) {
		this.viewableModel = viewableModel;
	}//setViewableModel

	public void attachToHeader(JTableHeader header) {
		if (header == null)
			return;
		header.addMouseListener(headerListener);
		header.addMouseMotionListener(headerListener);
	}//attachToHeader

	public void releaseFromHeader(JTableHeader header) {
		if (header == null)
			return;
		header.removeMouseListener(headerListener);
		header.removeMouseMotionListener(headerListener);
	}//releaseFromHeader

	/**
	 * The resize cursor when p lies on a row border that can be dragged, otherwise null.
	 */
	Cursor getCursor(Point p) {
		return getRowAt(p) < 0 ? null : RESIZE_CURSOR;
	}//getCursor

	/**
	 * Starts, continues or ends a row resize drag; true when the event belongs to one.
	 */
	boolean handle(MouseEvent e) {
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			row = SwingUtilities.isLeftMouseButton(e) ? getRowAt(e.getPoint()) : -1;
			if (row < 0)
				return false;
			startY = e.getY();
			startHeight = table.getRowHeight(row);
			minHeight = viewableModel.getViewable(table, row, table.columnAtPoint(e.getPoint())).getMinResizeHeight();
			return true;
		case MouseEvent.MOUSE_DRAGGED:
			if (row < 0)
				return false;
			boolean fixed = table instanceof AdvancedJTable && ((AdvancedJTable) table).getSpanDrawer().isFixedRowHeight();
			if (fixed) {
				// All rows above the border grow together, so the border follows the mouse when
				// each grows by its share.
				table.setRowHeight(Math.max(minHeight, startHeight + (e.getY() - startY) / (row + 1)));
			} else {
				table.setRowHeight(row, Math.max(minHeight, startHeight + e.getY() - startY));
			}
			return true;
		case MouseEvent.MOUSE_RELEASED:
			if (row < 0)
				return false;
			row = -1;
			return true;
		default:
			return row >= 0;
		}
	}//handle

	/**
	 * The row whose lower border lies within MARGIN of p, where the cell allows resizing; else -1.
	 */
	private int getRowAt(Point p) {
		int r = table.rowAtPoint(p);
		int c = table.columnAtPoint(p);
		if (r < 0 || c < 0 || viewableModel == null)
			return -1;
		// A merged cell has borders only around its span.
		Rectangle cell = table instanceof AdvancedJTable ? ((AdvancedJTable) table).getSpanDrawer().getCellRect(r, c, true) : table.getCellRect(r, c, true);
		if (p.y < cell.y + MARGIN)
			r = table.rowAtPoint(new Point(p.x, cell.y - 1));
		else if (p.y >= cell.y + cell.height - MARGIN)
			r = table.rowAtPoint(new Point(p.x, cell.y + cell.height - 1));
		else
			return -1;
		return r < 0 || viewableModel.getViewable(table, r, c) == null ? -1 : r;
	}//getRowAt

	/**
	 * Resizes the header by the height of its viewport, which the scroll pane lays out. Only in
	 * an AdvancedJScrollPane that contains viewables.
	 */
	private class HeaderListener extends MouseInputAdapter {
		private boolean dragging;

		public void mouseMoved(MouseEvent e) {
			JTableHeader header = (JTableHeader) e.getSource();
			if (getViewport(e) != null)
				header.setCursor(RESIZE_CURSOR);
			else if (header.getCursor() == RESIZE_CURSOR)
				header.setCursor(null);
		}//mouseMoved

		public void mousePressed(MouseEvent e) {
			JViewport viewport = getViewport(e);
			dragging = viewport != null && SwingUtilities.isLeftMouseButton(e);
			if (!dragging)
				return;
			startY = e.getY();
			startHeight = viewport.getHeight();
			minHeight = viewableModel.getViewable(table, -1, ((JTableHeader) e.getSource()).columnAtPoint(e.getPoint())).getMinResizeHeight();
		}//mousePressed

		public void mouseDragged(MouseEvent e) {
			if (!dragging)
				return;
			JViewport viewport = (JViewport) ((JTableHeader) e.getSource()).getParent();
			viewport.setPreferredSize(new Dimension(viewport.getWidth(), Math.max(minHeight, startHeight + e.getY() - startY)));
			viewport.revalidate();
		}//mouseDragged

		public void mouseReleased(MouseEvent e) {
			dragging = false;
		}//mouseReleased

		/**
		 * The header's viewport when e lies on the header's lower edge and the header may be
		 * resized there; otherwise null.
		 */
		private JViewport getViewport(MouseEvent e) {
			JTableHeader header = (JTableHeader) e.getSource();
			if (!(header.getParent() instanceof JViewport))
				return null;
			JViewport viewport = (JViewport) header.getParent();
			if (e.getY() < viewport.getHeight() - MARGIN || !(viewport.getParent() instanceof AdvancedJScrollPane) || !((AdvancedJScrollPane) viewport.getParent()).getContainsViewable())
				return null;
			if (viewableModel == null || viewableModel.getViewable(table, -1, header.columnAtPoint(e.getPoint())) == null)
				return null;
			return viewport;
		}//getViewport
	}//HeaderListener

}//ViewableResizer
