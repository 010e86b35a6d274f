/*
 * A cell that holds an OlapMeasure and nothing else. getValue and getFormattedValue return null
 * for every instance, so the only state is the measure, which can be read or replaced through
 * setMeasure.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.metadata.OlapMeasure;

class MeasureCell implements OlapCell {
	protected OlapMeasure measure;
	
	public MeasureCell(OlapMeasure measure) {
		EvaluationVersion.startEvaluation();
		this.measure = measure;
	}
	
	public String getFormattedValue() {
		return null;
	}
	public OlapMeasure getMeasure() {
		return measure;
	}
	public Object getValue() {
		return null;
	}
	public void setMeasure(OlapMeasure measure) {
		this.measure = measure;
	}
}
