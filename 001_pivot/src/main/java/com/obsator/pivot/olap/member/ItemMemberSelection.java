/*
 * Selects a member out of a tuple selection by position. It only records the tuple and the index,
 * and the member is found when a connection resolves the selection.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.tuple.TupleSelection;

/**
 * A selection that resolves member by position.
 * 
 */

public final class ItemMemberSelection extends AbstractMemberSelection
{
    protected TupleSelection tuple;
    /**
     * Position within the tuple. No range check is made here.
     */
    protected int index;

    protected ItemMemberSelection()
    {
        super();
        EvaluationVersion.startEvaluation();
    }

    public ItemMemberSelection(TupleSelection tuple, int index)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.tuple = tuple;
        this.index = index;
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof ItemMemberSelection))
            return false;
        ItemMemberSelection selection = (ItemMemberSelection) obj;
        // Equal only for the same position in an equal tuple. For example, index 0 and index 1 of
        // one tuple are distinct selections.
        return (tuple.equals(selection.tuple) && index == selection.index);
    }

    public int getIndex()
    {
        return index;
    }

    public TupleSelection getTuple()
    {
        return tuple;
    }
}
