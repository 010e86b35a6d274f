/*
 * Supplies cell values and classes looked up by arrays of row and column tree paths;
 * DefaultPivotTableModel listens to it and takes its adapters, handling either being null.
 */
package com.obsator.pivot;

import javax.swing.tree.TreePath;

public interface PivotDataModel {
  public void addDataModelListener(PivotDataModelListener pivotdatamodellistener);
  public Class getColumnClass(TreePath[] treepatharray, TreePath[] treepatharray1);
  public PivotColumnAdapter getPivotColumnAdapter();
  public PivotRowAdapter getPivotRowAdapter();
  public Object getValueAt(TreePath[] treepatharray, TreePath[] treepatharray1);
  public void removeDataModelListener(PivotDataModelListener pivotdatamodellistener);
}
