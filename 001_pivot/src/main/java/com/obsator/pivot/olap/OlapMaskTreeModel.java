/*
 * Builds a masking tree over an OLAP table model in which each row is either a masking node that
 * stands for a source node or a locally added node carrying a MemberEdge. Every OLAP query checks
 * isMasking and answers from the edge or from the source node. Selection calls go to the first
 * OlapSelectionProvider found through wrapper models. Local renames are kept in a map by member ID
 * and written back into column 0 whenever children are prepared or inserted, so they survive
 * regeneration of rows.
 */
package com.obsator.pivot.olap;

import com.obsator.event.ReorderEvent;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMap;
import com.obsator.treetable.TreeTableModelMask;
import com.obsator.treetable.TreeTableRow;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

class OlapMaskTreeModel extends TreeTableModelMask implements OlapSelectionProvider
{
	private NodeAggregator aggregator;

	private AdapterNode settings;

	/**
	 * When false, reorder and insertion events are dropped; the flag affects only these two
	 * overridden methods.
	 */
	private boolean eventsEnabled = true;

	/**
	 * Maps member ID to a locally set name; entries are only added or replaced here, never
	 * removed.
	 */
	private Map nameOverrides = new HashMap();

	public OlapMaskTreeModel(OlapTableModel model, NodeAggregator aggregator, AdapterNode settings)
	{
		super(model);
		com.obsator.pivot.bootstrap.EvaluationVersion.startEvaluation();
		this.aggregator = aggregator;
		this.settings = settings;
	}

	public MutableTreeNode addMemberNode(OlapMember member)
	{
		return addMemberNode(member, (MutableTreeNode) root);
	}

	public MutableTreeNode addEdgeNode(MemberEdge memberEdge)
	{
		return addEdgeNode(memberEdge, (MutableTreeNode) root);
	}

	@Override
	public void fireRowsReordered(ReorderEvent event)
	{
		if (eventsEnabled)
			super.fireRowsReordered(event);
	}

	@Override
	public void fireTreeNodesInserted(Object src, Object[] path, int[] index,
			Object[] children)
	{
		if (eventsEnabled)
			super.fireTreeNodesInserted(src, path, index, children);
	}

	/**
	 * Local nodes carry a MemberEdge as user object; a null result makes callers return null or
	 * -1.
	 */
	private MemberEdge getEdge(Object node)
	{
		Object obj = ((DefaultMutableTreeNode) node).getUserObject();
		return obj == null ? null : (MemberEdge) obj;
	}

	public OlapHierarchy getOlapHierarchy()
	{
		return ((OlapTableModel) getTreeTableModel()).getOlapHierarchy();
	}

	public OlapMeasure getOlapMeasure(Object node)
	{
		if (!isMasking(node))
		{
			OlapEdge edge = getEdge(node);
			return edge == null ? null : edge.getMeasure();
		}

		return ((OlapTableModel) model).getOlapMeasure(getMaskedNode(node));
	}

	public boolean isLeaf(Object node)
	{
		return super.isLeaf(node);
	}

	public OlapMember getOlapMember(Object node)
	{
		if (!isMasking(node))
		{
			OlapEdge edge = getEdge(node);
			return edge == null ? null : edge.getMember();
		}

		return ((OlapTableModel) model).getOlapMember(getMaskedNode(node));
	}

	public OlapTableModel getOlapModel()
	{
		return (OlapTableModel) getTreeTableModel();
	}

	/**
	 * For a local node, the edge's userData is passed to the source. An edge without userData
	 * raises a NullPointerException, and a node without an edge gives null.
	 */
	public SetSelection resetChildren(Object node)
	{
		// node ditampilkan bukanlah node tree sebagaimana tree original
		if (!isMasking(node))
		{
			MemberEdge memberEdge = getEdge(node);
			if (memberEdge == null)
				return null;
			if (memberEdge.userData == null)
				throw new NullPointerException("summary node null.");
			return getSourceModel().resetChildren(memberEdge.userData);
		}

		return getSourceModel().resetChildren(getMaskedNode(node));
	}

	public int getOlapType(Object node)
	{
		if (!isMasking(node))
		{
			OlapEdge edge = getEdge(node);
			return edge == null ? -1 : edge.getType();
		}

		return ((OlapTableModel) model).getOlapType(getMaskedNode(node));
	}

	public SetSelection getExcludedSelection(Object node)
	{
		if (!isMasking(node))
		{
			MemberEdge memberEdge = getEdge(node);
			if (memberEdge == null)
				return null;
			if (memberEdge.userData == null)
				throw new NullPointerException("summary node null.");
			return getSourceModel().getExcludedSelection(memberEdge.userData);
		}

		return getSourceModel().getExcludedSelection(getMaskedNode(node));
	}

	private OlapSelectionProvider getSourceModel()
	{
		return resolveSource(model);
	}

