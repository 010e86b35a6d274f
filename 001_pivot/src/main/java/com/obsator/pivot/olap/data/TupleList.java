/*
 * A list of tuples with a typed getter that casts each element to OlapTuple.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.ArrayList;
import java.util.Collection;

public class TupleList extends ArrayList
{
  public TupleList()
  {
  }

  public TupleList(OlapTuple a_Tuple)
  {
    super(1);
    EvaluationVersion.startEvaluation();
    add(a_Tuple);
  }

  public TupleList(Collection a_Tuples)
  {
    // A null collection gives an empty list with initial capacity 1.
    super(a_Tuples == null ? 1 : a_Tuples.size());
    EvaluationVersion.startEvaluation();
    if (a_Tuples != null)
    {
      addAll(a_Tuples);
    }
  }

  public OlapTuple getTuple(int a_iTupleNumber)
  {
    return (OlapTuple) get(a_iTupleNumber);
  }
}
