/*
 * Formats Date cell values with the current DateFormat, while any other value, including null,
 * keeps DefaultRenderer's text.
 */
package com.obsator.renderers;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dates in a date format, SHORT by default.
 */
public class DateRenderer extends DefaultRenderer {
	private final static long serialVersionUID = 1L;

	private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	public DateRenderer() {
	}

	/**
	 * Takes effect from the next cell this renderer paints.
	 */
	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}//setDateFormat

	protected void setValue(Object value) {
		if (value instanceof Date)
			setText(dateFormat.format((Date) value));
		else
			super.setValue(value);
	}//setValue

}//DateRenderer
