/*
 * Wraps a tree-table model so the visible root can move down to a chosen node (drilling). OLAP
 * queries about hierarchy, members, measures, names and selections go straight to the wrapped
 * model, cast to the OLAP interfaces. drillTo changes the root and, for an OlapTreeTableMapModel
 * source, tells its provider that filter settings changed. isDrilled compares the current root
 * with the source root to report whether a node sits below a drill.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.treetable.NodeTreeTableModelMap;
import com.obsator.treetable.TreeTableModel;

import javax.swing.event.EventListenerList;
import javax.swing.tree.TreeNode;

class DrillableOlapTreeModel extends NodeTreeTableModelMap implements DrillableOlapModel, OlapSelectionProvider
{
	private boolean drillDeep = false;

	/**
	 * When not -1, getOlapType returns this value for every node instead of asking the wrapped
	 * model.
	 */
	int forcedType = -1;

	public DrillableOlapTreeModel(TreeTableModel model)
	{
		this(model, false);
	}

	private DrillableOlapTreeModel(TreeTableModel model, boolean drillDeep)
	{
		super(model, model.getRoot());
		com.obsator.pivot.bootstrap.EvaluationVersion.startEvaluation();
		this.drillDeep = drillDeep;
	}

	public EventListenerList getListenerList()
	{
		return listenerList;
	}

	public OlapHierarchy getOlapHierarchy()
	{
		return ((OlapTableModel) getTreeTableModel()).getOlapHierarchy();
	}

	public OlapMeasure getOlapMeasure(Object node)
	{
		return ((OlapTableModel) getTreeTableModel()).getOlapMeasure(node);
	}

	public OlapMember getOlapMember(Object node)
	{
		return ((OlapTableModel) getTreeTableModel()).getOlapMember(node);
	}

	public SetSelection resetChildren(Object node)
	{
		return ((OlapSelectionProvider) getTreeTableModel()).resetChildren(node);
	}

	public int getOlapType(Object node)
	{
		return forcedType == -1 ? ((OlapTableModel) getTreeTableModel()).getOlapType(node) : forcedType;
	}

	/**
	 * Example: with source root R drilled to child A, A differs from R, so the node counts as
	 * drilled; with drillDeep set, A's parent is R, so the result is false. When still drilled,
	 * the node must also have a parent that itself has a parent.
	 */
	public boolean isDrilled(Object node)
	{
		boolean drilled = getRoot() != treeModel.getRoot();
		if (drilled && drillDeep)
			drilled = ((TreeNode) getRoot()).getParent() != treeModel.getRoot();
		if (drilled)
		{
			TreeNode parent = ((TreeNode) node).getParent();
			drilled = parent != null && parent.getParent() != null;
		}
		return drilled;
	}

	public void setDrillDeep(boolean drillDeep)
	{
		this.drillDeep = drillDeep;
	}

	public SetSelection getExcludedSelection(Object node)
	{
		return ((OlapSelectionProvider) getTreeTableModel()).getExcludedSelection(node);
	}

	public String getName(Object node)
	{
		return ((OlapTableModel) getTreeTableModel()).getName(node);
	}

	public void setName(String name, Object node)
	{
		((OlapTableModel) getTreeTableModel()).setName(name, node);
	}

	public void drillTo(Object node)
	{
		// The mapping event fires even when the node has no children and the root stays unchanged.
		fireRowsMapped(null);
		Object oldRoot = this.root;
		if (getChildCount(node) > 0)
		{
			setRoot(node);
			if (treeModel instanceof OlapTreeTableMapModel)
			{
				OlapTreeTableMapModel tblRoot = (OlapTreeTableMapModel) treeModel;
				tblRoot.provider.filterSettingsChanged(tblRoot.getOlapHierarchy());
			}
		}
	}
}
