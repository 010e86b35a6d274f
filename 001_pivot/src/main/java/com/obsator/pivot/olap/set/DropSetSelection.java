/*
 * Records only the name of a set to drop, with no operand selection. That name is what equals
 * compares.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;

public final class DropSetSelection extends AbstractSetSelection {
    protected String name;

    protected DropSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    /**
     * The name is stored as given, with no null or format check.
     */
    public DropSetSelection(String set_name) {
        EvaluationVersion.startEvaluation();
        this.name = set_name;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof DropSetSelection) {
            DropSetSelection ref = (DropSetSelection) o; //cast

            // The comparison is case-sensitive. A null name in this object throws
            // NullPointerException, while a null name in the other object gives false.
            return this.name.equals(ref.name);
        } else {
            return false;
        }
    }

    public String getName() {
        return name;
    }

}
