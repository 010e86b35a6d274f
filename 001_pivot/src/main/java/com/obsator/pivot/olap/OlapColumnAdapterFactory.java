package com.obsator.pivot.olap;

import com.obsator.pivot.PivotColumnAdapter;

import javax.swing.tree.TreePath;

/**
 * Used to create columns adapters for olap models.
 */
interface OlapColumnAdapterFactory {
	/**
	 * A null result makes OlapPivotColumnAdapter fall back to its default adapter.
	 */
	public PivotColumnAdapter createColumnAdapter(OlapPivotColumnAdapter parent, TreePath path);
}
