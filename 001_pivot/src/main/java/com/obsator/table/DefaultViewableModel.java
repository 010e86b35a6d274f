package com.obsator.table;

import javax.swing.JTable;

/**
 * Tells a ViewableResizer which cells may be dragged: every cell shares the default view.
 * Subclasses answer null where dragging is not allowed.
 */
public class DefaultViewableModel {
	private final Viewable defaultView = new Viewable();

	public DefaultViewableModel() {
	}

	/**
	 * The viewable of the cell, or null when it cannot be resized. Row -1 stands for the header.
	 */
	public Viewable getViewable(JTable table, int row, int column) {
		return defaultView;
	}//getViewable

	public Viewable getDefaultView() {
		return defaultView;
	}//getDefaultView

}//DefaultViewableModel
