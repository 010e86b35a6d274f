/*
 * Tuple cursor over an OlapSet's tuple list. The position starts at -1 and returns there on reset.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;

class OlapSetTupleCursor implements TupleCursor
{
  protected OlapSet set;
  private int position;

  public OlapSetTupleCursor(OlapSet a_Set)
  {
    EvaluationVersion.startEvaluation();
    set = a_Set;
    position = -1;
  }

  public OlapTuple getCurrentTuple()
  {
    return (OlapTuple) set.getTuples().get(position);
  }

  public int getPosition()
  {
    return position;
  }

  public int getPositionCount()
  {
    return set.getTuples().size();
  }

  /**
   * Keeps incrementing past the end; false marks exhaustion.
   */
  public boolean next()
  {
    position++;
    return position < set.getTuples().size();
  }

  public void reset()
  {
    position = -1;
  }

  public void setPosition(int a_Position)
  {
    // No range check is made here.
    position = a_Position;
  }

  /**
   * Replaces the tuple at the current position inside the set's own list.
   */
  public void setCurrentTuple(OlapTuple a_Member)
      throws OlapCursorException
  {
    set.getTuples().set(position, a_Member);
  }

}
