package com.obsator.treetable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.MutableTreeNode;

/**
 * Tree table model of TreeTableRows with one row comparator per tree level: comparator i orders
 * the children of the nodes at depth i.
 */
public class AggregateTreeTableModel extends ObjectTreeTableModel {
	/**
	 * The TreeTableComparators, one per level from the root down.
	 */
	protected List comparators = new ArrayList();

	/**
	 * Aggregator of the rows that have none of their own; null for none.
	 */
	protected Object defaultAggregator;

	public AggregateTreeTableModel(TreeTableRow root) {
		super(root);
	}

	/**
	 * Appends the comparator of the next level and re-sorts.
	 */
	public void addRowComparator(TreeTableComparator c) {
		comparators.add(c);
		comparatorsChanged();
	}//addRowComparator

	/**
	 * Removes all the rows below the root and fires a structure change.
	 */
	public void clear() {
		Object r = getRoot();
		if (r instanceof MutableTreeNode) {
			MutableTreeNode node = (MutableTreeNode)r;
			for (int i = node.getChildCount() - 1; i >= 0; i--)
				node.remove(i);
		}
		fireTreeStructureChanged(this, (r == null) ? null : new Object[] {r}, null, null);
	}//clear

	/**
	 * Re-sorts the children of every node level by level with that level's comparator, then fires
	 * a structure change. Levels without a comparator keep their order.
	 */
	protected void comparatorsChanged() {
		Object r = getRoot();
		if (r == null)
			return;
		List level = new ArrayList();
		level.add(r);
		for (int depth = 0; depth < comparators.size() && !level.isEmpty(); depth++) {
			TreeTableComparator c = (TreeTableComparator)comparators.get(depth);
			List next = new ArrayList();
			for (int i = 0; i < level.size(); i++) {
				Object node = level.get(i);
				if (c != null)
					sortChildren(node, c);
				int count = getChildCount(node);
				for (int j = 0; j < count; j++)
					next.add(getChild(node, j));
			}
			level = next;
		}
		fireTreeStructureChanged(this, new Object[] {r}, null, null);
	}//comparatorsChanged

	/**
	 * A node that is not a TreeTableRow shows its user object in column 0.
	 */
	public Object getObjectAt(Object userObject, int column) {
		return (column == 0) ? userObject : null;
	}//getObjectAt

	public TreeTableComparator getRowComparator(int level) {
		return (TreeTableComparator)comparators.get(level);
	}//getRowComparator

	public int getRowComparatorSize() {
		return comparators.size();
	}//getRowComparatorSize

	/**
	 * A TreeTableRow's value is its aggregate value at the column; other nodes use getObjectAt.
	 */
	public Object getValueAt(Object node, int column) {
		if (node instanceof TreeTableRow)
			return ((TreeTableRow)node).getAggregateValue(column);
		return super.getValueAt(node, column);
	}//getValueAt

	/**
	 * Re-sorts if the comparator was there.
	 */
	public boolean removeRowComparator(TreeTableComparator c) {
		boolean removed = comparators.remove(c);
		if (removed)
			comparatorsChanged();
		return removed;
	}//removeRowComparator

	public void setDefaultAggregator(Object aggregator) {
		defaultAggregator = aggregator;
	}//setDefaultAggregator

	/**
	 * Stable sort; nodes are moved by index, never looked up by equals.
	 */
	private void sortChildren(Object parent, TreeTableComparator c) {
		if (!(parent instanceof MutableTreeNode))
			return;
		MutableTreeNode node = (MutableTreeNode)parent;
		int count = getChildCount(node);
		if (count < 2)
			return;
		List children = new ArrayList(count);
		for (int i = 0; i < count; i++)
			children.add(getChild(node, i));
		List sorted = new ArrayList(children);
		Collections.sort(sorted, c);
		boolean same = true;
		for (int i = 0; i < count && same; i++)
			same = sorted.get(i) == children.get(i);
		if (same)
			return;
		for (int i = count - 1; i >= 0; i--)
			node.remove(i);
		for (int i = 0; i < count; i++)
			node.insert((MutableTreeNode)sorted.get(i), i);
	}//sortChildren

}//AggregateTreeTableModel
