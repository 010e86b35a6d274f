/*
 * Tuple selection that holds one already-known tuple; getTuple returns it unchanged, and equals
 * compares the held tuples by their member lists rather than by identity.
 */
package com.obsator.pivot.olap.tuple;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapTuple;

/**
 * Extension of AbstractTupleSelection that stores and returns
 * a single OlapTuple.
 * 
 * @see com.obsator.pivot.olap.member.SelfMemberSelection
 */
public final class SelfTupleSelection extends AbstractTupleSelection {
	protected OlapTuple tuple;

	protected SelfTupleSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	public SelfTupleSelection(OlapTuple tuple) {
		EvaluationVersion.startEvaluation();
		this.tuple = tuple;
	}

	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(obj == null || !(obj instanceof SelfTupleSelection)) {
			return false;
		} else {
			SelfTupleSelection that = (SelfTupleSelection) obj;
			return tuplesEqual(this.tuple, that.tuple);
		}
	}

	public OlapTuple getTuple() {
		return tuple;
	}
	
	/**
	 * Two null tuples are equal, and null never equals non-null. Otherwise two distinct tuple
	 * objects count as equal when their getMembers results are equal, so object identity is never
	 * compared.
	 */
	private boolean tuplesEqual(OlapTuple x, OlapTuple y) {
		if(x == null) {
			if(y == null) {
				return true;
			} else {
				return false;
			}
		} else {
			if(y == null) {
				return false;
			} else {
				return x.getMembers().equals(y.getMembers());
			}
		}
	}
}
