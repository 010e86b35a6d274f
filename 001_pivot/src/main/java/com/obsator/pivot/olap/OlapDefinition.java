package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.HierarchyList;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class defines the layout of an OLAP cube, by putting hierarchies in filters, rows or columns, or deeming them unused.
 * By default all hierarchies in the cube are unused, and the default measure is selected.
 */
public class OlapDefinition implements Cloneable {

	/**
	 * Type codes for the four lists, where UNDEF_TYPE means unused. ADD_TO_END is negative so it
	 * cannot clash with a real index.
	 */
	public static final int ROW_TYPE = 0;
	public static final int COLUMN_TYPE = 1;
	public static final int FILTER_TYPE = 2;
	public static final int UNDEF_TYPE = -1;
	/**
	 * Pass this constant as index argument to the setXXXHierarchy() methods to add the hierarchy at the end of the list.
	 */
	public static final int ADD_TO_END = -10;

	protected OlapCube cube;

	private OlapMeasure measure;

	/**
	 * Map OlapHierarchy->HierarchyPosition
	 */
	private Map positions;

	// OlapHierarchies in row position
	private HierarchyList rowHierarchies;

	// OlapHierarchies in column position
	private HierarchyList columnHierarchies;

	// OlapHierarchies in filter position
	private HierarchyList filterHierarchies;

	// unused OlapHierarchies
	private HierarchyList undefHierarchies;

	/**
	 * The lists and the map must exist before setCube, which fills them.
	 */
	public OlapDefinition(OlapCube cube) {
		EvaluationVersion.startEvaluation();
		positions =new HashMap();
		rowHierarchies =new HierarchyList();
		columnHierarchies =new HierarchyList();
		filterHierarchies =new HierarchyList();
		undefHierarchies =new HierarchyList();
		setCube(cube);
	}

	/**
	 * Only the lower bound is checked here; setHierarchy checks the index against the target
	 * list's size.
	 */
	private void checkIndex(int index) {
		if(index!=ADD_TO_END && index<0)
			throw new IllegalArgumentException("index must either be >= 0 or ADD_TO_END");
	}
	private void checkType(int type) {
		if(type!=ROW_TYPE && type!=COLUMN_TYPE && type!= FILTER_TYPE && type!=UNDEF_TYPE)
			throw new IllegalArgumentException("type must be one of ROW_TYPE, COLUMN_TYPE, FILTER_TYPE");
	}
	/**
	 * Checks to see if the given hierarchy is not null.
	 * If the given hierarchy is null, the method throws an exception.
	 * Otherwise, the method simply returns.
	 * @param hierarchy the hierarchy to checked.
	 */
	private void checkHierarchy(OlapHierarchy hierarchy) {
		if(hierarchy==null)
			throw new NullPointerException("hierarchy cannot be null.");
	}

	private void clearAll() {
		positions.clear();
		rowHierarchies.clear();
		columnHierarchies.clear();
		filterHierarchies.clear();
		undefHierarchies.clear();
	}
	
	public void clearHierarchies() {
		clearHierarchies(ROW_TYPE);
		clearHierarchies(COLUMN_TYPE);
		clearHierarchies(FILTER_TYPE);
	}
	
	/**
	 * The list is copied first because setHierarchy removes entries from the live list during the
	 * loop. Each hierarchy ends up in the unused list.
	 */
	public void clearHierarchies(int type) {
		HierarchyList hiers =getHierarchies(type);
		if(hiers!=null) {
			List l =new ArrayList(hiers);
			for(int i=0; i< l.size(); i++)
				setHierarchy((OlapHierarchy) l.get(i),UNDEF_TYPE);
		}
	}

	/**
	 * The lists and the map are copied, so adding or removing entries in the clone leaves this
	 * definition alone. The cube, the measure and the hierarchies themselves are shared.
	 */
	public Object clone() throws CloneNotSupportedException {
		OlapDefinition c=(OlapDefinition) super.clone();
		c.rowHierarchies =new HierarchyList(rowHierarchies);
		c.columnHierarchies =new HierarchyList(columnHierarchies);
		c.filterHierarchies =new HierarchyList(filterHierarchies);
		c.undefHierarchies =new HierarchyList(undefHierarchies);
		c.positions =new HashMap(positions);
		return c;
	}

	/**
	 * Get the column hierarchies.
	 * @return the live list of column hierarchies.
	 */
	public HierarchyList getColumnHierarchies() {
		return columnHierarchies;
	}


	/**
	 * @return Returns the cube.
	 */
	public OlapCube getCube() {
		return cube;
	}

	/**
	 * Get the hierarchies of a certain type from this definition.
	 * @param type can be ROW_TYPE, COLUMN_TYPE, FILTER_TYPE or UNDEF_TYPE. 
	 * @return the live list of hierarchies of that type.
	 */
	public HierarchyList getHierarchies(int type) {
		checkType(type);
		switch(type) {
			case FILTER_TYPE:
				return filterHierarchies;
			case UNDEF_TYPE:
				return undefHierarchies;
			case COLUMN_TYPE:
				return columnHierarchies;
			case ROW_TYPE:
				return rowHierarchies;
		}
		return null;
	}

