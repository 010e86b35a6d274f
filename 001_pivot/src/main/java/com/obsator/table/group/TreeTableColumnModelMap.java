package com.obsator.table.group;

import com.obsator.treetable.DefaultMutableTreeTableModel;
import com.obsator.treetable.MutableTreeTableModel;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMap;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Column tree over a tree table model: the nodes are the wrapped model's, each with a TableColumn
 * headed by its column 0 value. Columns are kept here, unless getColumnFromModel keeps those of a
 * MutableTreeTableModel in the model itself.
 */
public class TreeTableColumnModelMap extends TreeTableModelMap implements TreeTableColumnModel {
	/**
	 * Columns kept here, by node.
	 */
	private Map nodeColumns = new WeakHashMap();

	public TreeTableColumnModelMap(TreeTableModel model) {
		super(model);
	}

	/**
	 * @return a new column headed by node's column 0 value in model, kept here
	 */
	private TableColumn createColumn(TreeTableModel model, Object node) {
		TableColumn column = new TableColumn();
		column.setHeaderValue(model.getValueAt(node, 0));
		nodeColumns.put(node, column);
		return column;
	}//createColumn

	/**
	 * A node without a column here gets it from getColumnFromModel if the wrapped model is a
	 * MutableTreeTableModel, else a new one.
	 */
	public TableColumn getColumn(Object node) {
		TableColumn column = (TableColumn)nodeColumns.get(node);
		if (column != null)
			return column;
		if (treeTableModel instanceof MutableTreeTableModel)
			return getColumnFromModel((MutableTreeTableModel)treeTableModel, node);
		return createColumn(treeTableModel, node);
	}//getColumn

	/**
	 * Hook of getColumn for a node of a wrapped MutableTreeTableModel, so that subclasses can keep
	 * the column in the model. Here the column is created and kept here.
	 * @param model the wrapped model
	 */
	protected TableColumn getColumnFromModel(MutableTreeTableModel model, Object node) {
		return createColumn(model, node);
	}//getColumnFromModel

	/**
	 * Inserts into the wrapped model, which must be a MutableTreeTableModel; index counts the
	 * children shown here. A created node is a DefaultMutableTreeNode holding the header value.
	 * @param parent a MutableTreeNode of the wrapped model
	 */
	public Object insertColumnInto(TableColumn column, Object node, Object parent, int index) {
		if (!(treeTableModel instanceof MutableTreeTableModel))
			throw new UnsupportedOperationException("the wrapped model is not mutable");
		MutableTreeNode child = (MutableTreeNode)node;
		if (child == null)
			child = new DefaultMutableTreeNode((column == null) ? null : column.getHeaderValue());
		if (column != null)
			nodeColumns.put(child, column);
		int modelIndex = (index < getChildCount(parent))
				? treeTableModel.getIndexOfChild(parent, getChild(parent, index))
				: treeTableModel.getChildCount(parent);
		((MutableTreeTableModel)treeTableModel).insertNodeInto(child, (MutableTreeNode)parent, modelIndex);
		return child;
	}//insertColumnInto

	/**
	 * Removes from the wrapped model, which must be a DefaultMutableTreeTableModel.
	 */
	public void removeColumnFrom(Object node) {
		if (!(treeTableModel instanceof DefaultMutableTreeTableModel))
			throw new UnsupportedOperationException("the wrapped model cannot remove nodes");
		((DefaultMutableTreeTableModel)treeTableModel).removeNodeFromParent((MutableTreeNode)node);
		nodeColumns.remove(node);
	}//removeColumnFrom

}//TreeTableColumnModelMap
