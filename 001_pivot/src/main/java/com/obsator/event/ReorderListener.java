package com.obsator.event;

import java.util.EventListener;

/**
 * Listener of a ReorderModel, told when its rows are reordered or mapped to other nodes.
 */
public interface ReorderListener extends EventListener {

	/**
	 * The rows are reordered or remapped; a pending event comes before the change, so the
	 * listener can record the state (expansion, selection) it restores afterwards.
	 */
	public void rowsReordered(ReorderEvent event);

}//ReorderListener
