/*
 * Refers to a member by a name string alone. The name is kept exactly as given, and the member is
 * looked up only when a connection resolves the selection.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.bootstrap.EvaluationVersion;

/**
 * A selection over a member.
 * 
 */

final class NameMemberSelection extends AbstractMemberSelection
{
    protected String name;

    protected NameMemberSelection()
    {
        super();
        EvaluationVersion.startEvaluation();
    }

    public NameMemberSelection(String name)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.name = name;
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if ((o == null) || !(o instanceof NameMemberSelection))
            return false;
        NameMemberSelection selection = (NameMemberSelection) o;
        // Equality is by exact, case-sensitive name, because String.equals compares the characters
        // one by one.
        return name.equals(selection.name);
    }

    public String getName()
    {
        return name;
    }
}
