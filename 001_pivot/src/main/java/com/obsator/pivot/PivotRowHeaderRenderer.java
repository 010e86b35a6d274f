/*
 * Renders pivot row header cells. It gets the usual JTable cell arguments plus tree state, the row
 * adapter, the node path and another TableCellRenderer, and it can also be handed mouse events
 * along with the PivotTable.
 */
package com.obsator.pivot;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

public interface PivotRowHeaderRenderer {

  public Rectangle getEditableBounds();
  public Component getTreeTableCellRendererComponent(JTable jtable, Object object, boolean isSelected, boolean hasFocus, int row, int column, boolean expanded, boolean leaf, PivotRowAdapter rowAdapter, TreePath treepath, TableCellRenderer tablecellrenderer);
  public boolean handleEvent(MouseEvent mouseevent, PivotTable table);
}
