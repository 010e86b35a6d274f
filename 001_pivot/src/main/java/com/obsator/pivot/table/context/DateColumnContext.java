package com.obsator.pivot.table.context;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.util.FieldIndexList;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class used by column values that represent a date.
 */
public abstract class DateColumnContext extends SingleColumnContext {
	/**
	 * Shared by every instance that keeps the default calendar. extractMemberValue sets its time
	 * on each call.
	 */
	private static Calendar defaultCalendar = new GregorianCalendar();

    /**
     * Calendar used to extract the fields of date values.
     */
    protected Calendar calendar = defaultCalendar;

    /**
     * Format used to display this date context.
     */
    protected SimpleDateFormat format;

    /** 
     * The fields used to extract the date context from a data value. 
     */
    private FieldIndexList fields;

	/**
	 * Map of date formatting symbols used for each locale.
	 */
	private static Map symbolsByLocale = new HashMap();

	/**
	 * Constructs an instance of this class.
	 * 
	 * @param extractColumn the column from which to extract date information.
	 */
    protected DateColumnContext(int extractColumn) {
        super(extractColumn);
        EvaluationVersion.startEvaluation();
        format = new SimpleDateFormat();
        fields = new FieldIndexList();
		// The symbol cache is static, so every instance adds the default locale's symbols to the
		// same map.
		symbolsByLocale.put(java.util.Locale.getDefault(), format.getDateFormatSymbols());
    }

    /**
     * Applies the currently set date format to dimension member.
     * <p>Subclasses should use this method to tweak how the date 
     * context is formatted based on field values.
     * 
     * @param tableContext   the DateContext instance that identifies the member.
     * @param extractedValue the data value from which the date context is extracted.
     * @param locale         the locale for which to apply the format.
     */
    public void applyFormat(DateContext tableContext, List extractedValue, Locale locale) {
    }

	/**
	 * Enabled fields are compared in the order they were enabled, and the first nonzero difference
	 * decides. With equal YEAR and MONTH 3 against 5, the result is -2. Fields that are not
	 * enabled are ignored.
	 */
	public int compareMemberValues(Object memberValue1, Object memberValue2) {
		DateContext context1 = (DateContext) memberValue1;
		DateContext context2 = (DateContext) memberValue2;
		int numberFields = fields.size();
		for (int i = 0; i < numberFields; i++) {
			int field = fields.get(i);
			int value = context1.getCalendarField(field) - context2.getCalendarField(field);
			if (value != 0) {
				return value;
			}
		}
		return 0;
	}
    
    /**
     * The extract column must hold a non-null Date. Only enabled fields are copied into the member
     * value, and all other slots stay 0.
     */
    public Object extractMemberValue(List extractedValue) {
		Date date = (Date) super.extractMemberValue(extractedValue);
		calendar.setTime(date);
        return new DateContext(calendar, fields.toIntArray());
    }
    
	/**
	 * Symbols are cached per locale across all instances. A null locale leaves whatever symbols
	 * the format already carries.
	 */
	public String getCaption(Object memberValue, List extractedValue, Locale locale) {
        DateContext dateContext = (DateContext) memberValue;
        if (locale != null) {
    		DateFormatSymbols symbols = (DateFormatSymbols) symbolsByLocale.get(locale);
    		if (symbols == null) {
    			symbols = new DateFormatSymbols(locale);
    			symbolsByLocale.put(locale, symbols);
    		}
    		if (!format.getDateFormatSymbols().equals(symbols)) {
                format.setDateFormatSymbols(symbols);
    		}
		}
        // The per-member hook runs before formatting so that subclasses can rewrite the pattern.
        // QuarterContext does this.
        applyFormat(dateContext, extractedValue, locale);
        // The caption is formatted from the raw date in the row, not from the member value.
        Date date = (Date) extractedValue.get(extractColumn);
        return format.format(date);
	}

    /**
     * Returns the date format used to displays dates.
     * 
     * @return the date format used to displays dates.
     */
    public SimpleDateFormat getDateFormat() {
        return format;
    }

	public String getDescription(Object memberValue, List extractedValue, Locale locale) {
		// dates don't have descriptions
		return null;
	}

	/**
	 * Passes a null locale, so the name uses the symbols last set on the format.
	 */
	public String getName(Object memberValue, List extractedValue) {
		return getCaption(memberValue, extractedValue, null);
	}

    /**
     * Returns true if a field is included in the date context.
     * 
     * @param  field one of the {@link java.util.Calendar} fields.
     * @return true if the field is included in the date context.
     * 
     * @see java.util.Calendar
     */
    public boolean hasField(int field) {
        return fields.indexOf(field) != -1;
    }
    
    /**
     * Adds or removes a field from the date context.
     * 
     * @param enabled true to add field, false to remove it.
     * @param field   one of the {@link java.util.Calendar} fields.
     * 
     * @see java.util.Calendar
     */
    public void setField(int field, boolean enabled) {
        // The order of enabling sets comparison priority in compareMemberValues.
        if (enabled) {
            fields.add(field);
        }
        else {
            fields.remove(field);
        }
    }
    
    /**
     * Holder class for date information used by this class.
     */
	public static class DateContext implements Serializable {
		private static final long serialVersionUID = 1L;

		protected int[] fields;
    	
    	/**
    	 * Copies every standard calendar field.
    	 */
    	public DateContext(Calendar cal) {
    		fields = new int[Calendar.FIELD_COUNT];
    		for (int i = 0; i < Calendar.FIELD_COUNT; i++) {
    			fields[i] = cal.get(i);
    		}
    	}
    	
        /**
         * Indices at or beyond FIELD_COUNT are skipped here. They must be set later through
         * setCalendarField.
         */
        public DateContext(Calendar cal, int[] initFields) {
            fields = new int[Calendar.FIELD_COUNT];
            for (int i = 0; i < initFields.length; i++) {
            	int field = initFields[i];
            	if (field < Calendar.FIELD_COUNT) {
            		fields[field] = cal.get(field);
            	}
            }
        }

    	/**
    	 * Throws ArrayIndexOutOfBoundsException for a slot the array does not hold yet.
    	 */
    	public int getCalendarField(int field) {
            return fields[field];
        }
    
        public void setCalendarField(int field, int value) {
            // Grows the array just enough to hold the slot. With 17 slots, field 17 gives
            // increment 1 and an array of 18.
            int increment = field - fields.length + 1;
            if (increment > 0) {
                int[] newFields = new int[fields.length + increment];
                System.arraycopy(fields, 0, newFields, 0, fields.length);
                fields = newFields;
            }
            fields[field] = value;
        }
    };
}
