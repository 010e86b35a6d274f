/*
 * Supplies the cell renderers for a pivot table's header: shared static renderers built when the
 * class is initialised, and per-table HeaderCellDispatcher instances that pick among them for each
 * cell. The dispatcher reads each column's identifier and model index and hands the call to a
 * bordered label renderer, a spacer, a column separator, or the header's own renderer. The
 * renderers take the table header's background on each call, and the border-drawing ones each keep
 * one mutable matte border that is re-tinted with the grid color before every cell.
 */
package com.obsator.pivot;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

class PivotRendererFactory {

	/**
	 * Private, so the factory is used only through its static members.
	 */
	private PivotRendererFactory() {
        EvaluationVersion.startEvaluation();
	}

	private static TableCellRenderer getColumnSeparatorRenderer() {
		return columnSeparatorRenderer;
	}

	private static TableCellRenderer getEmptyRenderer() {
		return emptyRenderer;
	}

	/**
	 * Nulls the shared empty renderer's background; its next render call sets it again from the
	 * table header. The cast holds because emptyRenderer is assigned an EmptyHeaderRenderer at
	 * class initialisation.
	 */
	public static void clearEmptyRendererBackground() {
		((EmptyHeaderRenderer) emptyRenderer).setBackground(null);
	}

	/**
	 * Each call builds a new dispatcher with its own spacer and bordered renderer; altColGroupSep
	 * makes COLUMN_HEADER_SEP columns render as spacers instead of bordered cells.
	 */
	public static TableCellRenderer createHeaderCellRenderer(boolean altColGroupSep) {
		return new HeaderCellDispatcher(altColGroupSep);
	}

	public static TableCellRenderer getSpacerRenderer() {
		return spacerRenderer;
	}

	public static TableCellRenderer getHeaderCellRenderer() {
		return headerCellRenderer;
	}

	public static TableCellRenderer getShiftedSpacerRenderer() {
		return shiftedSpacerRenderer;
	}

