/*
 * One query result cell holding a raw value, its display text and the measure it belongs to.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMeasure;

public class DefaultOlapCell implements OlapCell
{
  protected Object value;
  protected String formattedValue;
  protected OlapMeasure measure;

  public DefaultOlapCell(Object a_Value,
                         OlapMeasure a_Measure)
  {
    // The display text defaults to the value's toString(); a null value keeps it null.
    this(a_Value,
         a_Value == null ? null : a_Value.toString(),
         a_Measure);
  }

  public DefaultOlapCell(Object a_Value,
                         String a_FormattedValue,
                         OlapMeasure a_Measure)
  {
    EvaluationVersion.startEvaluation();
    value = a_Value;
    formattedValue = a_FormattedValue;
    measure = a_Measure;
  }

  public String getFormattedValue()
  {
    return formattedValue;
  }

  public OlapMeasure getMeasure()
  {
    return measure;
  }

  public Object getValue()
  {
    return value;
  }

  /**
   * Returns the formatted text, which may be null.
   */
  public String toString()
  {
    return formattedValue;
  }

}
