/*
 * Adapts a pivot's column tree-table models for OLAP use. Child adapters come from an optional
 * factory, and the default creation is used when no factory is set or the factory returns null.
 * OLAP type and mask-model queries cast the shared column model, so it must be an OlapTableModel,
 * and an OlapColumnModelMap for the mask.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.DefaultPivotColumnAdapter;
import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.table.group.TreeTableColumnModel;
import com.obsator.treetable.TreeTableModel;

import javax.swing.tree.TreePath;

/**
 * Column adapter for olap pivot. 
 */
class OlapPivotColumnAdapter extends DefaultPivotColumnAdapter implements OlapColumnAdapter, AdapterNode {
    private OlapColumnAdapterFactory adapterFactory;
    
    public OlapPivotColumnAdapter(TreeTableColumnModel[] models, OlapColumnAdapterFactory factory) {
        EvaluationVersion.startEvaluation();
        adapterFactory = factory;
        setTreeTableColumnModels(models);
    }
    
    public boolean isAdapted() {
        return false; 
    }
    
    public OlapMaskTreeModel getMaskModel() {
        // The cast fails with ClassCastException if the column model is not an OlapColumnModelMap;
        // a wrapped model that is not a mask model yields null.
        TreeTableModel model = ((OlapColumnModelMap) getTreeTableColumnModel()).getTreeTableModel();
        if (model instanceof OlapMaskTreeModel) {
        	return (OlapMaskTreeModel)model;
        }
        return null;
    }
    
    protected PivotColumnAdapter createAdapter(TreePath node) {
        if (adapterFactory == null) {
            return super.createAdapter(node);
        }
        // A null result means the factory declines this path, so the inherited adapter is created
        // instead.
        PivotColumnAdapter adapter = adapterFactory.createColumnAdapter(this, node);
        if (adapter == null) {
            adapter = super.createAdapter(node);
        }
        return adapter;
    }
    
    /* (non-Javadoc)
	 * @see com.obsator.pivot.olap.OlapColumnAdapter#getOlapAdapter(javax.swing.tree.TreePath)
	 */
    public OlapColumnAdapter getOlapAdapter(TreePath node) {
        // The cast requires the adapter stored for the path to implement OlapColumnAdapter, else
        // it throws ClassCastException.
        return (OlapColumnAdapter) getAdapter(node);
    }
    
    /* (non-Javadoc)
	 * @see com.obsator.pivot.olap.OlapColumnAdapter#getOlapModel()
	 */
    public OlapTableModel getOlapModel() {
        return (OlapTableModel) getTreeTableColumnModel();
    }
    
    /* (non-Javadoc)
	 * @see com.obsator.pivot.olap.OlapColumnAdapter#getPivotType(javax.swing.tree.TreePath)
	 */
    public int getPivotType(TreePath node) {
        Object userObject = node.getLastPathComponent();
        // The node's type is looked up from the path's last component.
        return ((OlapTableModel)treeColumnModel).getOlapType(userObject);
    }

    public boolean isIndependent() {
        return false;
    }
}
