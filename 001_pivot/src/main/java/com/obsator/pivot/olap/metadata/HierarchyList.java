package com.obsator.pivot.olap.metadata;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Collection;

/**
 * A List optimized to store {@link OlapHierarchy OlapHierarchies}.
 */
public class HierarchyList extends DefaultOlapList {
    /**
     * Creates an empty <code>HierarchyList</code>.
     */
    public HierarchyList() {
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>HierarchyList</code> with the specified hierarchy as its 
     * only element.
     */
    public HierarchyList(OlapHierarchy h) {
        super(h);
		// The superclass constructor has already called startEvaluation, so this is the second
		// call for the same object.
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>HierarchyList</code> with the content of specified
     * collection.
     */
    public HierarchyList(Collection col) {
        super(col);
		EvaluationVersion.startEvaluation();
    }

    /**
     * Returns the <code>OlapHierarchy</code> at the specified position in 
     * this list.
     */
    public OlapHierarchy getHierarchy(int index) {
        // Elements are stored untyped, so a non-hierarchy element makes this cast throw
        // ClassCastException.
        return (OlapHierarchy) get(index);
    }

    /**
     * Returns the hierarchy with the specified ID.
     */
    public OlapHierarchy getHierarchyByID(String id) {
        // Returns null when no hierarchy has this ID. If several share it, the first in list order
        // is returned.
        return (OlapHierarchy) getID(id);
    }

    /**
     * Returns the hierarchy with the specified name.
     */
    public OlapHierarchy getHierarchyByName(String name) {
        // Returns null when no hierarchy has this name.
        return (OlapHierarchy) getName(name);
    }
}
