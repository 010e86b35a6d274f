/*
 * Declares four queries: two flags, a depth, and a mask tree model.
 */
package com.obsator.pivot.olap;

interface AdapterNode {
	boolean isIndependent();
	int getAdapterDepth();
	boolean isAdapted();
	OlapMaskTreeModel getMaskModel();
}
