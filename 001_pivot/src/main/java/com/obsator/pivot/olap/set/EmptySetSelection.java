/*
 * Stands for the empty set. Any two instances compare equal, and instance() hands out one shared
 * object that it creates on first use.
 */
package com.obsator.pivot.olap.set;

import com.obsator.pivot.bootstrap.EvaluationVersion;

public final class EmptySetSelection extends AbstractSetSelection {
    private static EmptySetSelection sharedInstance;

    public EmptySetSelection() {
        EvaluationVersion.startEvaluation();
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        return o != null && o instanceof EmptySetSelection;
    }

    /**
     * Synchronized so that concurrent first calls create only one shared instance. The extra
     * startEvaluation call runs only on that first creation, after the constructor's own calls.
     */
    public static synchronized EmptySetSelection instance() {
        if (sharedInstance == null) {
            sharedInstance = new EmptySetSelection();
            EvaluationVersion.startEvaluation();
        }
        return sharedInstance;
    }

}
