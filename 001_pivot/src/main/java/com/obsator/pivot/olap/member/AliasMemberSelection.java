/*
 * Pairs a name with another member selection, so that the target can be referred to under that
 * name. It only stores the two values, and like other member selections it is resolved by a
 * connection.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.bootstrap.EvaluationVersion;

/**
 * A member selection based on an alias.
 * 
 */

final class AliasMemberSelection extends AbstractMemberSelection
{
    protected String name;
    protected MemberSelection member;

    protected AliasMemberSelection()
    {
        super();
        EvaluationVersion.startEvaluation();
    }

    public AliasMemberSelection(String name, MemberSelection member)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.name = name;
        this.member = member;
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if ((o == null) || !(o instanceof AliasMemberSelection))
            return false;
        AliasMemberSelection selection = (AliasMemberSelection) o;
        // Both the name and the aliased selection must match. One name over two different targets
        // therefore gives two distinct selections.
        return (name.equals(selection.name)) &&
                (member.equals(selection.member));
    }

    public MemberSelection getMember()
    {
        return member;
    }

    public String getName()
    {
        return name;
    }
}
