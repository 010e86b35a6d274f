package com.obsator.table.span;

import java.util.EventListener;

/**
 * Hears of spans added to a span model.
 */
public interface SpanModelListener extends EventListener {

	void spanCellInserted(CellSpan span);

}//SpanModelListener
