/*
 * A query that resolves itself against a given connection into an untyped result.
 */
package com.obsator.pivot.olap.data;

public interface OlapSelection
{
  public Object resolveSelection(Connection a_Connection)
      throws DataSourceException;

}
