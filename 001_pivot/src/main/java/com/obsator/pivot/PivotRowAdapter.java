/*
 * Row counterpart of PivotColumnAdapter; DefaultPivotTableModel reads its row count, row-area
 * columns and values, and listens for its table model events.
 */
package com.obsator.pivot;

import com.obsator.treetable.TreeTableModelAdapterIF;

import javax.swing.tree.TreePath;

public interface PivotRowAdapter extends PivotConstants, TreeTableModelAdapterIF {
  public PivotRowAdapter getAdapter(TreePath treepath);
  public int getAdapterDepth();
  public int getPivotType(TreePath treepath);
  public boolean isIndependent();
}
