/*
 * Styles rendered components in three regions: column headers, row headers and data cells. Data
 * cells receive parallel arrays of row and column adapters and paths.
 */
package com.obsator.pivot;

import java.awt.Component;

import javax.swing.tree.TreePath;

public interface PivotStyleModel {
  public void applyColumnHeaderStyle(Component component, PivotTable pivottable, PivotColumnAdapter pivotcolumnadapter, TreePath treepath, int row, int level);
  public void applyDataStyle(Component component, PivotTable pivotTable, PivotRowAdapter[] rowAdapters, TreePath[] treepathArray, PivotColumnAdapter[] columnAdapters, TreePath[] treepathArray2, int row, int column, Object object);
  public void applyRowHeaderStyle(Component component, PivotTable pivotTable, PivotRowAdapter rowAdapter, TreePath treePath, int column, int level);
}
