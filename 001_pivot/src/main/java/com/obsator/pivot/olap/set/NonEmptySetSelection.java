package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;

/**
* Set selection object whose elements are non-<code>null</code> (or non-empty, if more than one set is specified).
* Only elements with non-<code>null</code> data values are included the resulting set.
* If more than one set is specified, only tuples of those sets with non-<code>null</code> data values are chosen.
*/
public final class NonEmptySetSelection extends AbstractSetSelection {

	protected SetSelection set1;
	/**
	 * Optional; null means only set1 is evaluated, which is what the one-argument constructor sets
	 * up.
	 */
	protected SetSelection set2;

	protected NonEmptySetSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	/**
	* Creates a new selection instance using the specified set selection as the initial selection.
	* @param set The set used as the initial selection.
	*/
	public NonEmptySetSelection(SetSelection set) {
		// Passes a null second set, so this equals an instance built as (set, null) over an equal
		// set.
		this(set, null);
	}
	/**
	* Creates a new selection instance using the specified set selection as the initial selection.
	* @param set1 One of the set providing the elements of the tuple whose non-<code>null</code>ness is evaluated.
	* @param set2 One of the set providing the elements of the tuple whose non-<code>null</code>ness is evaluated.  If <code>null</code>, only <code>set1</code> will be used.
	*/
	public NonEmptySetSelection(SetSelection set1, SetSelection set2) {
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
		if (o == null || !(o instanceof NonEmptySetSelection)) return false;
		
		NonEmptySetSelection nser = (NonEmptySetSelection) o;
		// set1 is dereferenced here, so it must be non-null; only set2 may be null.
		if (!this.set1.equals(nser.set1)) return false;
		// Two null set2 values are equal. A null set2 never equals a non-null one, and otherwise
		// set2.equals decides.
		return (this.set2 == nser.set2) ? true : ((this.set2 != null) ? this.set2.equals(nser.set2) : false);
	}
	
	/**
	* Gets the first set used as the initial selection.  This cannot be <code>null</code>.
	* @return First set used as the initial selection.  This cannot be <code>null</code>.
	*/
	public SetSelection getSet1() {
		return this.set1;
	}
	
	/**
	* Gets the second set used as the initial selection.  This may be <code>null</code>.
	* @return Second set used as the initial selection, or <code>null</code> if only the first set is used.
	*/
	public SetSelection getSet2() {
		return this.set2;
	}
}
