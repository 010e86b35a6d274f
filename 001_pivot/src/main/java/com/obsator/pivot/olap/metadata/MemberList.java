package com.obsator.pivot.olap.metadata;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Collection;

/**
 * A List optimized to store {@link OlapMember OlapMembers}.
 */
public class MemberList extends DefaultOlapList {
    /**
     * Creates an empty <code>MemberList</code>.
     */
    public MemberList() {
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>MemberList</code> with the specified member as its
     * only element.
     */
    public MemberList(OlapMember m) {
        super(m);
		// The superclass constructor has already called startEvaluation, so it runs twice for this
		// object.
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>MemberList</code> with the content of specified
     * collection.
     */
    public MemberList(Collection col) {
        super(col);
		EvaluationVersion.startEvaluation();
    }

    /**
     * Returns the <code>OlapMember</code> at the specified position in this
     * list.
     */
    public OlapMember getMember(int index) {
        // A non-member element stored through the raw List methods makes this cast throw
        // ClassCastException.
        return (OlapMember) get(index);
    }

    /**
     * Returns the member with the specified ID.
     */
    public OlapMember getMemberByID(String id) {
        // Returns null when no member has this ID. If several share it, the first match wins.
        return (OlapMember) getID(id);
    }

    /**
     * Returns the member with the specified name.
     */
    public OlapMember getMemberByName(String name) {
        // Returns null when no member has this name.
        return (OlapMember) getName(name);
    }
}
