/*
 * Records two operands for an except operation. Their order matters because equals compares first
 * with first and second with second. OlapSet operands are wrapped in SelfSetSelection before
 * reaching the two-selection constructor.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;

public final class ExceptSetSelection extends AbstractSetSelection {
    protected SetSelection set1;
    protected SetSelection set2;

    protected ExceptSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public ExceptSetSelection(OlapSet set1, OlapSet set2) {
        this(toSelfSelection(set1), toSelfSelection(set2));
    }

    /**
     * The mixed form wraps only the second operand. No constructor takes an OlapSet first and a
     * SetSelection second.
     */
    public ExceptSetSelection(SetSelection set1, OlapSet set2) {
        this(set1, toSelfSelection(set2));
    }

    public ExceptSetSelection(SetSelection set1, SetSelection set2) {
        EvaluationVersion.startEvaluation();
        this.set1 = set1;
        this.set2 = set2;
    }

    private static SetSelection toSelfSelection(OlapSet set) {
        return new SelfSetSelection(set);
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof ExceptSetSelection) {
            ExceptSetSelection ref = (ExceptSetSelection) o; //cast

            // Both comparisons run before the results are combined, so a null set2 here throws
            // NullPointerException even when the first operands differ. Example: (a, b) and (b, a)
            // match only if a and b are themselves equal.
            boolean t1 = this.set1.equals(ref.set1);
            boolean t2 = this.set2.equals(ref.set2);

            return t1 && t2;
        } else {
            return false;
        }
    }

    public SetSelection getSet1() {
        return set1;
    }

    public SetSelection getSet2() {
        return set2;
    }

}
