package com.obsator.table.group;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Renders a header cell of a column tree node: the value through a given renderer, plus the
 * node's expand state.
 */
public interface TreeTableHeaderRenderer {

	/**
	 * @param row the header row of the cell
	 * @param column the view index of the (first) column under the cell
	 * @param adapter the column model whose tree holds the node
	 * @param path the node's path in adapter's tree
	 * @param renderer renders the value, null for the renderer's own
	 * @param level the header level of the cell
	 */
	public Component getTreeTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column, boolean expanded, boolean leaf,
			TreeTableColumnModelAdapter adapter, TreePath path, TableCellRenderer renderer, int level);

}//TreeTableHeaderRenderer
