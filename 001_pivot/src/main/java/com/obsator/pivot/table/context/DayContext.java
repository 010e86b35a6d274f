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
        // YEAR, MONTH and DAY_OF_MONTH are compared in that order, as the caption shows the whole
        // date, so the same day number in different months gives two members.
        format.applyPattern("MMMM d, yyyy");
        setField(Calendar.YEAR, true);
        setField(Calendar.MONTH, true);
        setField(Calendar.DAY_OF_MONTH, true);
    }
}
