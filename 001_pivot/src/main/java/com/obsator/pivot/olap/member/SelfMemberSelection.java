/*
 * Wraps an already known OlapMember as a selection, so it can be used wherever a member selection
 * is expected. The member-taking constructors of the other selections rely on this wrapper.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
 * Selection that represents a OlapMember
 * 
 */

public final class SelfMemberSelection extends AbstractMemberSelection
{
    protected OlapMember member;

    protected SelfMemberSelection()
    {
        super();
        EvaluationVersion.startEvaluation();
    }

    public SelfMemberSelection(OlapMember member)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.member = member;
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if ((o == null) || !(o instanceof SelfMemberSelection))
            return false;
        SelfMemberSelection selection = (SelfMemberSelection) o;
        // Compares by member ID, not by object identity. For example, two lookups that each return
        // a fresh member object with the same ID give equal selections.
        return member.getID().equals(selection.member.getID());
    }

    public OlapMember getMember()
    {
        return member;
    }
}
