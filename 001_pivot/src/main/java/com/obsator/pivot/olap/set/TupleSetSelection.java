package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.tuple.SelfTupleSelection;
import com.obsator.pivot.olap.tuple.TupleSelection;

/**
* A set selection based on a specified tuple selection.
*/
public final class TupleSetSelection extends AbstractSetSelection {

	protected TupleSelection tuple;
	
	protected TupleSetSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	/**
	* Creates a new set selection based on specified tuple.
	* @param tuple The tuple used as input for selecting owner set.
	*/
	public TupleSetSelection(OlapTuple tuple) {
		// The tuple is wrapped in a SelfTupleSelection, so only tuple selections are ever stored
		// and compared.
		this(new SelfTupleSelection(tuple));
	}
	
	/**
	* Creates a new set selection based on specified tuple selection.
	* @param tuple The tuple selection used as input for selecting owner set.
	*/
	public TupleSetSelection(TupleSelection tuple) {
		EvaluationVersion.startEvaluation();
		
		this.tuple = tuple;
	}
	
	/**
	* Determines whether specified object and this object are equivalent.
	* @param o Object to compare with this object.
	* @return <code>true</code> if both are equivalent; <code>false</code> if otherwise.
	*/
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null || !(o instanceof TupleSetSelection)) return false;
		
		TupleSetSelection tse = (TupleSetSelection) o;
		// Equality is delegated entirely to the tuple selection, which must be non-null.
		return this.tuple.equals(tse.tuple);
	}
	
	/**
	* Gets owner tuple selection used as input to selecting owner set.
	* @return Owner tuple selection used as input to selecting owner set.
	*/
	public TupleSelection getTuple() {
		return this.tuple;
	}
}
