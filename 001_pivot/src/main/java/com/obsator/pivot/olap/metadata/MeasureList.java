package com.obsator.pivot.olap.metadata;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.Collection;

/**
 * A List optimized to store {@link OlapMeasure OlapMeasures}.
 */
public class MeasureList extends DefaultOlapList {
    /**
     * Creates an empty <code>MeasureList</code>.
     */
    public MeasureList() {
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>MeasureList</code> with the specified measure as its
     * only element.
     */
    public MeasureList(OlapMeasure m) {
        super(m);
		// The superclass constructor has already called startEvaluation, so it runs twice for this
		// object.
		EvaluationVersion.startEvaluation();
    }

    /**
     * Creates a <code>MeasureList</code> with the content of specified
     * collection.
     */
    public MeasureList(Collection col) {
        super(col);
		EvaluationVersion.startEvaluation();
    }

    /**
     * Returns the <code>OlapMeasure</code> at the specified position in this
     * list.
     */
    public OlapMeasure getMeasure(int index) {
        // A non-measure element stored through the raw List methods makes this cast throw
        // ClassCastException.
        return (OlapMeasure) get(index);
    }

    /**
     * Returns the measure with the specified ID.
     */
    public OlapMeasure getMeasureByID(String id) {
        // Returns null when no measure has this ID. If several share it, the first match wins.
        return (OlapMeasure) getID(id);
    }

    /**
     * Returns the measure with the specified name.
     */
    public OlapMeasure getMeasureByName(String name) {
        // Returns null when no measure has this name.
        return (OlapMeasure) getName(name);
    }
}
