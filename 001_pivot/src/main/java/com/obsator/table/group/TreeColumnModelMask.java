package com.obsator.table.group;

import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMask;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Column tree masking another one: a masking node has the column of the node it stands for, and
 * local nodes, such as separators, can be added with their own columns without touching the
 * masked model. The masked model must also be a TreeTableModel, as are the column trees of this
 * package.
 */
public class TreeColumnModelMask extends TreeTableModelMask implements TreeTableColumnModel {
	/**
	 * Columns of the local nodes, and of masking nodes whose masked model has none.
	 */
	private Map nodeColumns = new WeakHashMap();

	public TreeColumnModelMask(TreeTableColumnModel model) {
		super((TreeTableModel)model);
	}

	/**
	 * A masking node has the column of its masked node.
	 */
	public TableColumn getColumn(Object node) {
		TableColumn column = (TableColumn)nodeColumns.get(node);
		if (column != null)
			return column;
		if (isMasking(node) && model instanceof TreeTableColumnModel)
			return ((TreeTableColumnModel)model).getColumn(getMaskedNode(node));
		column = new TableColumn();
		column.setHeaderValue(getValueAt(node, 0));
		nodeColumns.put(node, column);
		return column;
	}//getColumn

	/**
	 * Inserts a local node, created by createMaskedNode(null) with the header value as user object
	 * if node is null.
	 * @param parent a node of this mask
	 */
	public Object insertColumnInto(TableColumn column, Object node, Object parent, int index) {
		MutableTreeNode child = (MutableTreeNode)node;
		if (child == null) {
			child = (MutableTreeNode)createMaskedNode(null);
			if (column != null && child instanceof DefaultMutableTreeNode)
				((DefaultMutableTreeNode)child).setUserObject(column.getHeaderValue());
		}
		if (column != null)
			nodeColumns.put(child, column);
		insertNodeInto(child, (MutableTreeNode)parent, index);
		return child;
	}//insertColumnInto

	/**
	 * Removes node from this mask only: a masking node comes back when its parent is rebuilt.
	 */
	public void removeColumnFrom(Object node) {
		removeNodeFromParent((MutableTreeNode)node);
		nodeColumns.remove(node);
	}//removeColumnFrom

	/**
	 * Masks another column tree, which must also be a TreeTableModel.
	 */
	public void setTreeTableColumnModel(TreeTableColumnModel model) {
		setTreeTableModel((TreeTableModel)model);
	}//setTreeTableColumnModel

}//TreeColumnModelMask
