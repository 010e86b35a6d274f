/*
 * Describes a test of whether one member lies under another, kept as an unevaluated pair of member
 * selections. Either operand may be a literal member or any other member selection. A connection
 * produces the Boolean only when resolveLogical runs, through the dispatch in the base class.
 */
package com.obsator.pivot.olap.logical;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.member.MemberSelection;
import com.obsator.pivot.olap.member.SelfMemberSelection;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
 * Selection that returns true or false based on whether one member
 * is a member of a given OlapMember (i.e., "Time.2004.Q4"
 * is a member of "Time.2004").
 * 
 * 
 */

public final class IsMemberSelection extends AbstractLogicalSelection
{
    /**
     * The first and second operands are not interchangeable: equals matches them position by
     * position, so reversing them gives an unequal selection.
     */
    protected MemberSelection member1;
    protected MemberSelection member2;

    protected IsMemberSelection()
    {
        EvaluationVersion.startEvaluation();
    }

    public IsMemberSelection(MemberSelection member1, MemberSelection member2)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.member1 = member1;
        this.member2 = member2;
    }


    public IsMemberSelection(OlapMember member1, OlapMember member2)
    {
        // Literal members are wrapped in SelfMemberSelection, so this constructor and the
        // selection-based one store identical operand types.
        this(new SelfMemberSelection(member1), new SelfMemberSelection(member2));
    }


    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if ((o == null) || !(o instanceof IsMemberSelection))
            return false;
        IsMemberSelection selection = (IsMemberSelection) o;
        // Each operand's own equals decides equality, so the comparison follows whatever identity
        // rule each operand type uses, such as ID matching for SelfMemberSelection.
        return ((member1.equals(selection.member1)) &&
                (member2.equals(selection.member2)));
    }

    public MemberSelection getMember1()
    {
        return member1;
    }

    public MemberSelection getMember2()
    {
        return member2;
    }
}
