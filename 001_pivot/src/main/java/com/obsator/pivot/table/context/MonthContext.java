package com.obsator.pivot.table.context;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Calendar;

/**
 * Context that binds date column values to a month dimension member.
 */
public class MonthContext extends DateColumnContext {
    /**
     * Constructs an instance of this class.
     * 
     * @param dateColumn the column from which to extract date information.
     */
    public MonthContext(int dateColumn) {
        super(dateColumn);
        EvaluationVersion.startEvaluation();
        // Only MONTH is compared, so the same month in different years compares equal, even though
        // the caption shows the year.
        format.applyPattern("MMM-yy");
        setField(Calendar.MONTH, true);
    }
}
