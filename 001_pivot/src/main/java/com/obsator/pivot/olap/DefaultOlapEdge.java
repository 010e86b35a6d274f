/*
 * Holds one entry of an OLAP axis: a required member, an optional measure, an integer type and an
 * optional display name. The member, measure and type are fixed once built. Only the name can
 * change, and toString shows it in place of the member caption when it is set.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;

public class DefaultOlapEdge implements OlapEdge
{
    protected OlapMeasure measure;
    protected OlapMember member;
    protected int type;
    protected String name;

    public DefaultOlapEdge(OlapMember m)
    {
        this(m, null, 0);
    }

    public DefaultOlapEdge(OlapMember m, OlapMeasure measure)
    {
        this(m, measure, 0);

    }

    /**
     * Rejects a null member. It also rejects a measure argument when the member is itself a
     * measure, so an edge carries at most one measure.
     */
    public DefaultOlapEdge(OlapMember m, OlapMeasure measure, int type)
    {
        EvaluationVersion.startEvaluation();

        if (m == null)
            throw new IllegalArgumentException("member cannot be null.");

        if (m instanceof OlapMeasure && measure != null)
            throw new IllegalArgumentException("cannot have two measures.");

        this.member = m;
        this.measure = measure;
        this.type = type;
    }

    public OlapMeasure getMeasure() {
        return measure;
    }

    public OlapMember getMember() {
        return member;
    }

    public String getName() {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toString() {
        return (name == null) ? member.getCaption() : name;
    }
}
