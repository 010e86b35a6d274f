/*
 * Records a request to create a named set from an operand selection, plus a resolve flag. OlapSet
 * operands are wrapped in SelfSetSelection, and every public constructor funnels into the
 * four-argument one.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;

public final class CreateSetSelection extends AbstractSetSelection {
    protected String name;
    protected SetSelection set;
    /**
     * The flag is false after the no-arg constructor and after any constructor that omits it,
     * because those pass false explicitly.
     */
    protected boolean resolve = false;

    protected CreateSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public CreateSetSelection(OlapSet set, String name) {
        this(new SelfSetSelection(set), name, false);
    }

    public CreateSetSelection(OlapSet set, String name, boolean resolve) {
        this(new SelfSetSelection(set), name, resolve);
    }

    public CreateSetSelection(SetSelection set, String name) {
        this(set, name, false);
    }

    public CreateSetSelection(SetSelection set, String name, boolean resolve) {
        EvaluationVersion.startEvaluation();
        this.set = set;
        this.name = name;
        this.resolve = resolve;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof CreateSetSelection) {
            CreateSetSelection ref = (CreateSetSelection) o; //cast

            // Equality uses the operand and the name only. The name is compared with
            // String.equals, so a null name in this object throws NullPointerException.
            return this.set.equals(ref.set)
                    && this.name.equals(ref.name);
        } else {
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public boolean getResolve() {
        return resolve;
    }

    public SetSelection getSet() {
        return set;
    }

}
