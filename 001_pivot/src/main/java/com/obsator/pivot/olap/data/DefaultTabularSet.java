/*
 * Wraps a list of rows and their column names in a single cursor, created once and shared by every
 * caller.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.List;

public class DefaultTabularSet implements TabularSet
{
  protected TabularCursor values;

  public DefaultTabularSet(List a_Records, List a_ColumnNames)
  {
    EvaluationVersion.startEvaluation();
    values = new ListTabularCursor(a_Records,a_ColumnNames);
  }

  public TabularCursor getTabularCursor()
  {
    return values;
  }

}
