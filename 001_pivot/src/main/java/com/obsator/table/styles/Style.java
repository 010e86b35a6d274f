package com.obsator.table.styles;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Changes the look of rendered cells, e.g. their colours or fonts.
 */
public interface Style {

	/**
	 * Styles c, the renderer component prepared for the cell at row and column of table.
	 */
	void apply(Component c, JTable table, int row, int column);

}//Style