	/**
	 * Unwraps map and mask layers recursively until a model implements OlapSelectionProvider;
	 * returns null if the chain ends without one.
	 */
	private OlapSelectionProvider resolveSource(TreeTableModel model)
	{
		if (model instanceof OlapSelectionProvider)
			return (OlapSelectionProvider) model;
		if (model instanceof TreeTableModelMap)
			return resolveSource(((TreeTableModelMap) model).getTreeTableModel());
		if (model instanceof TreeTableModelMask)
			return resolveSource(((TreeTableModelMask) model).getTreeTableModel());
		return null;
	}

	public MutableTreeNode addMemberNode(OlapMember member, MutableTreeNode node)
	{
		return addMemberNode(member, node, getChildCount(node));
	}

	public MutableTreeNode addMemberNode(OlapMember member, MutableTreeNode node, int index)
	{
		return addEdgeNode(new MemberEdge(member), node, index);
	}

	public MutableTreeNode addEdgeNode(MemberEdge memberEdge, MutableTreeNode node)
	{
		return addEdgeNode(memberEdge, node, getChildCount(node));
	}

	/**
	 * The new node is created with no source node and holds memberEdge as its user object; the
	 * shorter overloads append it by passing the current child count as index.
	 */
	public MutableTreeNode addEdgeNode(MemberEdge memberEdge, MutableTreeNode node, int index)
	{
		DefaultMutableTreeNode child = (DefaultMutableTreeNode) createMaskedNode(null);
		child.setUserObject(memberEdge);
		insertNodeInto(child, node, index);
		return child;
	}

	/**
	 * Members and measures are compared by identity, not equals; the type is compared by value.
	 */
	protected boolean nodeEquals(Object node1, Object node2)
	{
		return getOlapMember(node1) == getOlapMember(node2) &&
				getOlapMeasure(node1) == getOlapMeasure(node2) &&
				getOlapType(node1) == getOlapType(node2);
	}

	/**
	 * Sum of the member ID hash and the OLAP type. For example, a node with no member and type 2
	 * hashes to 2. This agrees with nodeEquals, since equal nodes share member and type.
	 */
	protected int nodeHashCode(Object node)
	{
		OlapMember mbr = getOlapMember(node);
		return (mbr == null ? 0 : mbr.getID().hashCode()) + getOlapType(node);
	}

	/**
	 * With no aggregator or no settings, the node is left as is and name overrides are not
	 * reapplied. Overrides are written after aggregation, so a local name is the last value in
	 * column 0. Each child needs a member, because its ID is looked up.
	 */
	protected void nodePrepared(Object node)
	{
		if (aggregator == null || settings == null)
			return;
		aggregator.aggregate(settings, node);
		if (true)
		{
			// restore names that were set locally
			int count = ((TreeNode) node).getChildCount();
			for (int i = 0; i < count; i++)
			{
				Object childNode = ((TreeNode) node).getChildAt(i);
				String name = (String) nameOverrides.get(getOlapMember(childNode).getID());
				if (name != null)
					((TreeTableRow) childNode).setAggregateValue(name, 0);
			}
		}
	}

	public void setSettings(AdapterNode settings)
	{
		this.settings = settings;
	}

	void setEventsEnabled(boolean enable)
	{
		this.eventsEnabled = enable;
	}

	/**
	 * The column 0 aggregate value wins; when it is null, the name comes from the source node.
	 */
	public String getName(Object node)
	{
		Object name = ((TreeTableRow) node).getAggregateValue(0);
		return name != null ? name.toString() : ((OlapTableModel) getTreeTableModel()).getName(getMaskedNode(node));
	}

	public Object getValueAt(Object node, int column)
	{
		if (column == 0)
		{
			return getName(node);
		}
		else
		{
			return ((TreeTableRow) node).getAggregateValue(column);
		}
	}

	/**
	 * Overrides are applied before the superclass call, so the inserted rows already hold their
	 * local names when it runs.
	 */
	public void nodesWereInserted(TreeNode node, int[] indices)
	{
		if (true)
		{
			for (int i = 0; i < indices.length; i++)
			{
				Object childNode = getChild(node, indices[i]);
				String name = (String) nameOverrides.get(getOlapMember(childNode).getID());
				if (name != null)
					((TreeTableRow) childNode).setAggregateValue(name, 0);
			}
		}
		super.nodesWereInserted(node, indices);
	}

	public void setName(String name, Object node)
	{
		setNameAt(name, node, 0);
	}

	/**
	 * Local nodes rename their edge. Masking nodes store the name in column 0 when the column is
	 * 0, rename the source node when it is 1, and ignore other columns. Every path except column 1
	 * records the name by member ID so it is reapplied later.
	 */
	public void setNameAt(String name, Object node, int column)
	{
		if (!isMasking(node))
		{
			MemberEdge edge = getEdge(node);
			edge.setName(name);

			nameOverrides.put(edge.getMember().getID(), name);

			nodeChanged((TreeNode) node);
		}
		else
		{
			if (column == 0)
			{
				TreeTableRow row = (TreeTableRow) node;
				nameOverrides.put(getOlapMember(row).getID(), name);
				row.setAggregateValue(name, 0);
				nodeChanged(row);
			}
			else if (column == 1)
				((OlapTableModel) getTreeTableModel()).setName(name, getMaskedNode(node));
		}
	}
}
