/*
 * A row cursor that also exposes column names and the current row's values by column index.
 */
package com.obsator.pivot.olap.data;

public interface TabularCursor extends OlapCursor
{
  public int getColumnCount();

  public String getColumnName(int a_iColumnIndex);

  public Object getValue(int a_iColumnIndex);

}
