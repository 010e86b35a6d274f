/*
 * Contract for turning a measure value into display text for a locale.
 */
package com.obsator.pivot.table;

import java.util.Locale;

public abstract interface TableFormatter{
	public abstract String format(Object obj, TableMeasure measure, Locale location);
}
