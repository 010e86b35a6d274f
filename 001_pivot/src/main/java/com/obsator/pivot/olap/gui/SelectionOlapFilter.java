/*
 * Filters OLAP table rows according to a check-box tree selection model. accept and
 * hasFilterDescendants turn a member node into a TreePath from the table model's root and read its
 * selection state. selectMember goes the other way and checks a top-level member in the selection
 * model. Both depend on buildPathNodes, which walks parent links upward and fills the path from
 * the root down.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.component.CheckBoxTreeSelectionModel;
import com.obsator.pivot.olap.OlapFilter;
import com.obsator.pivot.olap.OlapTableModel;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMap;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.obsator.pivot.bootstrap.EvaluationVersion;

class SelectionOlapFilter implements OlapFilter {
    /**
     * May be null; accept then lets every row through and hasFilterDescendants reports false.
     */
    private CheckBoxTreeSelectionModel selectionModel;

    public SelectionOlapFilter(CheckBoxTreeSelectionModel model) {
		EvaluationVersion.startEvaluation();
        selectionModel = model;
    }

    public void selectMember(OlapMember member) {
        TreeModel sourceModel = selectionModel.getModel();
        OlapTableModel model = null;

        // Only a TreeTableModelMap that wraps an OlapTableModel is handled; for any other model
        // the call returns without selecting anything.
        if (sourceModel instanceof TreeTableModelMap) {
            TreeTableModel treeTableModel = ((TreeTableModelMap)sourceModel).getTreeTableModel();

            if (treeTableModel instanceof OlapTableModel) {
                model = (OlapTableModel)treeTableModel;
            }
        }

        if (model == null) {
            return;
        }

        Object root = selectionModel.getModel().getRoot();
        int count = selectionModel.getModel().getChildCount(root);
        Object child = null;
        OlapMember childMember = null;

        // Only the root's direct children are searched, and the first child whose member ID equals
        // the given member's ID is selected before the loop stops.
        for (int i = 0; i < count; i++) {
            child = selectionModel.getModel().getChild(root, i);
            // A simple cast would not work if the table model is a
            // TreeTableModelMap based instance
            childMember = model.getOlapMember(child);

            if (childMember.getID().equals(member.getID())) {
                TreePath path = getTreePath(child, root);
                selectionModel.addSelectionPath(path);

                break;
            }
        }
    }

    public boolean accept(OlapTableModel tableModel, Object root, Object member) {
        if (selectionModel == null) {
            return true;
        }

        // Path states 2 and 0 are accepted and every other state is rejected.
        TreePath path = getTreePath(member, tableModel.getRoot());
        int selectionState = selectionModel.getPathSelectionState(path);

        return (selectionState == 2) ||
               (selectionState == 0);
    }

    private TreePath getTreePath(Object node, Object root) {
        TreeNode[] pathNodes = getNodePath((TreeNode)node, root);
        return new TreePath(pathNodes);
    }

    private TreeNode[] buildPathNodes(TreeNode node, int depth, Object root) {
        // Recurses up the parent chain, adding one to depth at each node, and sizes the array once
        // the root is reached, or once a null parent follows the topmost node. On the way back
        // each node fills slot length minus depth. For C under B under root A, the array has
        // length 3 and is filled A at 0, B at 1, C at 2.
        TreeNode treeNodes[];

        if (node == null) {
            if (depth == 0) {
                // A null node at depth 0 yields a null array instead of an empty one.
                return null;
            } else {
                treeNodes = new TreeNode[depth];
            }
        } else {
            ++depth;

            if (node == root) {
                treeNodes = new TreeNode[depth];
            } else {
                treeNodes = buildPathNodes(node.getParent(), depth, root);
            }

            treeNodes[treeNodes.length - depth] = node;
        }

        return treeNodes;
    }

    private TreeNode[] getNodePath(TreeNode node, Object root) {
        return buildPathNodes(node, 0, root);
    }
  
	public boolean hasFilterDescendants(OlapTableModel tableModel, Object member) {
		if (selectionModel == null) {
			return false;
		}

		// Any state other than 0 counts as having filtered descendants, so a state-0 row is
		// accepted by accept but reports none here.
		TreePath path = getTreePath(member, tableModel.getRoot());
		int selectionState = selectionModel.getPathSelectionState(path);

		return selectionState != 0;
	}

}
