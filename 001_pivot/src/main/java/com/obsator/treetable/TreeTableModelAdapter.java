package com.obsator.treetable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Table model over a JTree showing a TreeTableModel: table row i is the node of tree row i, and
 * its columns are the model's. Expanding or collapsing the tree and the model's events reach the
 * hooks nodeExpanded, nodeCollapsed, nodesChanged, nodesInserted, nodesRemoved and
 * structureChanged, which fire the matching table events; they run once the tree has applied the
 * change, and getPreviousRowCount then gives the row count from before it.
 */
public class TreeTableModelAdapter extends AbstractTableModel implements TreeTableModelAdapterIF {
	protected JTree tree;
	protected TreeTableModel treeTableModel;

	/**
	 * getRowCount() as last seen: after the last event, or just before an expansion.
	 */
	private int rowCount;

	private int previousRowCount;

	private final Handler handler = new Handler();

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * @param model the model, null for createDefaultTreeTableModel()
	 */
	public TreeTableModelAdapter(TreeTableModel model) {
		this(model, null);
	}

	/**
	 * @param model the model, null for createDefaultTreeTableModel()
	 * @param tree the tree, used as it is; null for createDefaultTree(), whose root is then
	 *        hidden
	 */
	public TreeTableModelAdapter(TreeTableModel model, JTree tree) {
		if (tree == null) {
			tree = createDefaultTree();
			tree.setRootVisible(false);
			tree.setShowsRootHandles(true);
		}
		setTree(tree);
		setTreeTableModel((model == null) ? createDefaultTreeTableModel() : model);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}//addPropertyChangeListener

	/**
	 * Collapses every expanded row, deepest first; a visible root stays expanded.
	 */
	public void collapseAll() {
		for (int row = tree.getRowCount() - 1; row >= 0; row--) {
			TreePath path = tree.getPathForRow(row);
			if (path != null && path.getPathCount() > 1 && tree.isExpanded(path))
				tree.collapsePath(path);
		}
	}//collapseAll

	protected JTree createDefaultTree() {
		return new JTree((TreeModel)null);
	}//createDefaultTree

	/**
	 * @return a DefaultMutableTreeTableModel without columns
	 */
	protected TreeTableModel createDefaultTreeTableModel() {
		return new DefaultMutableTreeTableModel();
	}//createDefaultTreeTableModel

	/**
	 * Also records the row count the event leaves.
	 */
	public void fireTableChanged(TableModelEvent e) {
		super.fireTableChanged(e);
		rowCount = getRowCount();
	}//fireTableChanged

	public Class getColumnClass(int column) {
		return treeTableModel.getColumnClass(column);
	}//getColumnClass

	public int getColumnCount() {
		return (treeTableModel == null) ? 0 : treeTableModel.getColumnCount();
	}//getColumnCount

	public String getColumnName(int column) {
		String name = treeTableModel.getColumnName(column);
		return (name == null) ? super.getColumnName(column) : name;
	}//getColumnName

	/**
	 * @return the row count before the event being handled
	 */
	public int getPreviousRowCount() {
		return previousRowCount;
	}//getPreviousRowCount

	/**
	 * @return the number of visible tree rows
	 */
	public int getRowCount() {
		return (tree == null) ? 0 : tree.getRowCount();
	}//getRowCount

	public JTree getTree() {
		return tree;
	}//getTree

	public TreeTableModel getTreeTableModel() {
		return treeTableModel;
	}//getTreeTableModel

	public Object getValueAt(int row, int column) {
		Object node = nodeForRow(row);
		return (node == null) ? null : treeTableModel.getValueAt(node, column);
	}//getValueAt

	/**
	 * Puts the handler before the tree's other expansion listeners, which are told first: the
	 * tree UI has then laid the change out when the hooks run.
	 */
	private void listenLast(JTree t) {
		TreeExpansionListener[] others = t.getTreeExpansionListeners();
		for (int i = 0; i < others.length; i++)
			t.removeTreeExpansionListener(others[i]);
		t.addTreeExpansionListener(handler);
		// The array lists the newest first; re-adding oldest first keeps their order.
		for (int i = others.length - 1; i >= 0; i--) {
			if (others[i] != handler)
				t.addTreeExpansionListener(others[i]);
		}
	}//listenLast

	/**
	 * Tells that the rows of path's visible descendants were deleted.
	 */
	protected void nodeCollapsed(TreePath path) {
		int removed = getPreviousRowCount() - getRowCount();
		int row = tree.getRowForPath(path);
		if (removed > 0) {
			if (row < 0 && path.getPathCount() > 1) {
				fireTableDataChanged();
				return;
			}
			fireTableRowsDeleted(row + 1, row + removed);
		}
		if (row >= 0)
			fireTableRowsUpdated(row, row);
	}//nodeCollapsed

