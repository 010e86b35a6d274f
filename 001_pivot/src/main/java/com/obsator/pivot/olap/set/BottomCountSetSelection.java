/*
 * Records a bottom-count request: an operand selection, a count and an optional measure. The
 * two-argument constructor passes a null measure, which equals treats as a value of its own.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMeasure;

public final class BottomCountSetSelection extends AbstractSetSelection {
    protected SetSelection set;
    protected int count;
    protected OlapMeasure measure;

    protected BottomCountSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public BottomCountSetSelection(SetSelection set, int count) {
        this(set, count, null);
    }

    public BottomCountSetSelection(SetSelection set, int count, OlapMeasure measure) {
        EvaluationVersion.startEvaluation();
        this.set = set;
        this.count = count;
        this.measure = measure;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof BottomCountSetSelection) {
            BottomCountSetSelection ref = (BottomCountSetSelection) o; //cast
            // Null-safe measure comparison. Two null measures match. A null and a non-null measure
            // do not. Two non-null measures use the measure's equals.
            boolean same_measure = (this.measure == null) ? ref.measure == null : this.measure.equals(ref.measure);

            // All three parts must match. The count is stored and compared as given, so 0 or a
            // negative count is handled like any other number.
            return this.set.equals(ref.set)
                    && same_measure
                    && this.count == ref.count;
        } else {
            return false;
        }
    }

    public int getCount() {
        return count;
    }

    public OlapMeasure getMeasure() {
        return measure;
    }

    public SetSelection getSet() {
        return set;
    }

}
