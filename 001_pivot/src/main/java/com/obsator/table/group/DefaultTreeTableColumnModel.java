package com.obsator.table.group;

import com.obsator.treetable.DefaultMutableTreeTableModel;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Column tree of MutableTreeNodes, starting with a bare root. A node keeps the column it was
 * inserted with; any other node gets one on first request, headed by its column 0 value.
 */
public class DefaultTreeTableColumnModel extends DefaultMutableTreeTableModel implements TreeTableColumnModel {
	/**
	 * Column of each node, by node identity.
	 */
	private Map nodeColumns = new IdentityHashMap();

	public DefaultTreeTableColumnModel() {
		super();
	}

	public TableColumn getColumn(Object node) {
		TableColumn column = (TableColumn)nodeColumns.get(node);
		if (column == null) {
			column = new TableColumn();
			column.setHeaderValue(getValueAt(node, 0));
			nodeColumns.put(node, column);
		}
		return column;
	}//getColumn

	/**
	 * A created node is a DefaultMutableTreeNode holding the column's header value.
	 * @param parent a MutableTreeNode of this model
	 */
	public Object insertColumnInto(TableColumn column, Object node, Object parent, int index) {
		MutableTreeNode child = (MutableTreeNode)node;
		if (child == null)
			child = new DefaultMutableTreeNode((column == null) ? null : column.getHeaderValue());
		if (column != null)
			nodeColumns.put(child, column);
		insertNodeInto(child, (MutableTreeNode)parent, index);
		return child;
	}//insertColumnInto

	/**
	 * @throws IllegalArgumentException if node has no parent, as the root
	 */
	public void removeColumnFrom(Object node) {
		removeNodeFromParent((MutableTreeNode)node);
		forgetColumns((TreeNode)node);
	}//removeColumnFrom

	/**
	 * Drops the columns of node and its descendants.
	 */
	private void forgetColumns(TreeNode node) {
		nodeColumns.remove(node);
		for (int i = 0; i < node.getChildCount(); i++)
			forgetColumns(node.getChildAt(i));
	}//forgetColumns

}//DefaultTreeTableColumnModel
