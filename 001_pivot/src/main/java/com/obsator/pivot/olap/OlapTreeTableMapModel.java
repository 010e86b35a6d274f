package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMap;
import com.obsator.util.FieldIndexList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelEvent;

/**
 * Used to simulate filtered tree models.
 */
class OlapTreeTableMapModel extends TreeTableModelMap implements
        OlapSelectionProvider {
    /** The parent model. */
    OlapTreeTableMapModel parentModel;

    /**
     * The provider that resolves the selections of this model.
     */
    DefaultOlapProvider provider;

    /** When false, no node has children. */
    private boolean filtered;

    /** Cache the child indeces for each of the nodes. */
    private Map childIndexCache;

    /** Indicate the root node for this model. */
    Object parentNode;
    
    boolean rowAxis;
    
    /**
     * Olap type used for every node; -1 uses the type of the wrapped model.
     */
    int olapType = -1;

    /**
     * The type -1 keeps the wrapped model's type per node. With filtered false every node reports
     * zero children until enableFilter is called.
     */
    public OlapTreeTableMapModel(TreeTableModel wrapped,
            DefaultOlapProvider provider, OlapTreeTableMapModel parent,
            Object rootNode, boolean leaf, boolean filtered, int type) {
        super(wrapped);
        EvaluationVersion.startEvaluation(); 
        childIndexCache = new HashMap();
        this.provider = provider;
        parentModel = parent;
        parentNode = rootNode;
        rowAxis = leaf;
        this.filtered = filtered;
        olapType = type;
    }

    /**
     * Clear the child index cache.
     */
    public void clearCache() {
        childIndexCache.clear();
    }

    /**
     * Find the index of the child of the node that has the member's ID, or -1.
     */
    private int indexOfMember(OlapMember member, Object node) {
        // Requires the wrapped model to be an OlapTableModel. Children match by getID().equals,
        // and the first match wins.
        OlapTableModel olapTableModel = (OlapTableModel) getTreeTableModel();
        int count = olapTableModel.getChildCount(node);
        for (int i = 0; i < count; i++) {
            if (olapTableModel.getOlapMember(olapTableModel.getChild(node, i))
                    .getID().equals(member.getID())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Override getChild just to add the index translation from table to model.
     */
    public Object getChild(Object parent, int index) {
        // The cached array maps a filtered position to a child index in the wrapped model. For
        // example, {0, 3} makes filtered child 1 wrapped child 3. The array is computed and cached
        // on first use for each parent.
        int[] indices = (int[]) childIndexCache.get(parent);
        if (indices == null) {
            indices = computeChildIndices(parent);
        }
        return super.getChild(parent, indices[index]);
    }

    /**
     * Override count to filter the children count.
     */
    public int getChildCount(Object parent) {
        // Unfiltered models cache an empty array, so this returns 0 for every node.
        int[] indices = (int[]) childIndexCache.get(parent);
        if (indices == null) {
            indices = computeChildIndices(parent);
        }
        return indices.length;
    }

    /**
     * Override to filter the child indices.
     */
    public int getIndexOfChild(Object parent, Object child) {
        int[] indices = (int[]) childIndexCache.get(parent);
        if (indices == null) {
            indices = computeChildIndices(parent);
        }
        // Matches by identity and walks filtered positions, so a child hidden by the filter yields
        // -1.
        for (int i = 0; i < indices.length; i++) {
            if (getChild(parent, i) == child) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Delegate to the wrapped model.
     */
    public String getName(Object node) {
		return ((OlapTableModel)getTreeTableModel()).getName(node);
	}
    
    /**
     * Delegate to the wrapped model.
     */
    public OlapHierarchy getOlapHierarchy() {
        return ((OlapTableModel) getTreeTableModel()).getOlapHierarchy();
    }

    /**
     * Delegate to the wrapped model.
     */
    public OlapMeasure getOlapMeasure(Object node) {
        return ((OlapTableModel) getTreeTableModel()).getOlapMeasure(node);
    }

    /**
     * Delegate to the wrapped model.
     */
    public OlapMember getOlapMember(Object node) {
        return ((OlapTableModel) getTreeTableModel()).getOlapMember(node);
    }

    public SetSelection resetChildren(Object parent) {
        // Passes this model so the provider resolves the selection against the filtered view.
        return provider.getChildSelection(parent, this);
    }

    /**
     * Use the fixed type if one is set, else the wrapped model's type.
     */
    public int getOlapType(Object node) {
    	// -1 is the sentinel for "no fixed type".
    	return olapType==-1?((OlapTableModel) getTreeTableModel()).getOlapType(node):olapType;
    }

    public SetSelection getExcludedSelection(Object parent) {
        return provider.getFilterSelection(parent, this);
    }

    public boolean isFiltered() {
        return filtered;
    }

    /**
     * Cases: unfiltered gives no children; a null member list gives every child in wrapped order,
     * e.g. 4 children give {0,1,2,3}; an empty list gives none. Otherwise the order follows the
     * member list.
     */
    private int[] computeChildIndices(Object parent) {
        if (!filtered) {
            int indices[] = new int[0];
            childIndexCache.put(parent, indices);
            return indices;
        }
        // Get the members, if the list is null we want everything.
        List members = provider.getChildMembers(parent, this);
        int indices[];
        if (members == null) {
            childIndexCache.put(parent, new int[0]);
            indices = new int[((OlapTableModel) getTreeTableModel())
                    .getChildCount(parent)];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
            childIndexCache.put(parent, indices);
        } else if (members.size() == 0) {
            indices = new int[] {};
        } else {
            FieldIndexList list = new FieldIndexList();
            for (int i = 0; i < members.size(); i++) {
                OlapMember member = (OlapMember) members.get(i);
                // Members not found under this parent are dropped. A member listed twice appears
                // twice.
                int index = indexOfMember(member, parent);
                if (index != -1) {
                    list.add(index);
                }
            }
            indices = list.toIntArray();
        }
        // Every case is cached, so the provider is asked again only after clearCache.
        childIndexCache.put(parent, indices);
        return indices;
    }

    /**
     * Delegate to the wrapped model.
     */
    public void setName(String name, Object node) {
        ((OlapTableModel) getTreeTableModel()).setName(name, node);
    }

    /**
     * The cache must be cleared because nodes visited while unfiltered hold empty arrays.
     */
    public void enableFilter() {
        filtered = true;
        clearCache();
    }

    /**
     * Override to signal changes.
     */
    public void treeNodesChanged(TreeModelEvent e) {
        super.treeNodesChanged(e);
    }

    /**
     * Override to signal changes.
     */
    public void treeNodesInserted(TreeModelEvent e) {
        super.treeNodesInserted(e);
    }

    /**
     * Override to signal changes.
     */
    public void treeNodesRemoved(TreeModelEvent e) {
        super.treeNodesRemoved(e);
    }

    /**
     * Override to signal changes.
     */
    public void treeStructureChanged(TreeModelEvent e) {
        // The cache is cleared before the events fire, so listeners reading children see indices
        // rebuilt from the new structure.
        clearCache();
        fireRowsMapped(null);
        super.treeStructureChanged(e);
    }

    public void refresh() {
        // The index cache is not cleared here; cached indices stay in use.
        fireTreeTableStructureChanged();
    }
}
