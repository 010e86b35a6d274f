/*
 * Pivot row adapter over one or more OLAP table models that builds child adapters lazily through
 * an optional factory and reports each path's OLAP type as its pivot type.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.DefaultPivotRowAdapter;
import com.obsator.pivot.PivotRowAdapter;

import javax.swing.tree.TreePath;

class OlapPivotRowAdapter extends DefaultPivotRowAdapter implements OlapRowAdapter, AdapterNode
{
	private OlapRowAdapterFactory adapterFactory;

	// construct with olap model as source
	public OlapPivotRowAdapter(OlapTableModel[] treeTableModels, OlapRowAdapterFactory adapterFactory)
	{
		super();
		com.obsator.pivot.bootstrap.EvaluationVersion.startEvaluation();
		this.adapterFactory = adapterFactory;
		setTreeTableModels(treeTableModels);
	}

	// construct with olap model as source
	public OlapPivotRowAdapter(OlapTableModel treeTableModel, OlapRowAdapterFactory adapterFactory)
	{
		this(new OlapTableModel[] {treeTableModel}, adapterFactory);
	}

	public boolean isAdapted()
	{
		return true;
	}

	/**
	 * Assumes the adapter's tree-table model is an OlapMaskTreeModel; otherwise the cast fails.
	 */
	public OlapMaskTreeModel getMaskModel()
	{
		return (OlapMaskTreeModel) getTreeTableModel();
	}

	// proses lazy adapter
	protected PivotRowAdapter createAdapter(TreePath path)
	{
		if (adapterFactory == null)
			return super.createAdapter(path);

		PivotRowAdapter adapter = adapterFactory.createRowAdapter(this, path);
		if (adapter == null)
			adapter = super.createAdapter(path);
		return adapter;
	}

	public OlapRowAdapter getOlapAdapter(TreePath path)
	{
		return (OlapRowAdapter) getAdapter(path);
	}

	public OlapTableModel getOlapModel()
	{
		return (OlapTableModel) getTreeTableModel();
	}

	/**
	 * A null path gives type 0; otherwise the result is the OLAP model's type for the last path
	 * component.
	 */
	public int getPivotType(TreePath path)
	{
		if (path == null)
			return 0;

		Object node = path.getLastPathComponent();
		return (((OlapTableModel) treeTableModel).getOlapType(node));
	}
}
