/*
 * Holds the parts of one query, all set at construction and read back through getters: optional
 * WITH set selections, the axis selections, the cube and a WHERE tuple selection. The public
 * constructor delegates to the private one with no extra sets. Set selections are wrapped in a
 * SetSelectionList only when given, while axis selections are always wrapped in an AxisList.
 */
package com.obsator.pivot.olap.query;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.AxisList;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.set.SetSelectionList;
import com.obsator.pivot.olap.tuple.TupleSelection;

import java.util.List;

public final class DefaultQuerySelection extends AbstractQuerySelection
{
    protected SetSelectionList withSetSelections;
    protected AxisList axisSetSelections;
    protected OlapCube cube;
    protected TupleSelection where;
    private List extraSets;

    /**
     * Leaves every field null, so each getter returns null.
     */
    protected DefaultQuerySelection()
    {
        EvaluationVersion.startEvaluation();
    }

    /**
     * Constructor for DefaultQuerySelection
     */
    public DefaultQuerySelection(List setSelections, List axisSelections,
        OlapCube cube, TupleSelection selection)
    {
        this(setSelections, axisSelections, cube, selection, null);
    }

    private DefaultQuerySelection(List setSelections, List axisSelections,
        OlapCube cube, TupleSelection where, List extraSets)
    {
        EvaluationVersion.startEvaluation();
        // A null list leaves withSetSelections null, so getWithSet then returns null rather than
        // an empty list.
        if (setSelections != null)
            this.withSetSelections = new SetSelectionList(setSelections);
        // Unlike the set selections, the axis list is wrapped without a null check.
        this.axisSetSelections = new AxisList(axisSelections);
        this.cube = cube;
        this.where = where;
        this.extraSets = extraSets;
    }

    public AxisList getAxisSetSelections()
    {
        return axisSetSelections;
    }

    /**
     * Returns the extraSets.
     * 
     * @return Returns a List
     */
    private List getExtraSets()
    {
        return extraSets;
    }

    public OlapCube getCube()
    {
        return cube;
    }

    public TupleSelection getWhereSelection()
    {
        return where;
    }

    public SetSelectionList getWithSet()
    {
        return withSetSelections;
    }
}
