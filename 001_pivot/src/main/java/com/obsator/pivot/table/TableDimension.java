/*
 * Dimension of a table cube that holds its hierarchies and a flag marking it as the measures
 * dimension. Adding a hierarchy sets that hierarchy's back link to this dimension, and removing
 * one clears the link. The default hierarchy is the one set explicitly or else the first in the
 * list; it is picked on the first request and then kept.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.metadata.HierarchyList;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;

public class TableDimension extends AbstractTableObject implements OlapDimension {
	protected HierarchyList hierarchies;
	private OlapHierarchy defaultHierarchy;
	private boolean measureDimension;
	
	/**
	 * Copy form takes the measure flag from the parent but no hierarchies.
	 */
	TableDimension(OlapDimension parent) {
		super(parent);
		measureDimension = parent.isMeasureDimension();
		hierarchies = new HierarchyList();
	}
	
	TableDimension(String name) {
		this(name, null, null, null, false);
	}
	
	TableDimension(String name, String id) {
		this(name, id, null, null, false);
	}
	
	TableDimension(String name, String id, String caption) {
		this(name, id, caption, null, false);
	}
	
	TableDimension(String name, String id, String caption, String description, boolean measureDimension) {
		super(name, id, caption, description);
		hierarchies = new HierarchyList();
		this.measureDimension = measureDimension;
	}
	
	/**
	 * The back link is set even when the hierarchy is already listed, so adding it again is
	 * harmless.
	 */
	public void addHierarchy(TableHierarchy hierarchy) {
		if(!hierarchies.contains(hierarchy))
			hierarchies.add(hierarchy);
		hierarchy.setDimension(this);
	}
	
	public TableHierarchy createHierarchy(String name) {
		TableHierarchy h = (new TableHierarchy(name));
		addHierarchy(h);
		return h;
	}
	
	/**
	 * Example: with hierarchies [Calendar, Fiscal] and none set, returns Calendar and keeps it
	 * even if the list order later changes; stays null while the list is empty.
	 */
	public OlapHierarchy getDefaultHierarchy() {
		if(defaultHierarchy == null && hierarchies.size() > 0)
			defaultHierarchy = (OlapHierarchy) hierarchies.get(0);
		return defaultHierarchy;
	}
	
	public HierarchyList getHierarchies() {
		return hierarchies;
	}
	
	public boolean isMeasureDimension() {
		return measureDimension;
	}

	/**
	 * Clearing a removed default lets the next getDefaultHierarchy call pick the current first
	 * hierarchy.
	 */
	public void removeHierarchy(TableHierarchy hierarchy) {
		hierarchies.remove(hierarchy);
		hierarchy.setDimension(null);
		if(defaultHierarchy == hierarchy)
			defaultHierarchy = null;		
	}
	
	public void setDefaultHierarchy(TableHierarchy defaultHierarchy) {
		this.defaultHierarchy = defaultHierarchy;
	}
	
	void setMeasureDimension(boolean measureDimension) {
		this.measureDimension = measureDimension;
	}
}
