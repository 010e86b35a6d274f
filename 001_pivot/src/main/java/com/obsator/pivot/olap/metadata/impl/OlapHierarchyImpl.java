/*
 * Holds one hierarchy's metadata: its owning dimension, its ordered level list, the flag for an
 * ALL level and a default member. The level list is created once and refilled in place by
 * setLevels. Its order matters, because OlapMemberImpl treats a member whose level is last in this
 * list as having no children.
 */
package com.obsator.pivot.olap.metadata.impl;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.table.AbstractTableObject;
import com.obsator.pivot.olap.metadata.LevelList;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMember;

import java.util.List;

/**
 * Default <code>com.obsator.pivot.olap.metadata.OlapHierarchy</code> class.
 */
public class OlapHierarchyImpl extends AbstractTableObject
    implements OlapHierarchy
{
    /** Dimension the hierarchy belongs to. */
    protected OlapDimension dimension;

    /** List of levels. */
    protected LevelList levels;

    /** Has all level. */
    protected boolean hasAll;

    /** Default member. */
    protected OlapMemberImpl defaultMember;

    /**
     * Creates a hierarchy belonging to the given dimension.
     */
    public OlapHierarchyImpl(String id, String name, String caption,
        String desc, OlapDimensionImpl dim, boolean hasAll)
    {
        super(id, name, caption, desc);
		EvaluationVersion.startEvaluation();
        dimension = dim;
        this.hasAll = hasAll;
        levels = new LevelList();
    }

    /**
     * Null until setDefaultMember is called; unlike OlapDimensionImpl, there is no fallback to a
     * first element.
     */
    public OlapMember getDefaultMember() {
        return defaultMember;
    }

    public OlapDimension getDimension() {
        return dimension;
    }

    public LevelList getLevels() {
        return levels;
    }

    public boolean hasAll() {
        return hasAll;
    }

    /**
     * Takes the concrete OlapMemberImpl because that is the field's type, while the getter hands
     * it out only as OlapMember.
     */
    public void setDefaultMember(OlapMemberImpl member) {
        defaultMember = member;
    }

    public void setDimension(OlapDimension dimension) {
        this.dimension = dimension;
    }

    public void setHasAll(boolean hasAll) {
        this.hasAll = hasAll;
    }

    public void setLevels(List l) {
        levels.clear();
        levels.addAll(l);
    }
}
