/*
 * Ties a level to the hierarchy it belongs to, keeping the concrete OlapHierarchyImpl while
 * exposing it only as OlapHierarchy.
 */
package com.obsator.pivot.olap.metadata.impl;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.table.AbstractTableObject;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;

/**
 * Default <code>com.obsator.pivot.olap.metadata.OlapLevel</code> class.
 */
public class OlapLevelImpl extends AbstractTableObject implements OlapLevel {
    /** Hierarchy the level belongs to. */
    protected OlapHierarchyImpl hierarchy;

    /**
     * Creates a level belonging to the given hierarchy.
     */
    public OlapLevelImpl(String id, String name, String caption,
        String desc, OlapHierarchyImpl hier)
    {
        super(id, name, caption, desc);
		EvaluationVersion.startEvaluation();
        hierarchy = hier;
    }

    /**
     * OlapMemberImpl reaches the level list through this reference to compute its member count and
     * to build its string form, so it must be set before members ask for either.
     */
    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }

    public void setHierarchy(OlapHierarchyImpl h) {
        hierarchy = h;
    }
}
