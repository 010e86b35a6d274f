package com.obsator.table.span;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

/**
 * The merged cells of a table. A span is filed under every cell it covers when it is added, so
 * later changes to the CellSpan object do not move it.
 */
public class DefaultSpanModel {
	/**
	 * (SpanModelListener.class, listener) pairs.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	/**
	 * Covered cell (x column, y row) to its span.
	 */
	private final Map spans = new HashMap();

	public DefaultSpanModel() {
	}

	/**
	 * The span covering the cell, not only one anchored there; null when there is none.
	 */
	public CellSpan getCellSpanAt(int row, int column) {
		return (CellSpan)spans.get(new Point(column, row));
	}//getCellSpanAt

	/**
	 * Files span under each cell it covers, replacing spans filed there before.
	 */
	public void addCellSpan(CellSpan span) {
		for (int r = 0; r <= span.getRowSpan(); r++)
			for (int c = 0; c <= span.getColumnSpan(); c++)
				spans.put(new Point(span.getSpannedColumn() + c, span.getSpannedRow() + r), span);
		fireSpanCellInserted(span);
	}//addCellSpan

	public void removeAllCellSpans() {
		spans.clear();
	}//removeAllCellSpans

	public void addSpanModelListener(SpanModelListener l) {
		listenerList.add(SpanModelListener.class, l);
	}//addSpanModelListener

	public void removeSpanModelListener(SpanModelListener l) {
		listenerList.remove(SpanModelListener.class, l);
	}//removeSpanModelListener

	public void fireSpanCellInserted(CellSpan span) {
		SpanModelListener[] listeners = listenerList.getListeners(SpanModelListener.class);
		for (int i = 0; i < listeners.length; i++)
			listeners[i].spanCellInserted(span);
	}//fireSpanCellInserted

}//DefaultSpanModel
