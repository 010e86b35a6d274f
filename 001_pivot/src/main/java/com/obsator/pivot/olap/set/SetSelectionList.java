package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;

import java.util.ArrayList;
import java.util.Collection;

/**
* Represents a list of OLAP set selections.
*/
public class SetSelectionList extends ArrayList {

	public SetSelectionList() {
	}

	/**
	* Creates a list containing a self-set-selection for the specified set object.
	* @param set Set object used to create a <code>SelfSetSelection</code> instance.
	*/
	public SetSelectionList(OlapSet set) {
		this(new SelfSetSelection(set));
	}

	/**
	* Creates a list initialized with the specified set selection.
	* @param selection The set selection used to initialize this list.
	*/
	public SetSelectionList(SetSelection selection) {
		// A capacity of 1 fits the single element added below.
		super(1);
		EvaluationVersion.startEvaluation();
		
		this.add(selection);
	}
	
	/**
	* Creates a list initialized with the elements of the specified collection.
	* @param collection A collection containing the set selections with which to initialize the list.
	*/
	public SetSelectionList(Collection collection) {
		// A null collection gives an empty list with capacity 1 rather than an exception.
		super((collection == null) ? 1 : collection.size());
		EvaluationVersion.startEvaluation();
		
		if (collection != null)
			this.addAll(collection);
	}
	
	/**
	* Returns the <code>SetSelection</code> object at the specified index.
	* @param index Index of the <code>SetSelection</code> object to return.
	* @return The <code>SetSelection</code> object at specified index.
	*/
	public SetSelection getSet(int index) {
		// The list is a raw ArrayList, so any object can be added. This cast throws
		// ClassCastException if the element is not a SetSelection.
		return (SetSelection) get(index);
	}
}
