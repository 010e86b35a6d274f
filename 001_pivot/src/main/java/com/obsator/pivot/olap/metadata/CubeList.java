package com.obsator.pivot.olap.metadata;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Collection;

/**
 * A List optimized to store {@link OlapCube OlapCubes}.
 */
public class CubeList extends DefaultOlapList {
    /**
     * Creates an empty <code>CubeList</code>.
     */
    public CubeList() {
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>CubeList</code> with the specified cube as its only 
     * element.
     */
    public CubeList(OlapCube cube) {
        super(cube);
		// Runs after the DefaultOlapList constructor, which has already called startEvaluation
		// once, so each construction with a cube calls it twice.
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>CubeList</code> with the content of specified collection.
     */
    public CubeList(Collection col) {
        super(col);
		EvaluationVersion.startEvaluation();
    }

    /**
     * Returns the <code>OlapCube</code> at the specified position in this 
     * list.
     */
    public OlapCube getCube(int index) {
        // Elements are stored untyped, so a non-cube element added through the raw List methods
        // makes this cast throw ClassCastException.
        return (OlapCube) get(index);
    }

    /**
     * Returns the cube with the specified ID.
     */
    public OlapCube getCubeByID(String id) {
        // Returns null when no cube has this ID.
        return (OlapCube) getID(id);
    }

    /**
     * Returns the cube with the specified name.
     */
    public OlapCube getCubeByName(String name) {
        return (OlapCube) getName(name);
    }
}
