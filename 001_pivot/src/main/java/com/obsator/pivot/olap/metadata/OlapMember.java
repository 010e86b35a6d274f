package com.obsator.pivot.olap.metadata;

/**
 * Class to represent an <i>OLAP</i> Member. A member is associated
 * with a level.
 */
public interface OlapMember extends OlapObject {
    /**
     * Returns the level the member belongs to.
     */
    public OlapLevel getLevel();
    /**
     * Returns the number of children members.
     */
    public int getMemberCount();
}
