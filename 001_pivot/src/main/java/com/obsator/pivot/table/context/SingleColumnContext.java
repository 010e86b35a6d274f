package com.obsator.pivot.table.context;

import com.obsator.comparators.Comparators;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.table.TableContext;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Column-based context that binds the values of a row data column to axis members.
 */
public class SingleColumnContext implements TableContext {
    /**
     * The column in the row data array used to extract the value from.
     */
    protected int extractColumn;

    /**
     * The column in the row data array used to create the member names from.
     */
    protected int nameColumn;

    /**
     * The column in the row data array used to create the member captions from.
     */
    protected int captionColumn;

    /**
     * Comparator used to compare values from row data.
     */
    protected Comparator comparator;

    /**
     * A map of columns that contain captions for specific locales.
     */
    protected Map columnsByLocale;
    
    /**
     * Creates an instance of this class.
     *
     * @param column the column to extract the value from.
     */
    public SingleColumnContext(int column) {
        // The name and caption columns default to the extract column, and comparison uses the
        // general comparator.
        this(column, column, column, Comparators.generalComparator());
    }

    /**
     * Creates an instance of this class.
     * 
     * @param extractColumn the column to extract the data value from.
     * @param nameColumn    the column to extract the member name from.
     */
    public SingleColumnContext(int extractColumn, int nameColumn) {
        // The caption falls back to the name column.
        this(extractColumn, nameColumn, nameColumn, Comparators.generalComparator());
    }

    /**
     * Creates an instance of this class.
     * 
     * @param extractColumn  the column to extract the data value from.
     * @param nameColumn     the column to extract the member name from.
     * @param captionColumn  the column to extract the member caption from.
     */
    public SingleColumnContext(int extractColumn, int nameColumn, int captionColumn) {
        this(extractColumn, nameColumn, captionColumn, Comparators.generalComparator());
    }

    /**
     * Creates an instance of this class.
     * 
     * @param extractColumn  the column to extract the data value from.
     * @param nameColumn     the column to extract the member name from.
     * @param captionColumn  the column to extract the member caption from.
     * @param comparator     the comparator to use to compare data values.
     */
    public SingleColumnContext(int extractColumn, int nameColumn, int captionColumn, Comparator comparator) {
        EvaluationVersion.startEvaluation();
        this.extractColumn = extractColumn;
        this.nameColumn = nameColumn;
        this.captionColumn = captionColumn;
        this.comparator = comparator;
    }

    /**
     * Creates an instance of this class.
     * 
     * @param column     the column to extract the value from.
     * @param comparator the comparator to use to compare the values.
     */
    public SingleColumnContext(int column, Comparator comparator) {
        this(column, column, column, comparator);
    }

    /**
     * Ordering is left entirely to the comparator given at construction.
     */
    public int compareMemberValues(Object memberValue1, Object memberValue2) {
        return comparator.compare(memberValue1, memberValue2);
    }

    /**
     * Returns the raw cell, so member identity follows that cell's value, including null.
     */
    public Object extractMemberValue(List extractedValue) {
        return extractedValue.get(extractColumn);
    }

    /**
     * Returns the caption from the value. This implementation uses the caption
     * value from the caption column.
     * 
	 * @param memberValue    the context member value.
	 * @param extractedValue the data values extracted from a table row.
	 * @param locale         the locale of the caption.
	 * @return the caption from the value.
     */
    public String getCaption(Object memberValue, List extractedValue, Locale locale) {
    	// A null cell gives a null caption. The column is chosen per locale and falls back to the
    	// caption column.
    	Object value = extractedValue.get(getColumnForLocale(locale));
    	return value == null ? null : value.toString();
    }

    /**
     * Returns the appropriate column for a locale. 
     * 
     * @param locale the locale to get the column for.
     * @return the corresponding column in the row data array.
     */
    public int getColumnForLocale(Locale locale) {
    	// A null locale, no mappings, or an unmapped locale all fall back to the caption column.
    	int columnNumber = captionColumn;
		if (locale != null && columnsByLocale != null) {
			Object value = columnsByLocale.get(locale);
			if (value != null) {
				columnNumber = ((Integer) value).intValue();
			}
		}
		return columnNumber;
    }

	/**
	 * Returns the description from the value. This implementation uses the description
	 * value from the caption column.
	 * 
	 * @param memberValue    the context member value.
	 * @param extractedValue the row values.
	 * @param locale         the locale of the description.
	 * @return the description from the value.
	 */
	public String getDescription(Object memberValue, List extractedValue, Locale locale) {
		// Reads the same column as getCaption, so the description equals the caption.
		Object value = extractedValue.get(getColumnForLocale(locale));
		return value == null ? null : value.toString();
	}

	/**
	 * Returns a name from the member value. This implementation uses the value
	 * from the name column.
	 * 
	 * @param memberValue    the context member value.
	 * @param extractedValue the row values.
	 * @return the name from the member value.
	 */
	public String getName(Object memberValue, List extractedValue) {
		// The name ignores the locale and always reads the name column. A null cell gives a null
		// name.
		Object value = extractedValue.get(nameColumn);
		return value == null ? null : value.toString();
	}

    /**
     * Maps each locale to a different column containing the value to use
     * as the caption for a particular locale.
     * <p>If this method isn't used, the caption column is used for all locales.
     * 
     * @param locale      the locale to which column is mapped to.
     * @param valueColumn the column in the row data array.
     */
    public void setColumnForLocale(Locale locale, int valueColumn) {
    	// The map is created lazily, so it stays null until a locale is first mapped.
    	if (columnsByLocale == null) {
    		columnsByLocale = new HashMap();
    	}
    	// A repeated locale replaces its earlier column.
    	columnsByLocale.put(locale, new Integer(valueColumn));
    } 
}
