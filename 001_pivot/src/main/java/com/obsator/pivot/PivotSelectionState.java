/*
 * Records a pivot table's row selection as tree paths and its expanded tree nodes as hash keys, so
 * they can be mapped back onto table rows after the rows change. captureSelectedPaths turns the
 * inherited selected row indices into paths of the row adapter's tree, and restoreSelection turns
 * those paths back into rows, skipping any that no longer have a row. Expanded-node keys compare
 * through the tree's mask when the row model is a TreeTableModelMask. setTable accepts only a
 * PivotTable or null and discards the recorded state.
 */
package com.obsator.pivot;

import com.obsator.event.ReorderEvent;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.table.TableReorder;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMask;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

class PivotSelectionState extends TableReorder {

	/**
	 * Equality and hash use the owner's masked node when a mask is set and the raw node otherwise;
	 * both read the mask on every call, so the set must be emptied whenever the mask changes.
	 */
	private class ExpandedPathKey {

		Object pathComponent;
		private final PivotSelectionState owner;

		ExpandedPathKey(Object o) {
			this.owner = PivotSelectionState.this;
			pathComponent = o;
		}

		public boolean equals(Object obj) {
			ExpandedPathKey key2 = (ExpandedPathKey) obj;
			if (getTreeMask(owner) == null)
				return pathComponent.equals(key2.pathComponent);
			return getTreeMask(owner).getMaskedNode(pathComponent).equals(
					getTreeMask(owner).getMaskedNode(key2.pathComponent));
		}

		public int hashCode() {
			if (getTreeMask(owner) == null)
				return pathComponent.hashCode();
			return getTreeMask(owner).getMaskedNode(pathComponent).hashCode();
		}
	}

	public PivotSelectionState() {
		this((PivotTable) null);
	}

	public PivotSelectionState(PivotTable table) {
		super(table);
        EvaluationVersion.startEvaluation();
		// Assigned only after super(table) returns, which is why setTable checks it for null.
		expandedPathKeys = createSelectionSet();
	}

	private Set createSelectionSet() {
		return new HashSet();
	}

	private void restoreSelection() {
		table.clearSelection();
		if (selectedPaths == null)
			return;
		PivotTableModel pmodel = (PivotTableModel) table.getModel();
		PivotRowAdapter rowAdapter = pmodel.getRowAdapter();
		// Column indices Swing rejects are skipped one by one.
		if (selectedColumns != null)
			for (int i = 0; i < selectedColumns.length; i++) {
				int colIx = selectedColumns[i];
				try {
					table.addColumnSelectionInterval(colIx, colIx);
				} catch (IllegalArgumentException illegalargumentexception) {
				}
			}

		int localRow = -1;
		for (int i = 0; i < selectedPaths.length; i++) {
			TreePath path = selectedPaths[i];
			JTree tree = rowAdapter.getTree();
			int row = tree.getRowForPath(path);
			// A path that is collapsed away or gone has no row and is skipped.
			if (row < 0)
				continue;
			try {
				table.addRowSelectionInterval(row, row);
				localRow = row;
			} catch (IllegalArgumentException e) {
				// Unlike columns, the first rejected row ends the loop, leaving later paths
				// unselected.
				break;
			}
		}

		// Scrolls to the last row actually selected, copying x and width from the visible
		// rectangle so the horizontal position stays put.
		if (scrollToSelection && localRow >= 0) {
			Rectangle r0 = table.getVisibleRect();
			Rectangle r = table.getCellRect(localRow, 0, false);
			r.width = r0.width;
			r.x = r0.x;
			table.scrollRectToVisible(r);
		}
	}

	public void reselectTableRows(int[] selectedRows, int[] selectedColumns) {
		if (table != null) {
		}
	}

	private transient Set expandedPathKeys = null;
	private transient TreePath selectedPaths[] = null;
	protected boolean autoScroll = true;
	private boolean rowsChanged = true;
	private TreeTableModelMask treeMask;

	private void clearSelectionState() {
		// The set is emptied before the mask is nulled so no stored key's hash changes while it is
		// in the set.
		expandedPathKeys.clear();
		selectedPaths = null;
		rowsChanged = true;
		treeMask = null;
	}

	public void rowsReordered(ReorderEvent event) {
		if (table != null) {
		}
	}

	@Override
	public void setTable(JTable jTable) {
		if (jTable != null && !(jTable instanceof PivotTable))
			throw new IllegalArgumentException("table must be a PivotTable");

		table = jTable;

		if (expandedPathKeys != null)
			clearSelectionState();
	}

	/**
	 * getExpandedDescendants returns null when the root itself is not expanded, which leaves the
	 * set empty.
	 */
	private void captureExpandedPaths() {
		if (table == null)
			return;
		PivotTableModel pmodel = (PivotTableModel) table.getModel();
		PivotRowAdapter rowAdapter = pmodel.getRowAdapter();
		TreeTableModel treeModel = rowAdapter.getTreeTableModel();
		if (treeModel instanceof TreeTableModelMask)
			treeMask = (TreeTableModelMask) treeModel;
		else
			treeMask = null;
		expandedPathKeys.clear();
		Object root = rowAdapter.getTreeTableModel().getRoot();
		TreePath rootPath = new TreePath(root);
		Enumeration enum_ = rowAdapter.getTree().getExpandedDescendants(rootPath);
		if (enum_ != null)
			do {
				if (!enum_.hasMoreElements())
					break;
				TreePath tp = (TreePath) enum_.nextElement();
				// Skips the root path, the only one without a parent.
				if (tp.getParentPath() == null)
					continue;
				Object o = tp.getLastPathComponent();
				if (o != null) {
					ExpandedPathKey epk = new ExpandedPathKey(o);
					expandedPathKeys.add(epk);
				}
			} while (true);
	}

	/**
	 * One path per inherited selected row; JTree.getPathForRow gives null for a row outside the
	 * tree.
	 */
	private void captureSelectedPaths() {
		if (table == null)
			return;
		if (selectedRows == null)
			return;
		PivotTableModel pmodel = (PivotTableModel) table.getModel();
		PivotRowAdapter rowAdapter = pmodel.getRowAdapter();
		selectedPaths = new TreePath[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			TreePath path;
			path = rowAdapter.getTree().getPathForRow(selectedRows[i]);
			selectedPaths[i] = path;
		}
	}

	/**
	 * Static accessor through which ExpandedPathKey reads the owner's current mask.
	 */
	static TreeTableModelMask getTreeMask(PivotSelectionState pivotselectionstate) {
		return pivotselectionstate.treeMask;
	}
}
