package com.obsator.pivot.table.context;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Calendar;

/**
 * Context that binds date column values to a year dimension member.
 */
public class YearContext extends DateColumnContext {
    /**
     * Constructs an instance of this class.
     * 
     * @param dateColumn the column from which to extract date information.
     */
    public YearContext(int dateColumn) {
        super(dateColumn);
        EvaluationVersion.startEvaluation();
        // Only YEAR is compared, and the four-letter pattern prints the full year.
        format.applyPattern("yyyy");
        setField(Calendar.YEAR, true);
    }
}
