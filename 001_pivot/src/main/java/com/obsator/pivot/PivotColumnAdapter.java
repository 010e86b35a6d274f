/*
 * Column side of a pivot table; DefaultPivotTableModel reads its columns and model indices and
 * hands it to PivotUtils to get column paths, and the PivotConstants type values are in scope.
 */
package com.obsator.pivot;

import com.obsator.table.group.ColumnInvalidatorListener;
import com.obsator.table.group.TreeTableColumnModelAdapter;

import javax.swing.tree.TreePath;

public interface PivotColumnAdapter extends PivotConstants, TreeTableColumnModelAdapter {
  public void addColumnInvalidatorListener(ColumnInvalidatorListener treetablecolumninvalidatorlistener);
  public PivotColumnAdapter getAdapter(TreePath treepath);
  public int getAdapterDepth();
  public int getPivotType(TreePath treepath);
  public void removeColumnInvalidatorListener(ColumnInvalidatorListener treetablecolumninvalidatorlistener);
}
