package com.obsator.renderers;

import javax.swing.table.TableCellRenderer;

/**
 * A renderer that decorates an inner renderer. Wrappers nest into chains, walked from the
 * outermost one with getRenderer().
 */
public interface TableCellRendererWrapper extends TableCellRenderer {

	TableCellRenderer getRenderer();

	void setRenderer(TableCellRenderer renderer);

	/**
	 * Lower priorities sit further out in a chain; a caller walking the chain stops at the first
	 * wrapper above its own limit.
	 */
	int getPriority();

}//TableCellRendererWrapper
