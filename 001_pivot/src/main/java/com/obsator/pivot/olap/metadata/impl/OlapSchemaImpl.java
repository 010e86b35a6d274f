/*
 * Holds a schema's cube and dimension lists; the identifying strings go to AbstractTableObject,
 * with no description passed. Both lists are created once in the constructor and never replaced.
 * setCubes and setDimensions empty the existing list and copy in the new elements, so lists
 * returned earlier by the getters keep showing the current contents.
 */
package com.obsator.pivot.olap.metadata.impl;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.table.AbstractTableObject;
import com.obsator.pivot.olap.metadata.CubeList;
import com.obsator.pivot.olap.metadata.DimensionList;
import com.obsator.pivot.olap.metadata.OlapSchema;

import java.util.List;

/**
 * Default <code>com.obsator.pivot.olap.metadata.OlapSchema</code> class.
 */
public class OlapSchemaImpl extends AbstractTableObject
    implements OlapSchema
{
    /** List of dimensions. */
    protected DimensionList dimensions;

    /** List of cubes. */
    protected CubeList cubes;

    /**
     * Creates a schema.
     */
    public OlapSchemaImpl(String id, String name, String caption) {
        super(id, name, caption);
		EvaluationVersion.startEvaluation();
        dimensions = new DimensionList();
        cubes = new CubeList();
    }

    public CubeList getCubes() {
        return cubes;
    }

    public DimensionList getDimensions() {
        return dimensions;
    }

    public void setCubes(List c) {
        cubes.clear();
        cubes.addAll(c);
    }

    public void setDimensions(List d) {
        dimensions.clear();
        dimensions.addAll(d);
    }
}
