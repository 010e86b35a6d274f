package com.obsator.pivot.table.context;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Context that binds date column values to a quarter dimension member.
 */
public class QuarterContext extends DateColumnContext {
    /**
     * Read on every applyFormat call, so a change affects the next caption.
     */
    protected boolean showYear;

    /**
     * Constructs an instance of this class.
     * 
     * @param dateColumn the column from which to extract date information.
     */
    public QuarterContext(int dateColumn) {
        // The year is shown by default.
        this(dateColumn, true);
    }

    /**
     * Constructs an instance of this class.
     * 
     * @param dateColumn the column from which to extract date information.
     * @param showYear   true to show the year as part of the quarter name.
     */
    public QuarterContext(int dateColumn, boolean showYear) {
        super(dateColumn);
        EvaluationVersion.startEvaluation();
        // A quarter shown with its year compares the year first, so the same quarter of two years
        // gives two members.
        setField(Calendar.YEAR, showYear);
        // the quarter is kept in the slot following the standard calendar fields
        setField(17, true);
        this.showYear = showYear;
    }

    public void applyFormat(DateContext tableContext, List extractedValue, Locale locale) {
        // The quarter number is put into the pattern as a literal after a quoted Q. Quarter 3
        // gives "'Q'3-yy" when showYear is set, or "'Q'3" otherwise.
        String pattern = "'Q'" + tableContext.getCalendarField(17);
        if (showYear) {
            pattern += "-yy";
        }
        format.applyPattern(pattern);
    }

    public Object extractMemberValue(List extractedValue) {
        DateContext dateContext = (DateContext) super.extractMemberValue(extractedValue);
        // Must follow the super call, which set the calendar to this row's date. MONTH is
        // zero-based, so months 0-2 map to 1 and months 9-11 map to 4.
        dateContext.setCalendarField(17, calendar.get(Calendar.MONTH)/3 + 1);
        return dateContext;
    }

    /**
     * Returns whether the quarter name includes the year part.
     * 
     * @return true if the quarter name includes the year part.
     */
    public boolean getShowYear() {
        return showYear;
    }

    /**
     * Sets whether the year should be included as part of the quarter name.
     * 
     * @param showYear true to include the year as part of the quarter name.
     */
    public void setShowYear(boolean showYear) {
        this.showYear = showYear;
        // The year is compared while it is shown, and stays ahead of the quarter.
        setField(Calendar.YEAR, false);
        setField(17, false);
        setField(Calendar.YEAR, showYear);
        setField(17, true);
    }
}
