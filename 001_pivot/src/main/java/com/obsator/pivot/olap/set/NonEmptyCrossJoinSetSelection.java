package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;

/**
* Similar to the <code>NonEmptySetSelection</code>, except that the selection is specified by two sets.
* Only tuples that have non-<code>null</code> data values are included the resulting set.
*/
public final class NonEmptyCrossJoinSetSelection extends AbstractSetSelection {

	/**
	 * Both sets are required here, unlike NonEmptySetSelection, because equals dereferences set1
	 * and set2 without a null check.
	 */
	protected SetSelection set1;
	protected SetSelection set2;

	protected NonEmptyCrossJoinSetSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	/**
	* Creates a new selection instance using the specified set selections as the initial selection.
	* @param set1 One of the set to be cross-joined.
	* @param set2 The other set to be cross-joined.
	*/
	public NonEmptyCrossJoinSetSelection(SetSelection set1, SetSelection set2) {
		// Only the references are stored; neither set is checked for null.
		EvaluationVersion.startEvaluation();
		
		this.set1 = set1;
		this.set2 = set2;

	}
	
	/**
	* Determines whether specified object and this object are equivalent.
	* @param o Object to compare with this object.
	* @return <code>true</code> if both are equivalent; <code>false</code> if otherwise.
	*/
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null || !(o instanceof NonEmptyCrossJoinSetSelection)) return false;
	
		NonEmptyCrossJoinSetSelection nser = (NonEmptyCrossJoinSetSelection) o;
		// Order matters: (A, B) does not equal (B, A), because set1 is compared only with set1 and
		// set2 only with set2.
		return this.set1.equals(nser.set1) && this.set2.equals(nser.set2);
	}
	
	/**
	* Gets the first set used as the initial selection.  This cannot be <code>null</code>.
	* @return First set used as the initial selection.  This cannot be <code>null</code>.
	*/
	public SetSelection getSet1() {
		return this.set1;
	}
	
	/**
	* Gets the second set used as the initial selection.  This cannot be <code>null</code>.
	* @return Second set used as the initial selection.  This cannot be <code>null</code>.
	*/
	public SetSelection getSet2() {
		return this.set2;
	}
}
