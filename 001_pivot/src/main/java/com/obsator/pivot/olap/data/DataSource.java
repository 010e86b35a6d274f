/*
 * Source of OLAP data that exposes its schema and creates connections.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.olap.metadata.OlapSchema;

public interface DataSource
{
  public OlapSchema getSchema();

  public Connection createConnection();

}
