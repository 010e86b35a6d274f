package com.obsator.pivot.olap.data;

/**
 * A group of tuple objects resolved by a query either to be used as a filter
 * or an Axis in the Cellset.
 *
 * @see OlapCellSet
 * @see AxisOlapSet
 */

public interface OlapSet
{
  /**
   * DefaultOlapSet reports the size of its first tuple, or 0 when it is empty.
   */
  public int getDimensionality();

  public TupleList getTuples();

}
