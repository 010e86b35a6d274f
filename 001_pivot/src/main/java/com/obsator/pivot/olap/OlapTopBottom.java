package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMeasure;

/**
 * A top/bottom operation, to be performed on a specified data column.
 * 
 *
 */
public class OlapTopBottom {
	
	/**
	 * The number of members to keep. It is stored as given, with no check for zero or negative
	 * values.
	 */
	protected int count;
	/**
	 * One of NO_TOP_BOTTOM, TOP or BOTTOM. Any other value is stored unchanged.
	 */
	protected int mode;
	protected OlapMeasure measure;
	
	/**No top/bottom. */
	public final static int NO_TOP_BOTTOM = 0;
	
	/**Top. */
	public final static int TOP = 1;
	
	/**Bottom. */
	public final static int BOTTOM = 2;
	
	/**
	 * Constructs a new OlapTopBottom with the specified arguments.
	 * 
	 * @param count The count of the top/bottom operation. <p>For example, top 5 or bottom 10.</p>
	 * @param mode The top/bottom mode.
	 * @param measure The measure. This is the measure to top/bottom against.
	 */
	public OlapTopBottom(int count, int mode, OlapMeasure measure) {
            EvaluationVersion.startEvaluation();
		this.count = count;
		this.mode = mode;
		this.measure = measure;
	}
	
	/**
	 * Get the count.
	 * 
	 * @return The count.
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * Get the measure.
	 * 
	 * @return The measure.
	 */
	public OlapMeasure getMeasure() {
		return measure;
	}
	
	/**
	 * Get the top/bottom mode.
	 * 
	 * @return The mode.
	 */
	public int getMode() {
		return mode;
	}

}
