package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.io.Serializable;

/**
 * Encapsulates desired properties 
 * of an OLAP data structure item (member or measure).
 */
class SerializedMemberInfo implements Serializable {
	String name;
	String caption;
	Object value;
	String description;
	int order;
	/**
	 * Kept fixed so serialized instances stay readable while the fields are unchanged.
	 */
	private final static long serialVersionUID = 1L;

	public SerializedMemberInfo(String nameVal, String captionVal, Object memberValue, String descrVal, int sortOrder) {
		EvaluationVersion.startEvaluation();
		name = nameVal;
		caption = captionVal;
		value = memberValue;
		description = descrVal;
		order = sortOrder;
	}

}//SerializedMemberInfo
