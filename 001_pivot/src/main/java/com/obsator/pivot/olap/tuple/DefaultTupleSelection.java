package com.obsator.pivot.olap.tuple;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.member.MemberSelection;
import com.obsator.pivot.olap.member.MemberSelectionList;
import com.obsator.pivot.olap.member.SelfMemberSelection;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
 * Extension of AbstractTupleSelection that stores a list of
 * MemberSelection objects.
 */
public final class DefaultTupleSelection extends AbstractTupleSelection {
	/**
	 * Member selections that form the tuple, in insertion order. Both constructors create this
	 * list.
	 */
	protected MemberSelectionList members;

	protected DefaultTupleSelection() {
		EvaluationVersion.startEvaluation();
		this.members = new MemberSelectionList();
	}
	
	/**
	 * Constructs a tuple selection for the given member.
	 * 
	 * @param member the member to convert into a tuple selection
	 */
	public DefaultTupleSelection(OlapMember member) {
		EvaluationVersion.startEvaluation();
		this.members = new MemberSelectionList(new SelfMemberSelection(
				member));
	}
	
	/**
	 * Adds the given member to the tuple.
	 * 
	 * @param memberSelection the member to add
	 */
	public void addMember(MemberSelection memberSelection) {
		this.members.add(memberSelection);
	}
	
	/**
	 * Adds the given member to the tuple.
	 * 
	 * @param member the member to add
	 */
	public void addMember(OlapMember member) {
		// Plain members are wrapped in SelfMemberSelection so the list holds MemberSelection
		// objects.
		this.members.add(new SelfMemberSelection(member));
	}

	/**
	 * Equality is that of the two member lists.
	 */
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(obj == null || !(obj instanceof DefaultTupleSelection)) {
			return false;
		} else {
			DefaultTupleSelection that = (DefaultTupleSelection) obj;
			return this.members.equals(that.members);
		}
	}

	/**
	 * Returns the live list, so changes to it change this tuple.
	 */
	public MemberSelectionList getMembers() {
		return members;
	}
}
