package com.obsator.event;

import java.util.EventObject;

/**
 * Event of a ReorderListener: the rows of the source are reordered, or mapped to other nodes.
 */
public class ReorderEvent extends EventObject {
	private final Object mapping;
	private final boolean pending;
	private final boolean mapped;

	private final static long serialVersionUID = 1L;

	/**
	 * @param mapping the new row mapping, or null if not known
	 * @param pending true when sent before the rows change
	 * @param mapped true when the rows are mapped to other nodes, false when they are only
	 *        reordered, expanded or collapsed
	 */
	public ReorderEvent(Object source, Object mapping, boolean pending, boolean mapped) {
		super(source);
		this.mapping = mapping;
		this.pending = pending;
		this.mapped = mapped;
	}

	/**
	 * @return the new row mapping, or null if not known
	 */
	public Object getMapping() {
		return mapping;
	}//getMapping

	/**
	 * @return true when the rows are mapped to other nodes
	 */
	public boolean isMapped() {
		return mapped;
	}//isMapped

	/**
	 * @return true when the event comes before the rows change
	 */
	public boolean isPending() {
		return pending;
	}//isPending

}//ReorderEvent
