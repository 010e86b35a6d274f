/*
 * Extends TableModel with access to the pivot adapters and data model, plus a per-cell column
 * class lookup.
 */
package com.obsator.pivot;

import javax.swing.table.TableModel;

public interface PivotTableModel extends TableModel {
  public PivotColumnAdapter getColumnAdapter();
  public Class getColumnClass(int row, int column);
  public PivotDataModel getDataModel();
  public PivotRowAdapter getRowAdapter();
}