	/**
	 * Get the index of a hierarchy used in this definition.
	 * @param hierarchy the hierarchy to get the index of.
	 * @return the index of that hierarchy.
	 */
	public int getHierarchyIndex(OlapHierarchy hierarchy) {
		// The hierarchy must belong to the cube; an unknown one has no position, so this throws
		// NullPointerException.
		HierarchyPosition pos= (HierarchyPosition) positions.get(hierarchy);
		return pos.index;
	}

	private HierarchyPosition getPosition(Object hierarchy) {
		return (HierarchyPosition) positions.get(hierarchy);
	}
	/**
	 * Get the type of a hierarchy used in this definition.
	 * The type of hierarchy can be ROW_TYPE, COLUMN_TYPE, FILTER_TYPE or UNDEF_TYPE. 
	 * @param hierarchy the hierarchy to get the type of.
	 * @return the type of that hierarchy.
	 */
	public int getHierarchyType(OlapHierarchy hierarchy) {
		// Same precondition as getHierarchyIndex.
		HierarchyPosition pos= (HierarchyPosition) positions.get(hierarchy);
		return pos.type;
	}

	/**
	 * @return Returns the measure.
	 */
	public OlapMeasure getMeasure() {
		return measure;
	}
	/**
	 * This hierarchy is registered by setCube, so it can be placed like any other.
	 */
	public OlapHierarchy getMeasureHierarchy() {
		return cube.getMeasureDimension().getDefaultHierarchy();
	}


	/**
	 * Get the filter hierarchies.
	 * @return the live list of filter hierarchies.
	 */
	public HierarchyList getFilterHierarchies() {
		return filterHierarchies;
	}

	/**
	 * Get the row hierarchies.
	 * @return the live list of row hierarchies.
	 */
	public HierarchyList getRowHierarchies() {
		return rowHierarchies;
	}

	/**
	 * Get the unused hierarchies.
	 * @return the live list of unused hierarchies.
	 */
	public HierarchyList getUndefHierarchies() {
		return undefHierarchies;
	}

	/**
	 * Add the given hierarchy to this definition as a column, and add it to the end of that column list.
	 * @param hierarchy the column to set.
	 */
	public void setColumnHierarchy(OlapHierarchy hierarchy) {
		setHierarchy(hierarchy, COLUMN_TYPE);
	}
	/**
	 * Add the given hierarchy to this definition as a column, and add it to that index of the column list.
	 * @param hierarchy the column to set.
	 * @param index the index in the column part of this definition.
	 */
	public void setColumnHierarchy(OlapHierarchy hierarchy, int index) {
		setHierarchy(hierarchy, COLUMN_TYPE, index);
	}

	/**
	 * @param cube The cube to set.
	 */
	public void setCube(OlapCube cube) {
		// Resets all placement. Every hierarchy of every dimension, plus the measure hierarchy,
		// starts unused. The measure is reset only when the cube has measures; otherwise the
		// previous one is kept.
		this.cube = cube;
		clearAll();
		//only put the Hierarchies that are part of a certain dimension (when a dimension
		//is not in the cube(!!), it's hierarchy is neither.
		for(int d=0; d< cube.getDimensions().size();++d){
			OlapDimension dim =(OlapDimension)cube.getDimensions().get(d);
			//only deal with hierarchies in dimensions
			for(int h =0; h< dim.getHierarchies().size(); ++h){
				OlapHierarchy hier =(OlapHierarchy) dim.getHierarchies().get(h);
				positions.put(hier,new HierarchyPosition());
			}
			
		}
		//set the measure
		if(cube.getMeasures().size() >0)
			setMeasure((OlapMeasure) cube.getMeasureDimension().getDefaultHierarchy().getDefaultMember());
		// add the measure hierarchy to the map, then mark all hierarchies as unused
		positions.put(cube.getMeasureDimension().getDefaultHierarchy(), new HierarchyPosition());
		// Positions start as (UNDEF_TYPE, -1), so this takes the same-type branch of setHierarchy,
		// where index -1 means nothing is removed before appending. The unused list follows
		// HashMap iteration order, not cube order.
		for(Iterator it=positions.keySet().iterator(); it.hasNext();) {
			OlapHierarchy hier= (OlapHierarchy) it.next();
			setUndefHierarchy(hier);
		}
	}

