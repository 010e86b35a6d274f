package com.obsator.pivot.olap.data;

/**
 * An OlapSet on a specified Axis
 *
 * @see OlapCellSet
 */
public interface AxisOlapSet
{
  /**
   * The cursor over the tuples on this axis
   */
  TupleCursor getTupleCursor();

  /**
   * DefaultAxisOlapSet returns the ordinal it was constructed with.
   */
  int getAxisOrdinal();
}
