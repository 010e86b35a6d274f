/*
 * Wraps a TreeTableModel and forwards each OLAP query to it unchanged, adding no state of its own.
 * resetChildren and getExcludedSelection cast the wrapped model to OlapSelectionProvider, and the
 * other OLAP methods cast it to OlapTableModel. The wrapped model must therefore implement
 * whichever type a caller's method uses, or that call throws ClassCastException.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMap;

import javax.swing.event.EventListenerList;

class OlapTreeModelMap extends TreeTableModelMap implements OlapSelectionProvider {
	
	public OlapTreeModelMap(TreeTableModel model) {
		super(model);
		EvaluationVersion.startEvaluation();
	}

	/**
	 * Exposes the inherited listenerList so callers can reach this map's registered listeners
	 * directly.
	 */
	public EventListenerList getListenerList() {
		return listenerList;
	}

    public OlapHierarchy getOlapHierarchy() {
        return ((OlapTableModel)getTreeTableModel()).getOlapHierarchy();
    }
    public OlapMeasure getOlapMeasure(Object child) {
        return ((OlapTableModel)getTreeTableModel()).getOlapMeasure(child);
    }
    public OlapMember getOlapMember(Object child) {
        return ((OlapTableModel)getTreeTableModel()).getOlapMember(child);
    }
    

    /**
     * Gets the OLAP selection set of the children of the parent.
     * @param parent
     * @return
     */
    public SetSelection resetChildren(Object parent) {
        // Uses the OlapSelectionProvider cast rather than OlapTableModel, so only that interface
        // is required of the wrapped model for this call and getExcludedSelection.
        return ((OlapSelectionProvider)getTreeTableModel()).resetChildren(parent);
    }
    public int getOlapType(Object member) {
        return ((OlapTableModel)getTreeTableModel()).getOlapType(member);
    }
    /**
     * Gets an OLAP selection set excluding the member.
     * @param member
     * @return
     */
    public SetSelection getExcludedSelection(Object member) {
        return ((OlapSelectionProvider)getTreeTableModel()).getExcludedSelection(member);
    }
    public String getName(Object element) {
        return ((OlapTableModel)getTreeTableModel()).getName(element);
    }
    
    /**
     * Sets a display name for this member.
     * @param name
     */
	public void setName(String name, Object member) {
        ((OlapTableModel)getTreeTableModel()).setName(name, member);
	}
}
