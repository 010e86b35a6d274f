/*
 * A list of axis sets kept in axis order. getAxis casts the element at an ordinal to AxisOlapSet,
 * so adding any other type fails only when that element is read.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.ArrayList;
import java.util.Collection;

public class AxisList extends ArrayList
{
  public AxisList()
  {
  }

  public AxisList(AxisOlapSet a_AOlapSet)
  {
    super(1);
    EvaluationVersion.startEvaluation();
    add(a_AOlapSet);
  }

  public AxisList(Collection a_CTuples)
  {
    // A null collection gives an empty list with initial capacity 1 instead of failing.
    super(a_CTuples == null ? 1 : a_CTuples.size());
    EvaluationVersion.startEvaluation();
    if (a_CTuples != null)
    {
      addAll(a_CTuples);
    }
  }

  public AxisOlapSet getAxis(int a_iAxisOrdinal)
  {
    return (AxisOlapSet) get(a_iAxisOrdinal);
  }
}
