package com.obsator.renderers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The plain cell renderer of AdvancedJTable. Colours that styles set on it hold for one cell
 * only.
 */
public class DefaultRenderer extends DefaultTableCellRenderer {
	private final static long serialVersionUID = 1L;

	public DefaultRenderer() {
	}

	/**
	 * DefaultTableCellRenderer keeps a colour set through setBackground for every later cell, so
	 * the colours are cleared first and come from the table again.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		setBackground(null);
		setForeground(null);
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}//getTableCellRendererComponent

}//DefaultRenderer
