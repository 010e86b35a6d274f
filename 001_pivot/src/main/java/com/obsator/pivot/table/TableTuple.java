/*
 * Ordered list of table members, where each member's dimension is reached through its level and
 * hierarchy.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.metadata.MemberList;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapMember;

import java.util.ArrayList;
import java.util.List;

public class TableTuple implements OlapTuple {
    protected MemberList members;

    public TableTuple(List members) {
        EvaluationVersion.startEvaluation();
        this.members = new MemberList(members);
    }

    /**
     * Builds a new tuple in which every member whose dimension is dim, compared by identity, is
     * replaced by member; if none match, the result has the same members as this one. This tuple
     * is left unchanged.
     */
    public TableTuple cloneTuple(OlapMember member, OlapDimension dim) {
        List newMembers = new ArrayList(members.size());
        for (int i = 0; i < members.size(); i++) {
            TableMember tableMember = (TableMember) members.get(i);
            if (tableMember.getLevel().getHierarchy().getDimension() == dim) {
                newMembers.add(member);
            } else {
                newMembers.add(tableMember);
            }
        }

        TableTuple tuple = new TableTuple(newMembers);
        EvaluationVersion.startEvaluation();
        return tuple;
    }

    /**
     * The member count, which CellMap uses as the length of a tuple's cell key.
     */
    public int getDimensionality() {
        return members.size();
    }

    /**
     * Returns the first member whose dimension is dim, or null when no member has it.
     */
    public TableMember getMember(OlapDimension dim) {
        for (int i = 0; i < members.size(); i++) {
            TableMember member = (TableMember) members.get(i);
            if (member.getLevel().getHierarchy().getDimension() == dim) {
                return member;
            }
        }
        return null;
    }

    public MemberList getMembers() {
        return members;
    }

    public String toString() {
        return members.toString();
    }
}
