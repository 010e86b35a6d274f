package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.member.StrToMemberSelection;
import com.obsator.pivot.olap.metadata.MemberList;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.metadata.OlapObject;
import com.obsator.pivot.olap.metadata.OlapSchema;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.pivot.olap.set.SingleSetSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * OLAP utility methods.
 */
public class OlapUtils {
	
        private OlapUtils() {
            EvaluationVersion.startEvaluation();
        }

	/**
	 * Extract MemberList from a OlapSet.
	 * 
	 * @param set The OlapSet.
	 * @return The MemberList.
	 */
	public static MemberList extractMembers(OlapSet set) {
		return extractMembers(set, 0);
	}
	
	/**
	 * Takes the member at position tupleIndex from each tuple, in tuple order. Returns null, not
	 * an empty list, when the set or its tuples are null or empty. With noDups, only the first
	 * member for each ID is kept. Each tuple must have at least tupleIndex+1 members.
	 */
	public static MemberList extractMembers(OlapSet set, int tupleIndex, boolean noDups) {
		MemberList members = null;
		
		if (set != null && set.getTuples() != null && set.getTuples().size() > 0) {
			
			// A TreeSet with natural ordering, so member IDs must be non-null and mutually
			// comparable.
			Set memberIDs = new TreeSet();
			
			List tuples = set.getTuples();
			members = new MemberList();
			for (int i=0; i<tuples.size(); i++) {
				OlapTuple tuple = (OlapTuple)tuples.get(i);
				OlapMember member = (OlapMember)tuple.getMembers().get(tupleIndex);
				
				if (noDups && memberIDs.contains(member.getID())) {
					continue;
				}
				
				memberIDs.add(member.getID());
				members.add(member);
			}
		}
		
		return members;
	}
	
	/**
	 * Extract MemberList from a OlapSet.
	 * 
	 * @param set The OlapSet.
	 * @param tupleIndex The index of the OlapTuple to use from the set.
	 * @return The MemberList.
	 */
	public static MemberList extractMembers(OlapSet set, int tupleIndex) {
		return extractMembers(set, tupleIndex, false);
	}
	
	public static MemberList extractMembers(SetSelection setSelection, Connection conn) throws DataSourceException {
		return extractMembers(setSelection.resolveSet(conn), 0);
	}
	
