package com.obsator.table;

import com.obsator.event.ReorderListener;

/**
 * Model whose rows can be reordered or mapped to other nodes (a sorted, filtered or masked tree
 * model), telling its ReorderListeners beforehand.
 */
public interface ReorderModel {

	public void addReorderListener(ReorderListener l);

	/**
	 * Tells the listeners, with a pending ReorderEvent, that the rows are about to be mapped to
	 * other nodes.
	 *
	 * @param mapping the new row mapping, or null if not known
	 */
	public void fireRowsMapped(Object mapping);

	public void removeReorderListener(ReorderListener l);

}//ReorderModel
