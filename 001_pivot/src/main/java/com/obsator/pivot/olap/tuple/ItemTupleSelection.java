package com.obsator.pivot.olap.tuple;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.set.SetSelection;

/**
 * Extension of AbstractTupleSelection that stores an
 * index and a SetSelection and will result in the tuple
 * located at the given index in the set selection.
 */
public final class ItemTupleSelection extends AbstractTupleSelection {
	protected SetSelection selection;
	/**
	 * Position of the wanted tuple in the resolved set. It is not range-checked here.
	 */
	protected int index;

	protected ItemTupleSelection() {
		EvaluationVersion.startEvaluation();
	}

	public ItemTupleSelection(SetSelection set, int index) {
		EvaluationVersion.startEvaluation();
		this.selection = set;
		this.index = index;
	}

	/**
	 * Equal only when both the set selection and the index match.
	 */
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(obj == null || !(obj instanceof ItemTupleSelection)) {
			return false;
		} else {
			ItemTupleSelection that = (ItemTupleSelection) obj;
			return this.selection.equals(that.selection)
					&& this.index == that.index;
		}
	}

	public int getIndex() {
		return index;
	}

	public SetSelection getSet() {
		return selection;
	}
}
