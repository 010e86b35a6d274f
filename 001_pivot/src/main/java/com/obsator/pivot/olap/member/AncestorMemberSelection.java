/*
 * Describes the ancestor of a member, located either by an int distance or by a target level. Each
 * constructor sets only one of the two, leaving distance at 0 or level null. Literal members are
 * wrapped in SelfMemberSelection, so the operand is always a selection.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
 * A selection that resolves an ancestor of a given member.
 * 
 */

public final class AncestorMemberSelection extends AbstractMemberSelection
{
    protected MemberSelection memberSelection;
    /**
     * Left at 0 by the two level-based constructors.
     */
    protected int distance;
    /**
     * Null unless one of the level-based constructors was used.
     */
    protected OlapLevel level;



    protected AncestorMemberSelection()
    {
        super();
        EvaluationVersion.startEvaluation();
    }


    public AncestorMemberSelection(MemberSelection memberSelection,
                                   int distance)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.memberSelection = memberSelection;
        this.distance = distance;
    }


    public AncestorMemberSelection(MemberSelection memberSelection,
                                   OlapLevel level)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.memberSelection = memberSelection;
        this.level = level;
    }


    public AncestorMemberSelection(OlapMember member,
                                   int distance)
    {
        this(new SelfMemberSelection(member), distance);
    }


    public AncestorMemberSelection(OlapMember member,
                                   OlapLevel level)
    {
        this(new SelfMemberSelection(member), level);
    }


    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof AncestorMemberSelection))
            return false;
        AncestorMemberSelection selection = (AncestorMemberSelection) obj;
        // The level is compared by reference, not with equals, so two distinct level objects for
        // the same level make the selections unequal. The distance and the operand must also
        // match. For example, distance 1 and distance 2 over the same member are different
        // selections.
        return (memberSelection.equals(selection.memberSelection)
                    && distance == selection.distance
                    && level == selection.level);
    }

    public OlapLevel getLevel()
    {
        return level;
    }

    public int getLevelDistance()
    {
        return distance;
    }

    public MemberSelection getMember()
    {
        return memberSelection;
    }
}
