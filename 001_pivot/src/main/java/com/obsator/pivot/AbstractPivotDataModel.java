/*
 * Keeps a registry of PivotDataModelListener objects and gives subclasses two broadcast methods,
 * one for data changes and one for edge changes. Subclasses call fireDataChanged or
 * fireEdgesChanged after changing their state, and each registered listener receives one shared
 * ChangeEvent whose source is this model. The listener class token is looked up lazily through
 * classForName and cached in a static field that all instances share.
 */
package com.obsator.pivot;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

public abstract class AbstractPivotDataModel implements PivotDataModel
{
  protected EventListenerList dataListeners;

  public AbstractPivotDataModel()
  {
    dataListeners = new EventListenerList();
    EvaluationVersion.startEvaluation();
  }

  public void addDataModelListener(PivotDataModelListener listener)
  {
    dataListeners.add(
      pivotDataModelListenerClass != null ? pivotDataModelListenerClass : (pivotDataModelListenerClass = classForName("com.obsator.pivot.PivotDataModelListener")),
      listener);
  }

  protected void fireDataChanged()
  {
    Object listeners[] = dataListeners.getListenerList();
    ChangeEvent changeEvent = null;
    // EventListenerList stores flat (class, listener) pairs, so the loop steps by two from the end
    // and notifies the most recently added listener first; the event is only allocated once at
    // least one pair exists.
    for(int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if(changeEvent == null)
        changeEvent = new ChangeEvent(this);
      if(listeners[i] == (pivotDataModelListenerClass != null ? pivotDataModelListenerClass : (pivotDataModelListenerClass = classForName("com.obsator.pivot.PivotDataModelListener"))))
        ((PivotDataModelListener)listeners[i + 1]).dataChanged(changeEvent);
    }

  }

  protected void fireEdgesChanged()
  {
    Object listeners[] = dataListeners.getListenerList();
    ChangeEvent changeEvent = null;
    for(int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if(changeEvent == null)
        changeEvent = new ChangeEvent(this);
      if(listeners[i] == (pivotDataModelListenerClass != null ? pivotDataModelListenerClass : (pivotDataModelListenerClass = classForName("com.obsator.pivot.PivotDataModelListener"))))
        ((PivotDataModelListener)listeners[i + 1]).edgesChanged(changeEvent);
    }

  }

  public void removeDataModelListener(PivotDataModelListener listener)
  {
    dataListeners.remove(
      pivotDataModelListenerClass != null ? pivotDataModelListenerClass : (pivotDataModelListenerClass = classForName("com.obsator.pivot.PivotDataModelListener")),
      listener);
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError so the lazy class lookups
   * need no try block.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException notFound)
    {
      throw new NoClassDefFoundError(notFound.getMessage());
    }
  }

  /**
   * Null until the first add, remove or fire call resolves it.
   */
  static Class pivotDataModelListenerClass;
}
