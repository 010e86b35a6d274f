package com.obsator.pivot.olap.remote;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.EventObject;

import javax.swing.tree.TreePath;

/**
 * Event describing a remote cube access action, as originating in a 
 * remote model.
 * 
 */
public class RemoteOlapEvent extends EventObject {

	/**
	 * Values for type; the constructor does not check that type is one of them.
	 */
	public static final int STARTED = 0;
	public static final int STOPPED = 1;
		
	protected int type;

	protected TreePath[] rowPaths;
	protected TreePath[] columnPaths;
	
	/**
	 * Constructor.
	 * 
	 * @param source initiating model
	 * @param rowPaths path in row header
	 * @param colPaths path in column header
	 * @param type event type
	 */
	public RemoteOlapEvent(
		Object source, 
		TreePath[] rowPaths, 
		TreePath[] colPaths,
		int type) {
			// The arrays are kept by reference, not copied, so later changes by the caller show
			// through the getters.
			super(source);
			EvaluationVersion.startEvaluation();
			this.type = type;
			this.rowPaths = rowPaths;
			this.columnPaths = colPaths;
	}

	public TreePath[] getColumnPaths() {
		return columnPaths;
	}

	public TreePath[] getRowPaths() {
		return rowPaths;
	}

	public int getType() {
		return type;
	}

}
