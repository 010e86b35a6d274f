/*
 * Records two ordered operands for a generate operation, plus an all flag that is false unless
 * passed. OlapSet operands are wrapped in SelfSetSelection, and every public constructor chains to
 * the three-argument one, the only one that assigns fields.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;

public final class GenerateSetSelection extends AbstractSetSelection {
    protected SetSelection set1;
    protected SetSelection set2;
    protected boolean all;

    protected GenerateSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public GenerateSetSelection(OlapSet set1, OlapSet set2) {
        this(toSelfSelection(set1), toSelfSelection(set2));
    }

    public GenerateSetSelection(SetSelection set1, OlapSet set2) {
        this(set1, toSelfSelection(set2));
    }

    /**
     * Omitting the flag stores false. No constructor accepts both an OlapSet and the flag.
     */
    public GenerateSetSelection(SetSelection set1, SetSelection set2) {
        this(set1, set2, false);
    }

    public GenerateSetSelection(SetSelection set1, SetSelection set2, boolean all) {
        EvaluationVersion.startEvaluation();
        this.set1 = set1;
        this.set2 = set2;
        this.all = all;
    }

    private static SetSelection toSelfSelection(OlapSet set) {
        return new SelfSetSelection(set);
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof GenerateSetSelection) {
            GenerateSetSelection ref = (GenerateSetSelection) o; //cast

            boolean t1 = this.set1.equals(ref.set1);
            boolean t2 = this.set2.equals(ref.set2);

            // The operands must match position by position and the flags must be equal. Example:
            // (a, b, true) differs from (a, b), because the latter stores false.
            return t1 && t2 && this.all == ref.all;
        } else {
            return false;
        }
    }

    public boolean getAll() {
        return all;
    }

    public SetSelection getSet1() {
        return set1;
    }

    public SetSelection getSet2() {
        return set2;
    }

}
