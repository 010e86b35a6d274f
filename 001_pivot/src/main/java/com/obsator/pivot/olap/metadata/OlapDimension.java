package com.obsator.pivot.olap.metadata;

/**
 * Class to represent an <i>OLAP</i> Dimension. A dimension is associated
 * with a cube. It contains a list of hierarchies.
 */
public interface OlapDimension extends OlapObject {
    /**
     * Returns the hierarchy representing this dimension by default.
     */
    public OlapHierarchy getDefaultHierarchy();
    /**
     * Returns the List of hierarchies.
     */
    public HierarchyList getHierarchies();
    /**
     * Returns <code>true</code> if it is a measure dimension,
     * <code>false</code> otherwise
     */
    public boolean isMeasureDimension();
}
