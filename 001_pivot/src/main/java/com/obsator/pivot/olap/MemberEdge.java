/*
 * An edge that carries a member, an optional measure, a child count and an arbitrary userData
 * object. The one- and two-argument constructors pass 0 for the child count and null for any
 * argument they omit.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;

class MemberEdge extends DefaultOlapEdge {
    Object userData;
	
	public MemberEdge(OlapMember member) {
	    this(member, null, 0, null);
	}
	
	public MemberEdge(OlapMember member, OlapMeasure measure) {
	    this(member, measure, 0, null);
	}
	
	/**
	 * Both shorter constructors delegate here, so the evaluation call and the userData assignment
	 * run once for every edge created.
	 */
	public MemberEdge(
	        OlapMember member, 
	        OlapMeasure measure, 
	        int childCount,
	        Object userData) {
	    super(member, measure, childCount);
		EvaluationVersion.startEvaluation();
	    this.userData = userData;
	}
}
