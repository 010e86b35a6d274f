package com.obsator.pivot.olap;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

/**
 * The listener interface for changes to the pivot edges or filters.
 *
 */
public interface OlapProviderListener extends EventListener {
	
	/**
	 * Event indicating the edges have changed.
	 * 
	 * @param e The ChangeEvent.
	 */
	public void pivotEdgesChanged(ChangeEvent e);
	
	/**
	 * Event indicating the filters have changed.
	 * 
	 * @param e The ChangeEvent.
	 */
	public void pivotFiltersChanged(ChangeEvent e);

}
