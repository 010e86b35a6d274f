package com.obsator.pivot.olap.data;

import com.obsator.pivot.olap.metadata.OlapMeasure;

/**
 * An interface which defines a single cell of an OlapDatabase
 */
public interface OlapCell
{
  /**
   * The value for this OlapCell
   *
   * @return the object value of this cell
   */
  Object getValue();

  /**
   * The formatted value for this OlapCell
   *
   * @return the formatted value for this cell
   */
  String getFormattedValue();

  /**
   * The measure  associated with this OlapCell
   *
   * @return the measure that this cell is based of
   */
  OlapMeasure getMeasure();

}
