/*
 * Header node of the pivot row tree that keeps its data in aggregate value slots: slot 0 a name,
 * slot 1 the member value used by equals and hashCode, and slot 2 a TableMember that serialization
 * replaces with its ID in slot 4. Source and detail row indices are transient, so only the slots,
 * children, allowsChildren and parent are written and read.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.treetable.TreeTableRow;
import com.obsator.util.FieldIndexList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;

/**
 * Externalizable aggregate header row of the pivot row tree.
 */
class PivotRow extends TreeTableRow implements Externalizable {
	private transient int sourceIndex = -1;
	private transient FieldIndexList details;

	private final static long serialVersionUID = 1L;

	/**
	 * Public no-argument constructor required by Externalizable for deserialization.
	 */
	public PivotRow() {
		super(null, -1);
		EvaluationVersion.startEvaluation();
	}

	public PivotRow(Object targetValues, int detailIndex) {
		super(targetValues, detailIndex);
		EvaluationVersion.startEvaluation();
	}

	/**
	 * Appends rather than replaces, creating the list on the first call, so one row can collect
	 * the indices of several source rows.
	 */
	public void setDetailIndex(int index) {
		if (details == null)
			details = new FieldIndexList();
		details.add(index);
	}//setDetailIndex

	/**
	 * With a model index, two rows at the same depth are equal when their slot 1 values match at
	 * each level above the model index. For example, at level 3 with model index 1 the rows and
	 * their parents are compared, but not the grandparents.
	 */
	public boolean equals(Object o) {
		int modelIndex = getModelIndex();
		if (modelIndex == -1)
			return super.equals(o);
		PivotRow n1 = this;
		PivotRow n2 = (PivotRow)o;
		int level = n1.getLevel();
		if ((level - n2.getLevel()) != 0)
			return false;
		//Compare member values up to the model index level.
		while (level > modelIndex) {
			if (!n1.getAggregateValue(1).equals(n2.getAggregateValue(1)))
				return false;
			n1 = (PivotRow)n1.getParent();
			n2 = (PivotRow)n2.getParent();
			level--;
		}
		return true;
	}//equals

	public FieldIndexList getDetails() {
		return details;
	}//getDetails

	public int getSourceIndex() {
		return sourceIndex;
	}//getSourceIndex

	public int hashCode() {
		return getAggregateValue(1).hashCode();
	}//hashCode

	public boolean isAggregate() {
		return true;
	}//isAggregate

	public boolean isFooter() {
		return false;
	}//isFooter

	public boolean isHeader() {
		return true;
	}//isHeader

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		aggregateValues = (Object[])input.readObject();
		children = (Vector)input.readObject();
		allowsChildren = input.readBoolean();
		parent = (MutableTreeNode)input.readObject();
	}//readExternal

	public void setSourceIndex(int index) {
		sourceIndex = index;
	}//setSourceIndex

	public String toString() {
		if (userObject == null) {
			if (aggregateValues != null && aggregateValues.length != 0 && aggregateValues[0] != null)
				return aggregateValues[0].toString() + ":" + aggregateValues[1].toString();
			else
				return null;
		}
		return userObject.toString();
	}//toString

	/**
	 * The member in slot 2 is swapped for its ID in slot 4 only for the write and then put back,
	 * so the stream carries the ID and slot 4 keeps it. readExternal reads the four values in this
	 * same order.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		TableMember member = null;
		if (aggregateValues != null) {
			member = (TableMember)getAggregateValue(2);
			if (member != null) {
				//Write the member's ID instead of the member itself.
				setAggregateValue(member.getID(), 4);
				setAggregateValue(null, 2);
			}
		}
		output.writeObject(aggregateValues);
		if (member != null)
			setAggregateValue(member, 2);
		output.writeObject(children);
		output.writeBoolean(allowsChildren);
		output.writeObject(parent);
	}//writeExternal

}//PivotRow
