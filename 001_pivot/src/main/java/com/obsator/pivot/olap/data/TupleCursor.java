/*
 * A cursor over tuples that can read and replace the tuple at its position.
 */
package com.obsator.pivot.olap.data;

public interface TupleCursor extends OlapCursor
{
  public OlapTuple getCurrentTuple();

  public void setCurrentTuple(OlapTuple a_CurrentTuple)
      throws OlapCursorException;

}
