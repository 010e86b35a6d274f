package com.obsator.table;

import com.obsator.table.locked.LockedTableModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumnModel;

/**
 * A scroll pane that keeps leading and trailing columns and rows of its table in sight (see
 * LockedTableModel). Its viewports paint the frozen bands of their view a second time, over the
 * scrolled content and at fixed places: the leading columns at the left edge, the trailing ones
 * at the right edge, the leading rows at the top and the trailing rows at the bottom. The column
 * header and the row header follow along their own axis.
 * A cell in a frozen band is thus shown elsewhere than it lies: convertX turns a displayed x of
 * the table or its header into the table's x, convertBackX the other way. AdvancedJTable converts
 * its mouse events this way.
 * A band freezes only while the table can scroll along its axis and the bands leave room for
 * scrolled content.
 */
public class AdvancedJScrollPane extends JScrollPane {
	private final static long serialVersionUID = 1L;

	private final LockedTableModel lockedModel = new LockedTableModel();
	private boolean containsViewable;

	public AdvancedJScrollPane() {
		this(null);
	}

	public AdvancedJScrollPane(Component view) {
		super(view);
		lockedModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				repaint();
			}
		});
	}

	public LockedTableModel getLockedModel() {
		return lockedModel;
	}//getLockedModel

	/**
	 * A displayed x of the table or its header to the table's (column model's) x.
	 */
	public int convertX(int x) {
		return getAxis(true, getViewport(), true).toTable(x);
	}//convertX

	/**
	 * A table x to the x where it is displayed in the table or its header.
	 */
	public int convertBackX(int x) {
		return getAxis(true, getViewport(), true).toView(x);
	}//convertBackX

	int convertY(int y) {
		return getAxis(false, getViewport(), true).toTable(y);
	}//convertY

	/**
	 * Whether the table holds viewables the user may resize (see ViewableResizer); only then may
	 * the header's height be dragged.
	 */
	public void setContainsViewable(boolean containsViewable) {
		this.containsViewable = containsViewable;
	}//setContainsViewable

	boolean getContainsViewable() {
		return containsViewable;
	}//getContainsViewable

	/**
	 * Frozen viewports: see the class comment.
	 */
	protected JViewport createViewport() {
		return new LockedViewport();
	}//createViewport

	/**
	 * Where the parts of table rectangle r that lie in frozen bands are displayed, in table
	 * coordinates. r itself is not among them.
	 */
	List getFrozenViews(Rectangle r) {
		Axis ax = getAxis(true, getViewport(), true);
		Axis ay = getAxis(false, getViewport(), true);
		List views = new ArrayList();
		List partsX = ax.getParts(r.x, r.width);
		List partsY = ay.getParts(r.y, r.height);
		for (int i = 0; i < partsX.size(); i++) {
			int[] px = (int[])partsX.get(i);
			for (int j = 0; j < partsY.size(); j++) {
				int[] py = (int[])partsY.get(j);
				if (px[2] != 0 || py[2] != 0)
					views.add(new Rectangle(px[0] + px[2], py[0] + py[2], px[1], py[1]));
			}
		}
		return views;
	}//getFrozenViews

	/**
	 * The rectangle to scroll to so that table rectangle r shows: a frozen r shows anyway, and a
	 * scrolled one must not end up under a band.
	 */
	Rectangle getScrollRect(Rectangle r) {
		int[] x = getAxis(true, getViewport(), true).getScrollRange(r.x, r.width);
		int[] y = getAxis(false, getViewport(), true).getScrollRange(r.y, r.height);
		return new Rectangle(x[0], y[0], x[1], y[1]);
	}//getScrollRect

	/**
	 * The bands of vp along one axis. Their sizes come from the table in the main viewport; with
	 * frozen false, or no table, there are none.
	 */
	private Axis getAxis(boolean horizontal, JViewport vp, boolean frozen) {
		Axis a = new Axis();
		Point position = vp.getViewPosition();
		Dimension extent = vp.getExtentSize();
		Dimension size = vp.getViewSize();
		a.position = horizontal ? position.x : position.y;
		a.extent = horizontal ? extent.width : extent.height;
		a.size = horizontal ? size.width : size.height;
		JViewport main = getViewport();
		if (!frozen || main == null || !(main.getView() instanceof JTable))
			return a;
		JTable table = (JTable) main.getView();
		if (horizontal) {
			TableColumnModel columnModel = table.getColumnModel();
			int n = columnModel.getColumnCount();
			int leading = Math.max(0, Math.min(lockedModel.getLockedColumns(LockedTableModel.LEADING_COLUMNS), n));
			int trailing = Math.max(0, Math.min(lockedModel.getLockedColumns(LockedTableModel.TRAILING_COLUMNS), n - leading));
			for (int i = 0; i < leading; i++)
				a.leading += columnModel.getColumn(i).getWidth();
			for (int i = n - trailing; i < n; i++)
				a.trailing += columnModel.getColumn(i).getWidth();
		} else {
			int n = table.getRowCount();
			int leading = Math.max(0, Math.min(lockedModel.getLockedRows(LockedTableModel.LEADING_ROWS), n));
			int trailing = Math.max(0, Math.min(lockedModel.getLockedRows(LockedTableModel.TRAILING_ROWS), n - leading));
			for (int i = 0; i < leading; i++)
				a.leading += table.getRowHeight(i);
			for (int i = n - trailing; i < n; i++)
				a.trailing += table.getRowHeight(i);
		}
		a.active = (a.leading > 0 || a.trailing > 0) && a.size > a.extent && a.leading + a.trailing < a.extent;
		return a;
	}//getAxis

	/**
	 * One axis of a viewport, split into bands 0 (leading), 1 (scrolled) and 2 (trailing). The
	 * leading band shows view coordinates [0, leading) at viewport [0, leading); the trailing band
	 * shows [size - trailing, size) at [extent - trailing, extent).
	 */
	private static class Axis {
		int position;
		int extent;
		int size;
		int leading;
		int trailing;
		boolean active;

		/**
		 * Displayed view coordinate to table coordinate.
		 */
		int toTable(int v) {
			if (!active)
				return v;
			int d = v - position;
			if (d < leading)
				return d;
			if (d >= extent - trailing)
				return d - extent + size;
			return v;
		}//toTable

		/**
		 * Table coordinate to displayed view coordinate.
		 */
		int toView(int t) {
			if (!active)
				return t;
			if (t < leading)
				return t + position;
			if (t >= size - trailing)
				return t - size + extent + position;
			return t;
		}//toView

		int getStart(int band) {
			return band == 0 ? 0 : band == 2 ? extent - trailing : active ? leading : 0;
		}//getStart

		int getEnd(int band) {
			return band == 0 ? leading : band == 2 ? extent : active ? extent - trailing : extent;
		}//getEnd

		/**
		 * Viewport coordinate minus view coordinate, within the band.
		 */
		int getOffset(int band) {
			return band == 0 ? 0 : band == 2 ? extent - size : -position;
		}//getOffset

		/**
		 * The parts of [from, from + length) as {start, length, shift}: the whole range
		 * unshifted, and its frozen parts shifted to where they are displayed.
		 */
		List getParts(int from, int length) {
			List parts = new ArrayList();
			parts.add(new int[] { from, length, 0 });
			if (!active)
				return parts;
			int end = Math.min(from + length, leading);
			if (end > from)
				parts.add(new int[] { from, end - from, position });
			int start = Math.max(from, size - trailing);
			if (from + length > start)
				parts.add(new int[] { start, from + length - start, extent - size + position });
			return parts;
		}//getParts

		/**
		 * {start, length} to scroll to for [from, from + length).
		 */
		int[] getScrollRange(int from, int length) {
			if (!active)
				return new int[] { from, length };
			if (from + length <= leading || from >= size - trailing)
				return new int[] { position, 0 };
			return new int[] { from - leading, length + leading + trailing };
		}//getScrollRange
	}//Axis

	/**
	 * Paints the frozen bands of its view over the scrolled content. It repaints fully on
	 * scrolling, and repaints of the view start here, so the bands always come out on top.
	 */
	private class LockedViewport extends JViewport {
		private final static long serialVersionUID = 1L;

		LockedViewport() {
			setScrollMode(SIMPLE_SCROLL_MODE);
		}

		protected boolean isPaintingOrigin() {
			return true;
		}//isPaintingOrigin

		public void paint(Graphics g) {
			super.paint(g);
			Component view = getView();
			if (view == null || getViewport() == null)
				return;
			Axis ax = getAxis(true, this, this != getRowHeader());
			Axis ay = getAxis(false, this, this != getColumnHeader());
			if (!ax.active && !ay.active)
				return;
			for (int bx = 0; bx < 3; bx++)
				for (int by = 0; by < 3; by++)
					if ((bx != 1 || by != 1) && (ax.active || bx == 1) && (ay.active || by == 1))
						paintBand(g, view, ax, bx, ay, by);
		}//paint

		private void paintBand(Graphics g, Component view, Axis ax, int bx, Axis ay, int by) {
			Rectangle band = new Rectangle(ax.getStart(bx), ay.getStart(by), ax.getEnd(bx) - ax.getStart(bx), ay.getEnd(by) - ay.getStart(by));
			Rectangle clip = g.getClipBounds();
			if (band.isEmpty() || (clip != null && !clip.intersects(band)))
				return;
			Graphics bandGraphics = g.create();
			try {
				bandGraphics.clipRect(band.x, band.y, band.width, band.height);
				bandGraphics.translate(ax.getOffset(bx), ay.getOffset(by));
				view.paint(bandGraphics);
			} finally {
				bandGraphics.dispose();
			}
		}//paintBand
	}//LockedViewport

}//AdvancedJScrollPane