	/**
	 * Returns the first match in list order, or null. Every object in the list must have a
	 * non-null ID.
	 */
	private static OlapObject findObjectByID(List objects, String id) {
		for (int i=0; i<objects.size(); i++) {
			OlapObject o = (OlapObject)objects.get(i);
			if (o.getID().equals(id)) {
				return o;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first match in list order, or null. Every object in the list must have a
	 * non-null name.
	 */
	private static OlapObject findObjectByName(List objects, String name) {
		for (int i=0; i<objects.size(); i++) {
			OlapObject o = (OlapObject)objects.get(i);
			if (o.getName().equals(name)) {
				return o;
			}
		}
		
		return null;
	}
	
	/**
	 * Find an OlapCube in an OlapSchema by Unique Name.
	 * 
	 * @param schema The OlapSchema.
	 * @param cubeUniqueName The unique name of the cube to find.
	 * @return The OlapCube.
	 */
	public static OlapCube findCubeByName(OlapSchema schema, String cubeUniqueName) {

		return (OlapCube)findObjectByName(schema.getCubes(), cubeUniqueName);
	}
	
	
	/**
	 * Find a dimension by ID.
	 * 
	 * @param cube The OlapCube.
	 * @param dimID The ID of the dimension to find.
	 * @return The OlapDimension.
	 */
	public static OlapDimension findDimensionByID(OlapCube cube, String dimID) {
		List dims = new ArrayList();
		dims.addAll(cube.getDimensions());
		// The measure dimension goes last, so a regular dimension with the same ID is found first.
		dims.add(cube.getMeasureDimension());
		return (OlapDimension)findObjectByID(dims, dimID);
	}
	
	/**
	 * Find a dimension by uniqueName.
	 * 
	 * @param cube The OlapCube.
	 * @param dimUniqueName The unique name of the dimension in the cube.
	 * @return The OlapDimension, or null if not found.
	 */
	public static OlapDimension findDimensionByName(OlapCube cube, String dimUniqueName) {
		List dims = new ArrayList();
		dims.addAll(cube.getDimensions());
		// The measure dimension goes last, so a regular dimension with the same name is found
		// first.
		dims.add(cube.getMeasureDimension());
		return (OlapDimension)findObjectByName(dims, dimUniqueName);
	}
	
	/**
	 * Find a hierarchy by ID from an OlapCube.
	 * 
	 * @param cube The OlapCube.
	 * @param hierID the hierarchy ID of the hierarchy to find.
	 * @return The OlapHierarchy.
	 */
	public static OlapHierarchy findHierarchyByID(OlapCube cube, String hierID) {
		for (int i=0; i<cube.getDimensions().size(); i++) {
			OlapHierarchy hier = findHierarchyByID((OlapDimension)cube.getDimensions().get(i), hierID);
			if (hier != null) return hier;
		}
		
		// Of the measure dimension, only the default hierarchy is checked, and only after every
		// regular dimension.
		if (cube.getMeasureDimension().getDefaultHierarchy().getID().equals(hierID)) {
			return cube.getMeasureDimension().getDefaultHierarchy();
		}

		return null;
	}
	
	/**
	 * Find a hierarchy by ID from an OlapDimension.
	 * 
	 * @param dimension The OlapDimension.
	 * @param hierID The hierarchy ID of the hierarchy to find.
	 * @return The OlapHierarchy.
	 */
	public static OlapHierarchy findHierarchyByID(OlapDimension dimension, String hierID) {
		return (OlapHierarchy)findObjectByID(dimension.getHierarchies(), hierID);
	}
	
	/**
	 * Find a hierarchy by ID from an OlapSchema.
	 * 
	 * @param schema The OlapSchema.
	 * @param hierID The hierarchy ID of the hierarchy to find.
	 * @return The OlapHierarchy.
	 */
	public static OlapHierarchy findHierarchyByID(OlapSchema schema, String hierID) {
		// The first cube in schema order that holds the ID wins.
		for (int i=0; i<schema.getCubes().size(); i++) {
			OlapHierarchy hier = findHierarchyByID((OlapCube)schema.getCubes().get(i), hierID);
			if (hier != null) return hier;
		}

		return null;
	}
	
	/**
	 * Find a hierarchy by uniqueName from an OlapCube.
	 * 
	 * @param cube The OlapCube.
	 * @param hierUniqueName The unique name of the hierarchy to find.
	 * @return The OlapHierarchy, or null if not found.
	 */
	public static OlapHierarchy findHierarchyByName(OlapCube cube, String hierUniqueName) {
		List hiers = new ArrayList();
		for (int i=0; i<cube.getDimensions().size(); i++) {
			hiers.addAll(((OlapDimension)cube.getDimensions().get(i)).getHierarchies());
		}
		hiers.add(cube.getMeasureDimension().getDefaultHierarchy());
		return (OlapHierarchy)findObjectByName(hiers, hierUniqueName);
	}
	

	/**
	 * Find a hierarchy by uniqueName from an OlapDimension.
	 * 
	 * @param dimension The OlapDimension.
	 * @param hierUniqueName The unique name of the hierarchy to find.
	 * @return The OlapHierarchy.
	 */
	public static OlapHierarchy findHierarchyByName(OlapDimension dimension, String hierUniqueName) {
		return (OlapHierarchy)findObjectByName(dimension.getHierarchies(), hierUniqueName);
	}
	
	/**
	 * Find a level by ID from an OlapHierarchy.
	 * 
	 * @param hierarchy The OlapHierarchy.
	 * @param levelID The level ID of the OlapLevel to find.
	 * @return The OlapLevel.
	 */
	public static OlapLevel findLevelByID(OlapHierarchy hierarchy, String levelID) {
		return (OlapLevel)findObjectByID(hierarchy.getLevels(), levelID);
	}
	
	/**
	 * Find a level by uniqueName from an OlapHierarchy.
	 * 
	 * @param hierarchy The OlapHierarchy.
	 * @param levelUniqueName The UniqueName of the OlapLevel to find.
	 * @return The OlapLevel, or null if not found.
	 */
	public static OlapLevel findLevelByName(OlapHierarchy hierarchy, String levelUniqueName) {
		return (OlapLevel)findObjectByName(hierarchy.getLevels(), levelUniqueName);
	}
	
	/**
	 * Find a measure by uniqueName from an OlapCube.
	 * 
	 * @param cube The OlapCube.
	 * @param measureUniqueName The measure uniqueName of the measure to find.
	 * @return The OlapMeasure.
	 */
	public static OlapMeasure findMeasureByName(OlapCube cube, String measureUniqueName) {
		return (OlapMeasure)findObjectByName(cube.getMeasures(), measureUniqueName);
	}
	
	/**
	 * Get the children members of an OlapMember.
	 * 
	 * @param parentMember The OlapMember whose children to retrieve.
	 * @param connection The Connection to use.
	 * @return The MemberList.
	 */
	public static MemberList getChildrenMembers(OlapMember parentMember, Connection connection) throws DataSourceException {
		return getMembers(parentMember, 2, connection);
	}
	
	
	/**
	 * Get the level index of a member in this hierarchy.
	 * 
	 * @param member The OlapMember.
	 * @return The level index of the specified member.
	 */
	public static int getLevelIndex(OlapMember member) {
		// Returns -1 when the member's level is not in its hierarchy's level list.
		return member.getLevel().getHierarchy().getLevels().indexOf(member.getLevel());
	}
	
	/**
	 * Get a subset of members.
	 * 
	 * @param querySubsetType The subset of members to return.
	 * @return The MemberList, or null if there are no members.
	 */
	public static MemberList getMembers(OlapMember parentMember, int querySubsetType, Connection connection) throws DataSourceException {
		// Returns null when the resolved set has no tuples.
		return extractMembers(new SingleSetSelection(parentMember, querySubsetType).resolveSet(connection));
	}
	
	/**
	 * Retrieve an OlapMember for the specific member UniqueName path.
	 * 
	 * @param memberPathComponents An array of member UniqueName components.
	 * @param connection The Connection to use.
	 * @return The OlapMember.
	 */
	public static OlapMember retrieveMember(String[] memberPathComponents, Connection connection) throws DataSourceException {
		// Example: {"Time", "2004", "Q1"} becomes "[Time].[2004].[Q1]".
		String memberPath = buildMemberPath(memberPathComponents);
		return new StrToMemberSelection(memberPath).resolveMember(connection);
	}
	
	/**
	 * Get a subset of members.
	 * 
	 * @param memberPathComponents An array of member UniqueName components.
	 * @param querySubsetType The subset of members to return.
	 * @param connection The Connection to use.
	 * @return The MemberList, or null if there are no members.
	 */
	public static MemberList retrieveMembers(String[] memberPathComponents, int querySubsetType, Connection connection) throws DataSourceException {
		OlapMember parentMember = retrieveMember(memberPathComponents, connection);
		// Returns null when the path resolves to no member.
		if (parentMember != null) {
			return getMembers(parentMember, querySubsetType, connection);
		}
		
		return null;
	}
	
	/**
	 * Each component is wrapped in brackets, and the parts are joined with dots. A null array or
	 * null component throws NullPointerException, and an empty array throws
	 * IllegalArgumentException.
	 */
	private static String buildMemberPath(Object[] components) {
		if (components == null) throw new NullPointerException("member path cannot be null.");
		
		int lastIndex = components.length-1;
		
		if (lastIndex == -1) throw new IllegalArgumentException("member path of 0 length.");
		
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; ; ) {
			sb.append('[');

			Object c = components[i];
			if (c == null) throw new NullPointerException("member path component cannot be null.");

			sb.append(String.valueOf(c));
			sb.append(']');
			
			// Breaking before the dot at the last index keeps a trailing dot out of the path.
			if (i == lastIndex) {
				break;
			}
			
			sb.append('.');
			
			i++;
		}
		
		return sb.toString();
	}
	
	/**
	 * Find a level by ID from an OlapDimension.
	 * 
	 * @param dimension The OlapDimension.
	 * @param levelID The level ID of the OlapLevel to find.
	 * @return The OlapLevel.
	 */
	public static OlapLevel findLevelByID(OlapDimension dimension, String levelID) {
		return (OlapLevel)findObjectByID(collectLevels(dimension), levelID);
	}
	
	/**
	 * Collects the levels of every hierarchy of the dimension, in hierarchy order.
	 */
	private static List collectLevels(OlapDimension dimension) {
		List levels = new ArrayList();
		for (int i=0; i<dimension.getHierarchies().size(); i++) {
			levels.addAll(((OlapHierarchy)dimension.getHierarchies().get(i)).getLevels());
		}
		return levels;
	}
	
	/**
	 * Find a level by uniqueName from an OlapDimension.
	 * 
	 * @param dimension The OlapDimension.
	 * @param levelUniqueName The UniqueName of the OlapLevel to find.
	 * @return The OlapLevel, or null if not found.
	 */
	public static OlapLevel findLevelByName(OlapDimension dimension, String levelUniqueName) {
		return (OlapLevel)findObjectByName(collectLevels(dimension), levelUniqueName);
	}
	
	

}
