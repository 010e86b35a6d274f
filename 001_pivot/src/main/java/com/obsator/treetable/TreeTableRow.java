package com.obsator.treetable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node with indexed aggregate values and a model index (-1 for none).
 */
public class TreeTableRow extends DefaultMutableTreeNode {
	/**
	 * May be null; grown on demand by setAggregateValue.
	 */
	protected Object[] aggregateValues;

	private int modelIndex;

	private final static long serialVersionUID = 1L;

	public TreeTableRow(Object userObject, int modelIndex) {
		super(userObject);
		this.modelIndex = modelIndex;
	}

	/**
	 * @return the value at index, or null if none was set there
	 */
	public Object getAggregateValue(int index) {
		if (aggregateValues == null || index < 0 || index >= aggregateValues.length)
			return null;
		return aggregateValues[index];
	}//getAggregateValue

	public int getModelIndex() {
		return modelIndex;
	}//getModelIndex

	/**
	 * Stores value at index, growing the array as needed.
	 */
	public void setAggregateValue(Object value, int index) {
		if (aggregateValues == null) {
			aggregateValues = new Object[index + 1];
		} else if (index >= aggregateValues.length) {
			Object[] a = new Object[index + 1];
			System.arraycopy(aggregateValues, 0, a, 0, aggregateValues.length);
			aggregateValues = a;
		}
		aggregateValues[index] = value;
	}//setAggregateValue

	public void setModelIndex(int index) {
		modelIndex = index;
	}//setModelIndex

}//TreeTableRow
