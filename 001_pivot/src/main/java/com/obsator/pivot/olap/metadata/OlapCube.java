package com.obsator.pivot.olap.metadata;

/**
 * Class to represent an <i>OLAP</i> Cube. A cube contains a list of 
 * dimensions and a list of measures.
 */
public interface OlapCube extends OlapObject {
    /**
     * Returns the List of dimensions.
     */
    public DimensionList getDimensions();
    /**
     * Returns the measure dimension of this cube.
     */
    public OlapDimension getMeasureDimension();
    /**
     * Returns the List of measures.
     */
    public MeasureList getMeasures();
    /**
     * Returns the schema this cube belongs to.
     */
    public OlapSchema getSchema();
    /**
     * Returns the supported locales.
     */
    public LocaleList getSupportedLocales();
}
