package com.obsator.pivot.olap.metadata;

/**
 * An interface defining the different properties implemented by all 
 * <i>Metadata</i> elements:
 * <ul>
 * <li>ID: an <code>String</code> representing the name of the element on the
 *         OLAP Server.</li>
 * <li>Name: an <code>String</code> representing the name of the element.</li>
 * <li>Caption: an <code>String</code> representing the caption of the element
 *         supposed to be used when displayed to the user.</li>
 * <li>Description: an <code>String</code> representing the description of the
 *         element.</li>
 * </ul> 
 */
public interface OlapObject {
    /**
     * Returns the caption.
     */
    public String getCaption();
    /**
     * Returns the description.
     */
    public String getDescription();
    /**
     * Returns the ID.
     */
    public String getID();
    /**
     * Returns the name.
     */
    public String getName();
}
