/*
 * Gets and sets a JTableHeader's default renderer by passing each call straight to the header,
 * which keeps the renderer; this class holds no state.
 */
package com.obsator.ui;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Access to a table header's default renderer.
 */
public class HeaderRendererFactory {

	public static TableCellRenderer getRenderer(JTableHeader header) {
		return header.getDefaultRenderer();
	}

	public static void setRenderer(JTableHeader header, TableCellRenderer renderer) {
		header.setDefaultRenderer(renderer);
	}

}//HeaderRendererFactory
