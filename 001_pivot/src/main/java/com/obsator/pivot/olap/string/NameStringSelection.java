package com.obsator.pivot.olap.string;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.member.MemberSelection;
import com.obsator.pivot.olap.member.SelfMemberSelection;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
 * Extension of AbstractStringSelection that returns the name of a member.
 */
public final class NameStringSelection extends AbstractStringSelection {
	protected MemberSelection member;

	/**
	 * The no-argument constructor leaves member unset.
	 */
	protected NameStringSelection() {
		EvaluationVersion.startEvaluation();
	}

	/**
	 * Constructs a selection that will resolve to the name of
	 * the member selected by the given memberSelection.
	 * 
	 * @param memberSelection the member to select and return a name for
	 */
	public NameStringSelection(MemberSelection memberSelection) {
		EvaluationVersion.startEvaluation();
		this.member = memberSelection;
	}

	/**
	 * Constructs a selection that will resolve to the name of
	 * the given member.
	 * 
	 * @param member the member to get a name for
	 */
	public NameStringSelection(OlapMember member) {
		// The member is wrapped in a SelfMemberSelection, so equality depends on that selection's
		// equals.
		this(new SelfMemberSelection(member));
	}

	/**
	 * Two instances are equal when their member selections are equal. The instanceof test already
	 * rejects null.
	 */
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(obj == null || !(obj instanceof NameStringSelection)) {
			return false;
		} else {
			NameStringSelection that = (NameStringSelection) obj;
			return this.member.equals(that.member);
		}
	}

	public MemberSelection getMember() {
		return member;
	}
}
