/*
 * Holds a string expression from which a member is to be resolved. The text is stored as given,
 * nothing here parses it, and resolution goes through the connection like any other member
 * selection.
 */
package com.obsator.pivot.olap.member;

import com.obsator.pivot.bootstrap.EvaluationVersion;

/**
 * A selection that resolves a member based on a string representation.
 * 
 * 
 */

public final class StrToMemberSelection extends AbstractMemberSelection
{
    private boolean enabled;
    protected String expression;

    protected StrToMemberSelection()
    {
        super();
        EvaluationVersion.startEvaluation();
    }


    public StrToMemberSelection(String expression)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.expression = expression;
    }


    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof StrToMemberSelection))
            return false;
        StrToMemberSelection selection = (StrToMemberSelection) obj;
        // Compares the expressions as exact strings, so a difference in spacing or case alone
        // makes two selections unequal.
        return (expression.equals(selection.expression));
    }

    public String getExpression()
    {
        return expression;
    }
}
