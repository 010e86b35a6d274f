package com.obsator.pivot.olap.metadata;

/**
 * Interface to be implemented by all <i>Metadata</i> objects which contains
 * objects representing their values.
 */
interface TypedOlapObject extends OlapObject {
    /**
     * Returns the class of the object represinting the value of this element.
     */
    Class getValueClass();
}
