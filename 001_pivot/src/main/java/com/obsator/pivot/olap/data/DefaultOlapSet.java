/*
 * An ordered set of tuples backed by a TupleList. Each member added through addMember becomes its
 * own one-member tuple.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMember;

import java.util.List;

/**
 * Default implementation of the OlapSet.
 */
public class DefaultOlapSet implements OlapSet
{
  protected TupleList tuples;

  public DefaultOlapSet()
  {
    EvaluationVersion.startEvaluation();
    tuples = new TupleList();
  }

  public DefaultOlapSet(OlapTuple a_Tuple)
  {
    EvaluationVersion.startEvaluation();
    tuples = new TupleList();
    // A null tuple leaves the set empty.
    if (a_Tuple != null)
    {
      addTuple(a_Tuple);
    }
  }

  public DefaultOlapSet(OlapMember a_Member)
  {
    EvaluationVersion.startEvaluation();
    tuples = new TupleList();
    addMember(a_Member);
  }

  public void addMember(OlapMember a_Member)
  {

    addTuple(new DefaultOlapTuple(a_Member));
  }

  public void addMembers(List a_Members)
  {

    for (int i = 0; i < a_Members.size(); i++)
    {
      OlapMember member = (OlapMember) a_Members.get(i);
      addMember(member);

    }
  }

  public void addTuple(OlapTuple a_Tuple)
  {
    tuples.add(a_Tuple);
  }

  public void addTuples(List a_Tuples)
  {
    tuples.addAll(a_Tuples);
  }

  /**
   * Taken from the first tuple only; an empty set reports 0.
   */
  public int getDimensionality()
  {
    if (tuples.size() > 0)
    {
      OlapTuple firstTuple = (OlapTuple) tuples.get(0);
      return firstTuple.getDimensionality();
    }
    else
    {
      return 0;
    }

  }

  public TupleList getTuples()
  {
    return tuples;
  }

  public String toString()
  {
    return tuples.toString();
  }

}
