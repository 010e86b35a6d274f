/*
 * Holds an ordered list of operand selections for a cross join. The constructors and the OlapSet
 * form of add wrap each OlapSet in a SelfSetSelection before storing it, so the list holds
 * selections rather than raw sets. Entries can be appended after construction, which changes the
 * state that equals compares.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;

import java.util.List;

/**
 * Selection of a cross-joined set.
 *
 */
public final class CrossSetSelection extends AbstractSetSelection {
    protected SetSelectionList sets;

    protected CrossSetSelection() {
        EvaluationVersion.startEvaluation();
        // Starts with an empty list so that add works on instances made by this constructor.
        this.sets = new SetSelectionList();
    }

    /**
     * The two sets can be expressed by any selection type.
     */
    public CrossSetSelection(OlapSet set1, OlapSet set2) {
        // Each OlapSet becomes a SelfSetSelection before reaching the two-selection constructor.
        this(toSelfSelection(set1), toSelfSelection(set2));
    }

    public CrossSetSelection(SetSelection set1, OlapSet set2) {
        this(set1, toSelfSelection(set2));
    }

    public CrossSetSelection(SetSelection set1, SetSelection set2) {
        EvaluationVersion.startEvaluation();
        this.sets = new SetSelectionList();
        sets.add(set1);
        sets.add(set2);
    }

    /**
     * Rules for the list form: a null list throws NullPointerException, a one-element list throws
     * IllegalArgumentException, and an empty list is accepted and yields no operands. Every
     * element must be a SetSelection or an OlapSet.
     */
    public CrossSetSelection(List sets) {
        EvaluationVersion.startEvaluation();

        if (sets == null)
            throw new NullPointerException("sets cannot be null.");

        if (sets.size() == 1)
            throw new IllegalArgumentException("sets contains only one element.");

        SetSelectionList sel_sets = new SetSelectionList();

        for (int i = 0; i < sets.size(); i++) {
            Object obj = sets.get(i);

            // Example: a list [selA, setB] becomes [selA, SelfSetSelection(setB)]. A String at
            // index 1 throws, with a message that names index 1.
            if (obj instanceof SetSelection) {
                sel_sets.add(obj);
            } else if (obj instanceof OlapSet) {
                sel_sets.add(toSelfSelection((OlapSet) obj));
            } else {
                throw new IllegalArgumentException("set at " + i + " not a SetSelection or OlapSet");
            }
        }

        // The field is assigned only after every element has passed the checks.
        this.sets = sel_sets;
    }

    public void add(OlapSet set) {
        sets.add(toSelfSelection(set));
    }

    public void add(SetSelection set_selection) {
        sets.add(set_selection);
    }

    private static SetSelection toSelfSelection(OlapSet set) {
        return new SelfSetSelection(set);
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof CrossSetSelection) {
            CrossSetSelection ref = (CrossSetSelection) o; //cast

            // Compares only the operand lists, delegating to SetSelectionList.equals.
            return this.sets.equals(ref.sets);
        } else {
            return false;
        }
    }

    /**
     * Returns the field itself, so callers changing this list change this selection.
     */
    public SetSelectionList getSets() {
        return sets;
    }

}
