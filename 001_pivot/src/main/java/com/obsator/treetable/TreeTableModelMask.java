package com.obsator.treetable;

import com.obsator.event.ReorderEvent;
import com.obsator.event.ReorderListener;
import com.obsator.table.ReorderModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree table model keeping its own tree of TreeTableRows that mirrors a wrapped model: each
 * masking node stands for a node of the wrapped model, and local nodes (created by
 * createMaskedNode(null)) mask nothing. The children of a node are built when first asked for,
 * then nodePrepared is called. Values set here stay on the rows; other values come from the
 * wrapped model. The wrapped model's events are applied and re-fired; when part of the tree is
 * rebuilt, the new rows take the place of the old rows they nodeEquals, keeping their identity and
 * values, and local nodes not inserted by nodePrepared are kept.
 */
public class TreeTableModelMask extends DefaultMutableTreeTableModel implements ReorderModel {
	/**
	 * The wrapped model.
	 */
	protected TreeTableModel model;

	/**
	 * Number of node preparations under way: their events are not fired, since no listener has
	 * seen those children yet.
	 */
	private int preparing;

	private final Handler handler = new Handler();

	public TreeTableModelMask(TreeTableModel model) {
		super((TreeNode)null);
		this.model = model;
		listenTo(model);
		root = createMaskedNode(model.getRoot());
	}

	/**
	 * Children of node added from the wrapped model: each wrapped child, in order, then the local
	 * nodes nodePrepared inserts. Rows of a previous build are reused in place of the new ones
	 * they nodeEquals, and its local nodes not inserted by nodePrepared are put back.
	 */
	private void build(MaskRow node) {
		List old = node.reusable;
		node.reusable = null;
		int count = node.masking ? model.getChildCount(node.masked) : 0;
		for (int i = 0; i < count; i++)
			node.add((MutableTreeNode)createMaskedNode(model.getChild(node.masked, i)));
		Set used = Collections.newSetFromMap(new IdentityHashMap());
		if (old != null)
			reuse(node, old, used, true);
		nodePrepared(node);
		if (old == null)
			return;
		reuse(node, old, used, false);
		for (int i = 0; i < old.size(); i++) {
			Object o = old.get(i);
			if (!used.contains(o) && !isMasking(o) && !(o instanceof MaskRow && ((MaskRow)o).derived))
				node.insert((MutableTreeNode)o, Math.min(i, node.getChildCount()));
		}
	}//build

	/**
	 * @return the children of node, in order
	 */
	private static List childrenOf(TreeNode node) {
		List list = new ArrayList();
		for (int i = 0; i < node.getChildCount(); i++)
			list.add(node.getChildAt(i));
		return list;
	}//childrenOf

	/**
	 * Creates a row of this mask. Overriders must return the row made here.
	 *
	 * @param maskedNode the node of the wrapped model it stands for, or null for a local node
	 * @return a TreeTableRow
	 */
	public Object createMaskedNode(Object maskedNode) {
		return new MaskRow(maskedNode);
	}//createMaskedNode

	/**
	 * @return the mask node standing for the last node of a wrapped path, or null if it is not
	 *         built
	 */
	private MaskRow find(Object[] path) {
		if (path == null || path.length == 0 || !isMasking(root) || getMaskedNode(root) != path[0])
			return null;
		MaskRow node = (MaskRow)root;
		for (int k = 1; k < path.length; k++) {
			if (!node.prepared)
				return null;
			MaskRow next = null;
			for (int i = 0, count = node.getChildCount(); i < count && next == null; i++) {
				Object child = node.getChildAt(i);
				if (isMasking(child) && ((MaskRow)child).masked == path[k])
					next = (MaskRow)child;
			}
			if (next == null)
				return null;
			node = next;
		}
		return node;
	}//find

