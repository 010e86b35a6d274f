/*
 * Stands for a group of table members: it takes its level and ordinal from a base member and keeps
 * a list of grouped members. toOlapSet flattens that list into an OlapSet, expanding nested merged
 * members recursively.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.metadata.OlapMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a virtual member made of several members.
 */
class MergedTableMember extends TableMember {
	private TableMember baseMember;
	private List members;

	public MergedTableMember(TableMember member) {
		super(member, (TableLevel)member.getLevel());
		EvaluationVersion.startEvaluation();
		// Wrapping a merged member takes that member's base, so the base member is never itself
		// merged.
		if (member instanceof MergedTableMember)
			member = ((MergedTableMember)member).getBaseMember();
		baseMember = member;
		setOrdinal(baseMember.getOrdinal());
		members = new ArrayList();
	}

	public void addMember(TableMember member) {
		if (!(member instanceof MergedTableMember)) {
			members.add(member);
			return;
		}
		MergedTableMember other = (MergedTableMember)member;
		boolean found = false;
		// A merged member whose base is already listed, matched by identity, replaces that entry
		// in place and keeps its position. Otherwise its own members are copied into this list.
		for (int i=0;i<members.size();i++) {
			if ((OlapMember)members.get(i) == other.getBaseMember()) {
				members.set(i, member);
				found = true;
				break;
			}
		}//for
		if (!found) {
			//Take over the members of the other merged member.
			absorbMembers(other);
		}
	}//addMember

	public String toString() {
		return super.toString() + "_V";
	}//toString

	public OlapSet toOlapSet() {
		DefaultOlapSet s = new DefaultOlapSet();
		for (int i=0;i<members.size();i++) {
			OlapMember member = (OlapMember)members.get(i);
			if (member instanceof MergedTableMember) {
				s.addTuples(((MergedTableMember)member).toOlapSet().getTuples());
			} else {
				s.addMember(member);
			}
		}//for
		return s;
	}//toOlapSet

	public TableMember getBaseMember() {
		return baseMember;
	}//getBaseMember

	public void absorbMembers(MergedTableMember bm) {
		members.addAll(bm.members);
	}//absorbMembers

}//MergedTableMember
