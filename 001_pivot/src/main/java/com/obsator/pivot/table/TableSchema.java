/*
 * Schema root holding a dimension list and a cube list; the add, create and remove calls keep each
 * cube's back-reference to its schema in step.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.CubeList;
import com.obsator.pivot.olap.metadata.DimensionList;
import com.obsator.pivot.olap.metadata.OlapSchema;

public class TableSchema extends AbstractTableObject implements OlapSchema {
    protected DimensionList dimensions;
    protected CubeList cubes;

    /**
     * Starts with empty lists that SchemaConverter fills while copying another schema.
     */
    TableSchema(OlapSchema other) {
        super(other);
        cubes = new CubeList();
        dimensions = new DimensionList();
    }

    public TableSchema(String name) {
        super(name, null, null);
        EvaluationVersion.startEvaluation();
        dimensions = new DimensionList();
        cubes = new CubeList();
    }

    /**
     * A cube already in the list is not added a second time, but its schema is still set to this
     * one.
     */
    public void addCube(TableCube cube) {
        if (!cubes.contains(cube)) {
            cubes.add(cube);
        }
        cube.setSchema(this);
    }

    public void addDimension(TableDimension dim) {
        if (!dimensions.contains(dim)) {
            dimensions.add(dim);
        }
    }

    public TableCube createCube(String name) {
        TableCube cube = new TableCube(name);
        addCube(cube);
        return cube;
    }

    public TableDimension createDimension(String name) {
        TableDimension dim = new TableDimension(name);
        addDimension(dim);
        return dim;
    }

    public CubeList getCubes() {
        return cubes;
    }

    public DimensionList getDimensions() {
        return dimensions;
    }

    /**
     * Clears the cube's schema even when the cube was not in this schema's list.
     */
    public void removeCube(TableCube cube) {
        cubes.remove(cube);
        cube.setSchema((TableSchema) null);
    }

    public void removeDimension(TableDimension dim) {
        dimensions.remove(dim);
    }
}
