package com.obsator.table;

import com.obsator.renderers.DateRenderer;
import com.obsator.renderers.DefaultRenderer;
import com.obsator.renderers.NumberRenderer;
import com.obsator.table.span.CellSpan;
import com.obsator.table.span.SpanDrawer;
import com.obsator.table.styles.DefaultStyleModel;
import com.obsator.table.styles.Style;
import com.obsator.table.styles.StyleModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JTable with styles applied to every rendered cell, odd-row colouring, merged cells (spans),
 * cell and row resizing by dragging in the body, a row-number header, and frozen columns and rows
 * inside an AdvancedJScrollPane.
 * JTable's constructor already calls methods that subclasses override; the fields below are
 * null until this class's constructor has run.
 */
public class AdvancedJTable extends JTable {
	private final static long serialVersionUID = 1L;

	/**
	 * Identifier of the trailing filler ("dummy") column, which has no data.
	 */
	public static final String DUMMY_COLUMN = "DUMMY_COLUMN";

	/**
	 * Paints merged cells; the same as getSpanDrawer().
	 */
	protected SpanDrawer spanDrawer;
	/**
	 * Resizes rows, and an attached header, by dragging.
	 */
	protected ViewableResizer viewableResizer;
	/**
	 * The enclosing AdvancedJScrollPane, set when the table is configured in it; else null.
	 */
	protected AdvancedJScrollPane scroller;
	/**
	 * Whether the enclosing scroll pane shows a row header with row numbers.
	 */
	protected boolean showRowHeader;
	protected TableAssistant tableAssistant;
	/**
	 * Keeps the selection when rows are reordered; see createReorder.
	 */
	protected TableReorder tableReorder;

	private CellResizer cellResizer;
	private StyleModel styleModel;
	private Color oddColor;
	private RowNumbers rowNumbers;
	/**
	 * Whether a resize cursor is shown, and the cursor set before it.
	 */
	private boolean resizeCursorShown;
	private Cursor savedCursor;

	public AdvancedJTable(TableModel dm) {
		this(dm, null);
	}