	/**
	 * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError, so callers need no
	 * throws clause and a missing class fails as an Error.
	 */
	static Class loadClass(String className) {
		Class oClass;
		try {
			oClass = Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
		return oClass;
	}

	/**
	 * Returns the same instance as getColumnSeparatorRenderer; the dispatcher falls back to it for
	 * the separator column.
	 */
	static TableCellRenderer getSharedColumnSeparatorRenderer() {
		return columnSeparatorRenderer;
	}

	static TableCellRenderer getSharedSpacerRenderer() {
		return spacerRenderer;
	}

	/**
	 * Shared singletons: one component instance serves every cell that uses it, so each render
	 * call must reset whatever state it relies on. The null token only selects the package-private
	 * constructors.
	 */
	private static TableCellRenderer spacerRenderer = new SpacerRenderer(
			(RendererAccessToken) null);
	private static TableCellRenderer emptyRenderer = new EmptyHeaderRenderer(
			(RendererAccessToken) null);
	private static TableCellRenderer columnSeparatorRenderer = new ColumnSeparatorRenderer();
	private static TableCellRenderer headerCellRenderer = new PivotHeaderCellRenderer();
	private static TableCellRenderer shiftedSpacerRenderer = new ShiftedSpacerRenderer(
			(RendererAccessToken) null);
	/**
	 * Class object for java.lang.Object, filled lazily by PivotHeaderCellRenderer for null values
	 * and shared by all tables.
	 */
	static Class objectClass;

	/**
	 * Header-styled label with a bottom and right grid line, 2 pixels of inner top padding and 1
	 * of bottom padding; only column 0 also gets a left line.
	 */
	private static class BorderedHeaderRenderer extends DefaultTableCellRenderer {

		Border border;
		PivotRendererFactory.HeaderMatteBorder borderLine;

		BorderedHeaderRenderer() {
			// Matte widths are top 0, left 0, bottom 1, right 1; the color starts null and is set
			// from the grid color on every render.
			borderLine = new PivotRendererFactory.HeaderMatteBorder(0, 0, 1, 1, null);
			javax.swing.plaf.BorderUIResource.EmptyBorderUIResource uiresource = new javax.swing.plaf.BorderUIResource.EmptyBorderUIResource(
					2, 0, 1, 0);
			border = new javax.swing.plaf.BorderUIResource.CompoundBorderUIResource(borderLine,
					uiresource);
		}

		@Override
		public Component getTableCellRendererComponent(JTable jtable, Object value,
				boolean isSelected, boolean hasFocus, int row, int col) {
			// The color is refreshed before painting because this border object is shared by every
			// cell the renderer draws.
			borderLine.setLineColor(jtable.getGridColor());
			super.getTableCellRendererComponent(jtable, value, isSelected, hasFocus, row, col);
			// Header colors and font are applied after the superclass call so they replace the
			// table's selection and cell colors.
			setForeground(jtable.getTableHeader().getForeground());
			setFont(jtable.getTableHeader().getFont());
			super.setBackground(jtable.getTableHeader().getBackground());
			// Neighbouring cells are closed by the previous cell's right line, so only column 0
			// needs a left line; the reset to 0 is needed because the border keeps the last width
			// set.
			if (col == 0)
				borderLine.setLeftWidth(1);
			else
				borderLine.setLeftWidth(0);
			setBorder(border);
			// 0 is SwingConstants.CENTER; resetting alignment on every call also undoes the RIGHT
			// alignment the dispatcher sets for COLUMN_NAMES_SEP cells.
			setHorizontalAlignment(0);
			setVerticalAlignment(0);
			return this;
		}

	}

	/**
	 * Draws an empty, header-colored cell with the same grid-line border as
	 * BorderedHeaderRenderer; it never calls the superclass render method, so no value text is
	 * set.
	 */
	private static class ColumnSeparatorRenderer extends DefaultTableCellRenderer {

		/**
		 * Outside setBackground calls are ignored; only the super.setBackground in the render
		 * method changes the color.
		 */
		@Override
		public void setBackground(Color c) {
		}

		Border border;

		PivotRendererFactory.HeaderMatteBorder borderLine;

		ColumnSeparatorRenderer() {
			borderLine = new PivotRendererFactory.HeaderMatteBorder(0, 0, 1, 1, null);
			javax.swing.plaf.BorderUIResource.EmptyBorderUIResource uiresource = new javax.swing.plaf.BorderUIResource.EmptyBorderUIResource(
					2, 0, 1, 0);
			border = new javax.swing.plaf.BorderUIResource.CompoundBorderUIResource(borderLine,
					uiresource);
		}

		@Override
		public Component getTableCellRendererComponent(JTable jtable, Object obj, boolean flag,
				boolean flag1, int i, int j) {
			super.setBackground(jtable.getTableHeader().getBackground());
			borderLine.setLineColor(jtable.getGridColor());
			setBorder(border);
			return this;
		}
	}

	/**
	 * Header-colored cell whose setBorder and setIcon are no-ops, so no border or icon assignment
	 * has any effect on it.
	 */
	private static class EmptyHeaderRenderer extends DefaultTableCellRenderer {

		private EmptyHeaderRenderer() {
		}

		/**
		 * The token is not read; it only selects this constructor, which delegates to the private
		 * one.
		 */
		EmptyHeaderRenderer(RendererAccessToken token) {
			this();
		}

		@Override
		public Component getTableCellRendererComponent(JTable jtable, Object obj, boolean flag,
				boolean flag1, int i, int j) {
			this.setBackground(jtable.getTableHeader().getBackground());
			return this;
		}

		@Override
		public void setBorder(Border border) {
		}

		@Override
		public void setIcon(Icon icon) {
		}

	}

	/**
	 * Per-table header renderer that picks a delegate by column, checked in order: ROW_HEADER_SEP,
	 * ROW_COLUMN_SEP, COLUMN_HEADER_SEP, COLUMN_NAMES_SEP, model index 10000, and the bordered
	 * renderer for anything else.
	 */
	private static class HeaderCellDispatcher implements TableCellRenderer {

		private boolean useAltSeparator;
		private TableCellRenderer spacerRenderer;
		private TableCellRenderer separatorRenderer;

		public HeaderCellDispatcher(boolean useAlt) {
			useAltSeparator = useAlt;
			// Own instances rather than the static ones, so state this dispatcher leaves on them
			// is not seen by other dispatchers.
			spacerRenderer = new SpacerRenderer((RendererAccessToken) null);
			separatorRenderer = new BorderedHeaderRenderer();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
		 * java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable jtable, Object value,
				boolean isSelected, boolean hasFocus, int jtableRow, int jtableColumn) {
			TableCellRenderer rend = null;
			TableColumn tableColumn = null;
			Object colIdentifier = null;
			int modelIndex = -1;
			// Column -1 leaves the identifier null and the model index -1, so such a call ends in
			// the final bordered branch.
			if (jtableColumn != -1) {
				tableColumn = jtable.getTableHeader().getColumnModel().getColumn(jtableColumn);
				colIdentifier = tableColumn.getIdentifier();
				modelIndex = tableColumn.getModelIndex();
			}

			if (colIdentifier == "ROW_HEADER_SEP") {
				// --- render separator on the first row, spacer otherwise
				if (jtableRow == 0)
					rend = separatorRenderer;
				else
					rend = PivotRendererFactory.getSharedSpacerRenderer();

			} else if (colIdentifier == "ROW_COLUMN_SEP") {
				// --- render spacer
				rend = spacerRenderer;

			} else if (colIdentifier == "COLUMN_HEADER_SEP") {
				// --- render spacer if it is an alternate column grouping separator
				if (useAltSeparator) {
					rend = spacerRenderer;
				} else {
					rend = separatorRenderer;
				} // --- render column grouping header separator
			} else if (colIdentifier == "COLUMN_NAMES_SEP") {
				// --- render a right-aligned label on the first row or for a non-blank value,
				// --- a spacer otherwise
				if ((jtableRow == 0) || (value != null && !value.equals(" "))) {
					// Returned directly instead of through rend so the right alignment is applied
					// after the bordered renderer has reset alignment to center.
					Component res = separatorRenderer.getTableCellRendererComponent(jtable, value,
							isSelected, hasFocus, jtableRow, jtableColumn);
					if (res instanceof DefaultTableCellRenderer) {
						((DefaultTableCellRenderer) res).setHorizontalAlignment(SwingConstants.RIGHT);
					}
					return res;
				} else {
					rend = PivotRendererFactory.getSharedSpacerRenderer();
				} // --- render column grouping separator
			} else if (modelIndex == 10000) {
				// --- render column separator
				PivotTableHeader tableHeader = (PivotTableHeader) jtable.getTableHeader();
				// This column uses the header's uiRenderer; the cast above expects the table
				// header to be a PivotTableHeader and throws ClassCastException otherwise.
				if (tableHeader != null)
					rend = tableHeader.uiRenderer;
				else
					rend = PivotRendererFactory.getSharedColumnSeparatorRenderer();
			} else {
				// --- render empty with bottom border
				rend = separatorRenderer;
			}
			Component ret = rend.getTableCellRendererComponent(jtable, value, isSelected, hasFocus,
					jtableRow, jtableColumn);
			return ret;
		}
	}

	/**
	 * MatteBorder whose protected left width and color are changed in place so one instance can
	 * serve every cell; the UIResource marker lets Swing treat it as installed by the look and
	 * feel.
	 */
	private static class HeaderMatteBorder extends MatteBorder implements
			javax.swing.plaf.UIResource {

		public void setLeftWidth(int width) {
			left = width;
		}

		public void setLineColor(Color color) {
			super.color = color;
		}

		public HeaderMatteBorder(int top, int left, int bottom, int right, Color color) {
			super(top, left, bottom, right, color);
		}
	}

	/**
	 * In pivot-row-header mode the value is shown as a header-colored label; otherwise the call
	 * goes to the table's default renderer for the value's class, with Object used for null. The
	 * table must be a PivotTable.
	 */
	private static class PivotHeaderCellRenderer extends DefaultTableCellRenderer {

		PivotHeaderCellRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable jtable, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			if (((PivotTable) jtable).getPivotRowHeader()) {
				super.getTableCellRendererComponent(jtable, value, isSelected, hasFocus, row,
						column);
				setForeground(jtable.getTableHeader().getForeground());
				setFont(jtable.getTableHeader().getFont());
				super.setBackground(jtable.getTableHeader().getBackground());
				return this;
			} else {
				Class colClass;
				if (value == null) {
					// Object's Class is looked up on first need and then reused from the static
					// field.
					if (objectClass == null) {
						objectClass = PivotRendererFactory.loadClass("java.lang.Object");
						colClass = objectClass;
					} else {
						colClass = objectClass;
					}
				} else {
					colClass = value.getClass();
				}
				return jtable.getDefaultRenderer(colClass).getTableCellRendererComponent(jtable,
						value, isSelected, hasFocus, row, column);
			}
		}

	}

