/*
 * Describes the parent of another member selection. That selection may itself be any member
 * selection, so nesting builds grandparents and further ancestors. Literal members are first
 * wrapped in SelfMemberSelection.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
 * A selection that resolves parent based on parent-child order.
 * 
 */

public final class ParentMemberSelection extends AbstractMemberSelection
{
    protected MemberSelection memberSelection;



    protected ParentMemberSelection()
    {
        super();
        EvaluationVersion.startEvaluation();
    }


    public ParentMemberSelection(MemberSelection memberSelection)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.memberSelection = memberSelection;
    }


    public ParentMemberSelection(OlapMember member)
    {
        // Wrapping the member lets this selection be compared with one built from an equivalent
        // SelfMemberSelection.
        this(new SelfMemberSelection(member));
    }


    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof ParentMemberSelection))
            return false;
        ParentMemberSelection selection = (ParentMemberSelection) obj;
        // Equal when the wrapped selections are equal. The parent of a literal member therefore
        // compares by that member's ID, through SelfMemberSelection.
        return (memberSelection.equals(selection.memberSelection));
    }

    public MemberSelection getMember()
    {
        return memberSelection;
    }
}
