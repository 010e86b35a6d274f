package com.obsator.treetable;

import com.obsator.event.ReorderEvent;
import com.obsator.event.ReorderListener;
import com.obsator.table.ReorderModel;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree table model over another one: it delegates the whole TreeTableModel to the wrapped model,
 * listens to it and re-fires its tree and reorder events as its own. Subclasses remap the
 * children; the nodes stay those of the wrapped model.
 */
public class TreeTableModelMap extends AbstractTreeTableModel implements TreeModelListener, ReorderModel {
	/**
	 * The wrapped model as a TreeModel: the same object as treeTableModel.
	 */
	protected TreeModel treeModel;

	/**
	 * The wrapped model.
	 */
	protected TreeTableModel treeTableModel;

	/**
	 * Re-fires the reorder events of a wrapped ReorderModel.
	 */
	private final ReorderListener reorderHandler = new ReorderListener() {
		public void rowsReordered(ReorderEvent event) {
			fireRowsReordered(new ReorderEvent(TreeTableModelMap.this, event.getMapping(), event.isPending(),
					event.isMapped()));
		}//rowsReordered
	};

	public TreeTableModelMap(TreeTableModel model) {
		treeTableModel = model;
		treeModel = model;
		model.addTreeModelListener(this);
		if (model instanceof ReorderModel)
			((ReorderModel)model).addReorderListener(reorderHandler);
	}

	/**
	 * @return the source of a re-fired event: CHANGE_COLUMN_SOURCE is kept, any other becomes this
	 */
	Object eventSource(TreeModelEvent e) {
		return (e.getSource() == CHANGE_COLUMN_SOURCE) ? CHANGE_COLUMN_SOURCE : this;
	}//eventSource

	public Object getChild(Object parent, int index) {
		return treeTableModel.getChild(parent, index);
	}//getChild

	public int getChildCount(Object parent) {
		return treeTableModel.getChildCount(parent);
	}//getChildCount

	public Class getColumnClass(int column) {
		return treeTableModel.getColumnClass(column);
	}//getColumnClass

	public int getColumnCount() {
		return treeTableModel.getColumnCount();
	}//getColumnCount

	public String getColumnName(int column) {
		return treeTableModel.getColumnName(column);
	}//getColumnName

	public int getIndexOfChild(Object parent, Object child) {
		return treeTableModel.getIndexOfChild(parent, child);
	}//getIndexOfChild

	public Object getRoot() {
		return treeTableModel.getRoot();
	}//getRoot

	/**
	 * @return the wrapped model
	 */
	public TreeTableModel getTreeTableModel() {
		return treeTableModel;
	}//getTreeTableModel

	public Object getValueAt(Object node, int column) {
		return treeTableModel.getValueAt(node, column);
	}//getValueAt

	public boolean isLeaf(Object node) {
		return treeTableModel.isLeaf(node);
	}//isLeaf

	/**
	 * True if parent has here the same children, in the same order, as in the wrapped model.
	 */
	private boolean isTransparent(Object parent) {
		try {
			int count = getChildCount(parent);
			if (count != treeTableModel.getChildCount(parent))
				return false;
			for (int i = 0; i < count; i++) {
				if (getChild(parent, i) != treeTableModel.getChild(parent, i))
					return false;
			}
			return true;
		} catch (RuntimeException e) {
			//A remapping subclass whose mapping is stale: not transparent.
			return false;
		}
	}//isTransparent

	/**
	 * @return the event's children that this map shows, with their indices here (ascending), or
	 *         null if it shows none
	 */
	private TreeModelEvent mapChildren(TreeModelEvent e, Object[] path) {
		Object parent = path[path.length - 1];
		Object[] children = e.getChildren();
		int[] indices = new int[children.length];
		Object[] shown = new Object[children.length];
		int n = 0;
		for (int i = 0; i < children.length; i++) {
			int index = getIndexOfChild(parent, children[i]);
			if (index < 0)
				continue;
			int j = n++;
			for (; j > 0 && indices[j - 1] > index; j--) {
				indices[j] = indices[j - 1];
				shown[j] = shown[j - 1];
			}
			indices[j] = index;
			shown[j] = children[i];
		}
		if (n == 0)
			return null;
		int[] mappedIndices = new int[n];
		Object[] mappedChildren = new Object[n];
		System.arraycopy(indices, 0, mappedIndices, 0, n);
		System.arraycopy(shown, 0, mappedChildren, 0, n);
		return new TreeModelEvent(eventSource(e), path, mappedIndices, mappedChildren);
	}//mapChildren

	/**
	 * Re-fires the change for the children this map shows.
	 */
	public void treeNodesChanged(TreeModelEvent e) {
		Object[] path = viewPath(e.getPath());
		if (path == null)
			return;
		if (e.getChildren() == null) {
			fireTreeNodesChanged(eventSource(e), path, null, null);
			return;
		}
		TreeModelEvent mapped = mapChildren(e, path);
		if (mapped != null)
			fireTreeNodesChanged(mapped.getSource(), path, mapped.getChildIndices(), mapped.getChildren());
	}//treeNodesChanged

	/**
	 * Re-fires the insertion of the children this map shows, at their indices here.
	 */
	public void treeNodesInserted(TreeModelEvent e) {
		Object[] path = viewPath(e.getPath());
		if (path == null || e.getChildren() == null)
			return;
		TreeModelEvent mapped = mapChildren(e, path);
		if (mapped != null)
			fireTreeNodesInserted(mapped.getSource(), path, mapped.getChildIndices(), mapped.getChildren());
	}//treeNodesInserted

	/**
	 * Re-fires the removal if the parent's children are not remapped here; otherwise the removed
	 * indices are unknown here and the parent's structure change is fired instead.
	 */
	public void treeNodesRemoved(TreeModelEvent e) {
		Object[] path = viewPath(e.getPath());
		if (path == null)
			return;
		if (e.getChildren() != null && isTransparent(path[path.length - 1]))
			fireTreeNodesRemoved(eventSource(e), path, e.getChildIndices(), e.getChildren());
		else
			fireTreeStructureChanged(eventSource(e), path, null, null);
	}//treeNodesRemoved

	public void treeStructureChanged(TreeModelEvent e) {
		Object[] path = e.getPath();
		if (path == null || path.length == 0) {
			Object r = getRoot();
			path = (r == null) ? null : new Object[] {r};
		} else {
			path = viewPath(path);
			if (path == null)
				return;
		}
		fireTreeStructureChanged(eventSource(e), path, null, null);
	}//treeStructureChanged

	public void valueForPathChanged(TreePath path, Object newValue) {
		treeTableModel.valueForPathChanged(path, newValue);
	}//valueForPathChanged

	/**
	 * @return the path here of a wrapped event's path, or null if this map does not show it
	 */
	Object[] viewPath(Object[] path) {
		return (path == null || path.length == 0) ? null : path;
	}//viewPath

}//TreeTableModelMap
