/*
 * Builds a tree of PivotRow nodes with one level per row comparator, each of which must be a
 * FlatNodeComparator. The children of every node stay sorted by their slot 1 member value, so
 * lookups and insertions use binary search. buildFromModel groups the rows of a Swing TableModel
 * into the tree. buildFromNodes recreates the paths of nodes from another tree and assigns
 * captions, names, descriptions and ids. Both call ensureHelpers first and set the row view's
 * model only while the build runs.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.treetable.AggregateTreeTableModel;
import com.obsator.treetable.TreeTableComparator;
import com.obsator.treetable.TreeTableRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

class PivotTableModel2 extends AggregateTreeTableModel {
	/**
	 * Next id that insertPath gives to new nodes and copies into their source nodes; a constructor
	 * value continues an earlier numbering.
	 */
	private int idCounter = 0;
	
	private transient ChildNodeList childNodes;
	
	private transient NodeValueComparator nodeComparator;
	
	/**
	 * Holds one list of created nodes per row comparator, present only when cacheRows was true;
	 * addRowComparator appends a list so it stays aligned with the comparators.
	 */
	private transient List levelNodes;
	
	private transient RowValueList rowValues;

	public PivotTableModel2(Object source, String column, int idCounter) {
		super((PivotRow)source);
		EvaluationVersion.startEvaluation();
		this.idCounter = idCounter;
		addColumn(column);
		setDefaultAggregator(null);
	}

	public PivotTableModel2(boolean cacheRows) {
		super(new PivotRow(null, 0));
		EvaluationVersion.startEvaluation();
		if (cacheRows)
			levelNodes = new ArrayList();
		rowValues = new RowValueList();
		setDefaultAggregator(null);
	}

	private void insertRow(int sourceIndex, int[] detailIndex) {
		DefaultMutableTreeNode n = (DefaultMutableTreeNode)getRoot();
		int size = getRowComparatorSize();
		DefaultMutableTreeNode node = n;
		if (getRowComparatorSize() == 0)
			return;
		int i = 0;
		rowValues.setRowIndex(sourceIndex);
		//Descend one level per row comparator, creating missing nodes on the way.
		for (int level = 0;;level++) {
			// i counts the detailIndex entries at or below the current level and advances at most
			// once per level. With detailIndex {1,3}, new nodes get model index 0 at level 0, 1 at
			// levels 1 and 2, and 3 at level 3.
			if (detailIndex[i] <= level)
				i++;
			Object p = null;
			FlatNodeComparator comp = null;
			childNodes.setParentNode(node);
			List children = childNodes;
			int index;
			// Past the last comparator the index is forced negative, so the row's index is
			// recorded on the deepest node as a detail and the walk ends.
			if (level + 1 > size) {
				index = -node.getChildCount() - 1;
			} else {
				comp = (FlatNodeComparator)getRowComparator(level);
				p = comp.extractMemberValue(rowValues);
				childNodes.setParentNode(node);
				nodeComparator.setTarget(comp, p);
				// NodeValueComparator ignores the search key and compares each child's slot 1
				// value with the target, so binarySearch returns the matching child or -(insertion
				// point)-1.
				index = Collections.binarySearch(children, null, nodeComparator);
			}
			if (index >= 0) {
				node = (PivotRow)children.get(index);
			} else if (level >= size) {
				((PivotRow)node).setDetailIndex(sourceIndex);
				return;
			} else {
				// Inserting at the insertion point keeps the children sorted for later searches.
				index = -index - 1;
				PivotRow newNode = createRow();
				newNode.setSourceIndex(sourceIndex);
				int tmp = i;
				if (tmp > 0)
					tmp = detailIndex[tmp - 1];
				else
					tmp = 0;
				newNode.setModelIndex(tmp);
				newNode.setAggregateValue(p, 1);
				node.insert(newNode, index);
				node = newNode;
				((List)levelNodes.get(level)).add(newNode);
			}
		}
	}

	private void insertPath(TreeNode path, int detailIndex, Locale[] locales) {
		DefaultMutableTreeNode n = (DefaultMutableTreeNode)getRoot();
		int size = getRowComparatorSize();
		DefaultMutableTreeNode node = n;
		if (getRowComparatorSize() == 0)
			return;
		// The path runs from the root down; detailIndex skips that many leading entries, so with
		// 1, tree level 0 matches adr[1], the root's child.
		TreeNode[] adr = getPathToRoot(path);
		for (int level = 0;; level++) {
			FlatNodeComparator comp = null;
			Object p = null;
			childNodes.setParentNode(node);
			List children = childNodes;
			PivotRow nd = null;
			int index;
			if (level + 1 > size) {
				index = -node.getChildCount() - 1;
			} else {
				comp = (FlatNodeComparator)getRowComparator(level);
				nd = (PivotRow)adr[level + detailIndex];
				p = nd.getAggregateValue(1);
				childNodes.setParentNode(node);
				nodeComparator.setTarget(comp, p);
				index = Collections.binarySearch(children, null, nodeComparator);
			}
			if (index >= 0) {
				TreeTableRow _r = (TreeTableRow)children.get(index);
				// An existing match hands its id back to the source node, so both trees share it.
				nd.setAggregateValue(_r.getAggregateValue(3), 3);
				node = _r;
			} else if (level < size) {
				index = -index - 1;
				PivotRow newNode = createRow();
				newNode.setAggregateValue(p, 1);
				// Points the row view at the source node's original row, so the caption,
				// description and name come from that row's values.
				rowValues.setRowIndex(nd.getSourceIndex());
				if (locales != null && locales.length != 0) {
					for (int i = 0; i < locales.length; i++) {
						Locale l = locales[i];
						// Captions go to consecutive slots starting at localeOffset, one
						// per locale, in locale order.
						newNode.setAggregateValue(comp.getCaption(p, rowValues, l), TableDataSource.localeOffset + i);
					}
				} else {
					newNode.setAggregateValue(comp.getCaption(p, rowValues, null), TableDataSource.localeOffset);
				}
				String d = comp.getDescription(p, rowValues, null); 
				newNode.setAggregateValue(d, 5);
				nd.setAggregateValue(d, 5);
				d = comp.getName(p, rowValues);
				newNode.setAggregateValue(d, 0);
				nd.setAggregateValue(d, 0);
				node.insert(newNode, index);
				node = newNode;
				// Each new node takes the next id, stored in slot 3 of both the new node and its
				// source node.
				Integer idObj = new Integer(idCounter++);
				nd.setAggregateValue(idObj, 3);
				newNode.setAggregateValue(idObj, 3);
			} else {
				return;
			}
		}
	}

	public void addRowComparator(TreeTableComparator c) {
		if (c == null)
			throw new NullPointerException("row comparator cannot be null");
		if (!(c instanceof FlatNodeComparator))
			throw new IllegalArgumentException("row comparator must be a FlatNodeComparator");
		if (levelNodes != null)
			levelNodes.add(new ArrayList());
		comparators.add(c);
	}//addRowComparator

	public void buildFromModel(TableModel source, int[] detailIndex) {
		// The helpers are transient and the wrapping constructor creates none of them, so they
		// must exist before any insert.
		ensureHelpers();
		rowValues.setModel(source);
		int rcount = source.getRowCount();
		for (int i=0;i<rcount;i++)
			insertRow(i, detailIndex);
		if (getColumnCount() == 0)
			addColumn("");
		// Clearing the model drops the reference, so the row view works only inside a build.
		rowValues.setModel(null);
	}//buildFromModel

	public void buildFromNodes(TableModel tm, List targetNodes, int skipLevel, Locale[] locales) {
		ensureHelpers();
		rowValues.setModel(tm);
		int rcnt = targetNodes.size();
		for (int i=0;i<rcnt;i++)
			insertPath((TreeNode)targetNodes.get(i), skipLevel, locales);
		if (getColumnCount() == 0)
			addColumn("");
		rowValues.setModel(null);
	}//buildFromNodes

	public void clear() {
		super.clear();
		if (levelNodes != null)
			levelNodes.clear();
	}//clear

	public void clearComparators() {
		comparators.clear();
		if (levelNodes != null)
			levelNodes.clear();
	}//clearComparators

	protected PivotRow createRow() {
		return new PivotRow(null, 0);
	}

	public Object findNode(List values) {
		DefaultMutableTreeNode n = (DefaultMutableTreeNode)getRoot();
		DefaultMutableTreeNode node = n;
		// Without comparators the tree is flat, and its children are scanned linearly with equals.
		if (comparators.size() == 0) {
			int cc = getChildCount(n);
			for (int i=0;i<cc;i++) {
				Object child = getChild(n, i);
				if (child.equals(values))
					return child;
			}//for
			return null;
		}
		for (int level=0;;level++) {
			childNodes.setParentNode(node);
			List children = childNodes;
			// After one match per comparator, the node reached is the result; a missing value at
			// any level yields null.
			if (level + 1 > comparators.size())
				return node;
			Object p = values.get(level);
			FlatNodeComparator comp = (FlatNodeComparator)getRowComparator(level);
			nodeComparator.setTarget(comp, p);
			int index = Collections.binarySearch(children, values, nodeComparator);
			if (index < 0)
				return null;
			node = (DefaultMutableTreeNode)children.get(index);
		}
	}//findNode

	public int getIdCounter() {
		return idCounter;
	}

	public List getLevelNodes() {
		return levelNodes;
	}

	public Object getObjectAt(Object node, int columnIndex) {
		throw new UnsupportedOperationException();
	}

	private void ensureHelpers() {
		if (childNodes == null)
			childNodes = new ChildNodeList();
		if (nodeComparator == null)
			nodeComparator = new NodeValueComparator();
		if (rowValues == null)
			rowValues = new RowValueList();
	}//ensureHelpers

	public boolean removeRowComparator(TreeTableComparator c) {
		if (c == null)
			throw new NullPointerException("row comparator cannot be null");
		if (!(c instanceof FlatNodeComparator))
			throw new IllegalArgumentException("row comparator must be a FlatNodeComparator");
		boolean removed = comparators.remove(c);
		if (removed)
			comparatorsChanged();
		return removed;
	}//removeRowComparator

	/**
	 * List view over the children of a tree node, used for binary search.
	 */
	private static class ChildNodeList extends ArrayList {
		/**
		 * Parent whose children the list reports. size, get and toArray read those children
		 * directly, so ArrayList's own storage stays empty. Collections.binarySearch uses indexed
		 * access on this RandomAccess list and sees the current parent's children without copying
		 * them.
		 */
		DefaultMutableTreeNode parentNode;

		public void setParentNode(DefaultMutableTreeNode n) {
			parentNode = n;
		}//setParentNode

		public int size() {
			return parentNode.getChildCount();
		}//size

		public Object get(int index) {
			return parentNode.getChildAt(index);
		}//get

		public Object[] toArray() {
			Object[] r = new Object[size()];
			for (int i=0;i<r.length;i++)
				r[i] = get(i);
			return r;
		}//toArray

	}//inner class

	/**
	 * Compares a child's slot 1 value against the target fixed by setTarget and ignores the second
	 * argument, so the key passed to binarySearch does not matter.
	 */
	private static class NodeValueComparator implements Comparator {
		FlatNodeComparator comparator;
		Object target;

		public void setTarget(FlatNodeComparator c, Object p) {
			comparator = c;
			target = p;
		}//setTarget

		public int compare(Object o1, Object o2) {
			TreeTableRow rn1 = (TreeTableRow)o1;
			Object v1 = rn1.getAggregateValue(1);
			return comparator.compareMemberValues(v1, target);
		}//compare

	}//inner class

	/**
	 * List view over the values of one row of a table model.
	 */
	private static class RowValueList extends ArrayList {
		/**
		 * Table model and row currently exposed; size and get need a model to be set, which
		 * happens only during a build.
		 */
		TableModel model;
		int rowIndex;

		public void setRowIndex(int index) {
			rowIndex = index;
		}//setRowIndex

		public void setModel(TableModel tm) {
			model = tm;
		}//setModel

		public int size() {
			return model.getColumnCount();
		}//size

		public Object get(int index) {
			return model.getValueAt(rowIndex, index);
		}//get

		public Object[] toArray() {
			Object[] r = new Object[size()];
			for (int i=0;i<r.length;i++)
				r[i] = get(i);
			return r;
		}//toArray

	}//inner class

}//PivotTableModel2
