package com.obsator.pivot.olap.metadata;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Collection;

/**
 * A List optimized to store {@link OlapDimension OlapDimensions}.
 */
public class DimensionList extends DefaultOlapList {
    /**
     * Creates an empty <code>DimensionList</code>.
     */
    public DimensionList() {
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>DimensionList</code> with the specified dimension as its 
     * only element.
     */
    public DimensionList(OlapDimension dim) {
        super(dim);
		// The superclass constructor has already called startEvaluation, so this is the second
		// call for the same object.
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>DimensionList</code> with the content of specified
     * collection.
     */
    public DimensionList(Collection col) {
        super(col);
		EvaluationVersion.startEvaluation();
    }

    /**
     * Returns the <code>OlapDimension</code> at the specified position in this 
     * list.
     */
    public OlapDimension getDimension(int index) {
        // Elements are stored untyped, so a non-dimension element makes this cast throw
        // ClassCastException.
        return (OlapDimension) get(index);
    }

    /**
     * Returns the dimension with the specified ID.
     */
    public OlapDimension getDimensionByID(String id) {
        // Returns null when no dimension has this ID. If several share it, the first in list order
        // is returned.
        return (OlapDimension) getID(id);
    }

    /**
     * Returns the dimension with the specified name.
     */
    public OlapDimension getDimensionByName(String name) {
        // Returns null when no dimension has this name.
        return (OlapDimension) getName(name);
    }
}
