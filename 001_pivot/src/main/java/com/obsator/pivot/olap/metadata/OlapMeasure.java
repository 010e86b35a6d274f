package com.obsator.pivot.olap.metadata;

/**
 * Class to represent an <i>OLAP</i> Measure.
 */
public interface OlapMeasure extends OlapMember {
    /**
     * Returns the data type of this measure.
     */
    public OlapType getDataType();
    /**
     * Returns the java datatype of this measure
     */
    public Class getJavaDataType();
}
