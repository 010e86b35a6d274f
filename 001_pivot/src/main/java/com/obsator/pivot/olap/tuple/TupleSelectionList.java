package com.obsator.pivot.olap.tuple;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapTuple;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Convenience list used to store TupleSelection objects.
 */
public class TupleSelectionList extends ArrayList {
	public TupleSelectionList() {
	}
	
	/**
	 * Constructs a list with a single tuple
	 * using the given OlapTuple.
	 * 
	 * @param tuple the OlapTuple to add to the list
	 */
	public TupleSelectionList(OlapTuple tuple) {
		// The tuple is wrapped so the list holds a TupleSelection.
		this(new SelfTupleSelection(tuple));
	}
	
	/**
	 * Constructs a list with a single tuple
	 * using the given TupleSelection.
	 * 
	 * @param selection the TupleSelection to add to the list
	 */
	public TupleSelectionList(TupleSelection selection) {
		// Capacity one fits the single selection added below.
		super(1);
		EvaluationVersion.startEvaluation();
		this.add(selection);
	}
	
	/**
	 * A null collection yields an empty list with capacity one rather than an exception.
	 */
	public TupleSelectionList(Collection collection) {
		super(collection == null ? 1 : collection.size());
		EvaluationVersion.startEvaluation();
		if(collection != null)
			this.addAll(collection);
	}
	
	public TupleSelection getTuple(int index) {
		return (TupleSelection) this.get(index);
	}
}
