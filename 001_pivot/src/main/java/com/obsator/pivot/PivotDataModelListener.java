/*
 * DefaultPivotTableModel answers dataChanged with a data-changed event and edgesChanged with a
 * rebuild of its adapters.
 */
package com.obsator.pivot;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

public interface PivotDataModelListener extends EventListener {

  public void dataChanged(ChangeEvent changeEvent);
  public void edgesChanged(ChangeEvent changeEvent);
}
