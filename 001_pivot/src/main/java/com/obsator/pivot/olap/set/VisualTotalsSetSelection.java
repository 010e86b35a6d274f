package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;

/**
* Visual totals set selection based on an initial set selection.
*/
public final class VisualTotalsSetSelection extends AbstractSetSelection {

	protected SetSelection set;
	
	protected VisualTotalsSetSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	/**
	* Creates a new set selection using specified set.
	* @param set The initial selection.
	*/
	public VisualTotalsSetSelection(OlapSet set) {
		// The OlapSet is wrapped in a SelfSetSelection, so only set selections are stored.
		this(new SelfSetSelection(set));
	}
	
	/**
	* Creates a new set selection using specified set.
	* @param set The initial selection.
	*/
	public VisualTotalsSetSelection(SetSelection set) {
		EvaluationVersion.startEvaluation();
		
		this.set = set;
	}
	
	/**
	* Determines whether specified object and this object are equivalent.
	* @param o Object to compare with this object.
	* @return <code>true</code> if both are equivalent; <code>false</code> if otherwise.
	*/
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null || !(o instanceof VisualTotalsSetSelection)) return false;
		
		VisualTotalsSetSelection vtse = (VisualTotalsSetSelection) o;
		// Equality depends only on the initial set selection, which must be non-null.
		return this.set.equals(vtse.set);
	}
	
	/**
	* Gets owner set selection used as the initial selection.
	* @return Owner set selection used as the initial selection.
	*/
	public SetSelection getSet() {
		return this.set;
	}
}
