package com.obsator.pivot.olap.metadata;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The default implementation of {@link OlapList OlapList}.
 * <p>
 * This <code>List</code> implementation is built upon <code>ArrayList</code>,
 * so it is fast for accessing elements by position.
 * The {@link #getID(String) getID()} and {@link #getName(String)
 * getName()} default implementations are slow: they loop through all the 
 * elements to find elements with correct property.</p>
 */
public class DefaultOlapList extends ArrayList implements OlapList {
    /**
     * Creates an empty <code>DefaultOlapList</code>.
     */
    public DefaultOlapList() {
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates an <code>DefaultOlapList</code> with one object in it.
     */
    public DefaultOlapList(OlapObject obj) {
        super(1);
		EvaluationVersion.startEvaluation();
        add(obj);
    }

    /**
     * Creates an <code>DefaultOlapList</code> with all the objects in the 
     * collection given as parameters.
     */
    public DefaultOlapList(Collection col) {
        // The initial capacity matches the collection size. A null collection gives an empty list
        // instead of failing.
        super((col == null ? 1 : col.size()));
		EvaluationVersion.startEvaluation();
        if(col != null) {
            addAll(col);
        }
    }

    /**
     * Linear scan where the first element whose ID equals the argument wins, so later duplicates
     * are never returned. A null argument returns null, and an element with a null ID throws
     * NullPointerException.
     */
    private OlapObject findById(String id) {
        OlapObject obj = null;

        int index = 0;
        int end = size();
        OlapObject next = null;
        boolean found = false;
        while(!found && index < end) {
            // Every element must be an OlapObject, or this cast throws ClassCastException.
            next = (OlapObject) get(index);
            if(next.getID().equals(id)) {
                obj = next;
                found = true;
            }
            index++;
        }

        return obj;
    }

    private OlapObject findByName(String caption) {
        OlapObject obj = null;

        int index = 0;
        int end = size();
        OlapObject next = null;
        boolean found = false;
        while(!found && index < end) {
            next = (OlapObject) get(index);
            // Matches on getName, not getCaption, even though the parameter is called caption.
            if(next.getName().equals(caption)) {
                obj = next;
                found = true;
            }
            index++;
        }

        return obj;
    }

    /**
     * Default implementation to retrieve the element in the list with the 
     * specified ID. All elements in this list are looped until the element
     * with the correct ID is found.
     */
    public OlapObject getID(String id) {
        return findById(id);
    }

    /**
     * Default implementation to retrieve the element in the list with the 
     * specified name. All elements in this list are looped until the element
     * with the correct name is found.
     */
    public OlapObject getName(String caption) {
        return findByName(caption);
    }
}
