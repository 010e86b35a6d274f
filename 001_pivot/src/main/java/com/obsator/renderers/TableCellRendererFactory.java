package com.obsator.renderers;

import javax.swing.table.TableCellRenderer;

/**
 * Makes one renderer per call.
 */
public interface TableCellRendererFactory {

	TableCellRenderer createRenderer();

}//TableCellRendererFactory
