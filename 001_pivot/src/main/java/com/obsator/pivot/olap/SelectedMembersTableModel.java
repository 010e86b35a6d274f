package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.CustomSelection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.set.SetSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * A model based on inclusion (visible) marks. This model is based on an all
 * dimension selection. For each of the selected dimensions we mark the children
 * as rows for display. No functionality for managing the hiding and showing of
 * members is implemented.
 */
class SelectedMembersTableModel extends HierarchyTableModel {
    public SelectedMembersTableModel(OlapHierarchy hierarchy) {
        super(hierarchy);
        EvaluationVersion.startEvaluation(); 
    }

    /**
     * Create the selection model for the hierarchy. Each member of the list is
     * added as a sibling, child or ancestor's child of the previous one,
     * depending on its level.
     * 
     * @param hierarchy
     * @param connection
     * @param members
     */
    public SelectedMembersTableModel(OlapHierarchy hierarchy,
            Connection connection, List members) {
        super(hierarchy, connection);
        EvaluationVersion.startEvaluation(); 
        // The connection stays null while the tree is built and is restored at the end, so the
        // insertions below run without it.
        this.connection = null;
        // Members are read in list order, and each is placed relative to the one before it. The
        // first becomes a top-level entry.
        DefaultOlapTableModel.EdgeNode currentNode = null;
        OlapMember currentMember = null;
        for (int i = 0; i < members.size(); i++) {
            OlapMember member = (OlapMember) members.get(i);
            if (currentNode == null) {
                currentNode = (DefaultOlapTableModel.EdgeNode) addEntry(member);
                // Every built node is flagged as not having loaded its children.
                currentNode.childrenLoaded = false;
                currentMember = member;
            } else {
                // Deduce the level between member
                // If we are a sibling just add and continue.
                int currentLevel = OlapUtils.getLevelIndex(currentMember);
                // Level difference to the previous member. From level 2, a member at level 3 gives
                // 1 (child), level 2 gives 0 (sibling), and level 1 gives -1.
                int level = OlapUtils.getLevelIndex(member) - currentLevel;
                if (level == 0) {
                    currentNode = (DefaultOlapTableModel.EdgeNode) insertEntry(member,
                            (DefaultOlapTableModel.EdgeNode) currentNode.getParent());
                    currentNode.childrenLoaded = false;
                    currentMember = member;
                }
                // If we are a child. add the node and set as current.
                else if (level > 0) {
                    // Any positive difference nests exactly one step deeper, even a jump of two
                    // levels.
                    currentNode = (DefaultOlapTableModel.EdgeNode) insertEntry(member, currentNode);
                    currentNode.childrenLoaded = false;
                    currentMember = member;
                    // Else we need to continue the node
                } else {
                    // Get the closes parent.
                    int targetLevel = Math.abs(level) + 1;
                    DefaultOlapTableModel.EdgeNode parent = currentNode;
                    int currentDist = 0;
                    while (currentDist < (targetLevel)
                            && parent.getParent() != null) {
                        parent = (DefaultOlapTableModel.EdgeNode) parent.getParent();
                        currentDist++;
                    }
                    currentNode = (DefaultOlapTableModel.EdgeNode) insertEntry(member, parent);
                    currentNode.childrenLoaded = false;
                    currentMember = member;
                }
            }
        }
        this.connection = connection;
    }

    /**
     * The selection lists the members of the node's current children in child order.
     */
    public SetSelection resetChildren(Object node) {
        List members = new ArrayList();
        int count = getChildCount(node);
        for (int i = 0; i < count; i++) {
            members.add(getOlapMember(getChild(node, i)));
        }
        return new MemberListSelection(members);
    }

    public SetSelection getExcludedSelection(Object node) {
        return resolveSetSelection(node);
    }

    /**
     * Resolve a selection set from a list of members.
     */
    class MemberListSelection implements CustomSelection, SetSelection {
        /**
         * The list is kept as passed. Changes made before a set is built show in that set.
         */
        List members;

        MemberListSelection(List members) {
            this.members = members;
        }

        /**
         * The connection is ignored. Each call builds a new set from the member list.
         */
        public OlapSet resolveSet(Connection connection)
                throws DataSourceException {
            return buildSet();
        }

        public Object resolveSelection(Connection connection)
                throws DataSourceException {
            return buildSet();
        }

        private OlapSet buildSet() {
            DefaultOlapSet set = new DefaultOlapSet();
            set.addMembers(members);
            return set;
        }
    }
}
