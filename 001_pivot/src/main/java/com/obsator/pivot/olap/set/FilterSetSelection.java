/*
 * Pairs an operand selection with a LogicalSelection condition for filtering. Both are stored as
 * given, and equality requires both to match.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.logical.LogicalSelection;

public final class FilterSetSelection extends AbstractSetSelection {
    protected SetSelection set;
    protected LogicalSelection logical;

    /**
     * The set and logical fields stay null here, and equals dereferences both.
     */
    protected FilterSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public FilterSetSelection(SetSelection set, LogicalSelection logical) {
        EvaluationVersion.startEvaluation();
        this.set = set;
        this.logical = logical;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof FilterSetSelection) {
            FilterSetSelection ref = (FilterSetSelection) o; //cast

            // Both comparisons run before they are combined, so a null logical in this object
            // throws NullPointerException even when the operands differ.
            boolean t1 = this.set.equals(ref.set);
            boolean t2 = this.logical.equals(ref.logical);

            return t1 && t2;
        } else {
            return false;
        }
    }

    public LogicalSelection getLogical() {
        return logical;
    }

    public SetSelection getSet() {
        return set;
    }

}
