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
        // YEAR is compared before MONTH, as the caption shows both, so the same month of two years
        // gives two members.
        format.applyPattern("MMM-yy");
        setField(Calendar.YEAR, true);
        setField(Calendar.MONTH, true);
    }
}
