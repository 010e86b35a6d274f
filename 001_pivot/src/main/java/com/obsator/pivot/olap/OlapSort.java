package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.tuple.TupleSelection;

/**
 * A sort operation, to be performed on a specified data column.
 * 
 *
 */
public class OlapSort {
	
	/**
	 * One of NO_SORT, ASC_SORT or DESC_SORT. The constructor stores it without checking.
	 */
	protected int sortMode;
	protected OlapMeasure measure;
	protected OlapTuple tuple;
	protected TupleSelection tupleSelection;
	
	/**No sort. */
	public final static int NO_SORT = 0;
	
	/**Ascending sort. */
	public final static int ASC_SORT = 1;
	
	/**Descending sort. */
	public final static int DESC_SORT = 2;
	
	/**
	 * Constructs a new OlapSort with the specified arguments.
	 * 
	 * @param sortMode The sort mode.
	 * @param measure The measure. This is the measure to sort against.
	 * @param tuple The tuple to sort against.
	 * @param tupleSelection The TupleSelection to sort against.
	 */
	public OlapSort(int sortMode, OlapMeasure measure, OlapTuple tuple, TupleSelection tupleSelection) {	
            // All four arguments are stored as given, with no check and no copying. The measure,
            // tuple and selection can be null, and callers must handle that.
            EvaluationVersion.startEvaluation();
		this.sortMode = sortMode;
		this.measure = measure;
		this.tuple = tuple;
		this.tupleSelection = tupleSelection;
	}
		
	/**
	 * Get the measure.
	 * 
	 * @return The measure.
	 */
	public OlapMeasure getMeasure() {
		return measure;
	}
	
	/**
	 * Get the sort mode.
	 * 
	 * @return The mode.
	 */
	public int getMode() {
		return sortMode;
	}
	
	/**
	 * Get the specific tuple to sort against.
	 * 
	 * @return The OlapTuple.
	 */
	public OlapTuple getTuple() {
		return tuple;
	}
	
	/**
	 * Get the TupleSelection to sort against.
	 * 
	 * @return The TupleSelection.
	 */
	public TupleSelection getTupleSelection() {
		return tupleSelection;
	}

}
