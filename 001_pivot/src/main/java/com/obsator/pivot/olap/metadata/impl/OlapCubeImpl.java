/*
 * Holds one cube's metadata. The identifying strings go to AbstractTableObject, while the cube
 * keeps its own dimension, measure and locale lists plus references to its schema and its measure
 * dimension. The three lists are created once in the constructor and never replaced: each list
 * setter empties the existing list and copies the new elements into it, so a list obtained earlier
 * from a getter keeps reflecting the cube's current contents. Getters return these live lists, so
 * changes made through them change the cube.
 */
package com.obsator.pivot.olap.metadata.impl;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.table.AbstractTableObject;
import com.obsator.pivot.olap.metadata.DimensionList;
import com.obsator.pivot.olap.metadata.LocaleList;
import com.obsator.pivot.olap.metadata.MeasureList;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapSchema;

import java.util.Collection;
import java.util.List;

/**
 * Default <code>com.obsator.pivot.olap.metadata.OlapCube</code> class.
 */
public class OlapCubeImpl extends AbstractTableObject implements OlapCube {
    /** List of dimensions. */
    protected DimensionList dimensions;

    /** Measure dimension. */
    protected OlapDimension measureDimension;

    /** List of measures. */
    protected MeasureList measures;

    /** OLAP schema. */
    protected OlapSchema schema;

    /** List of supported locales. */
    protected LocaleList locales;

    /**
     * Creates a cube belonging to the given schema.
     */
    public OlapCubeImpl(String id, String name, String caption,
        String desc, OlapSchema schema)
    {
        super(id, name, caption, desc);
		EvaluationVersion.startEvaluation();
        dimensions = new DimensionList();
        measures = new MeasureList();
        this.schema = schema;
        locales = new LocaleList();
    }

    public DimensionList getDimensions() {
        return dimensions;
    }

    /**
     * Stays null until setMeasureDimension is called, since the constructor does not assign it.
     */
    public OlapDimension getMeasureDimension() {
        return measureDimension;
    }

    public MeasureList getMeasures() {
        return measures;
    }

    public OlapSchema getSchema() {
        return schema;
    }

    public LocaleList getSupportedLocales() {
        return locales;
    }

    public void setDimensions(List d) {
        dimensions.clear();
        dimensions.addAll(d);
    }

    public void setMeasureDimension(OlapDimension d) {
        measureDimension = d;
    }

    public void setMeasures(List m) {
        measures.clear();
        measures.addAll(m);
    }

    public void setSchema(OlapSchema s) {
        schema = s;
    }

    /**
     * The parameter shadows the field, so this.locales is needed to reach the cube's own list
     * rather than the argument.
     */
    public void setSupportedLocales(Collection locales) {
        this.locales.clear();
        this.locales.addAll(locales);
    }
}
