/*
 * Pairs an axis ordinal with a tuple cursor over the given set. The cursor is created once, so
 * every caller of getTupleCursor shares one position.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.List;

/**
 * Default implementation of an OlapSet on a specified Axis
 *
 */
public class DefaultAxisOlapSet implements AxisOlapSet
{
  protected int axisOrdinal;
  protected TupleCursor cursor;
  private List axisList;

  public DefaultAxisOlapSet(int a_iAxisOrdinal,
                            OlapSet a_OlapSet)
  {
    this(a_iAxisOrdinal,null,a_OlapSet);
  }

  private DefaultAxisOlapSet(int a_iAxisOrdinal,
                             List a_AxisList,
                             OlapSet a_OlapSet)
  {
    EvaluationVersion.startEvaluation();
    axisOrdinal = a_iAxisOrdinal;
    axisList = a_AxisList;
    // The cursor starts before the first tuple of the set.
    cursor = new OlapSetTupleCursor(a_OlapSet);
  }

  public int getAxisOrdinal()
  {
    return axisOrdinal;
  }

  public TupleCursor getTupleCursor()
  {
    return cursor;
  }

}
