/*
 * Cursor over rows, where each row is a List indexed by column position. Column names come from a
 * separate list.
 */
package com.obsator.pivot.olap.data;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.List;

/**
 * Cursor over a list of rows, each row being a list of column values.
 */
class ListTabularCursor implements TabularCursor
{
  private List rows;
  private List columnNames;
  private int currentRow;

  public ListTabularCursor(List a_Rows, List a_ColumnNames)
  {
    EvaluationVersion.startEvaluation();
    rows = a_Rows;
    columnNames = a_ColumnNames;
    // -1 means before the first row; next() must be called before getValue.
    currentRow = -1;
  }

  public int getColumnCount()
  {
    return columnNames.size();
  }

  public String getColumnName(int a_iPos)
  {
    Object name = columnNames.get(a_iPos);
    // A null name stays null; any other name is turned into text with toString().
    return name == null ? null : name.toString();
  }

  public int getPosition()
  {
    return currentRow;
  }

  public int getPositionCount()
  {
    return rows.size();
  }

  public Object getValue(int a_iPos)
  {
    return ( (List) rows.get(currentRow)).get(a_iPos);
  }

  /**
   * Keeps counting past the end; only the return value marks exhaustion.
   */
  public boolean next()
  {
    currentRow++;
    return currentRow < getPositionCount();
  }

  /**
   * reset() puts the Cursor before the first row
   */
  public void reset()
  {
    currentRow = -1;
  }

  public void setPosition(int a_iPos)
  {
    // No range check; getValue fails on an out-of-range row.
    currentRow = a_iPos;
  }
}
