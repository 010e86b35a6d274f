package com.obsator.pivot.olap.data;

/**
 * A set of cells
 * A CellSet is composed of a set of axis, a filter, and values.
 *
 * @see AxisOlapSet
 */
public interface OlapCellSet
{
  /**
   * The axis for this OlapCellSet
   */
  AxisList getAxisSets();

  /**
   * In DefaultCellSet this cursor has zero positions when the filter was null.
   */
  TupleCursor getFilterCursor();

  ValueCursor getValueCursor();
}