	/**
	 * Either may be null; JTable then calls createDefaultDataModel or createDefaultColumnModel.
	 */
	public AdvancedJTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
		spanDrawer = new SpanDrawer(this);
		viewableResizer = new ViewableResizer(this);
		cellResizer = new CellResizer(this);
		tableAssistant = new TableAssistant(this);
		styleModel = createDefaultStyleModel();
		styleModel.addStyle(new OddRowStyle());
		setTableReorder(createReorder());
	}

	public SpanDrawer getSpanDrawer() {
		return spanDrawer;
	}//getSpanDrawer

	public CellResizer getCellResizer() {
		return cellResizer;
	}//getCellResizer

	public TableAssistant getTableAssistant() {
		return tableAssistant;
	}//getTableAssistant

	public StyleModel getStyleModel() {
		return styleModel;
	}//getStyleModel

	/**
	 * Makes the style model; the odd-row colouring is added to it as its first style.
	 */
	protected StyleModel createDefaultStyleModel() {
		return new DefaultStyleModel();
	}//createDefaultStyleModel

	/**
	 * Background of unselected cells in odd rows; null, the default, leaves them alone.
	 */
	public void setOddColor(Color oddColor) {
		this.oddColor = oddColor;
		repaint();
	}//setOddColor

	public void setShowRowHeader(boolean showRowHeader) {
		this.showRowHeader = showRowHeader;
		JScrollPane scrollPane = getScrollPane();
		if (scrollPane != null)
			updateRowHeader(scrollPane);
	}//setShowRowHeader

	public TableReorder getTableReorder() {
		return tableReorder;
	}//getTableReorder

	/**
	 * Detaches the old reorder from this table and attaches the new one.
	 */
	public void setTableReorder(TableReorder tableReorder) {
		if (tableReorder == this.tableReorder)
			return;
		if (this.tableReorder != null)
			this.tableReorder.setTable(null);
		this.tableReorder = tableReorder;
		if (tableReorder != null)
			tableReorder.setTable(this);
	}//setTableReorder

	/**
	 * Makes the reorder that keeps the selection when rows are reordered. It is made detached;
	 * the constructor attaches it.
	 */
	protected TableReorder createReorder() {
		return new TableReorder(null);
	}//createReorder

	/**
	 * The scroll pane whose viewport shows this table, or null.
	 */
	public JScrollPane getScrollPane() {
		Container parent = getParent();
		if (parent instanceof JViewport && parent.getParent() instanceof JScrollPane) {
			JScrollPane scrollPane = (JScrollPane) parent.getParent();
			if (scrollPane.getViewport() == parent)
				return scrollPane;
		}
		return null;
	}//getScrollPane

	/**
	 * Whether the column at view index column is the dummy column.
	 */
	public boolean isDummyColumn(int column) {
		return column >= 0 && column < getColumnCount() && isDummyColumn(getColumnModel().getColumn(column));
	}//isDummyColumn

	public static boolean isDummyColumn(TableColumn column) {
		return column != null && column.getIdentifier() == DUMMY_COLUMN;
	}//isDummyColumn

	/**
	 * The dummy column has no data: null, without asking the model.
	 */
	public Object getValueAt(int row, int column) {
		return isDummyColumn(column) ? null : super.getValueAt(row, column);
	}//getValueAt

	/**
	 * JTable's editing row, even where a subclass reports another from getEditingRow.
	 */
	protected int getRealEditingRow() {
		return editingRow;
	}//getRealEditingRow

	/**
	 * Adds renderers whose colours styles can change per cell: numbers, dates and everything
	 * else.
	 */
	protected void createDefaultRenderers() {
		super.createDefaultRenderers();
		NumberRenderer numberRenderer = new NumberRenderer();
		setDefaultRenderer(Object.class, new DefaultRenderer());
		setDefaultRenderer(Number.class, numberRenderer);
		setDefaultRenderer(Float.class, numberRenderer);
		setDefaultRenderer(Double.class, numberRenderer);
		setDefaultRenderer(Date.class, new DateRenderer());
	}//createDefaultRenderers

	/**
	 * Applies the style model to every rendered cell.
	 */
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		if (styleModel != null)
			styleModel.applyStyles(c, this, row, column);
		return c;
	}//prepareRenderer

	/**
	 * Paints the spans over the cells.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (spanDrawer != null)
			spanDrawer.paint(g, getRendererPane());
	}//paintComponent

	/**
	 * Also repaints where the frozen parts of the area are displayed.
	 */
	public void repaint(long tm, int x, int y, int width, int height) {
		super.repaint(tm, x, y, width, height);
		if (scroller != null) {
			List views = scroller.getFrozenViews(new Rectangle(x, y, width, height));
			for (int i = 0; i < views.size(); i++) {
				Rectangle r = (Rectangle)views.get(i);
				super.repaint(tm, r.x, r.y, r.width, r.height);
			}
		}
	}//repaint

	/**
	 * Frozen cells show anyway; others are kept clear of the frozen bands.
	 */
	public void scrollRectToVisible(Rectangle r) {
		super.scrollRectToVisible(scroller == null ? r : scroller.getScrollRect(r));
	}//scrollRectToVisible

	/**
	 * Sets scroller and shows or removes the row header.
	 */
	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();
		JScrollPane scrollPane = getScrollPane();
		scroller = scrollPane instanceof AdvancedJScrollPane ? (AdvancedJScrollPane) scrollPane : null;
		if (scrollPane != null)
			updateRowHeader(scrollPane);
	}//configureEnclosingScrollPane

	/**
	 * Mouse events arrive in table coordinates (see AdvancedJScrollPane). Resize drags come first,
	 * then the renderer of the cell (see handleEvent).
	 */
	protected void processMouseEvent(MouseEvent e) {
		toTablePoint(e);
		if (cellResizer.handle(e) || viewableResizer.handle(e) || dispatchToRenderer(e))
			e.consume();
		super.processMouseEvent(e);
	}//processMouseEvent

	protected void processMouseMotionEvent(MouseEvent e) {
		toTablePoint(e);
		if (e.getID() == MouseEvent.MOUSE_MOVED)
			updateResizeCursor(e.getPoint());
		else if (cellResizer.handle(e) || viewableResizer.handle(e))
			e.consume();
		super.processMouseMotionEvent(e);
	}//processMouseMotionEvent

	/**
	 * Called for a mouse button event over a cell, once the cell's renderer component (the span's,
	 * for a merged cell) is laid out over the cell inside parent. The event is in table
	 * coordinates. True consumes it; this base consumes none.
	 */
	protected boolean handleEvent(MouseEvent e, Component parent) {
		return false;
	}//handleEvent

	private boolean dispatchToRenderer(MouseEvent e) {
		int row = rowAtPoint(e.getPoint());
		int column = columnAtPoint(e.getPoint());
		if (row < 0 || column < 0)
			return false;
		CellSpan span = spanDrawer.getSpanAt(row, column);
		if (span != null) {
			row = span.getSpannedRow();
			column = span.getSpannedColumn();
		}
		CellRendererPane pane = getRendererPane();
		Component c = prepareRenderer(getCellRenderer(row, column), row, column);
		pane.add(c);
		c.setBounds(spanDrawer.getCellRect(row, column, false));
		c.validate();
		return handleEvent(e, pane);
	}//dispatchToRenderer

	/**
	 * Turns the displayed point of e into the table point, where it lies in a frozen band.
	 */
	private void toTablePoint(MouseEvent e) {
		if (scroller == null)
			return;
		e.translatePoint(scroller.convertX(e.getX()) - e.getX(), scroller.convertY(e.getY()) - e.getY());
	}//toTablePoint

	private void updateResizeCursor(Point p) {
		Cursor cursor = cellResizer.getCursor(p);
		if (cursor == null)
			cursor = viewableResizer.getCursor(p);
		if (cursor != null) {
			if (!resizeCursorShown)
				savedCursor = isCursorSet() ? getCursor() : null;
			resizeCursorShown = true;
			setCursor(cursor);
		} else if (resizeCursorShown) {
			resizeCursorShown = false;
			setCursor(savedCursor);
		}
	}//updateResizeCursor

	/**
	 * The pane the table's UI lays its renderers out in; one of its own when the UI has none.
	 */
	private CellRendererPane getRendererPane() {
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++)
			if (components[i] instanceof CellRendererPane)
				return (CellRendererPane) components[i];
		CellRendererPane pane = new CellRendererPane();
		add(pane);
		return pane;
	}//getRendererPane

	private void updateRowHeader(JScrollPane scrollPane) {
		JViewport rowHeader = scrollPane.getRowHeader();
		if (showRowHeader) {
			if (rowNumbers == null)
				rowNumbers = new RowNumbers(this);
			if (rowHeader == null || rowHeader.getView() != rowNumbers)
				scrollPane.setRowHeaderView(rowNumbers);
		} else if (rowHeader != null && rowNumbers != null && rowHeader.getView() == rowNumbers) {
			scrollPane.setRowHeader(null);
		}
	}//updateRowHeader

	/**
	 * Colours unselected cells of odd rows with the odd colour.
	 */
	private class OddRowStyle implements Style {
		public void apply(Component c, JTable table, int row, int column) {
			if (oddColor != null && row % 2 == 1 && !table.isCellSelected(row, column))
				c.setBackground(oddColor);
		}//apply
	}//OddRowStyle

	/**
	 * The row header: row numbers from 1, in the header's colours, one per table row.
	 */
	private static class RowNumbers extends JComponent {
		private final static long serialVersionUID = 1L;

		private final JTable table;

		RowNumbers(JTable table) {
			this.table = table;
			setFont(UIManager.getFont("TableHeader.font") != null ? UIManager.getFont("TableHeader.font") : table.getFont());
			setForeground(UIManager.getColor("TableHeader.foreground"));
			setBackground(UIManager.getColor("TableHeader.background"));
			setOpaque(true);
			// The table's height changes with its rows and their heights.
			table.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					revalidate();
					repaint();
				}
			});
		}

		public Dimension getPreferredSize() {
			FontMetrics metrics = getFontMetrics(getFont());
			int width = metrics.stringWidth(String.valueOf(Math.max(1, table.getRowCount()))) + 10;
			return new Dimension(width, table.getPreferredSize().height);
		}//getPreferredSize

		protected void paintComponent(Graphics g) {
			Rectangle clip = g.getClipBounds();
			g.setColor(getBackground());
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
			int first = table.rowAtPoint(new Point(0, clip.y));
			int last = table.rowAtPoint(new Point(0, clip.y + clip.height - 1));
			if (first < 0)
				return;
			if (last < 0)
				last = table.getRowCount() - 1;
			FontMetrics metrics = g.getFontMetrics(getFont());
			g.setFont(getFont());
			for (int row = first; row <= last; row++) {
				Rectangle r = table.getCellRect(row, 0, true);
				String text = String.valueOf(row + 1);
				g.setColor(getForeground());
				g.drawString(text, getWidth() - 5 - metrics.stringWidth(text), r.y + (r.height + metrics.getAscent() - metrics.getDescent()) / 2);
				g.setColor(table.getGridColor());
				g.drawLine(0, r.y + r.height - 1, getWidth(), r.y + r.height - 1);
			}
		}//paintComponent
	}//RowNumbers

}//AdvancedJTable
