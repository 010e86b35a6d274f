package com.obsator.table.span;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.swing.CellRendererPane;
import javax.swing.JTable;

/**
 * Draws the merged cells of a table. After the table has painted its cells one by one, each span
 * showing in the clip is painted once more as a single cell over its whole rectangle, with the
 * renderer and value of its anchor cell.
 */
public class SpanDrawer {
	private final JTable table;
	private DefaultSpanModel spanModel;
	private boolean useSpan;
	private boolean fixedRowHeight;
	private final SpanModelListener spanListener = new SpanModelListener() {
		public void spanCellInserted(CellSpan span) {
			if (useSpan)
				table.repaint(getSpanRect(span, true));
		}
	};

	public SpanDrawer(JTable table) {
		this.table = table;
		setSpanModel(new DefaultSpanModel());
	}

	public DefaultSpanModel getSpanModel() {
		return spanModel;
	}//getSpanModel

	public void setSpanModel(DefaultSpanModel spanModel) {
		if (this.spanModel != null)
			this.spanModel.removeSpanModelListener(spanListener);
		this.spanModel = spanModel;
		if (spanModel != null)
			spanModel.addSpanModelListener(spanListener);
		table.repaint();
	}//setSpanModel

	/**
	 * Whether cells merge; off by default.
	 */
	public void setUseSpan(boolean useSpan) {
		this.useSpan = useSpan;
		table.repaint();
	}//setUseSpan

	/**
	 * Whether all rows keep one common height, so that dragging one row's height resizes every
	 * row (see ViewableResizer).
	 */
	public void setFixedRowHeight(boolean fixedRowHeight) {
		this.fixedRowHeight = fixedRowHeight;
	}//setFixedRowHeight

	public boolean isFixedRowHeight() {
		return fixedRowHeight;
	}//isFixedRowHeight

	/**
	 * The span covering the cell, or null when spans are off or the cell is not merged with
	 * others.
	 */
	public CellSpan getSpanAt(int row, int column) {
		if (!useSpan || spanModel == null || row < 0 || column < 0)
			return null;
		CellSpan span = spanModel.getCellSpanAt(row, column);
		if (span == null || (span.getRowSpan() == 0 && span.getColumnSpan() == 0))
			return null;
		return span;
	}//getSpanAt

	/**
	 * Like JTable.getCellRect, but a merged cell gives the rectangle of its whole span. -1 for
	 * row and column gives JTable's answer.
	 */
	public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
		CellSpan span = getSpanAt(row, column);
		if (span == null)
			return table.getCellRect(row, column, includeSpacing);
		return getSpanRect(span, includeSpacing);
	}//getCellRect

	/**
	 * Paints the spans that show in g's clip over the cells the table has painted. The renderers
	 * are laid out in pane.
	 */
	public void paint(Graphics g, CellRendererPane pane) {
		int rowCount = table.getRowCount();
		int columnCount = table.getColumnCount();
		if (!useSpan || spanModel == null || rowCount == 0 || columnCount == 0)
			return;
		Rectangle clip = g.getClipBounds();
		if (clip == null)
			clip = new Rectangle(0, 0, table.getWidth(), table.getHeight());
		int firstRow = Math.max(0, table.rowAtPoint(new Point(0, clip.y)));
		int lastRow = table.rowAtPoint(new Point(0, clip.y + clip.height - 1));
		if (lastRow < 0)
			lastRow = rowCount - 1;
		int firstColumn = Math.max(0, table.columnAtPoint(new Point(clip.x, 0)));
		int lastColumn = table.columnAtPoint(new Point(clip.x + clip.width - 1, 0));
		if (lastColumn < 0)
			lastColumn = columnCount - 1;
		Set painted = Collections.newSetFromMap(new IdentityHashMap());
		for (int row = firstRow; row <= lastRow; row++)
			for (int column = firstColumn; column <= lastColumn; column++) {
				CellSpan span = getSpanAt(row, column);
				if (span != null && painted.add(span))
					paintSpan(g, pane, span);
			}
	}//paint

	private void paintSpan(Graphics g, CellRendererPane pane, CellSpan span) {
		int row = span.getSpannedRow();
		int column = span.getSpannedColumn();
		if (row >= table.getRowCount() || column >= table.getColumnCount())
			return;
		Rectangle r = getSpanRect(span, false);
		Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
		// Covers the grid lines inside the span even when the renderer is not opaque.
		g.setColor(table.getBackground());
		g.fillRect(r.x, r.y, r.width, r.height);
		pane.paintComponent(g, c, table, r.x, r.y, r.width, r.height, true);
	}//paintSpan

	/**
	 * The rectangle of the cells span covers, cut off at the table's last row and column.
	 */
	private Rectangle getSpanRect(CellSpan span, boolean includeSpacing) {
		int lastRow = Math.min(span.getSpannedRow() + span.getRowSpan(), table.getRowCount() - 1);
		int lastColumn = Math.min(span.getSpannedColumn() + span.getColumnSpan(), table.getColumnCount() - 1);
		Rectangle r = table.getCellRect(span.getSpannedRow(), span.getSpannedColumn(), includeSpacing);
		return r.union(table.getCellRect(lastRow, lastColumn, includeSpacing));
	}//getSpanRect

}//SpanDrawer
