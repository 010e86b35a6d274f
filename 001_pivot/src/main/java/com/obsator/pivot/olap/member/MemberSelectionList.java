/*
 * Raw ArrayList that holds member selections. Its constructors take one member, one selection or a
 * collection to copy, and getMember casts each element as it is read.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMember;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Maintains a list of MemberSelection instances.
 * 
 */

public class MemberSelectionList extends ArrayList
{
    public MemberSelectionList()
    {
        super();
    }

    public MemberSelectionList(OlapMember member)
    {
        this(new SelfMemberSelection(member));
    }

    public MemberSelectionList(MemberSelection selection)
    {
        super(1);
        EvaluationVersion.startEvaluation();
        add(selection);
    }

    public MemberSelectionList(Collection coll)
    {
        // A null collection gives an empty list with capacity 1 instead of throwing. Otherwise the
        // capacity matches the size of the source collection.
        super((coll == null) ? 1 : coll.size());
        EvaluationVersion.startEvaluation();
        if (coll != null)
            addAll(coll);
    }

    public MemberSelection getMember(int index)
    {
        return (MemberSelection) get(index);
    }
}
