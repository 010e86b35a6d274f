/*
 * Holds one dimension's metadata: its hierarchy list, an optional explicit default hierarchy and
 * the measure-dimension flag. The hierarchy list is created once and refilled in place by
 * setHierarchies. When no default has been set, getDefaultHierarchy falls back to the list's first
 * element.
 */
package com.obsator.pivot.olap.metadata.impl;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.table.AbstractTableObject;
import com.obsator.pivot.olap.metadata.HierarchyList;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;

import java.util.List;

/**
 * Default <code>com.obsator.pivot.olap.metadata.OlapDimension</code> class.
 */
public class OlapDimensionImpl extends AbstractTableObject
    implements OlapDimension
{
    /** List of hierarchies. */
    protected HierarchyList hierarchies;

    /** Default hierarchy. */
    protected OlapHierarchy defaultHierarchy;

    /** Is a measure dimension. */
    protected boolean isMeasureDimension;

    /**
     * Creates a dimension.
     */
    public OlapDimensionImpl(String id, String name, String caption,
        String desc, boolean isMeasureDimension)
    {
        super(id, name, caption, desc);
		EvaluationVersion.startEvaluation();
        hierarchies = new HierarchyList();
        this.isMeasureDimension = isMeasureDimension;
    }

    /**
     * With no default set, the first hierarchy is chosen and cached. For hierarchies [A, B] this
     * returns A, and it keeps returning A even after setHierarchies([B]), until
     * setDefaultHierarchy is called. An empty list yields null without caching, so a later call
     * after hierarchies are added still picks the first one.
     */
    public OlapHierarchy getDefaultHierarchy() {
        if(defaultHierarchy == null && hierarchies.size() > 0) {
            defaultHierarchy = (OlapHierarchy) hierarchies.get(0);
        }
        return defaultHierarchy;
    }

    public HierarchyList getHierarchies() {
        return hierarchies;
    }

    public boolean isMeasureDimension() {
        return isMeasureDimension;
    }

    public void setDefaultHierarchy(OlapHierarchy h) {
        defaultHierarchy = h;
    }

    public void setHierarchies(List h) {
        hierarchies.clear();
        hierarchies.addAll(h);
    }

    public void setMeasureDimension(boolean b) {
        isMeasureDimension = b;
    }

    public String toString() {
        return name + ":" + hierarchies.toString();
    }
}
