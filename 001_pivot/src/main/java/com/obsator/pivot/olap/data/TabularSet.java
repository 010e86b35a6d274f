/*
 * A tabular result that supplies a cursor over its rows.
 */
package com.obsator.pivot.olap.data;

public interface TabularSet
{
  public TabularCursor getTabularCursor();

}
