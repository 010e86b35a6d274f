package com.obsator.pivot.olap.metadata;

/**
 * Class to represent an <i>OLAP</i> Level. A level is associated
 * with an hierarchy. 
 */
public interface OlapLevel extends OlapObject {
    /**
     * Returns the Hierarchy this level belongs to.
     */
    public OlapHierarchy getHierarchy();
}
