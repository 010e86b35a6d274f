package com.obsator.event;

import java.util.EventObject;

import javax.swing.table.TableColumn;

/**
 * Event of a GroupTableColumnModel: columns or groups were inserted into, or removed from, a
 * group.
 */
public class GroupTableColumnModelEvent extends EventObject {
	private final static long serialVersionUID = 1L;

	private final TableColumn[] children;

	/**
	 * @param children the inserted or removed columns and groups
	 */
	public GroupTableColumnModelEvent(Object source, TableColumn[] children) {
		super(source);
		this.children = children;
	}

	/**
	 * @return the inserted or removed columns and groups; may be null
	 */
	public TableColumn[] getChildren() {
		return children;
	}//getChildren

}//GroupTableColumnModelEvent
