package com.obsator.pivot.olap.metadata;

import com.obsator.pivot.olap.set.SetSelection;

/**
 * Interface defining a selectable <code>OlapObject</code>, associated to a 
 * {@link SetSelection SetSelection}.
 */
interface SelectableOlapObject extends OlapObject {
    /**
     * Returns the selection of this <i>Metadata</i> object.
     */
    SetSelection getSelection();
    /**
     * Returns the cube.
     */
    OlapCube getCube();
}
