/*
 * Tuple selection that collects other tuple selections in one list; bare tuples are wrapped in
 * SelfTupleSelection, and each constructor runs the no-argument one first so the list exists
 * before anything is added.
 */
package com.obsator.pivot.olap.tuple;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapTuple;

import java.util.List;

public final class UnionTupleSelection extends AbstractTupleSelection {
	protected TupleSelectionList tuples;
	
	protected UnionTupleSelection() {
		EvaluationVersion.startEvaluation();
		this.tuples = new TupleSelectionList();
	}

	public UnionTupleSelection(TupleSelection x, TupleSelection y) {
		this();
		this.tuples.add(x);
		this.tuples.add(y);
	}

	public UnionTupleSelection(List tuples) {
		this();
		// A null list throws NullPointerException from addAll.
		this.tuples.addAll(tuples);
	}
	
	public void addTuple(OlapTuple tuple) {
		this.tuples.add(new SelfTupleSelection(tuple));
	}
	
	public void addTuple(TupleSelection tuple) {
		this.tuples.add(tuple);
	}
	
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(obj == null || !(obj instanceof UnionTupleSelection)) {
			return false;
		} else {
			UnionTupleSelection that = (UnionTupleSelection) obj;
			// The comparison follows list order, so a union of (x, y) differs from a union of (y,
			// x).
			return this.tuples.equals(that.tuples);
		}
	}

	public TupleSelectionList getTuples() {
		return tuples;
	}
}
