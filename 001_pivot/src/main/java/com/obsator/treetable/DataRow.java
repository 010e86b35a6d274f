package com.obsator.treetable;

/**
 * Row of a data model: a TreeTableRow whose user object is the row's data.
 */
public class DataRow extends TreeTableRow {

	private final static long serialVersionUID = 1L;

	/**
	 * @param modelIndex the model index, -1 for none
	 */
	public DataRow(Object userObject, int modelIndex) {
		super(userObject, modelIndex);
	}

}//DataRow
