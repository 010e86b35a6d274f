/*
 * Turns measure values into display strings, choosing a formatter by the measure's OLAP data type.
 * The three NumberFormat instances are taken from the default locale when the formatter is built.
 * The getters expose those same instances, so adjusting one changes later format calls.
 */
package com.obsator.pivot.table;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapType;

import java.text.NumberFormat;
import java.util.Locale;

public class DefaultTableFormatter implements TableFormatter{
	protected NumberFormat numberFormat;
	protected NumberFormat doubleFormat;
	protected NumberFormat currencyFormat;
	
	public DefaultTableFormatter() {
		EvaluationVersion.startEvaluation();
		numberFormat = NumberFormat.getInstance();
		doubleFormat = NumberFormat.getInstance();
		currencyFormat = NumberFormat.getCurrencyInstance();
	}
	
	/**
	 * Null yields null. Boolean, string and variant values use toString, while currency, double
	 * and the integer types go through a NumberFormat; any other type raises
	 * IllegalArgumentException. Example: an INTEGER value 1234567 gives "1,234,567" under a US
	 * English default locale.
	 */
	public String format(Object obj, TableMeasure measure, Locale locale) {
		if(obj == null)
			return null;
		Class javaType = measure.getJavaDataType();
		String s;
		OlapType t = measure.getDataType();
		if(t == OlapType.BOOLEAN)
			s = obj.toString();
		else
		if(t == OlapType.CURRENCY)
			s = currencyFormat.format(obj);
		else
		if(t == OlapType.DOUBLE)
			s = doubleFormat.format(obj);
		else
		if(t == OlapType.INTEGER)
			s = numberFormat.format(obj);
		else
		if(t == OlapType.LARGE_INTEGER)
			s = numberFormat.format(obj);
		else
		if(t == OlapType.STRING)
			s = obj.toString();
		else
		if(t == OlapType.UNSIGNED_INTEGER)
			s = numberFormat.format(obj);
		else
		if(t == OlapType.UNSIGNED_SHORT)
			s = numberFormat.format(obj);
		else if(t == OlapType.VARIANT)
			s = obj.toString();
		else
			throw new IllegalArgumentException((new StringBuffer()).append("Do not know how to format ").append(t).toString());
		return s;
	}
	
	public NumberFormat getCurrencyFormat() {
		return currencyFormat;
	}
	
	public NumberFormat getDoubleFormat() {
		return doubleFormat;
	}
	
	public NumberFormat getNumberFormat() {
		return numberFormat;
	}
}
