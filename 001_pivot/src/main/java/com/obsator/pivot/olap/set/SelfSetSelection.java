package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.data.OlapTuple;

import java.util.List;

/**
* Selects the specified set object only.  The set is also called the owner initial selection.
*/
public final class SelfSetSelection extends AbstractSetSelection {

	/**
	 * Can be replaced through setSet, which changes what equals compares.
	 */
	protected OlapSet set;

	protected SelfSetSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	/**
	* Creates a new selection instance using the specified set as the initial selection.  The set cannot be <code>null</code>.
	* @param set The set used as the initial selection.  The set cannot be <code>null</code>.
	*/
	public SelfSetSelection(OlapSet set) {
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
		if (o == null || !(o instanceof SelfSetSelection)) return false;
		
		SelfSetSelection sse = (SelfSetSelection) o;
		// Compares by content, not identity: dimensionality first, then tuple count, then the
		// members of each tuple.
		if (this.set.getDimensionality() != sse.set.getDimensionality()) return false;
		
		List tuples1 = this.set.getTuples();
		List tuples2 = sse.set.getTuples();
		int size = tuples1.size();
		if (size != tuples2.size()) return false;
		
		// Position matters: the same tuples in a different order are not equal.
		for (int i = 0; i < size; i++) {
			OlapTuple tuple1 = (OlapTuple) tuples1.get(i);
			OlapTuple tuple2 = (OlapTuple) tuples2.get(i);
			if (!tuple1.getMembers().equals(tuple2.getMembers())) return false;
		}
		return true;
	}
	
	/**
	* Gets the set used as the initial selection.  This cannot be <code>null</code>.
	* @return Set used as the initial selection.  This cannot be <code>null</code>.
	*/
	public OlapSet getSet() {
		return this.set;
	}
	
	/**
	* Sets the set used as the initial selection.  The set cannot be <code>null</code>.
	* @param set Set used as the initial selection.  The set cannot be <code>null</code>.
	*/
	public void setSet(OlapSet set) {
		this.set = set;
	}
}
