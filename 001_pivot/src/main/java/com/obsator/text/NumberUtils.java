package com.obsator.text;

/**
 * Number parsing helpers.
 */
public class NumberUtils {

	/**
	 * Parses s, ignoring surrounding blanks. Null, blank or malformed text gives -1.
	 */
	public static int parseStringToInt(String s) {
		if (s == null)
			return -1;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}//parseStringToInt

}//NumberUtils
