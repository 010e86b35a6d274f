package com.obsator.table.styles;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

/**
 * Applies every style it holds, in the order they were added, so a later style wins.
 */
public class DefaultStyleModel implements StyleModel {
	private final List styles = new ArrayList();

	public DefaultStyleModel() {
	}

	public void addStyle(Style style) {
		styles.add(style);
	}//addStyle

	public void applyStyles(Component c, JTable table, int row, int column) {
		for (int i = 0; i < styles.size(); i++)
			((Style)styles.get(i)).apply(c, table, row, column);
	}//applyStyles

}//DefaultStyleModel
