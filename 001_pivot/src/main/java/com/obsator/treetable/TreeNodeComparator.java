package com.obsator.treetable;

/**
 * Compares two nodes by their values in one column of a tree table model. Without a model or with
 * a negative column the nodes themselves are compared. Nulls come first; Comparable values use
 * compareTo, others their toString.
 */
public class TreeNodeComparator implements TreeTableComparator {
	private TreeTableModel model;
	private int column;

	public TreeNodeComparator(TreeTableModel model, int column) {
		this.model = model;
		this.column = column;
	}

	public int compare(Object node1, Object node2) {
		Object v1 = valueOf(node1);
		Object v2 = valueOf(node2);
		if (v1 == v2)
			return 0;
		if (v1 == null)
			return -1;
		if (v2 == null)
			return 1;
		if (v1 instanceof Comparable) {
			try {
				return ((Comparable)v1).compareTo(v2);
			} catch (ClassCastException e) {
				//Not mutually comparable: fall back to the text.
			}
		}
		return String.valueOf(v1).compareTo(String.valueOf(v2));
	}//compare

	public void setModel(TreeTableModel model) {
		this.model = model;
	}//setModel

	private Object valueOf(Object node) {
		if (model == null || column < 0 || node == null)
			return node;
		return model.getValueAt(node, column);
	}//valueOf

}//TreeNodeComparator
