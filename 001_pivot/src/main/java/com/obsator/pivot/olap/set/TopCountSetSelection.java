package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMeasure;

/**
* Selects a certain number of total ordered tuples of the initial set selection.
* Order is determined by measure specified at creation or owner default measure of owner set.
*/
public final class TopCountSetSelection extends AbstractSetSelection {

	protected SetSelection set;
	/**
	 * Stored as given; the constructors do not check its range.
	 */
	protected int count;
	/**
	 * Optional; null means the default measure of the set decides the order.
	 */
	protected OlapMeasure measure;
	
	protected TopCountSetSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	/**
	* Creates a new set selection.
	* @param set The initial set selection.
	* @param count Number of tuples to select.
	*/
	public TopCountSetSelection(SetSelection set, int count) {
		// Passes a null measure, which selects the default measure.
		this(set, count, null);
	}
	
	/**
	* Creates a new set selection.
	* @param set The initial set selection.
	* @param count Number of tuples to select.
	* @param measure Measure owner use for determining the order of owner set.
	* A <code>null</code> value   indicates that owner default measure will be used.
	*/
	public TopCountSetSelection(SetSelection set, int count, OlapMeasure measure) {
		EvaluationVersion.startEvaluation();
		
		this.set = set;
		this.count = count;
		this.measure = measure;
	}
	
	/**
	* Determines whether specified object and this object are equivalent.
	* @param o Object to compare with this object.
	* @return <code>true</code> if both are equivalent; <code>false</code> if otherwise.
	*/
	public boolean equals(Object o) {

		if (o == this) return true;
		if (o == null || !(o instanceof TopCountSetSelection)) return false;
		
		TopCountSetSelection tcse = (TopCountSetSelection) o;
		// Two null measures count as equal, so two default-measure selections over equal sets and
		// equal counts are equal.
		boolean b1 = (this.measure == null) ? (tcse.measure == null) : this.measure.equals(tcse.measure);
		// set is dereferenced, so it must be non-null.
		return (this.set.equals(tcse.set) && b1 && (this.count == tcse.count));
	}

	/**
	* Gets number of tuples to be returned.
	* @return Number of tuples to be returned.
	*/
	public int getCount() {
		return this.count;
	}
	
	/**
	* Gets measure used for determining the order of owner set.
	* @return Measure used for determining the order of owner set.
	* A <code>null</code> value indicates that owner default measure will be used
	*/
	public OlapMeasure getMeasure() {
		return this.measure;
	}
	
	/**
	* Gets owner set used as the initial selection.  This cannot be <code>null</code>.
	* @return Owner set used as the initial selection.  This cannot be <code>null</code>.
	*/
	public SetSelection getSet() {
		return this.set;
	}
}
