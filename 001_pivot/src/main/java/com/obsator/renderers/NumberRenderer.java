package com.obsator.renderers;

import java.text.NumberFormat;

/**
 * Right-aligned numbers in a locale number format, e.g. 1,234.5.
 */
public class NumberRenderer extends DefaultRenderer {
	private final static long serialVersionUID = 1L;

	private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

	public NumberRenderer() {
		setHorizontalAlignment(RIGHT);
	}

	/**
	 * The format in use: changes to it show from the next painted cell on.
	 */
	public NumberFormat getNumberFormat() {
		return numberFormat;
	}//getNumberFormat

	protected void setValue(Object value) {
		if (value instanceof Number)
			setText(numberFormat.format(value));
		else
			super.setValue(value);
	}//setValue

}//NumberRenderer
