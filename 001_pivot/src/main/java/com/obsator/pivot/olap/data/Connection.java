/*
 * A session against an OLAP source. It holds a current cube and locale, exposes the schema, runs
 * selections to untyped results and is released by close.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapSchema;

import java.util.Locale;

public interface Connection
{
  public void close() throws DataSourceException;

  public Object execute(OlapSelection a_Selection) throws DataSourceException;

  public OlapCube getCube();

  public Locale getLocale();

  public OlapSchema getSchema();

  public void setCube(OlapCube a_Cube);

  public void setLocale(Locale a_Locale);
}
