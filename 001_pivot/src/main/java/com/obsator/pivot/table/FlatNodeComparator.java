/*
 * Lets a TableContext act as a row comparator of the pivot tree model: every member-related call
 * forwards unchanged to the wrapped context, so the context given to the constructor must be
 * non-null before any of them is used.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.treetable.TreeNodeComparator;

import java.util.List;
import java.util.Locale;

/**
 * Table row comparator that delegates all member handling
 * to a TableContext.
 */

class FlatNodeComparator extends TreeNodeComparator implements TableContext {
	TableContext context;

	public FlatNodeComparator(TableContext contextPtr) {
		super(null, -1);
		EvaluationVersion.startEvaluation();
		context = contextPtr;
	}

	public int compareMemberValues(Object value1, Object value2) {
		return context.compareMemberValues(value1, value2);
	}//compareMemberValues

	public Object extractMemberValue(List query) {
		return context.extractMemberValue(query);
	}//extractMemberValue

	/**
	 * The parameter named context hides the field, so this.context is needed to reach the
	 * delegate.
	 */
	public String getCaption(Object memberValue, List context, Locale locale) {
		return this.context.getCaption(memberValue, context, locale);
	}//getCaption

	public String getDescription(Object memberValue, List context, Locale locale) {
		return this.context.getDescription(memberValue, context, locale);
	}//getDescription

	public String getName(Object memberValue, List context) {
		return this.context.getName(memberValue, context);
	}//getName

}//FlatNodeComparator
