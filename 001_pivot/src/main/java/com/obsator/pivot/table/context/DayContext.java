package com.obsator.pivot.table.context;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Calendar;

/**
 * Context that binds date column values to a day dimension member.
 */
public class DayContext extends DateColumnContext {
    /**
     * Constructs an instance of this class.
     * 
     * @param dateColumn the column from which to extract date information.
     */
    public DayContext(int dateColumn) {
        super(dateColumn);
        EvaluationVersion.startEvaluation();
        // Only DAY_OF_MONTH is compared, so the same day number in different months compares
        // equal.
        format.applyPattern("MMMM d, yyyy");
        setField(Calendar.DAY_OF_MONTH, true);
    }
}
