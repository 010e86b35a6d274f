/*
 * Refers to a set by its name alone, with no operand. Equality is decided by the name string.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;

public final class NamedRefSetSelection extends AbstractSetSelection {
    protected String name;

    protected NamedRefSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public NamedRefSetSelection(String name) {
        EvaluationVersion.startEvaluation();
        this.name = name;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof NamedRefSetSelection) {
            NamedRefSetSelection ref = (NamedRefSetSelection) o; //cast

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
