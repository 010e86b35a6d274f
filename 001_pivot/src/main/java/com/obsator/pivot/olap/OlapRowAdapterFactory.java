package com.obsator.pivot.olap;

import com.obsator.pivot.PivotRowAdapter;

import javax.swing.tree.TreePath;

/**
 * Used to create row adapters for olap models.
 */
interface OlapRowAdapterFactory {
	/**
	 * Builds the row adapter for the path under the given parent adapter.
	 */
	public PivotRowAdapter createRowAdapter(OlapPivotRowAdapter parent, TreePath path);
}
