package com.obsator.util;

import java.util.ArrayList;

/**
 * List of strings.
 */
public class StringList extends ArrayList {
	public String get(int index) {
		return (String)super.get(index);
	}//get
}
