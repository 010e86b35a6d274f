/*
 * Represents a measure as a member of a level that also carries the Java class of its values and
 * its OLE DB type.
 */
package com.obsator.pivot.olap.metadata.impl;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapType;

/**
 * Default <code>com.obsator.pivot.olap.metadata.OlapMeasure</code> class.
 */
public class OlapMeasureImpl extends OlapMemberImpl implements OlapMeasure {
    protected Class dataType;

    /** Data type. */
    protected OlapType type;

    /**
     * Creates a measure belonging to the given level.
     */
    public OlapMeasureImpl(String id, String name, String caption,
        String desc, Class dataType, OlapType type, OlapLevelImpl l)
    {
        super(id, name, caption, desc, l);
		EvaluationVersion.startEvaluation();
        this.dataType = dataType;
        this.type = type;
    }

    /**
     * Returns the OlapType. setDataType sets this value, while setJavaDataType sets the Java class
     * returned by getJavaDataType.
     */
    public OlapType getDataType() {
        return type;
    }

    public Class getJavaDataType() {
        return dataType;
    }

    /**
     * Overrides the level-based computation, so a measure always reports zero children.
     */
    public int getMemberCount() {
        return 0;
    }

    public void setDataType(OlapType type) {
        this.type = type;
    }

    public void setJavaDataType(Class dataType) {
        this.dataType = dataType;
    }
}
