/*
 * Builds a cell set from a filter tuple and a list of axis sets. The filter becomes a cursor over
 * a one-tuple set. The axis cursors are collected in axis order for a CellValueCursor, which
 * shares them, so iterating values moves each axis's own cursor.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of a multidimensional set of cells returned by
 * a query.
 */
public class DefaultCellSet implements OlapCellSet
{
  protected AxisList axisSets;
  protected TupleCursor filter;
  protected ValueCursor values;

  private List axisTuples;

  public DefaultCellSet(OlapTuple a_Filter,
                        List a_AxisTuples)
  {
    this(a_Filter,a_AxisTuples,null);
  }

  private DefaultCellSet(OlapTuple a_Filter,
                         List a_AxisTuples,
                         List a_AxisList)
  {
    EvaluationVersion.startEvaluation();
    axisSets = new AxisList(a_AxisTuples);
    axisTuples = a_AxisList;

    // A null filter yields an empty filter set.
    DefaultOlapSet filterSet = new DefaultOlapSet(a_Filter);
    filter = new OlapSetTupleCursor(filterSet);

    List tupleCursorList = new ArrayList();

    // a_AxisTuples must be non-null here, even though AxisList accepts null.
    for (int i = 0; i < a_AxisTuples.size(); i++)
    {
      AxisOlapSet axisSet = (AxisOlapSet) a_AxisTuples.get(i);

      TupleCursor cursor = axisSet.getTupleCursor();

      tupleCursorList.add(cursor);
    }

    values = new CellValueCursor(tupleCursorList);

  }

  public AxisList getAxisSets()
  {
    return axisSets;
  }

  public TupleCursor getFilterCursor()
  {
    return filter;
  }

  public ValueCursor getValueCursor()
  {
    return values;
  }

}
