package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.tuple.SelfTupleSelection;
import com.obsator.pivot.olap.tuple.TupleSelection;

/**
* Applies a specified criteria selection object to a specified set selection object.
*/
public final class WhereSetSelection extends AbstractSetSelection {

	protected SetSelection set;
	protected TupleSelection where;
	
	protected WhereSetSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	/**
	* Creates a new instance using specified selection criteria.
	* @param set Set to which the criteria is applied.
	* @param where The criteria tuple.
	*/
	public WhereSetSelection(OlapSet set, OlapTuple where) {
		// Both raw arguments are wrapped: the set in SelfSetSelection and the tuple in
		// SelfTupleSelection.
		this(new SelfSetSelection(set), new SelfTupleSelection(where));
	}
	
	/**
	* Creates a new instance using specified selection criteria.
	* @param set Set to which the criteria is applied.
	* @param where Tuple selection object that specifies the criteria.
	*/
	public WhereSetSelection(SetSelection set, TupleSelection where) {
		EvaluationVersion.startEvaluation();
		
		this.set = set;
		// Stored as given; neither argument is checked for null.
		this.where = where;
	}
	
	/**
	* Determines whether specified object and this object are equivalent.
	* @param o Object to compare with this object.
	* @return <code>true</code> if both are equivalent; <code>false</code> if otherwise.
	*/
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null || !(o instanceof WhereSetSelection)) return false;
		
		WhereSetSelection wse = (WhereSetSelection) o;
		// Equal only when both the set and the criteria are equal. Both fields are dereferenced,
		// so neither may be null.
		return this.set.equals(wse.set) && this.where.equals(wse.where);
	}
	
	/**
	* Gets the set to which the specified selection criteria is applied.
	* @return The set to which the specified selection criteria is applied.
	*/
	public SetSelection getSet() {
		return this.set;
	}
	
	/**
	* Gets owner tuple selection object (criteria).
	* @return Owner tuple selection object (criteria).
	*/
	public TupleSelection getWhere() {
		return this.where;
	}
}
