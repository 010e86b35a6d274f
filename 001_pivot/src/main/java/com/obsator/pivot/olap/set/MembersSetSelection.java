/*
 * Records either a hierarchy or a level whose members are selected. Each public constructor fills
 * one field and leaves the other null.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;

public final class MembersSetSelection extends AbstractSetSelection {
    protected OlapHierarchy hierarchy;
    protected OlapLevel level;

    protected MembersSetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public MembersSetSelection(OlapHierarchy hierarchy) {
        EvaluationVersion.startEvaluation();
        this.hierarchy = hierarchy;
    }

    public MembersSetSelection(OlapLevel level) {
        EvaluationVersion.startEvaluation();
        this.level = level;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (obj != null && obj instanceof MembersSetSelection) {
            MembersSetSelection ref = (MembersSetSelection) obj; //cast
            // This object's level picks the rule: with a null level, hierarchies are compared by
            // reference; otherwise levels are. Example: if this was built from hierarchy H and the
            // other from level L, H is compared with the other's null hierarchy, giving false.
            if (level == null)
                return this.hierarchy == ref.hierarchy;
            else
                return this.level == ref.level;
        } else {
            return false;
        }
    }

    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }

    public OlapLevel getLevel() {
        return level;
    }

}