	/**
	 * Tells that the rows of path's now visible descendants were inserted.
	 */
	protected void nodeExpanded(TreePath path) {
		int added = getRowCount() - getPreviousRowCount();
		int row = tree.getRowForPath(path);
		if (added > 0) {
			if (row < 0 && path.getPathCount() > 1) {
				fireTableDataChanged();
				return;
			}
			fireTableRowsInserted(row + 1, row + added);
		}
		if (row >= 0)
			fireTableRowsUpdated(row, row);
	}//nodeExpanded

	/**
	 * @return the node shown at row, or null
	 */
	public Object nodeForRow(int row) {
		TreePath path = tree.getPathForRow(row);
		return (path == null) ? null : path.getLastPathComponent();
	}//nodeForRow

	/**
	 * Tells that the rows of the changed nodes that are visible were updated.
	 */
	protected void nodesChanged(TreeModelEvent e) {
		TreePath parent = e.getTreePath();
		Object[] children = e.getChildren();
		if (parent == null) {
			fireTableDataChanged();
			return;
		}
		if (children == null) {
			updateRow(parent);
			return;
		}
		int first = Integer.MAX_VALUE;
		int last = -1;
		for (int i = 0; i < children.length; i++) {
			int row = tree.getRowForPath(parent.pathByAddingChild(children[i]));
			if (row >= 0) {
				first = Math.min(first, row);
				last = Math.max(last, row);
			}
		}
		if (last >= 0)
			fireTableRowsUpdated(first, last);
	}//nodesChanged

	/**
	 * Tells that the rows of the inserted nodes and their visible descendants were inserted. New
	 * children of a hidden, collapsed root expand it.
	 */
	protected void nodesInserted(TreeModelEvent e) {
		TreePath parent = e.getTreePath();
		Object[] children = e.getChildren();
		if (parent == null || children == null) {
			fireTableDataChanged();
			return;
		}
		if (parent.getPathCount() == 1 && !tree.isRootVisible() && !tree.isExpanded(parent)) {
			//nodeExpanded reports the new rows
			tree.expandPath(parent);
			return;
		}
		int added = getRowCount() - getPreviousRowCount();
		if (added <= 0) {
			updateRow(parent);
			return;
		}
		//row blocks of the inserted children, ascending
		List blocks = new ArrayList();
		int total = 0;
		for (int i = 0; i < children.length; i++) {
			TreePath path = parent.pathByAddingChild(children[i]);
			int row = tree.getRowForPath(path);
			if (row < 0) {
				fireTableDataChanged();
				return;
			}
			int end = rowAfter(path, row);
			int j = blocks.size();
			while (j > 0 && ((int[])blocks.get(j - 1))[0] > row)
				j--;
			blocks.add(j, new int[] {row, end - 1});
			total += end - row;
		}
		if (total != added) {
			fireTableDataChanged();
			return;
		}
		int[] block = null;
		for (int i = 0; i < blocks.size(); i++) {
			int[] next = (int[])blocks.get(i);
			if (block != null && next[0] == block[1] + 1) {
				block[1] = next[1];
				continue;
			}
			if (block != null)
				fireTableRowsInserted(block[0], block[1]);
			block = next;
		}
		fireTableRowsInserted(block[0], block[1]);
		updateRow(parent);
	}//nodesInserted

	/**
	 * Tells that the rows of the removed nodes and their visible descendants were deleted. Rows
	 * are located from the children left in the parent.
	 */
	protected void nodesRemoved(TreeModelEvent e) {
		TreePath parent = e.getTreePath();
		int removed = getPreviousRowCount() - getRowCount();
		if (parent == null) {
			fireTableDataChanged();
			return;
		}
		if (removed <= 0) {
			updateRow(parent);
			return;
		}
		int[] indices = e.getChildIndices();
		if (indices == null || indices.length == 0) {
			fireTableDataChanged();
			return;
		}
		indices = indices.clone();
		Arrays.sort(indices);
		int runs = 1;
		for (int i = 1; i < indices.length; i++) {
			if (indices[i] != indices[i - 1] + 1)
				runs++;
		}
		//several runs are placed only if each removed node was a single row
		if (runs > 1 && removed != indices.length) {
			fireTableDataChanged();
			return;
		}
		Object parentNode = parent.getLastPathComponent();
		int parentRow = tree.getRowForPath(parent);
		int childCount = treeTableModel.getChildCount(parentNode);
		List blocks = new ArrayList();
		for (int i = 0, before = 0; i < indices.length;) {
			int length = 1;
			while (i + length < indices.length && indices[i + length] == indices[i] + length)
				length++;
			//the child now at the run's place follows the deleted rows
			int next = indices[i] - before;
			int start;
			if (next < childCount)
				start = tree.getRowForPath(parent.pathByAddingChild(treeTableModel.getChild(parentNode, next)));
			else
				start = (parentRow < 0 && parent.getPathCount() > 1) ? -1 : rowAfter(parent, parentRow);
			if (start < 0) {
				fireTableDataChanged();
				return;
			}
			blocks.add(new int[] {start, start + ((runs == 1) ? removed : length) - 1});
			before += length;
			i += length;
		}
		for (int i = 0; i < blocks.size(); i++) {
			int[] block = (int[])blocks.get(i);
			fireTableRowsDeleted(block[0], block[1]);
		}
		updateRow(parent);
	}//nodesRemoved

