package com.obsator.pivot.version;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Provides the version string and version date of Pivot.
 */
public final class PivotVersion {
    
    private static final String version = "1.7";
    
    // Calendar months are zero-based: this is March 28, 2013
    private static final Date versionDate = new GregorianCalendar(2013, 2, 28).getTime();

    /**
     * Default private constructor.
     */
    private PivotVersion(){
    	// Runs only when an instance is created; the static getters below never trigger it.
    	EvaluationVersion.startEvaluation();
    }

    /**
     * @return the current pivot version
     */
    public static final String getVersion() {
        return version;
    }

    /**
     * @return the date of the current pivot version
     */
    public static final Date getVersionDate() {
        // Every call returns the same Date object held in the static field.
        return versionDate;
    }
}
