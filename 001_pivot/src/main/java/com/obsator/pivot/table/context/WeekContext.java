package com.obsator.pivot.table.context;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Calendar;

/**
 * Context that binds date column values to a week dimension member.
 */
public class WeekContext extends DateColumnContext {
    /**
     * Constructs an instance of this class.
     * 
     * @param dateColumn the column from which to extract date information.
     */
    public WeekContext(int dateColumn) {
        super(dateColumn);
        EvaluationVersion.startEvaluation();
        // Only WEEK_OF_MONTH is compared, so the same week number in different months compares
        // equal.
        format.applyPattern("'Week' W");
        setField(Calendar.WEEK_OF_MONTH, true);
    }
}
