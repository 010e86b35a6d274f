/*
 * Adapts a TreeTableModel into table columns and also acts as an OlapSelectionProvider.
 * getColumnFromModel turns each node into a TableColumn and stores it back on the node, so later
 * lookups reuse it. Every OLAP query is forwarded unchanged to the wrapped treeModel through
 * getOlapModel.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.table.group.TreeTableColumnModelMap;
import com.obsator.treetable.MutableTreeTableModel;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableRow;

import javax.swing.table.TableColumn;

class OlapColumnModelMap extends TreeTableColumnModelMap implements OlapSelectionProvider {

    OlapColumnModelMap(TreeTableModel model) {
        super(model);
    }
    
    /**
     * If column 1 of the node already holds a TableColumn, that column is returned. Otherwise a
     * new column is built with the node's column 0 value as its header, then stored in column 1.
     * Repeated calls for the same node therefore yield the same column.
     */
    protected TableColumn getColumnFromModel(MutableTreeTableModel model, Object nodeObject) {
        Object o = model.getValueAt(nodeObject, 1);
        if (o instanceof TableColumn)
            return (TableColumn)o;
        
        TableColumn column = new TableColumn();
        column.setHeaderValue(model.getValueAt(nodeObject, 0));
        
        // Rows receive the column through setAggregateValue with index 1, while any other node
        // stores it with setValueAt at column 1.
        if (nodeObject instanceof TreeTableRow) {
            TreeTableRow row = (TreeTableRow)nodeObject;
            row.setAggregateValue(column, 1);
        }
        else {
            model.setValueAt(column, nodeObject, 1);
        }
        
        return column;
    }
	
	/**
	 * @return the wrapped tree model as a selection provider
	 */
	private OlapSelectionProvider getOlapModel() {
		// The cast throws ClassCastException unless the wrapped model implements
		// OlapSelectionProvider, and every forwarding method below depends on it.
		return (OlapSelectionProvider)treeModel;
	}
	
    public String getName(Object element) {
        return getOlapModel().getName(element);
    }
    public OlapHierarchy getOlapHierarchy() {
        return getOlapModel().getOlapHierarchy();
    }
    public OlapMeasure getOlapMeasure(Object child) {
        return getOlapModel().getOlapMeasure(child);
    }
    public OlapMember getOlapMember(Object child) {
        return getOlapModel().getOlapMember(child);
    }
    

    /**
     * Gets the OLAP selection set of the children of the parent.
     * @param parent
     * @return
     */
    public SetSelection resetChildren(Object parent) {
        return getOlapModel().resetChildren(parent);
    }
    public int getOlapType(Object member) {
        return getOlapModel().getOlapType(member);
    }
    /**
     * Gets an OLAP selection set excluding the member.
     * @param member
     * @return
     */
    public SetSelection getExcludedSelection(Object member) {
        return getOlapModel().getExcludedSelection(member);
    }
    
    /**
     * Sets a display name for this member.
     * @param name
     */
	public void setName(String name, Object member) {
		getOlapModel().setName(name, member);
	}
}
