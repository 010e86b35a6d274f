package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.string.StringSelection;

/**
* Represents a set selection that will select a set ordered by a specified measure or string.
*/
public final class OrderSetSelection extends AbstractSetSelection {

	protected SetSelection set;
	/**
	 * Expected to be ASC, DESC, BASC or BDESC; the constructors accept any int without checking.
	 */
	protected int mode;
	/**
	 * The public constructors set exactly one of measure and string; the other stays null.
	 */
	protected OlapMeasure measure;
	protected StringSelection string;
	
	/**
	* Order tuples with smaller values first.
	*/
	public static final int ASC = 0;
	
	/**
	* Order tuples with bigger values first.
	*/
	public static final int DESC = 1;

	/**
	* Hierarchy-breaking variant of <code>ASC</code>.
	*/
	public static final int BASC = 2;

	/**
	* Hierarchy-breaking variant of <code>DESC</code>.
	*/
	public static final int BDESC = 3;
	
	protected OrderSetSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	/**
	* Creates a new set selection using specified arguments.
	* @param set Set to order.
	* @param mode One of "ASC", "DESC", "BASC", or "BDESC".
	* @param measure Measure used for determining owner order of the set.
	*/
	public OrderSetSelection(SetSelection set, int mode, OlapMeasure measure) {
		EvaluationVersion.startEvaluation();
		
		this.set = set;
		this.mode = mode;
		this.measure = measure;
		
		// Rejects a null measure, so an instance built this way always orders by measure.
		if (this.measure == null) {
			throw new IllegalArgumentException("measure cannot be null.");
		}
	}
	
	/**
	* Creates a new set selection using specified arguments.
	* @param set Set to order.
	* @param mode One of "ASC", "DESC", "BASC", or "BDESC".
	* @param string String used for determining owner order of the set.
	*/
	public OrderSetSelection(SetSelection set, int mode, StringSelection string) {
		EvaluationVersion.startEvaluation();
		
		this.set = set;
		this.mode = mode;
		this.string = string;
		
		// Rejects a null string, so an instance built this way always orders by string.
		if (this.string == null) {
			throw new IllegalArgumentException("string cannot be null.");
		}
	}

	/**
	* Determines whether specified object and this object are equivalent.
	* @param o Object to compare with this object.
	* @return <code>true</code> if both are equivalent; <code>false</code> if otherwise.
	*/
	public boolean equals(Object o) {

		if (o == this) return true;
		if (o == null || !(o instanceof OrderSetSelection)) return false;
		
		OrderSetSelection ose = (OrderSetSelection) o;
		boolean b1 = this.set.equals(ose.set);
		// Two null measures match, and a null never matches a non-null one, so a measure-ordered
		// selection never equals a string-ordered one.
		boolean b2 = (this.measure == null) ? (ose.measure == null) : ((ose.measure != null) ? this.measure.equals(ose.measure) : false);
		boolean b3 = (this.string == null) ? (ose.string == null) : ((ose.string != null) ? this.string.equals(ose.string) : false);
		// Mode is compared as a plain int, so ASC and BASC over the same set and measure are
		// unequal.
		return (b1 && b2 && (this.mode == ose.mode) && b3);
	}
	
	/**
	* Gets owner measure used for determining the order of the set.
	* @return Owner measure used for determining the order of the set.
	*/
	public OlapMeasure getMeasure() {
		return this.measure;
	}
	
	/**
	* Gets owner mode indicating ordering scheme.
	* @return Owner mode indicating ordering scheme.
	*/
	public int getMode() {
		return this.mode;
	}
	
	/**
	* Gets owner set used as the initial selection.  This cannot be <code>null</code>.
	* @return Owner set used as the initial selection.  This cannot be <code>null</code>.
	*/
	public SetSelection getSet() {
		return this.set;
	}
	
	/**
	* Gets owner string used for determining the order of the set.
	* @return Owner string used for determining the order of the set.
	*/
	public StringSelection getString() {
		return this.string;
	}
}
