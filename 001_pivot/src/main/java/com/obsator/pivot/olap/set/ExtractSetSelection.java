/*
 * Records an operand selection and the hierarchies to extract from it. The hierarchies are held as
 * a HierarchyList built from either one hierarchy or a list. Equality requires both the operand
 * and the hierarchy list to match.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.HierarchyList;
import com.obsator.pivot.olap.metadata.OlapHierarchy;

import java.util.List;

/**
 * Selection of an extracted set.
 *
 */
public final class ExtractSetSelection extends AbstractSetSelection {
    protected SetSelection set;
    protected HierarchyList hierarchies;

    /**
     * Both set and hierarchies stay null here, and equals dereferences both.
     */
    protected ExtractSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public ExtractSetSelection(SetSelection set, OlapHierarchy hier) {
        EvaluationVersion.startEvaluation();
        this.set = set;
        // A single hierarchy is put into a HierarchyList, so getHierarchies returns the same type
        // whichever constructor was used.
        this.hierarchies = new HierarchyList(hier);
    }

    public ExtractSetSelection(SetSelection set, List hiers) {
        EvaluationVersion.startEvaluation();
        this.set = set;
        // The raw list is passed straight to HierarchyList's constructor. This class checks none
        // of its elements.
        this.hierarchies = new HierarchyList(hiers);
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o != null && o instanceof ExtractSetSelection) {
            ExtractSetSelection ref = (ExtractSetSelection) o; //cast

            // The hierarchy lists are compared only when the operands already match, because of
            // the short-circuit &&.
            return this.set.equals(ref.set) && this.hierarchies.equals(ref.hierarchies);
        } else {
            return false;
        }
    }

    public HierarchyList getHierarchies() {
        return hierarchies;
    }

    public SetSelection getSet() {
        return set;
    }

}