	/**
	 * Not fired while a node is prepared.
	 */
	public void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		if (preparing == 0)
			super.fireTreeNodesChanged(source, path, childIndices, children);
	}//fireTreeNodesChanged

	/**
	 * Not fired while a node is prepared.
	 */
	public void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
		if (preparing == 0)
			super.fireTreeNodesInserted(source, path, childIndices, children);
	}//fireTreeNodesInserted

	/**
	 * Not fired while a node is prepared.
	 */
	public void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
		if (preparing == 0)
			super.fireTreeNodesRemoved(source, path, childIndices, children);
	}//fireTreeNodesRemoved

	/**
	 * Not fired while a node is prepared.
	 */
	public void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		if (preparing == 0)
			super.fireTreeStructureChanged(source, path, childIndices, children);
	}//fireTreeStructureChanged

	public Object getChild(Object parent, int index) {
		prepare(parent);
		return ((TreeNode)parent).getChildAt(index);
	}//getChild

	public int getChildCount(Object parent) {
		prepare(parent);
		return ((TreeNode)parent).getChildCount();
	}//getChildCount

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}//getColumnClass

	/**
	 * The names set on this mask, if any, else the wrapped model's.
	 */
	public int getColumnCount() {
		return (columns.length > 0) ? columns.length : model.getColumnCount();
	}//getColumnCount

	public String getColumnName(int column) {
		return (columns.length > 0) ? super.getColumnName(column) : model.getColumnName(column);
	}//getColumnName

	public int getIndexOfChild(Object parent, Object child) {
		if (!(parent instanceof TreeNode) || !(child instanceof TreeNode))
			return -1;
		prepare(parent);
		return ((TreeNode)parent).getIndex((TreeNode)child);
	}//getIndexOfChild

	/**
	 * @return the node of the wrapped model that node stands for, or node itself if it masks
	 *         nothing
	 */
	public Object getMaskedNode(Object node) {
		return isMasking(node) ? ((MaskRow)node).masked : node;
	}//getMaskedNode

	/**
	 * @return the wrapped model
	 */
	public TreeTableModel getTreeTableModel() {
		return model;
	}//getTreeTableModel

	/**
	 * A value set on the row wins; a masking row otherwise shows its masked node's value.
	 */
	public Object getValueAt(Object node, int column) {
		Object value = (node instanceof TreeTableRow) ? ((TreeTableRow)node).getAggregateValue(column) : null;
		if (value != null)
			return value;
		if (isMasking(node))
			return model.getValueAt(getMaskedNode(node), column);
		return super.getValueAt(node, column);
	}//getValueAt

	/**
	 * Prepares parent first, so index counts its wrapped children. A row inserted by nodePrepared
	 * is dropped by the next rebuild, others are kept.
	 */
	public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
		prepare(parent);
		if (newChild instanceof MaskRow)
			((MaskRow)newChild).derived = preparing > 0;
		super.insertNodeInto(newChild, parent, index);
	}//insertNodeInto

	/**
	 * A node whose children are not built yet asks the wrapped model.
	 */
	public boolean isLeaf(Object node) {
		if (node instanceof MaskRow && !((MaskRow)node).prepared)
			return model.isLeaf(((MaskRow)node).masked);
		return super.isLeaf(node);
	}//isLeaf

	/**
	 * @return true if node stands for a node of the wrapped model, false for a local node
	 */
	public boolean isMasking(Object node) {
		return node instanceof MaskRow && ((MaskRow)node).masking;
	}//isMasking

	private void listenTo(TreeTableModel m) {
		m.addTreeModelListener(handler);
		if (m instanceof ReorderModel)
			((ReorderModel)m).addReorderListener(handler);
	}//listenTo

	/**
	 * Tells whether two rows stand for the same thing, so a rebuilt row can take the place of an
	 * old one. By default masking rows are equal if they mask the same node, and local rows never.
	 */
	protected boolean nodeEquals(Object node1, Object node2) {
		return isMasking(node1) && isMasking(node2) && getMaskedNode(node1) == getMaskedNode(node2);
	}//nodeEquals

	/**
	 * Hash code consistent with nodeEquals.
	 */
	protected int nodeHashCode(Object node) {
		return System.identityHashCode(getMaskedNode(node));
	}//nodeHashCode

	/**
	 * Called once the children of node are built from the wrapped model; may insert or remove
	 * local nodes (no event is fired meanwhile). Does nothing by default.
	 */
	protected void nodePrepared(Object node) {
	}//nodePrepared

	/**
	 * Builds the children of a masking node the first time they are needed.
	 */
	private void prepare(Object node) {
		if (!(node instanceof MaskRow) || ((MaskRow)node).prepared)
			return;
		MaskRow row = (MaskRow)node;
		row.prepared = true;
		preparing++;
		try {
			build(row);
		} finally {
			preparing--;
		}
	}//prepare

	/**
	 * Drops the children of node; they are built again when next needed, reusing the dropped
	 * rows. A local row has nothing to build: its local rows are put back at once.
	 */
	private void rebuild(MaskRow node) {
		if (!node.prepared)
			return;
		node.reusable = childrenOf(node);
		node.removeAllChildren();
		node.prepared = false;
		if (!node.masking)
			prepare(node);
	}//rebuild

	/**
	 * Puts old rows in place of the new children of node they nodeEquals: the masking children
	 * (masking true) or the local ones inserted by nodePrepared.
	 */
	private void reuse(MaskRow node, List old, Set used, boolean masking) {
		Map buckets = new HashMap();
		for (int i = 0; i < old.size(); i++) {
			Object o = old.get(i);
			if (o instanceof MaskRow && isMasking(o) == masking) {
				Integer key = Integer.valueOf(nodeHashCode(o));
				List bucket = (List)buckets.get(key);
				if (bucket == null)
					buckets.put(key, bucket = new ArrayList());
				bucket.add(o);
			}
		}
		if (buckets.isEmpty())
			return;
		for (int i = 0; i < node.getChildCount(); i++) {
			Object child = node.getChildAt(i);
			if (!(child instanceof MaskRow) || isMasking(child) != masking || !(masking || ((MaskRow)child).derived))
				continue;
			List bucket = (List)buckets.get(Integer.valueOf(nodeHashCode(child)));
			for (int j = 0; bucket != null && j < bucket.size(); j++) {
				MaskRow o = (MaskRow)bucket.get(j);
				if (!nodeEquals(o, child))
					continue;
				bucket.remove(j);
				used.add(o);
				MaskRow fresh = (MaskRow)child;
				o.masked = fresh.masked;
				o.masking = fresh.masking;
				o.derived = fresh.derived;
				o.setUserObject(fresh.getUserObject());
				if (o.masking && o.prepared) {
					o.reusable = childrenOf(o);
					o.removeAllChildren();
					o.prepared = false;
				}
				node.remove(i);
				node.insert(o, i);
				break;
			}
		}
	}//reuse

	/**
	 * Masks another model: the tree is rebuilt over it, reusing the rows that nodeEquals the new
	 * ones. The listeners are told beforehand that the rows are mapped.
	 */
	public void setTreeTableModel(TreeTableModel newModel) {
		if (newModel == model)
			return;
		fireRowsMapped(null);
		int columnCount = getColumnCount();
		model.removeTreeModelListener(handler);
		if (model instanceof ReorderModel)
			((ReorderModel)model).removeReorderListener(handler);
		model = newModel;
		listenTo(newModel);
		MaskRow r = (MaskRow)root;
		r.masked = newModel.getRoot();
		r.masking = r.masked != null;
		rebuild(r);
		fireTreeStructureChanged((columnCount == getColumnCount()) ? (Object)this : CHANGE_COLUMN_SOURCE,
				new Object[] {r}, null, null);
	}//setTreeTableModel

	/**
	 * Row of a mask: a masking row knows its masked node, a local row masks nothing.
	 */
	private static class MaskRow extends TreeTableRow {
		/**
		 * The node of the wrapped model, null for a local row.
		 */
		Object masked;

		boolean masking;

		/**
		 * True once the children are built from the wrapped model (always for a local row).
		 */
		boolean prepared;

		/**
		 * True for a local row inserted by nodePrepared: a rebuild drops it unless reused.
		 */
		boolean derived;

		/**
		 * The rows of the previous build, reused by the next one.
		 */
		List reusable;

		private final static long serialVersionUID = 1L;

		MaskRow(Object masked) {
			super(null, -1);
			this.masked = masked;
			masking = masked != null;
			prepared = !masking;
		}

		public String toString() {
			return (masking && userObject == null) ? String.valueOf(masked) : super.toString();
		}//toString
	}//MaskRow

	/**
	 * Applies the wrapped model's events to the built part of the mask and re-fires them.
	 */
	private class Handler implements TreeModelListener, ReorderListener {

		/**
		 * @return the children of node masking one of the given wrapped nodes, ascending
		 */
		private int[] indicesOf(MaskRow node, Object[] masked) {
			Set set = Collections.newSetFromMap(new IdentityHashMap());
			for (int i = 0; i < masked.length; i++)
				set.add(masked[i]);
			int[] indices = new int[node.getChildCount()];
			int n = 0;
			for (int i = 0; i < indices.length; i++) {
				Object child = node.getChildAt(i);
				if (isMasking(child) && set.contains(((MaskRow)child).masked))
					indices[n++] = i;
			}
			int[] result = new int[n];
			System.arraycopy(indices, 0, result, 0, n);
			return result;
		}//indicesOf

		/**
		 * Where a new row for the wrapped child at index goes: before the row of the next
		 * wrapped sibling, else after the row of the previous one, else last.
		 */
		private int insertionIndex(MaskRow node, int index) {
			int count = model.getChildCount(node.masked);
			for (int k = index + 1; k < count; k++) {
				int at = rowOf(node, model.getChild(node.masked, k));
				if (at >= 0)
					return at;
			}
			for (int k = Math.min(index, count) - 1; k >= 0; k--) {
				int at = rowOf(node, model.getChild(node.masked, k));
				if (at >= 0)
					return at + 1;
			}
			return node.getChildCount();
		}//insertionIndex

		/**
		 * @return the index of the child of node masking masked, or -1
		 */
		private int rowOf(MaskRow node, Object masked) {
			for (int i = 0, count = node.getChildCount(); i < count; i++) {
				Object child = node.getChildAt(i);
				if (isMasking(child) && ((MaskRow)child).masked == masked)
					return i;
			}
			return -1;
		}//rowOf

		public void rowsReordered(ReorderEvent event) {
			fireRowsReordered(new ReorderEvent(TreeTableModelMask.this, event.getMapping(), event.isPending(),
					event.isMapped()));
		}//rowsReordered

		public void treeNodesChanged(TreeModelEvent e) {
			MaskRow node = find(e.getPath());
			if (node == null)
				return;
			if (e.getChildren() == null) {
				nodeChanged(node);
				return;
			}
			if (!node.prepared)
				return;
			int[] indices = indicesOf(node, e.getChildren());
			if (indices.length == 0)
				return;
			Object[] children = new Object[indices.length];
			for (int i = 0; i < indices.length; i++)
				children[i] = node.getChildAt(indices[i]);
			fireTreeNodesChanged(TreeTableModelMask.this, getPathToRoot(node), indices, children);
		}//treeNodesChanged

		public void treeNodesInserted(TreeModelEvent e) {
			MaskRow node = find(e.getPath());
			if (node == null)
				return;
			Object[] children = e.getChildren();
			int[] indices = e.getChildIndices();
			if (!node.prepared || children == null || indices == null) {
				if (node.prepared)
					treeStructureChanged(e);
				else
					nodeChanged(node);
				return;
			}
			//in ascending wrapped order, so each row goes after the ones inserted before it
			int[] order = new int[indices.length];
			for (int i = 0; i < order.length; i++) {
				int j = i;
				for (; j > 0 && indices[order[j - 1]] > indices[i]; j--)
					order[j] = order[j - 1];
				order[j] = i;
			}
			MutableTreeNode[] rows = new MutableTreeNode[order.length];
			for (int i = 0; i < order.length; i++) {
				rows[i] = (MutableTreeNode)createMaskedNode(children[order[i]]);
				node.insert(rows[i], insertionIndex(node, indices[order[i]]));
			}
			int[] inserted = new int[rows.length];
			for (int i = 0; i < rows.length; i++)
				inserted[i] = node.getIndex(rows[i]);
			Arrays.sort(inserted);
			nodesWereInserted(node, inserted);
		}//treeNodesInserted

		public void treeNodesRemoved(TreeModelEvent e) {
			MaskRow node = find(e.getPath());
			if (node == null)
				return;
			if (!node.prepared) {
				nodeChanged(node);
				return;
			}
			if (e.getChildren() == null) {
				treeStructureChanged(e);
				return;
			}
			int[] indices = indicesOf(node, e.getChildren());
			if (indices.length == 0)
				return;
			Object[] children = new Object[indices.length];
			for (int i = indices.length - 1; i >= 0; i--) {
				children[i] = node.getChildAt(indices[i]);
				node.remove(indices[i]);
			}
			fireTreeNodesRemoved(TreeTableModelMask.this, getPathToRoot(node), indices, children);
		}//treeNodesRemoved

		/**
		 * The node's children are rebuilt when next asked for; a path the mask does not know is
		 * ignored, except the root: a new wrapped root is masked by the same root row.
		 */
		public void treeStructureChanged(TreeModelEvent e) {
			Object[] path = e.getPath();
			MaskRow node = find(path);
			if (node == null) {
				if ((path != null && path.length > 1) || !(root instanceof MaskRow))
					return;
				node = (MaskRow)root;
				node.masked = model.getRoot();
				node.masking = node.masked != null;
			}
			rebuild(node);
			Object source = (e.getSource() == CHANGE_COLUMN_SOURCE) ? CHANGE_COLUMN_SOURCE : TreeTableModelMask.this;
			fireTreeStructureChanged(source, getPathToRoot(node), null, null);
		}//treeStructureChanged
	}//Handler

}//TreeTableModelMask
