package com.obsator.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Check state of the nodes of a tree. Checking a path checks its whole subtree; unchecking a
 * path below a checked one leaves that one's other descendants checked. The selection holds the
 * topmost checked paths only: a path is never stored together with one of its descendants, and a
 * parent whose children are all checked is stored instead of them. The tree model is read live,
 * for the children of a node, when a check is split or merged.
 */
public class CheckBoxTreeSelectionModel extends DefaultTreeSelectionModel {

	/**
	 * Values of getPathSelectionState.
	 */
	static final int CHECKED = 0;
	static final int UNCHECKED = 1;
	static final int PARTIAL = 2;

	private TreeModel model;

	/**
	 * If false, a node that is not checked but has checked descendants reads as unchecked.
	 */
	private boolean partialSelection;

	public CheckBoxTreeSelectionModel(TreeModel model) {
		this.model = model;
		setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
	}

	public TreeModel getModel() {
		return model;
	}//getModel

	/**
	 * Used by CheckBoxTree, so that the model follows the tree's. The checks are kept.
	 */
	void setModel(TreeModel model) {
		this.model = model;
	}//setModel

	public void setPartialSelection(boolean partialSelection) {
		this.partialSelection = partialSelection;
	}//setPartialSelection

	/**
	 * Returns 0 if path or one of its ancestors is checked, 2 if only some of its descendants
	 * are (with partial selection on), and 1 otherwise.
	 */
	public int getPathSelectionState(TreePath path) {
		TreePath[] checked = getSelectionPaths();
		if (path == null || checked == null)
			return UNCHECKED;
		boolean partial = false;
		for (int i = 0; i < checked.length; i++) {
			if (checked[i].isDescendant(path))
				return CHECKED;
			if (path.isDescendant(checked[i]))
				partial = true;
		}
		return (partial && partialSelection) ? PARTIAL : UNCHECKED;
	}//getPathSelectionState

	/**
	 * Checks each path with its subtree. A parent whose children all end up checked becomes
	 * checked itself, up the tree.
	 */
	public void addSelectionPaths(TreePath[] paths) {
		if (paths == null)
			return;
		List checked = toList(getSelectionPaths());
		for (int i = 0; i < paths.length; i++) {
			TreePath path = paths[i];
			if (path == null || isChecked(checked, path))
				continue;
			removeSubtree(checked, path);
			checked.add(path);
			mergeUp(checked, path);
		}
		store(checked);
	}//addSelectionPaths

	/**
	 * Unchecks each path with its subtree. A checked ancestor is replaced by its other
	 * descendants: the siblings of the nodes on the way down to the path.
	 */
	public void removeSelectionPaths(TreePath[] paths) {
		if (paths == null)
			return;
		List checked = toList(getSelectionPaths());
		for (int i = 0; i < paths.length; i++) {
			TreePath path = paths[i];
			if (path == null)
				continue;
			TreePath ancestor = null;
			for (int j = 0; j < checked.size(); j++) {
				TreePath p = (TreePath)checked.get(j);
				if (p.isDescendant(path) && !p.equals(path))
					ancestor = p;
			}
			removeSubtree(checked, path);
			if (ancestor != null) {
				checked.remove(ancestor);
				split(checked, ancestor, path);
			}
		}
		store(checked);
	}//removeSelectionPaths

	/**
	 * Adds the children of every node from ancestor down to path's parent, except those on the
	 * way to path.
	 */
	private void split(List checked, TreePath ancestor, TreePath path) {
		if (model == null)
			return;
		Object[] nodes = path.getPath();
		TreePath parent = ancestor;
		for (int k = ancestor.getPathCount(); k < nodes.length; k++) {
			Object node = parent.getLastPathComponent();
			int count = model.getChildCount(node);
			for (int c = 0; c < count; c++) {
				Object child = model.getChild(node, c);
				if (!child.equals(nodes[k]))
					checked.add(parent.pathByAddingChild(child));
			}
			parent = parent.pathByAddingChild(nodes[k]);
		}
	}//split

	/**
	 * Replaces the children of path's parent by the parent while they are all checked.
	 */
	private void mergeUp(List checked, TreePath path) {
		if (model == null)
			return;
		TreePath parent = path.getParentPath();
		while (parent != null) {
			Object node = parent.getLastPathComponent();
			int count = model.getChildCount(node);
			if (count == 0)
				return;
			List children = new ArrayList();
			for (int c = 0; c < count; c++) {
				TreePath child = parent.pathByAddingChild(model.getChild(node, c));
				if (!checked.contains(child))
					return;
				children.add(child);
			}
			checked.removeAll(children);
			checked.add(parent);
			parent = parent.getParentPath();
		}
	}//mergeUp

	private static boolean isChecked(List checked, TreePath path) {
		for (int i = 0; i < checked.size(); i++) {
			if (((TreePath)checked.get(i)).isDescendant(path))
				return true;
		}
		return false;
	}//isChecked

	/**
	 * Removes path and its descendants.
	 */
	private static void removeSubtree(List checked, TreePath path) {
		for (int i = checked.size() - 1; i >= 0; i--) {
			if (path.isDescendant((TreePath)checked.get(i)))
				checked.remove(i);
		}
	}//removeSubtree

	private static List toList(TreePath[] paths) {
		List list = new ArrayList();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++)
				list.add(paths[i]);
		}
		return list;
	}//toList

	private void store(List checked) {
		if (checked.isEmpty())
			super.clearSelection();
		else
			super.setSelectionPaths((TreePath[])checked.toArray(new TreePath[checked.size()]));
	}//store

}//CheckBoxTreeSelectionModel
