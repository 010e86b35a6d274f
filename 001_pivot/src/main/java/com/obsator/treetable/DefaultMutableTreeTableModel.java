package com.obsator.treetable;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree table model over TreeNodes, with the node API of DefaultTreeModel. A TreeTableRow keeps its
 * column values as aggregate values; other nodes keep them in the model, column 0 defaulting to
 * the user object.
 */
public class DefaultMutableTreeTableModel extends AbstractTreeTableModel implements MutableTreeTableModel {
	/**
	 * Never null.
	 */
	protected String[] columns = new String[0];

	/**
	 * Column values of the nodes that are not TreeTableRows, by node identity.
	 */
	private Map cells = new IdentityHashMap();

	public DefaultMutableTreeTableModel() {
		this(new DefaultMutableTreeNode());
	}

	public DefaultMutableTreeTableModel(TreeNode root) {
		super(root);
	}

	/**
	 * Appends a column and fires a column structure change.
	 */
	public void addColumn(String name) {
		String[] c = new String[columns.length + 1];
		System.arraycopy(columns, 0, c, 0, columns.length);
		c[columns.length] = name;
		columns = c;
		fireTreeTableStructureChanged();
	}//addColumn

	public Object getChild(Object parent, int index) {
		return ((TreeNode)parent).getChildAt(index);
	}//getChild

	public int getChildCount(Object parent) {
		return ((TreeNode)parent).getChildCount();
	}//getChildCount

	public int getColumnCount() {
		return columns.length;
	}//getColumnCount

	/**
	 * @return the name, or null past the last column
	 */
	public String getColumnName(int column) {
		if (column < 0 || column >= columns.length)
			return null;
		return columns[column];
	}//getColumnName

	public Object getValueAt(Object node, int column) {
		Object value;
		if (node instanceof TreeTableRow) {
			value = ((TreeTableRow)node).getAggregateValue(column);
		} else {
			Object[] values = (Object[])cells.get(node);
			value = (values != null && column >= 0 && column < values.length) ? values[column] : null;
		}
		if (value == null && column == 0 && node instanceof DefaultMutableTreeNode)
			value = ((DefaultMutableTreeNode)node).getUserObject();
		return value;
	}//getValueAt

	public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
		parent.insert(newChild, index);
		fireTreeNodesInserted(this, getPathToRoot(parent), new int[] {index}, new Object[] {newChild});
	}//insertNodeInto

	public boolean isLeaf(Object node) {
		return ((TreeNode)node).isLeaf();
	}//isLeaf

	/**
	 * Tells the listeners that node's values changed.
	 */
	public void nodeChanged(TreeNode node) {
		if (node == null)
			return;
		TreeNode parent = node.getParent();
		if (parent == null) {
			if (node == root)
				fireTreeNodesChanged(this, getPathToRoot(node), null, null);
			return;
		}
		int index = getIndexOfChild(parent, node);
		if (index != -1)
			fireTreeNodesChanged(this, getPathToRoot(parent), new int[] {index}, new Object[] {node});
	}//nodeChanged

	/**
	 * Tells the listeners that the children of node at childIndices were inserted.
	 */
	public void nodesWereInserted(TreeNode node, int[] childIndices) {
		if (node == null || childIndices == null || childIndices.length == 0)
			return;
		Object[] children = new Object[childIndices.length];
		for (int i = 0; i < childIndices.length; i++)
			children[i] = node.getChildAt(childIndices[i]);
		fireTreeNodesInserted(this, getPathToRoot(node), childIndices, children);
	}//nodesWereInserted

	/**
	 * Removes node from its parent and notifies the listeners.
	 *
	 * @throws IllegalArgumentException if node has no parent
	 */
	public void removeNodeFromParent(MutableTreeNode node) {
		MutableTreeNode parent = (MutableTreeNode)node.getParent();
		if (parent == null)
			throw new IllegalArgumentException("node does not have a parent.");
		int index = parent.getIndex(node);
		parent.remove(index);
		fireTreeNodesRemoved(this, getPathToRoot(parent), new int[] {index}, new Object[] {node});
	}//removeNodeFromParent

	public void setColumnNames(String[] names) {
		columns = (names == null) ? new String[0] : names.clone();
		fireTreeTableStructureChanged();
	}//setColumnNames

	/**
	 * Replaces the root and fires a structure change.
	 */
	public void setRoot(TreeNode root) {
		this.root = root;
		cells.clear();
		fireTreeStructureChanged(this, (root == null) ? null : new Object[] {root}, null, null);
	}//setRoot

	public void setValueAt(Object value, Object node, int column) {
		if (node instanceof TreeTableRow) {
			((TreeTableRow)node).setAggregateValue(value, column);
		} else {
			Object[] values = (Object[])cells.get(node);
			if (values == null || values.length <= column) {
				Object[] v = new Object[column + 1];
				if (values != null)
					System.arraycopy(values, 0, v, 0, values.length);
				values = v;
				cells.put(node, values);
			}
			values[column] = value;
		}
		if (node instanceof TreeNode)
			nodeChanged((TreeNode)node);
	}//setValueAt

}//DefaultMutableTreeTableModel
