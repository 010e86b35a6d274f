/*
 * Hierarchy of a table dimension holding an ordered list of levels, an optional default member and
 * a flag for an All member. Hierarchies built by name register themselves with the given
 * dimension. Levels made through createLevel point back to this hierarchy and are appended in
 * creation order. The ordinal starts at -1 until setOrdinal is called.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.olap.metadata.LevelList;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMember;

public class TableHierarchy extends AbstractTableObject implements OlapHierarchy  {
	protected OlapDimension dimension;
	protected LevelList levels;
	protected OlapMember defaultMember;
	private int ordinal;
	
	private boolean hasAll;
	
	/**
	 * Copy form takes hasAll from the parent, but it neither registers with the dimension nor
	 * copies levels.
	 */
	TableHierarchy(OlapHierarchy parent, TableDimension dimension) {
		super(parent);
		ordinal = -1;
		this.dimension = dimension;
		levels = new LevelList();
		hasAll = parent.hasAll();
	}
	
	TableHierarchy(String name) {
		this(name, null, null, null);
	}
	
	TableHierarchy(String name, TableDimension dimension) {
		this(name, null, null, dimension);
	}
	
	TableHierarchy(String name, String id, TableDimension dimension) {
		this(name, id, null, dimension);
	}
	
	TableHierarchy(String name, String id, String caption, TableDimension dimension) {
		this(name, id, caption, null, dimension);
	}
	
	/**
	 * Registers itself with a non-null dimension, which also sets the back link. hasAll is true
	 * here; the copy constructor takes it from the copied hierarchy.
	 */
	TableHierarchy(String name, String id, String caption, String description, TableDimension dimension) {
		super(name, id, caption, description);
		ordinal = -1;
		this.dimension = dimension;
		if(this.dimension != null)
			dimension.addHierarchy(this);
		levels = new LevelList();
		hasAll = true;
	}
	
	public OlapMember getDefaultMember() {
		return defaultMember;
	}
	
	public OlapDimension getDimension() {
		return dimension;
	}
	
	int getOrdinal() {
		return ordinal;
	}
	
	public LevelList getLevels() {
		return levels;
	}

	public boolean hasAll() {
		return hasAll;
	}
	
	/**
	 * Inserts at a list position without the duplicate check that addLevel makes; index must lie
	 * between 0 and the current size.
	 */
	public void insertLevel(TableLevel level, int index) {
		levels.add(index, level);
	}	
	
	public void removeLevel(TableLevel level) {
		levels.remove(level);
	}
	
	/**
	 * Accepts the member only when its level's hierarchy has the same ID as this hierarchy; a
	 * mismatch throws IllegalArgumentException and keeps the previous default.
	 */
	public void setDefaultMember(OlapMember defaultMember) {
		if(!defaultMember.getLevel().getHierarchy().getID().equals(getID()))
			throw new IllegalArgumentException("default member is not part of the hierarchy.");
		else{
			this.defaultMember = defaultMember;
			return;	
		}
	}
	
	void setDimension(TableDimension dimension) {
		this.dimension = dimension;
	}
	
	private void setHasAll(boolean hasAll) {
		this.hasAll = hasAll;
	}
	
	void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}
	
	/**
	 * A level already in the list is skipped, so the order stays that of first addition.
	 */
	public void addLevel(TableLevel level) {
		if(!levels.contains(level))
			levels.add(level);
	}
	
	/**
	 * Example: createLevel("Year", 0) and then createLevel("Month", 1) give levels [Year, Month],
	 * each reading its own column through a SingleColumnContext.
	 */
	public TableLevel createLevel(String name, int column) {
		TableLevel newLevel = new TableLevel(name, this, column);
		addLevel(newLevel);
		return newLevel;
	}
	
	public TableLevel createLevel(String name, TableContext context) {
		TableLevel level = new TableLevel(name, this, context);
		addLevel(level);
		return level;
	}	
}
