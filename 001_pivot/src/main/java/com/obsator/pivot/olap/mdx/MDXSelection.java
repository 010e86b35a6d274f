/*
 * Query selection that carries raw MDX text exactly as given. Nothing here parses or checks the
 * text, and the protected constructor leaves it null.
 */
package com.obsator.pivot.olap.mdx;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.query.AbstractQuerySelection;

/**
 * Selection represented by an MDX string.
 * 
 */

public final class MDXSelection extends AbstractQuerySelection
{
    protected String mdx;

    protected MDXSelection()
    {
        EvaluationVersion.startEvaluation();
    }

    public MDXSelection(String mdx)
    {
        super();
        EvaluationVersion.startEvaluation();
        this.mdx = mdx;
    }

    public String getMDX()
    {
        return mdx;
    }
}
