package com.obsator.treetable;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreeNode;

/**
 * View of the subtree of a wrapped model under one of its nodes, the view root. By default only
 * the view root's children are shown, as leaves; setShowChildren(true) shows the whole subtree.
 */
public class NodeTreeTableModelMap extends TreeTableModelMap {
	private boolean showChildren;

	/**
	 * If true, the wrapped model's root is never the view root: its first child is used instead.
	 */
	private boolean rootSkipped;

	/**
	 * @param root the view root, a node of model (null for model's root)
	 */
	public NodeTreeTableModelMap(TreeTableModel model, Object root) {
		super(model);
		this.root = (root == null) ? model.getRoot() : root;
	}

	public Object getChild(Object parent, int index) {
		if (!showChildren && parent != root)
			throw new ArrayIndexOutOfBoundsException(index);
		return super.getChild(parent, index);
	}//getChild

	public int getChildCount(Object parent) {
		if (!showChildren && parent != root)
			return 0;
		return super.getChildCount(parent);
	}//getChildCount

	public int getIndexOfChild(Object parent, Object child) {
		if (!showChildren && parent != root)
			return -1;
		return super.getIndexOfChild(parent, child);
	}//getIndexOfChild

	/**
	 * @return the view root
	 */
	public Object getRoot() {
		return root;
	}//getRoot

	/**
	 * True if node is a proper ancestor of the view root in the wrapped model.
	 */
	private boolean isAboveRoot(Object node) {
		if (!(root instanceof TreeNode))
			return node == treeTableModel.getRoot() && node != root;
		for (TreeNode n = ((TreeNode)root).getParent(); n != null; n = n.getParent()) {
			if (n == node)
				return true;
		}
		return false;
	}//isAboveRoot

	public boolean isLeaf(Object node) {
		if (!showChildren && node != root)
			return true;
		return super.isLeaf(node);
	}//isLeaf

	/**
	 * Changes the view root and fires a structure change of the whole view.
	 *
	 * @param newRoot a node of the wrapped model, null for its root
	 */
	public void setRoot(Object newRoot) {
		Object modelRoot = treeTableModel.getRoot();
		if (newRoot == null)
			newRoot = modelRoot;
		if (rootSkipped && newRoot == modelRoot && newRoot != null && treeTableModel.getChildCount(newRoot) > 0)
			newRoot = treeTableModel.getChild(newRoot, 0);
		root = newRoot;
		fireTreeStructureChanged(this, (newRoot == null) ? null : new Object[] {newRoot}, null, null);
	}//setRoot

	/**
	 * With skipped true the wrapped model's root is never the view root, now or on later setRoot
	 * calls: its first child is used instead.
	 */
	public void setRootSkipped(boolean skipped) {
		rootSkipped = skipped;
		if (skipped && root == treeTableModel.getRoot())
			setRoot(root);
	}//setRootSkipped

	/**
	 * Shows the whole subtree (true) or only the view root's children, as leaves (false).
	 */
	public void setShowChildren(boolean show) {
		if (show == showChildren)
			return;
		showChildren = show;
		fireTreeStructureChanged(this, (root == null) ? null : new Object[] {root}, null, null);
	}//setShowChildren

	/**
	 * A change of the view root itself, reported by its parent, is re-fired as a change of the root.
	 */
	public void treeNodesChanged(TreeModelEvent e) {
		Object[] children = e.getChildren();
		if (viewPath(e.getPath()) == null && children != null) {
			for (int i = 0; i < children.length; i++) {
				if (children[i] == root) {
					fireTreeNodesChanged(eventSource(e), new Object[] {root}, null, null);
					return;
				}
			}
		}
		super.treeNodesChanged(e);
	}//treeNodesChanged

	/**
	 * A structure change above the view root is a structure change of the whole view.
	 */
	public void treeStructureChanged(TreeModelEvent e) {
		Object[] path = e.getPath();
		if (root != null && path != null && path.length > 0 && viewPath(path) == null) {
			if (isAboveRoot(path[path.length - 1]))
				fireTreeStructureChanged(eventSource(e), new Object[] {root}, null, null);
			return;
		}
		super.treeStructureChanged(e);
	}//treeStructureChanged

	/**
	 * Cuts the path at the view root; without showChildren only events about the root's children
	 * are shown.
	 */
	Object[] viewPath(Object[] path) {
		if (path == null)
			return null;
		for (int k = 0; k < path.length; k++) {
			if (path[k] != root)
				continue;
			if (!showChildren && path.length - k > 1)
				return null;
			Object[] view = new Object[path.length - k];
			System.arraycopy(path, k, view, 0, view.length);
			return view;
		}
		return null;
	}//viewPath

}//NodeTreeTableModelMap
