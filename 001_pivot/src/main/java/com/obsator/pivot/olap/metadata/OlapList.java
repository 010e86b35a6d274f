package com.obsator.pivot.olap.metadata;

import java.util.List;

/**
 * Interface defining a List used to store a specific collection of 
 * <i>Metadata</i> elements, like, for example, {@link OlapCube OlapCubes},
 * {@link OlapDimension OlapDimensions}...
 * <p>
 * This interface defines methods to retrieve elements of the list given an
 * id or a name.</p>
 * @see DefaultOlapList
 */
public interface OlapList extends List {
    /**
     * Returns the element of the list which has the specified ID. If no 
     * object in the list has this id, <code>null</code> is returned.
     */
    public OlapObject getID(String id);
    /**
     * Returns the element of the list which has the specified name. If no 
     * object in the list has this name, <code>null</code> is returned.
     */
    public OlapObject getName(String caption);
}
