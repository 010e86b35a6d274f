/*
 * Describes a test of whether one member is an ancestor of another, without evaluating it. Both
 * operands are kept as member selections, so each can be a literal member or a nested selection.
 * The answer is produced only when a connection resolves the selection through the inherited
 * resolveLogical.
 */
package com.obsator.pivot.olap.logical;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.member.MemberSelection;
import com.obsator.pivot.olap.member.SelfMemberSelection;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
 * Selection that returns true or false based on whether one OlapMember
 * is an ancestor of another.
 * 
 * 
 */

public final class IsAncestorSelection extends AbstractLogicalSelection
{
    /**
     * Operand order is significant: equality pairs member1 with member1 and member2 with member2,
     * so swapping the two operands gives a different selection.
     */
    protected MemberSelection member1;
    protected MemberSelection member2;

    protected IsAncestorSelection()
    {
        EvaluationVersion.startEvaluation();
    }

    public IsAncestorSelection(MemberSelection member1, MemberSelection member2)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.member1 = member1;
        this.member2 = member2;
    }


    public IsAncestorSelection(OlapMember member1, OlapMember member2)
    {
        // Wraps literal members, so both public constructors store the same operand type.
        this(new SelfMemberSelection(member1), new SelfMemberSelection(member2));
    }


    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if ((o == null) || !(o instanceof IsAncestorSelection))
            return false;
        IsAncestorSelection selection = (IsAncestorSelection) o;
        // Equality is structural over the two operands in order. Two separately built selections
        // over equal operands therefore compare equal.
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