	/**
	 * Add the given hierarchy to the desired part of this definition, and add it to the end of that list.
	 * The hierarchy is removed from all other lists.
	 * @param hierarchy the hierarchy to add.
	 * @param type the part of the definition this hierarchy should be added to.
	 * Can be ROW_TYPE, COLUMN_TYPE, FILTER_TYPE or UNDEF_TYPE. 
	 */
	public void setHierarchy(OlapHierarchy hierarchy, int type) {
		setHierarchy(hierarchy,type,ADD_TO_END);
	}
	/**
	 * Add the given hierarchy to the desired part of this definition, and add it at the given index.
	 * The hierarchy is removed from all other lists.
	 * @param hierarchy the hierarchy to add.
	 * @param type the part of the definition this hierarchy should be added to.
	 * Can be ROW_TYPE, COLUMN_TYPE, FILTER_TYPE or UNDEF_TYPE. 
	 * @param index the index to insert at, or ADD_TO_END.
	 */
	public void setHierarchy(OlapHierarchy hierarchy, int type, int index) {
		// The hierarchy must have been registered by setCube. An index larger than the target
		// list's size throws.
		checkHierarchy(hierarchy);
		checkType(type);
		checkIndex(index);

		HierarchyPosition pos= (HierarchyPosition) positions.get(hierarchy);
		if(pos==null)
			throw new RuntimeException("unknown hierarchy " + hierarchy.getName());
		int oldType=pos.type;
		int oldIndex=pos.index;
		// Same list, so this is a reorder: remove, then insert, then renumber the whole list. For
		// example, moving A to ADD_TO_END in [A,B,C] gives insertIndex 3; after removal the list
		// has size 2, so insertIndex becomes 2 and the result is [B,C,A].
		if(type==oldType) {
			if(index!=oldIndex) {
				List newList=getHierarchies(type);
				int insertIndex= index==ADD_TO_END ? newList.size() : index;
				if(insertIndex>newList.size())
					throw new RuntimeException("index wrong");
				if(oldIndex!=-1)
					newList.remove(oldIndex);
				if(insertIndex>newList.size())
					--insertIndex;
				newList.add(insertIndex, hierarchy);
				// update positions
				for(int i=0;i<newList.size();i++) {
					putPosition(newList.get(i),new HierarchyPosition(type,i));
				}
			}
		} else {
			// Different list: insert and renumber the target list, then remove from the old list
			// at the old index and renumber what remains there.
			List newList=getHierarchies(type);
			List oldList=getHierarchies(oldType);
			int insertIndex= index==ADD_TO_END ? newList.size() : index;
			if(insertIndex>newList.size())
				throw new RuntimeException("index wrong");
			newList.add(insertIndex, hierarchy);
			// update positions
			for(int i=0;i<newList.size();i++) {
				putPosition(newList.get(i),new HierarchyPosition(type,i));
			}
			if(oldList!=null) {
				oldList.remove(oldIndex);
				for(int i=0;i<oldList.size();i++) {
					putPosition(oldList.get(i),new HierarchyPosition(oldType,i));
				}
			}
		}
	}

	private void putPosition(Object hierarchy, HierarchyPosition pos) {
		positions.put(hierarchy, pos);
	}

	/**
	 * @param measure The measure to set.
	 */
	public void setMeasure(OlapMeasure measure) {
		if(measure==null)
			throw new RuntimeException("measure cannot be null");
		this.measure = measure;
	}

	/**
	 * Add the given hierarchy to this definition as a filter, and add it to the end of that filter list.
	 * The hierarchy is removed from all other lists.
	 * @param hierarchy the hierarchy to add as filter.
	 */
	public void setFilterHierarchy(OlapHierarchy hierarchy) {
		setHierarchy(hierarchy, FILTER_TYPE);
	}
	/**
	 * Add the given hierarchy to this definition as a filter, and add it to the filter list at the given index.
	 * The hierarchy is removed from all other lists.
	 * @param hierarchy the hierarchy to add as filter.
	 */
	public void setFilterHierarchy(OlapHierarchy hierarchy, int index) {
		setHierarchy(hierarchy, FILTER_TYPE, index);
	}

	/**
	 * Add the given hierarchy to this definition as a row, and add it to the end of that row list.
	 * @param hierarchy the row to set.
	 */
	public void setRowHierarchy(OlapHierarchy hierarchy) {
		setHierarchy(hierarchy, ROW_TYPE);
	}
	/**
	 * Add the given hierarchy to this definition as a row, and add it to that index of the row list.
	 * @param hierarchy the row to set.
	 * @param index the index in the row part of this definition.
	 */
	public void setRowHierarchy(OlapHierarchy hierarchy, int index) {
		setHierarchy(hierarchy, ROW_TYPE, index);
	}
	public void setUndefHierarchy(OlapHierarchy hierarchy) {
		setHierarchy(hierarchy, UNDEF_TYPE);
	}
	/**
	 * Which list a hierarchy is in, and its index there. UNDEF_TYPE with index -1 means it is in
	 * no list yet.
	 */
	private class HierarchyPosition {
		int type;
		int index;
		HierarchyPosition() {
			this(UNDEF_TYPE,-1);
		}
		HierarchyPosition(int type, int index) {
			this.type=type;
			this.index=index;
		}
	}

}
