/*
 * Positioned cursor. The implementations here start at -1, before the first position, and next()
 * returns false once past the last.
 */
package com.obsator.pivot.olap.data;

public interface OlapCursor
{
  public void reset()
      throws OlapCursorException;

  public int getPositionCount();

  public int getPosition();

  public void setPosition(int a_iPos)
      throws OlapCursorException;

  public boolean next()
      throws OlapCursorException;

}
