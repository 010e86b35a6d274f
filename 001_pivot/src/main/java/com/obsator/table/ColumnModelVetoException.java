package com.obsator.table;

/**
 * Thrown by a column model listener to veto a pending change, such as a column move.
 */
public class ColumnModelVetoException extends Exception {

	private final static long serialVersionUID = 1L;

	public ColumnModelVetoException() {
		super();
	}

	public ColumnModelVetoException(String message) {
		super(message);
	}

}//ColumnModelVetoException
