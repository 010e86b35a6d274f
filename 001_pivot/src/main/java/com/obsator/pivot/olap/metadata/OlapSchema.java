package com.obsator.pivot.olap.metadata;

/**
 * Class to represent an <i>OLAP</i> Schema. A schema is contains a list of 
 * cubes and dimensions.
 */
public interface OlapSchema extends OlapObject {
    /**
     * Returns the cubes belonging to this schema.
     */
    public CubeList getCubes();
    /**
     * Returns the dimensions belonging to this schema.
     */
    public DimensionList getDimensions();
}
