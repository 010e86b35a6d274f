/*
 * Describes a cell whose real value is not available yet. It carries only display text, which
 * toString returns, and reports a null value and formatted value. Its measure is an anonymous
 * OlapMeasure whose accessors return null or zero, apart from an empty name.
 */
package com.obsator.pivot.olap.remote;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapType;

/**
 * Default figure displayed to the user when a value is not yet
 * available.
 * 
 */
public class DefaultRemotePendingValue
        implements RemotePendingValue {

	protected String text;
	
	/**
	 * Each instance builds its own measure; getName answers an empty string instead of null.
	 */
	private OlapMeasure placeholderMeasure = new OlapMeasure() {

		public OlapType getDataType() {
			return null;
		}

		public Class getJavaDataType() {
			return null;
		}

		public OlapLevel getLevel() {
			return null;
		}
		
		public int getMemberCount() {
		    return 0;
		}
		
		public String getCaption() {
			return null;
		}

		public String getDescription() {
			return null;
		}

		public String getID() {
			return null;
		}

		public String getName() {
			return "";
		}		
		
	};
	
	public DefaultRemotePendingValue() {
		// An empty text makes toString yield an empty string rather than null.
		this("");
	}	
	
	/**
	 * A null text is kept as is, and toString then returns null.
	 */
	public DefaultRemotePendingValue(String text) {
		EvaluationVersion.startEvaluation();
		this.text = text;
	}	

	/**
	 * Null here and from getValue means no data; only toString exposes the text.
	 */
	public String getFormattedValue() {
		return null;
	}

	public OlapMeasure getMeasure() {
		return placeholderMeasure;
	}

	public Object getValue() {
		return null;
	}
		
	public String toString() {
		return text;
	}

}
