/*
 * Level of a table hierarchy whose TableContext decides how member values are drawn from a row.
 * The constructors that take a column number wrap it in a SingleColumnContext, and the others take
 * the context directly. Constructing a level does not add it to the hierarchy's list, which
 * TableHierarchy.createLevel does.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.table.context.SingleColumnContext;

public class TableLevel extends AbstractTableObject implements OlapLevel {
	protected TableContext context;
	protected TableHierarchy hierarchy;
	
	/**
	 * Copy form leaves the context null until setContext is called.
	 */
	TableLevel(OlapLevel parent, TableHierarchy hierarchy) {
		super(parent);
		this.hierarchy = hierarchy;
	}
	
	TableLevel(String name, TableHierarchy hierarchy, int column) {
		this(name, null, null, hierarchy, new SingleColumnContext(column));
	}
	
	TableLevel(String name, TableHierarchy hierarchy, TableContext context) {
		this(name, null, null, hierarchy, context);
	}
	
	TableLevel(String name, String id, String caption, TableHierarchy hierarchy, int column) {
		this(name, id, caption, hierarchy, new SingleColumnContext(column));
	}
	
	TableLevel(String name, String id, String caption, TableHierarchy hierarchy, TableContext context) {
		this(name, id, caption, null, hierarchy, context);
	}
	
	/**
	 * Through the three-argument superclass form, the description becomes the given caption, or
	 * empty when the caption is null, in which case the caption falls back to the name.
	 */
	TableLevel(String name, String id, String caption, String description, TableHierarchy hierarchy, TableContext context) {
		super(name, id, caption);
		setHierarchy(hierarchy);
		setContext(context);
	}
	
	public TableContext getContext() {
		return context;
	}
	
	public OlapHierarchy getHierarchy() {
		return hierarchy;
	}
	
	public void setContext(TableContext context) {
		this.context = context;
	}
	
	void setHierarchy(TableHierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}
}
