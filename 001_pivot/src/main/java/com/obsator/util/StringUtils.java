package com.obsator.util;

import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * Splits s at any of the delimiter characters; empty tokens are dropped, so
	 * "[Time].[1997]" with "[]." gives {"Time", "1997"}.
	 */
	public static String[] tokenize(String s, String delims) {
		StringTokenizer st = new StringTokenizer(s, delims);
		String[] r = new String[st.countTokens()];
		for (int i = 0; i < r.length; i++)
			r[i] = st.nextToken();
		return r;
	}//tokenize

}//StringUtils
