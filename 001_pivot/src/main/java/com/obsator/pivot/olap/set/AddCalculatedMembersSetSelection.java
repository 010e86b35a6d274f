/*
 * Wraps one operand selection for a calculated-members operation. An OlapSet operand is first
 * wrapped in a SelfSetSelection, so the field holds a SetSelection in every public form. Equality
 * goes by the wrapped operand.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;

public final class AddCalculatedMembersSetSelection extends AbstractSetSelection {
    protected SetSelection set;

    /**
     * The set field stays null here, and equals dereferences set, so an instance built this way
     * needs set assigned before it is compared.
     */
    protected AddCalculatedMembersSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public AddCalculatedMembersSetSelection(OlapSet set) {
        this(new SelfSetSelection(set));
    }

    public AddCalculatedMembersSetSelection(SetSelection set) {
        EvaluationVersion.startEvaluation();
        this.set = set;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof AddCalculatedMembersSetSelection) {
            AddCalculatedMembersSetSelection ref = (AddCalculatedMembersSetSelection) o; //cast

            // Delegates to the operand's equals, so two wrappers match when their operands are
            // equal, not only when they are the same object.
            return this.set.equals(ref.set);
        } else {
            return false;
        }
    }

    public SetSelection getSet() {
        return set;
    }

}
