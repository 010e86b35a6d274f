/*
 * A tuple cursor over cells that can also read and store the cell at its position.
 */
package com.obsator.pivot.olap.data;

public interface ValueCursor extends TupleCursor
{
  public OlapCell getCurrentValue();

  public void setCurrentValue(OlapCell a_CurrentValue)
      throws OlapCursorException;

}
