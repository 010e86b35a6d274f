package com.obsator.util;

import java.math.BigDecimal;
import java.util.StringTokenizer;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Helpers for money-typed columns and for the texts passed by drag and drop.
 */
public class CurrencyChecker {

	/**
	 * Money values are held as BigDecimal.
	 */
	public static boolean isCurrency(Class type) {
		return type == BigDecimal.class;
	}//isCurrency

	/**
	 * Splits at any of the delimiter characters; empty parts are dropped.
	 */
	public static String[] split(String s, String delim) {
		return StringUtils.tokenize(s, delim);
	}//split

	public static TableCellRenderer createHeaderRenderer(JTableHeader header) {
		return header.getDefaultRenderer();
	}//createHeaderRenderer

}//CurrencyChecker
