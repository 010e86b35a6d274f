/*
 * Strategy a level uses to derive a member value from a row's column values, and to compare, name
 * and caption those member values.
 */
package com.obsator.pivot.table;

import java.util.List;
import java.util.Locale;

public interface TableContext{
	public abstract int compareMemberValues(Object o1, Object o2);
	
	public abstract Object extractMemberValue(List values);
	
	public abstract String getCaption(Object memberValue, List values, Locale lc);
	
	public abstract String getDescription(Object memberValue, List values, Locale lc) ;
	
	public abstract String getName(Object memberValue, List values);
}
