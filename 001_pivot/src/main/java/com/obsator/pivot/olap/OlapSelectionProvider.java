package com.obsator.pivot.olap;

import com.obsator.pivot.olap.set.SetSelection;

/**
 * Provide selection information from the tree-table model. This interface is
 * used to provide selection to exclusion rules.
 */
interface OlapSelectionProvider extends OlapTableModel {
	/**
	 * Get the selection for the list of children.
	 */
	public SetSelection resetChildren(Object node);
	
	/**
	 * In the map model this is the provider's base selection for the node.
	 */
	public SetSelection getExcludedSelection(Object node);
}
