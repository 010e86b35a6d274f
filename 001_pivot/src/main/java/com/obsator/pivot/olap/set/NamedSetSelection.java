/*
 * Binds a name to an operand selection, wrapping an OlapSet in a SelfSetSelection. Equality needs
 * both the name and the operand to match.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;

public final class NamedSetSelection extends AbstractSetSelection {
    protected String name;
    protected SetSelection set;

    protected NamedSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    /**
     * The name comes first here, the reverse of CreateSetSelection's set-then-name constructors.
     */
    public NamedSetSelection(String name, OlapSet set) {
        this(name, new SelfSetSelection(set));
    }

    public NamedSetSelection(String name, SetSelection set) {
        EvaluationVersion.startEvaluation();
        this.name = name;
        this.set = set;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof NamedSetSelection) {
            NamedSetSelection ref = (NamedSetSelection) o; //cast

            // Names are compared first, so the operands are compared only when the names are
            // equal. A null name in this object throws NullPointerException.
            return this.name.equals(ref.name) && this.set.equals(ref.set);
        } else {
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public SetSelection getSet() {
        return set;
    }

}
