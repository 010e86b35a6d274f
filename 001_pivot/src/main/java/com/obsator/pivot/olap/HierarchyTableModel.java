package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.set.SetSelection;

/**
 * Supplies child and excluded selections straight from the table model's own set building.
 */
class HierarchyTableModel extends DefaultOlapTableModel implements OlapSelectionProvider {
	
    /**
     * Constructor for the specified hierarchy.
     * @param hierarchy Hierarchy of the table model
     */
    public HierarchyTableModel(OlapHierarchy hierarchy) {
        super(hierarchy);
        EvaluationVersion.startEvaluation();
    }
    
    /**
     * Constructor for the specified hierarchy.
     * @param hierarchy Hierarchy of the table model
     * @param connection An OLAP connection
     */
    public HierarchyTableModel(OlapHierarchy hierarchy, Connection connection) {
        super(hierarchy, connection);
        EvaluationVersion.startEvaluation();
    }
    
    /**
     * Gets the OLAP selection set of the children of the parent.
     * @param parent
     * @return
     */
    public SetSelection resetChildren(Object parent) {
        // Used by the selection manager when no filter or count applies to the child level.
        return createSetSelection(parent);
    }
    /**
     * Gets an OLAP selection set excluding the member.
     * @param member
     * @return
     */
    public SetSelection getExcludedSelection(Object member) {
        // Delegates to the table model's set resolution for this member.
        return resolveSetSelection(member);
    }
}