	/**
	 * Spacer squeezed into a 10-pixel strip at the bottom of its cell.
	 */
	private static class ShiftedSpacerRenderer extends SpacerRenderer {

		@Override
		public void setBounds(int x, int y, int width, int height) {
			// Example: a cell at y=0 with height 30 gets bounds y=20, height 10; a cell 6 pixels
			// high puts the strip 4 pixels above its top.
			int spacerHeight = 10;
			super.setBounds(x, y + (height - spacerHeight), width, spacerHeight);
		}

		private ShiftedSpacerRenderer() {
			super();
		}

		ShiftedSpacerRenderer(RendererAccessToken token) {
			this();
		}

	}

	/**
	 * Blank header-styled cell: the value is replaced by null so no text shows, the border comes
	 * from the look-and-feel key TableHeader.cellBorder, and the preferred size is fixed at 10 by
	 * 10.
	 */
	private static class SpacerRenderer extends DefaultTableCellRenderer {

		Dimension preferredSize;

		@Override
		public Component getTableCellRendererComponent(JTable jtable, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(jtable, null, isSelected, hasFocus, row, column);
			// --- set border
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			super.setBackground(jtable.getTableHeader().getBackground());
			setForeground(jtable.getTableHeader().getForeground());
			// The icon is cleared on each call because the same component is reused for every
			// cell.
			setIcon(null);
			return this;
		}

		@Override
		public void setBackground(Color c) {
		}

		/**
		 * Returns the same Dimension every time, so a caller that modifies it changes this
		 * renderer's size.
		 */
		@Override
		public Dimension getPreferredSize() {
			return preferredSize;
		}

		private SpacerRenderer() {
			preferredSize = new Dimension(10, 10);
		}

		SpacerRenderer(RendererAccessToken token) {
			this();
		}

	}

}
