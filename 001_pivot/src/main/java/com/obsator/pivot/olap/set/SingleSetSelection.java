package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.member.MemberSelection;
import com.obsator.pivot.olap.member.SelfMemberSelection;
import com.obsator.pivot.olap.metadata.OlapMember;

/**
* Selects the related owner(s) of a specified initial selection in the owner defined hierarchy.  The hierarchy is also called the owner scope of the selection.
* The following are examples of single set selections in MDX:
* 
* <ul>
*    <li><code>[Time].[By Time].[Month 2].NextMember</code></li>
*    <li><code>[Time].[By Time].[Month 1].[2].NextMember</code></li>
*    <li><code>[Location].[Country].[U.S.A].Children</code></li>
*    <li><code>[Time].[By Time].[Month 2].Parent</code></li>
* </ul>
*/public final class SingleSetSelection extends AbstractSetSelection implements SelectionConstants {

	protected MemberSelection memberSelection;
	/**
	 * Bit mask of SelectionConstants flags. For example, CHILDREN | PARENT = 0x02 | 0x08 = 0x0A
	 * selects the children and the parent. The value is not validated.
	 */
	protected int operators;

	protected SingleSetSelection() {
		EvaluationVersion.startEvaluation();
	}
	
	/**
	* Creates a new selection using the specified member selection as the initial selection,
	* selecting the initial selection itself.
	* @param memberSelection The member selection used as the initial selection.
	*/
	public SingleSetSelection(MemberSelection memberSelection) {
		// 1 is SelectionConstants.SELF, so this selects only the initial selection itself.
		this(memberSelection, 1);
	}
	
	/**
	* Creates a new selection using the specified member selection as the initial selection.
	* If more than one operator is required they must be combined with the bitwise logical OR operator.
	* @param memberSelection The member selection used as the initial selection.
	* @param operators Selection operator or bit-wise ORed operators indicating related selection of the initial selection.
	* Valid values are listed in the <code>SelectionConstants</code> interface.
	*/
	public SingleSetSelection(MemberSelection memberSelection, int operators) {
		EvaluationVersion.startEvaluation();
		
		this.memberSelection = memberSelection;
		this.operators = operators;
	}
	
	/**
	* Creates a new selection using the specified member as the initial selection.
	* @param member The member used as the initial selection.
	*/
	public SingleSetSelection(OlapMember member) {
		// Same default as above: 1 is SELF.
		this(member, 1);
	}
	
	/**
	* Creates a new selection using the specified member as the initial selection.
	* If more than one operator is required they must be combined with the bitwise logical OR operator.
	* @param member The member used as the initial selection.
	* @param operators Selection operator or bit-wise ORed operators indicating related selection of the initial selection.
	* Valid values are listed in the <code>SelectionConstants</code> interface.
	*/
	public SingleSetSelection(OlapMember member, int operators) {
		// The member is wrapped in a SelfMemberSelection, so equality then depends on that
		// wrapper's equals and the operators.
		this(new SelfMemberSelection(member), operators);
	}
	
	/**
	* Determines whether specified object and this object are equivalent.
	* @param o Object to compare with this object.
	* @return <code>true</code> if both are equivalent; <code>false</code> if otherwise.
	*/
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null || !(o instanceof SingleSetSelection)) return false;
		
		SingleSetSelection sse = (SingleSetSelection) o;
		// The mask is compared as an exact int, so SELF | CHILDREN (0x03) does not equal CHILDREN
		// (0x02) even though both include children. memberSelection must be non-null.
		return this.memberSelection.equals(sse.memberSelection) && (this.operators == sse.operators);
	}
	
	/**
	* Gets the member selection used as the initial selection.  This cannot be <code>null</code>.
	* @return Member selection used as the initial selection.  This cannot be <code>null</code>.
	*/
	public MemberSelection getMember() {
		return this.memberSelection;
	}
	
	/**
	* Gets the initial member selection related owners selectors.
	* @return Related owners selectors.
	* Valid values are listed in the <code>SelectionConstants</code> interface.
	*/
	public int getOperators() {
		return this.operators;
	}
}
