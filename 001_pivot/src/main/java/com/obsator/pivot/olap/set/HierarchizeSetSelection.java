/*
 * Records a hierarchize operation on one operand, wrapping an OlapSet in a SelfSetSelection.
 * Equality delegates to that operand.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;

public final class HierarchizeSetSelection extends AbstractSetSelection {
    protected SetSelection set;

    /**
     * The set field stays null here, and equals dereferences set, so it must be assigned before
     * comparison.
     */
    protected HierarchizeSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public HierarchizeSetSelection(OlapSet set) {
        this(new SelfSetSelection(set));
    }

    public HierarchizeSetSelection(SetSelection set) {
        EvaluationVersion.startEvaluation();
        this.set = set;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof HierarchizeSetSelection) {
            HierarchizeSetSelection ref = (HierarchizeSetSelection) o; //cast

            // Two instances match when their operands are equal under the operand's own equals.
            return this.set.equals(ref.set);
        } else {
            return false;
        }
    }

    public SetSelection getSet() {
        return set;
    }

}
