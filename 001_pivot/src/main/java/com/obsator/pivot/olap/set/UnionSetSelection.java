package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapSet;

import java.util.List;

/**
* Selects union of sets.  Each value in the resulting set belongs in one or more of the member sets.
* The following is an example of a union set selection in MDX:
* 
* <ul>
*    <li><code>{{[Time].[Month 2], [Time].[Month 1]}}</code></li>
* </ul>
*/
public final class UnionSetSelection extends AbstractSetSelection {

	protected SetSelectionList sets;
	/**
	 * The two-set constructors default this flag to true, the List constructors to false.
	 */
	protected boolean all;
	
	protected UnionSetSelection() {
		EvaluationVersion.startEvaluation();
		
		// Starts with an empty list so add() works on an instance created this way.
		this.sets = new SetSelectionList();
	}
	
	/**
	* Creates a new set selection using specified OLAP sets.
	* @param set1 One of owner sets of selection.
	* @param set2 One of owner sets of selection.
	*/
	public UnionSetSelection(OlapSet set1, OlapSet set2) {
		// OlapSet arguments are wrapped in SelfSetSelection, so the list holds only set
		// selections.
		this(toSelfSetSelection(set1), toSelfSetSelection(set2));
	}
	
	/**
	* Creates a new set selection using specified OLAP sets.
	* @param set1 One of owner sets of selection.
	* @param set2 One of owner sets of selection.
	*/
	public UnionSetSelection(SetSelection set1, OlapSet set2) {
		this(set1, toSelfSetSelection(set2));
	}
	
	/**
	* Creates a new set selection using specified set selections.
	* @param set1 One of owner sets of selection.
	* @param set2 One of owner sets of selection.
	*/
	public UnionSetSelection(SetSelection set1, SetSelection set2) {
		this(set1, set2, true);
	}
	
	/**
	* Creates a new set selection.
	* @param set1 One of owner sets to union.
	* @param set2 One of owner sets to union.
	* @param all The ALL flag of the union.
	*/
	public UnionSetSelection(SetSelection set1, SetSelection set2, boolean all) {
		EvaluationVersion.startEvaluation();
		
		this.sets = new SetSelectionList();
		this.sets.add(set1);
		this.sets.add(set2);
		this.all = all;
	}
	
	/**
	* Creates a new set selection.
	* @param sets A <code>List</code> object containing specified sets to union.  Each element must be a <code>SetSelection</code> or a <code>OlapSet</code> object.
	*/
	public UnionSetSelection(List sets) {
		// Unlike the two-set constructors, this path uses all = false.
		this(sets, false);
	}
	
	/**
	* Creates a new set selection.
	* @param sets A <code>List</code> object containing specified sets to union.  Each element must be a <code>SetSelection</code> or a <code>OlapSet</code> object.
	* @param all The ALL flag of the union.
	*/
	public UnionSetSelection(List sets, boolean all) {
		EvaluationVersion.startEvaluation();
		
		if (sets == null) throw new NullPointerException("sets cannot be null.");
		// A one-element list is rejected; an empty list passes this check and gives an empty
		// union.
		if (sets.size() == 1) throw new IllegalArgumentException("sets contains only one element.");
		
		SetSelectionList ssl = new SetSelectionList();
		for (int i = 0; i < sets.size(); i++) {
			Object o = sets.get(i);
			// A SetSelection is kept as is, an OlapSet is wrapped in SelfSetSelection, and
			// anything else throws with its index.
			if (o instanceof SetSelection) ssl.add(o);
			else if (o instanceof OlapSet) ssl.add(toSelfSetSelection((OlapSet) o));
			else throw new IllegalArgumentException(new StringBuffer().append("set at ").append(i).append(" not a SetSelection or OlapTupleSet").toString());
		}
		// The result is a new list, so later changes to the caller's list do not affect this
		// selection.
		this.sets = ssl;
		this.all = all;
	}
	
	/**
	* Adds the specified set to owner sets to union.
	* @param set The set to add.
	*/
	public void add(OlapSet set) {
		this.sets.add(toSelfSetSelection(set));
	}
	
	/**
	* Adds the specified set selection to owner sets to union.
	* @param ss A set selection that represents the set to add.
	*/
	public void add(SetSelection ss) {
		this.sets.add(ss);
	}
	
	private static SetSelection toSelfSetSelection(OlapSet set) {
		return new SelfSetSelection(set);
	}
	
	/**
	* Determines whether specified object and this object are equivalent.
	* @param o Object to compare with this object.
	* @return <code>true</code> if both are equivalent; <code>false</code> if otherwise.
	*/
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null || !(o instanceof UnionSetSelection)) return false;
		
		UnionSetSelection use = (UnionSetSelection) o;
		// List equality is positional, so the same sets in a different order give unequal
		// selections.
		return (this.all == use.all) && this.sets.equals(use.sets);
	}
	
	/**
	* Gets the ALL flag of the union.
	* @return The ALL flag of the union.
	*/
	public boolean getAll() {
		return this.all;
	}
	
	/**
	* Gets owner set selections to union.
	* @return Owner set selections to union.
	*/
	public SetSelectionList getSets() {
		return this.sets;
	}
}