	/**
	 * @return the first row after path, shown at row, and its visible descendants
	 */
	private int rowAfter(TreePath path, int row) {
		int count = tree.getRowCount();
		int next = row + 1;
		while (next < count && path.isDescendant(tree.getPathForRow(next)))
			next++;
		return next;
	}//rowAfter

	/**
	 * Shows newTree's rows; the adapter listens to its expansions.
	 */
	public void setTree(JTree newTree) {
		if (newTree == tree) {
			if (tree != null)
				listenLast(tree);
			return;
		}
		if (tree != null) {
			tree.removeTreeExpansionListener(handler);
			tree.removeTreeWillExpandListener(handler);
		}
		tree = newTree;
		if (tree == null)
			return;
		tree.addTreeWillExpandListener(handler);
		listenLast(tree);
		if (treeTableModel != null) {
			showModel();
			fireTableDataChanged();
		}
	}//setTree

	/**
	 * Shows model in the tree and fires the property "TreeTableModel".
	 */
	public void setTreeTableModel(TreeTableModel model) {
		TreeTableModel old = treeTableModel;
		if (old != null)
			old.removeTreeModelListener(handler);
		treeTableModel = model;
		if (model != null)
			model.addTreeModelListener(handler);
		if (tree != null)
			showModel();
		fireTableStructureChanged();
		changeSupport.firePropertyChange("TreeTableModel", old, model);
	}//setTreeTableModel

	public void setValueAt(Object value, int row, int column) {
		Object node = nodeForRow(row);
		if (node != null && treeTableModel instanceof MutableTreeTableModel)
			((MutableTreeTableModel)treeTableModel).setValueAt(value, node, column);
	}//setValueAt

	/**
	 * Gives the model to the tree, after the handler listens to it: the model, notifying its last
	 * listener last, tells the tree first.
	 */
	private void showModel() {
		tree.setModel(null);
		tree.setModel(treeTableModel);
		rowCount = getRowCount();
		previousRowCount = rowCount;
	}//showModel

	/**
	 * Tells the table that the data (or, for a CHANGE_COLUMN_SOURCE event, the columns) changed.
	 */
	protected void structureChanged(TreeModelEvent e) {
		if (e.getSource() == TreeTableModel.CHANGE_COLUMN_SOURCE)
			fireTableStructureChanged();
		else
			fireTableDataChanged();
	}//structureChanged

	private void updateRow(TreePath path) {
		int row = tree.getRowForPath(path);
		if (row >= 0)
			fireTableRowsUpdated(row, row);
	}//updateRow

	/**
	 * Dispatches the tree's and the model's events to the hooks.
	 */
	private class Handler implements TreeExpansionListener, TreeWillExpandListener, TreeModelListener {

		public void treeCollapsed(final TreeExpansionEvent e) {
			counted(new Runnable() {
				public void run() {
					nodeCollapsed(e.getPath());
				}
			});
		}//treeCollapsed

		public void treeExpanded(final TreeExpansionEvent e) {
			counted(new Runnable() {
				public void run() {
					nodeExpanded(e.getPath());
				}
			});
		}//treeExpanded

		public void treeNodesChanged(final TreeModelEvent e) {
			counted(new Runnable() {
				public void run() {
					nodesChanged(e);
				}
			});
		}//treeNodesChanged

		public void treeNodesInserted(final TreeModelEvent e) {
			counted(new Runnable() {
				public void run() {
					nodesInserted(e);
				}
			});
		}//treeNodesInserted

		public void treeNodesRemoved(final TreeModelEvent e) {
			counted(new Runnable() {
				public void run() {
					nodesRemoved(e);
				}
			});
		}//treeNodesRemoved

		public void treeStructureChanged(final TreeModelEvent e) {
			counted(new Runnable() {
				public void run() {
					structureChanged(e);
				}
			});
		}//treeStructureChanged

		/**
		 * Runs a change, keeping the row count before it in previousRowCount and after it in rowCount.
		 */
		private void counted(Runnable change) {
			previousRowCount = rowCount;
			try {
				change.run();
			} finally {
				rowCount = getRowCount();
			}
		}//counted

		public void treeWillCollapse(TreeExpansionEvent e) {
			rowCount = getRowCount();
		}//treeWillCollapse

		public void treeWillExpand(TreeExpansionEvent e) {
			rowCount = getRowCount();
		}//treeWillExpand
	}//Handler

}//TreeTableModelAdapter
