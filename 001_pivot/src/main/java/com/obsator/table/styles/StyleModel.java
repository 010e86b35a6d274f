package com.obsator.table.styles;

import java.awt.Component;

import javax.swing.JTable;

/**
 * The styles of a table, applied to every cell it renders.
 */
public interface StyleModel {

	void addStyle(Style style);

	/**
	 * Applies the styles to c, the renderer component prepared for the cell at row and column.
	 */
	void applyStyles(Component c, JTable table, int row, int column);

}//StyleModel
