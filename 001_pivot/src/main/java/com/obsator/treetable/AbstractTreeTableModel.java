package com.obsator.treetable;

import com.obsator.event.ReorderEvent;
import com.obsator.event.ReorderListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Base of the tree table models: the root, the listeners and the event firing.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {
	private static final int NODES_CHANGED = 0;
	private static final int NODES_INSERTED = 1;
	private static final int NODES_REMOVED = 2;
	private static final int STRUCTURE_CHANGED = 3;

	protected Object root;
	protected EventListenerList listenerList = new EventListenerList();

	public AbstractTreeTableModel() {
	}

	public AbstractTreeTableModel(Object root) {
		this.root = root;
	}

	/**
	 * For the models that are a ReorderModel, as the maps and masks.
	 */
	public void addReorderListener(ReorderListener l) {
		listenerList.add(ReorderListener.class, l);
	}//addReorderListener

	public void removeReorderListener(ReorderListener l) {
		listenerList.remove(ReorderListener.class, l);
	}//removeReorderListener

	public void fireRowsMapped(Object mapping) {
		fireRowsReordered(new ReorderEvent(this, mapping, true, true));
	}//fireRowsMapped

	/**
	 * Sends event to the ReorderListeners.
	 */
	public void fireRowsReordered(ReorderEvent event) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ReorderListener.class)
				((ReorderListener)listeners[i + 1]).rowsReordered(event);
		}
	}//fireRowsReordered

	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}//addTreeModelListener

	public void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		fire(NODES_CHANGED, source, path, childIndices, children);
	}//fireTreeNodesChanged

	public void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
		fire(NODES_INSERTED, source, path, childIndices, children);
	}//fireTreeNodesInserted

	public void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
		fire(NODES_REMOVED, source, path, childIndices, children);
	}//fireTreeNodesRemoved

	public void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		fire(STRUCTURE_CHANGED, source, path, childIndices, children);
	}//fireTreeStructureChanged

	/**
	 * Tells the tree model listeners, the last added first. The event is made only if one listens.
	 */
	private void fire(int kind, Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = null;
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				if (e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				TreeModelListener l = (TreeModelListener)listeners[i + 1];
				if (kind == NODES_CHANGED)
					l.treeNodesChanged(e);
				else if (kind == NODES_INSERTED)
					l.treeNodesInserted(e);
				else if (kind == NODES_REMOVED)
					l.treeNodesRemoved(e);
				else
					l.treeStructureChanged(e);
			}
		}
	}//fire

	/**
	 * Fires a structure change of the whole tree with CHANGE_COLUMN_SOURCE as source, telling the
	 * listeners that the columns changed.
	 */
	public void fireTreeTableStructureChanged() {
		Object r = getRoot();
		Object[] path = (r == null) ? null : new Object[] {r};
		fireTreeStructureChanged(CHANGE_COLUMN_SOURCE, path, null, null);
	}//fireTreeTableStructureChanged

	public Class getColumnClass(int column) {
		return Object.class;
	}//getColumnClass

	/**
	 * Compares by identity, so nodes overriding equals are still found.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null)
			return -1;
		int count = getChildCount(parent);
		for (int i = 0; i < count; i++) {
			if (getChild(parent, i) == child)
				return i;
		}
		return -1;
	}//getIndexOfChild

	/**
	 * @return the nodes from the root (getRoot(), or else the topmost ancestor) down to node
	 */
	public TreeNode[] getPathToRoot(TreeNode node) {
		Object r = getRoot();
		List path = new ArrayList();
		for (TreeNode n = node; n != null; n = n.getParent()) {
			path.add(0, n);
			if (n == r)
				break;
		}
		return (TreeNode[])path.toArray(new TreeNode[path.size()]);
	}//getPathToRoot

	public Object getRoot() {
		return root;
	}//getRoot

	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}//isLeaf

	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}//removeTreeModelListener

	/**
	 * Ignored: values are edited per column.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
	}//valueForPathChanged

}//AbstractTreeTableModel
