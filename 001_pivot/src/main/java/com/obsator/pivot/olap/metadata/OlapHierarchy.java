package com.obsator.pivot.olap.metadata;

/**
 * Class to represent an <i>OLAP</i> Hierarchy. A Hierarchy is associated
 * with a dimension. It contains a list of levels.
 */
public interface OlapHierarchy extends OlapObject {
    /**
     * Returns the default member for this hierarchy.
     */
    public OlapMember getDefaultMember();
    /**
     * Returns the dimension this hierarchy belongs to.
     */
    public OlapDimension getDimension();
    /**
     * Returns the List of levels.
     */
    public LevelList getLevels();
    /**
     * Returns <code>true</code> if the hierarchy has ALL level, 
     * <code>false</code> otherwise.
     */
    public boolean hasAll();
}
