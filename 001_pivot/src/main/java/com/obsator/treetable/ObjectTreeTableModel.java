package com.obsator.treetable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree table model whose column values are computed from the nodes' user objects by getObjectAt.
 */
public abstract class ObjectTreeTableModel extends DefaultMutableTreeTableModel {

	/**
	 * Starts with an empty DefaultMutableTreeNode root and no columns.
	 */
	public ObjectTreeTableModel() {
		super();
	}

	public ObjectTreeTableModel(TreeNode root) {
		super(root);
	}

	/**
	 * @return the value of a node's user object in the given column
	 */
	public abstract Object getObjectAt(Object userObject, int column);

	/**
	 * Asks getObjectAt with the node's user object, or the node itself if it is not a
	 * DefaultMutableTreeNode.
	 */
	public Object getValueAt(Object node, int column) {
		Object userObject = node;
		if (node instanceof DefaultMutableTreeNode)
			userObject = ((DefaultMutableTreeNode)node).getUserObject();
		return getObjectAt(userObject, column);
	}//getValueAt

}//ObjectTreeTableModel
