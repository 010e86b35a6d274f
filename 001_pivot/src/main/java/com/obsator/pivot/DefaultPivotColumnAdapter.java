/*
 * Flattens a stack of tree-table column models into one column sequence for pivot headers. The
 * first model drives this adapter's own tree, and each visible tree row can own a child adapter
 * built from the remaining models, recursively, so a row occupies as many columns as its child
 * reports. Column indices at this level are therefore running sums of the widths of preceding
 * rows. A private relay listener re-fires child column events on this adapter, shifting indices by
 * the owning row's offset, while expand, collapse and structure events are turned into column add
 * and remove events. setTreeTableColumnModels, called from the constructor, installs the model
 * stack and resets all cached child adapters.
 */
package com.obsator.pivot;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.table.ColumnModelVetoException;
import com.obsator.table.group.ColumnInvalidatorListener;
import com.obsator.table.group.DefaultTreeTableColumnModelAdapter;
import com.obsator.table.group.TreeTableColumnModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

public class DefaultPivotColumnAdapter extends DefaultTreeTableColumnModelAdapter
  implements PivotColumnAdapter
{
  /**
   * Registered on each child adapter when getAdapter creates it. With one model, events are
   * forwarded unchanged; otherwise the child's node is matched against each visible row, so the
   * offset comes from the node's current row rather than the path recorded when the child was
   * created.
   */
  private class ColumnModelRelay
    implements TableColumnModelListener
  {

    public void columnAdded(TableColumnModelEvent evt)
    {
      if(DefaultPivotColumnAdapter.isAdapterSingleLevel(DefaultPivotColumnAdapter.this))
      {
        owner.fireColumnAdded(evt);
      } else
      {
        Object source = evt.getSource();
        TableColumnModelEvent newEvt;
        if(source != owner)
        {
          PivotColumnAdapter adapter = (PivotColumnAdapter)source;
          TreePath treePath = (TreePath)DefaultPivotColumnAdapter.getNodeToAdapterMap(
            DefaultPivotColumnAdapter.this).get(adapter);
          Object node = treePath.getLastPathComponent();
          for(int i = 0; i < owner.getTree().getRowCount(); i++)
          {
            TreePath path = owner.getTree().getPathForRow(i);
            Object testNode = path.getLastPathComponent();
            if(testNode.equals(node))
            {
              treePath = path;
              break;
            }
          }

          // Example: rows 0 and 1 own children of widths 3 and 1, so rowToColumnIndex(2) is 2 + 2
          // + 0 = 4 and a child's local index 1 becomes 5. The shifted value goes into the new
          // event's toIndex; fromIndex passes through.
          int fromIndex = DefaultPivotColumnAdapter.adapterToColumnIndex(
            DefaultPivotColumnAdapter.this, owner.getTree().getRowForPath(treePath)) + evt.getToIndex();
          int toIndex = fromIndex;
          newEvt = new TableColumnModelEvent(owner, evt.getFromIndex(), toIndex);
        } else
        {
          newEvt = evt;
        }
        // Events whose toIndex ends up negative are not forwarded.
        if(newEvt.getToIndex() >= 0)
          owner.fireColumnAdded(newEvt);
      }
    }

    public void columnRemoved(TableColumnModelEvent evt)
    {
      if(DefaultPivotColumnAdapter.isAdapterSingleLevel(DefaultPivotColumnAdapter.this))
      {
        owner.fireColumnRemoved(evt);
        return;
      }
      Object source = evt.getSource();
      TableColumnModelEvent newEvt;
      if(source != owner)
      {
        PivotColumnAdapter adapter = (PivotColumnAdapter)source;
        TreePath treePath = (TreePath)DefaultPivotColumnAdapter.getNodeToAdapterMap(
          DefaultPivotColumnAdapter.this).get(adapter);
        Object node = treePath.getLastPathComponent();
        for(int i = 0; i < owner.getTree().getRowCount(); i++)
        {
          TreePath path = owner.getTree().getPathForRow(i);
          Object testNode = path.getLastPathComponent();
          if(testNode.equals(node))
          {
            treePath = path;
            break;
          }
        }

        // Same row lookup as columnAdded, but here the child's fromIndex is shifted and toIndex
        // passes through.
        int fromIndex = DefaultPivotColumnAdapter.adapterToColumnIndex(
          DefaultPivotColumnAdapter.this, owner.getTree().getRowForPath(treePath)) + evt.getFromIndex();
        newEvt = new TableColumnModelEvent(owner, fromIndex, evt.getToIndex());
      } else
      {
        newEvt = evt;
      }
      if(newEvt.getFromIndex() >= 0)
        owner.fireColumnRemoved(newEvt);
    }

    public void columnMoved(TableColumnModelEvent evt)
    {
      if(DefaultPivotColumnAdapter.isAdapterSingleLevel(DefaultPivotColumnAdapter.this))
      {
        owner.fireColumnMoved(evt);
      } else
      {
        TableColumnModelEvent newEvt = new TableColumnModelEvent(owner, evt.getFromIndex(),
          evt.getToIndex());
        owner.fireColumnMoved(newEvt);
      }
    }

    public void columnMarginChanged(ChangeEvent evt)
    {
      // The width cache is cleared before forwarding so listeners that read widths see the new
      // margins.
      owner.invalidateWidthCache();
      if(DefaultPivotColumnAdapter.isAdapterSingleLevel(DefaultPivotColumnAdapter.this))
      {
        owner.fireColumnMarginChanged();
      } else
      {
        owner.fireColumnMarginChanged();
      }
    }

    public void columnSelectionChanged(ListSelectionEvent evt)
    {
      if(DefaultPivotColumnAdapter.isAdapterSingleLevel(DefaultPivotColumnAdapter.this))
        owner.fireColumnSelectionChanged(evt);
      else
        owner.fireColumnSelectionChanged(evt);
    }

    private final DefaultPivotColumnAdapter owner;

    /**
     * Only created through initRelayListener, so each adapter has one relay shared by all its
     * children.
     */
    private ColumnModelRelay()
    {
      owner = DefaultPivotColumnAdapter.this;
    }

  }


  /**
   * The one-element array holds null, which setTreeTableColumnModels replaces with a default
   * model.
   */
  public DefaultPivotColumnAdapter()
  {
    this(new TreeTableColumnModel[1]);
  }

  /**
   * The relay must exist before setTreeTableColumnModels, because createAllAdapters attaches it to
   * every child it builds. A null array falls back to the model the superclass set up.
   */
  public DefaultPivotColumnAdapter(TreeTableColumnModel columnModels[])
  {
    super(columnModels == null ? null : columnModels[0]);
    EvaluationVersion.startEvaluation();
    initRelayListener();
    if(columnModels == null)
      columnModels = (new TreeTableColumnModel[] {
        treeColumnModel
      });
    setTreeTableColumnModels(columnModels);
  }

  public DefaultPivotColumnAdapter(TreeTableColumnModel topTreeColumnModel)
  {
    this(new TreeTableColumnModel[] {
      topTreeColumnModel
    });
  }

  public DefaultPivotColumnAdapter(TreeTableColumnModel topTreeColumnModel,
    TreeTableColumnModel bottomTreeColumnModel)
  {
    this(new TreeTableColumnModel[] {
      topTreeColumnModel, bottomTreeColumnModel
    });
  }

  public void addColumnInvalidatorListener(ColumnInvalidatorListener listener)
  {
    listenerList.add(
      columnInvalidatorListenerClass != null ? columnInvalidatorListenerClass : (columnInvalidatorListenerClass = classForName("com.obsator.table.group.ColumnInvalidatorListener")),
      listener);
  }

  /**
   * The for-update clause detaches the relay after the body, so grandchildren are cleaned up
   * before their parent is detached.
   */
  void removeChildListeners()
  {
    PivotColumnAdapter adapter;
    for(Iterator i = childAdapters.values().iterator(); i.hasNext(); adapter.removeColumnModelListener(relayListener))
    {
      adapter = (PivotColumnAdapter)i.next();
      if(adapter instanceof PivotTreeAdapter)
        ((PivotTreeAdapter)adapter).removeChildListeners();
    }

  }

  /**
   * Child adapters are reached through getAdapter, so collapsing can create adapters for rows that
   * had none yet.
   */
  public void collapseAll(boolean includeChildren)
  {
    collapseAll();
    if(includeChildren && !isSingleLevel())
    {
      for(int i = 0; i < tree.getRowCount(); i++)
      {
        TreePath path = tree.getPathForRow(i);
        PivotColumnAdapter child = getAdapter(path);
        if(child != null && (child instanceof DefaultPivotColumnAdapter))
          ((DefaultPivotColumnAdapter)child).collapseAll(includeChildren);
      }

    }
  }

  /**
   * A location of -1 is resolved to the first column of the column's visible tree row; if the
   * column is on no visible row it stays -1.
   */
  protected void columnAdded(TableColumn aColumn, int location)
  {
    int location2 = location;
    if(location2 == -1)
    {
      TreePath path = findPathForColumn(aColumn);
      if(path != null)
        location2 = getPathColumnIndex(path, false);
    }
    super.columnAdded(aColumn, location2);
  }

  /**
   * Each earlier row counts itself plus its child's extra columns (width minus one); rows without
   * a child add nothing extra.
   */
  private int rowToColumnIndex(int row)
  {
    if(isSingleLevel())
      return row;
    int count = 0;
    for(int i = 0; i < row; i++)
    {
      PivotColumnAdapter adapter = getAdapter(tree.getPathForRow(i));
      count += adapter != null ? adapter.getColumnCount() - 1 : 0;
    }

    return row + count;
  }

  protected PivotColumnAdapter createAdapter(TreeTableColumnModel childModels[])
  {
    PivotColumnAdapter pivotColumnAdapter = new DefaultPivotColumnAdapter(childModels);
    EvaluationVersion.startEvaluation();
    return pivotColumnAdapter;
  }

  /**
   * The child gets every model but the first. Example: three models give a child with two and a
   * grandchild with one, whose createAdapter returns null, marking its rows as plain leaf columns.
   */
  protected PivotColumnAdapter createAdapter(TreePath path)
  {
    int count = columnModels.length - 1;
    if(count == 0)
    {
      return null;
    } else
    {
      TreeTableColumnModel childModels[] = new TreeTableColumnModel[count];
      System.arraycopy(columnModels, 1, childModels, 0, count);
      return createAdapter(childModels);
    }
  }

  private void initRelayListener()
  {
    if(relayListener == null)
      relayListener = new ColumnModelRelay();
  }

  /**
   * Compares by identity against each visible row only, so a column of a collapsed node yields
   * null.
   */
  private TreePath findPathForColumn(TableColumn aColumn)
  {
    for(int i = 0; i < tree.getRowCount(); i++)
    {
      TreePath treePath = tree.getPathForRow(i);
      TableColumn col = treeColumnModel.getColumn(treePath.getLastPathComponent());
      if(col == aColumn)
        return treePath;
    }

    return null;
  }

  protected void fireColumnAdded(TableColumnModelEvent evt)
  {
    super.fireColumnAdded(evt);
  }

  protected void fireColumnMarginChanged()
  {
    super.fireColumnMarginChanged();
  }

  protected void fireColumnMoved(TableColumnModelEvent evt)
  {
    super.fireColumnMoved(evt);
  }

  protected void fireColumnRemoved(TableColumnModelEvent evt)
  {
    super.fireColumnRemoved(evt);
  }

  protected void fireColumnSelectionChanged(ListSelectionEvent evt)
  {
    super.fireColumnSelectionChanged(evt);
  }

  protected void fireColumnsInvalidated()
  {
    Object listeners[] = listenerList.getListenerList();
    for(int i = listeners.length - 2; i >= 0; i -= 2)
      if(listeners[i] == (columnInvalidatorListenerClass != null ? columnInvalidatorListenerClass : (columnInvalidatorListenerClass = classForName("com.obsator.table.group.ColumnInvalidatorListener"))))
        ((ColumnInvalidatorListener)listeners[i + 1]).columnsInvalidated();

  }

  /**
   * Children are keyed by node, not by path. On creation the relay and this adapter (as
   * invalidator listener) are attached once, and the path is recorded for the relay's offset
   * lookup.
   */
  public PivotColumnAdapter getAdapter(TreePath selectedNodePath)
  {
    TableColumn tableColumn = treeColumnModel.getColumn(selectedNodePath.getLastPathComponent());
    Object key = selectedNodePath.getLastPathComponent();
    PivotColumnAdapter pivotAdapter = (PivotColumnAdapter)childAdapters.get(key);
    if(pivotAdapter == null)
    {
      pivotAdapter = createAdapter(selectedNodePath);
      if(pivotAdapter != null)
      {
        pivotAdapter.addColumnModelListener(relayListener);
        childAdapters.put(key, pivotAdapter);
        pathByAdapter.put(pivotAdapter, selectedNodePath);
        pivotAdapter.addColumnInvalidatorListener(this);
      }
    }
    return pivotAdapter;
  }

  /**
   * Number of nested adapter levels below this one.
   */
  public int getAdapterDepth()
  {
    return columnModels.length - 1;
  }

  /**
   * Example: three rows where only row 1 has a child of width 4 give 1 + 4 + 1 = 6 columns.
   */
  public int getColumnCountFromTree()
  {
    if(isSingleLevel())
    {
      return tree.getRowCount();
    } else
    {
      int count = 0;
      JTree tree = getTree();
      int rows = tree.getRowCount();
      for(int i = 0; i < rows; i++)
      {
        PivotColumnAdapter adapter = getAdapter(tree.getPathForRow(i));
        count += adapter == null ? 1 : adapter.getColumnCount();
      }

      return count;
    }
  }

  /**
   * Multi-level: rows are walked adding widths until index falls inside a row's block, and
   * initialIndex becomes the offset within it. Example: widths 3 and 1 and index 3: row 0 gives
   * subCount 3, so count becomes 3 and initialIndex 0; row 1 gives subCount 4, so its local column
   * 0 is returned. Single-level: each base column gets one cached wrapper that listens to property
   * changes and has header and identifier copied on every call, except a base column with model
   * index 10000, which is returned as is.
   */
  public TableColumn getColumnFromModel(int index)
  {
    TableColumn tableColumn = null;
    if(!isSingleLevel())
    {
      int count = 0;
      int initialIndex = index;
      int rows = tree.getRowCount();
      for(int i = 0; i < rows; i++)
      {
        PivotColumnAdapter adapter = getAdapter(tree.getPathForRow(i));
        int subCount = count + (adapter == null ? 1 : adapter.getColumnCount());
        if(index < subCount)
        {
          if(adapter == null)
          {
            Object node = nodeForRow(i);
            tableColumn = treeColumnModel.getColumn(node);
          } else
          {
            tableColumn = adapter.getColumn(initialIndex);
          }
          break;
        }
        count = subCount;
        initialIndex = index - count;
      }

    } else
    {
      Object node = nodeForRow(index);
      TableColumn baseColumn = treeColumnModel.getColumn(node);
      if(baseColumn.getModelIndex() == 10000)
        return baseColumn;
      TableColumn cachedColumn = (TableColumn)columnCache.get(baseColumn);
      if(cachedColumn == null)
      {
        tableColumn = new TableColumn();
        tableColumn.addPropertyChangeListener(this);
        columnCache.put(baseColumn, tableColumn);
      } else
      {
        tableColumn = cachedColumn;
      }
      tableColumn.setHeaderValue(baseColumn.getHeaderValue());
      tableColumn.setIdentifier(baseColumn.getIdentifier());
    }
    // Multi-level lookups past the last row leave tableColumn null and end here with a
    // NullPointerException.
    if(tableColumn == null)
      throw new NullPointerException();
    else
      return tableColumn;
  }

  /**
   * Counts the columns between the path's last column and the first column of the next sibling of
   * the path or of its nearest ancestor that has one, or the end of the columns if none exists.
   * Example: last column 4 and next sibling starting at 8 give 8 - 4 - 1 = 3. A root path returns
   * the full column count.
   */
  private int getColumnIndexForPath(TreePath path)
  {
    int columnCount = getColumnCount();
    TreePath parentPath = path.getParentPath();
    if(parentPath == null)
      return columnCount;
    int childIndex = treeColumnModel.getIndexOfChild(parentPath.getLastPathComponent(),
      path.getLastPathComponent());
    do
    {
      if(parentPath == null)
        break;
      Object parent = parentPath.getLastPathComponent();
      int count = treeColumnModel.getChildCount(parent);
      if(count != childIndex + 1)
      {
        Object firstObj = treeColumnModel.getChild(parent, childIndex + 1);
        int startingIndex = getFirstColumnIndex(parentPath.pathByAddingChild(firstObj));
        startingIndex -= getPathColumnIndex(path, true);
        return startingIndex - 1;
      }
      parentPath = parentPath.getParentPath();
      if(parentPath == null)
        break;
      childIndex = treeColumnModel.getIndexOfChild(parentPath.getLastPathComponent(), parent);
    } while(true);
    columnCount -= getPathColumnIndex(path, true);
    return columnCount - 1;
  }

  /**
   * Always 0 at this level.
   */
  public int getPivotType(TreePath path)
  {
    return 0;
  }

  private int getFirstColumnIndex(TreePath path)
  {
    return getPathColumnIndex(path, false);
  }

  /**
   * With useLast, the row's child width minus one is added to reach the last column of the row's
   * block; root and single-level paths use the tree row directly.
   */
  private int getPathColumnIndex(TreePath path, boolean useLast)
  {
    int row = tree.getRowForPath(path);
    if(isSingleLevel())
      return row;
    if(path.getLastPathComponent() == treeColumnModel.getRoot())
      return row;
    int index = rowToColumnIndex(row);
    if(useLast)
      index += getAdapter(path).getColumnCount() - 1;
    return index;
  }

  public TreeTableColumnModel[] getTreeTableColumnModels()
  {
    return columnModels;
  }

  /**
   * Listeners are notified only after the superclass has invalidated its columns.
   */
  protected void invalidateColumns()
  {
    super.invalidateColumns();
    fireColumnsInvalidated();
  }

  protected void invalidateWidthCache()
  {
    super.invalidateWidthCache();
  }

  private boolean isSingleLevel()
  {
    return columnModels == null || columnModels.length == 1;
  }

  static boolean isAdapterSingleLevel(DefaultPivotColumnAdapter adapter)
  {
    return adapter.isSingleLevel();
  }

  static Map getNodeToAdapterMap(DefaultPivotColumnAdapter adapter)
  {
    return adapter.pathByAdapter;
  }

  static int adapterToColumnIndex(DefaultPivotColumnAdapter adapter, int row)
  {
    return adapter.rowToColumnIndex(row);
  }

  /**
   * Equal indices go straight to the superclass. Otherwise only the will-be-moved event is fired,
   * and a ColumnModelVetoException from a listener ends the call.
   */
  public void moveColumn(int columnIndex, int newIndex)
  {
    if(columnIndex == newIndex)
    {
      super.moveColumn(columnIndex, newIndex);
      return;
    }
    TableColumnModelEvent event = new TableColumnModelEvent(this, columnIndex, newIndex);
    try
    {
      fireColumnWillBeMoved(event);
    }
    catch(ColumnModelVetoException vetoException)
    {
      return;
    }
    return;
  }

  /**
   * Removes as many columns as the count dropped by, from highest index down so lower indices stay
   * valid. Example: previous 10, now 7, next row starting at column 5: columns 7, 6 and 5 are
   * removed.
   */
  protected void nodeCollapsed(TreePath collapsedPath)
  {
    if(isSingleLevel())
    {
      super.nodeCollapsed(collapsedPath);
      return;
    }
    if(collapsedPath.getLastPathComponent() == treeColumnModel.getRoot())
      return;
    int row = tree.getRowForPath(collapsedPath);
    if(row != -1)
    {
      int column;
      if(row + 1 < tree.getRowCount())
        column = getFirstColumnIndex(tree.getPathForRow(row + 1));
      else
        column = getColumnCount();
      if(column != -1)
      {
        int columnRows = getPreviousColumnCount() - getColumnCount();
        for(; columnRows-- > 0;)
          columnRemoved(null, columnRows + column);

      }
    }
  }

  /**
   * Adds as many columns as the count grew by, starting at the first column of the row just below
   * the expanded node. Example: previous 7, now 10, child row starting at 5: columns 5, 6 and 7
   * are added in ascending order.
   */
  protected void nodeExpanded(TreePath expandedPath)
  {
    if(isSingleLevel())
    {
      super.nodeExpanded(expandedPath);
      return;
    }
    if(expandedPath.getLastPathComponent() == treeColumnModel.getRoot())
      return;
    int row = tree.getRowForPath(expandedPath);
    if(row != -1)
    {
      TreePath path = tree.getPathForRow(row + 1);
      int insertionColumn = getFirstColumnIndex(path);
      if(insertionColumn == -1)
        return;
      int columnRows = getColumnCount() - getPreviousColumnCount();
      for(int i = 0; i < columnRows; i++)
      {
        TableColumn column = getColumn(i + insertionColumn);
        columnAdded(column, i + insertionColumn);
      }

    }
  }

  /**
   * Builds a child for each visible row up front so the relay is attached before any child fires
   * events.
   */
  private void createAllAdapters()
  {
    if(columnModels.length - 1 == 0)
      return;
    JTree tree = getTree();
    int rows = tree.getRowCount();
    for(int i = 0; i < rows; i++)
    {
      TreePath path = tree.getPathForRow(i);
      getAdapter(path);
    }

  }

  /**
   * Only columns on a visible row without a child adapter reach the superclass; others are
   * ignored.
   */
  public void removeColumn(TableColumn aColumn)
  {
    TreePath path = findPathForColumn(aColumn);
    if(path != null && (path == null ? null : getAdapter(path)) == null)
      super.removeColumn(aColumn);
  }

  public void removeColumnInvalidatorListener(ColumnInvalidatorListener listener)
  {
    listenerList.remove(
      columnInvalidatorListenerClass != null ? columnInvalidatorListenerClass : (columnInvalidatorListenerClass = classForName("com.obsator.table.group.ColumnInvalidatorListener")),
      listener);
  }

  /**
   * The cache is created before the superclass installs the model, because single-level
   * getColumnFromModel depends on it.
   */
  public void setTreeTableColumnModel(TreeTableColumnModel model)
  {
    if(columnCache == null)
      columnCache = new HashMap();
    super.setTreeTableColumnModel(model);
  }

  /**
   * The caller's array is copied, and null entries get default models. Old children are detached
   * from the relay before the maps are replaced, so every cached child is dropped and rebuilt by
   * createAllAdapters before the first model is installed.
   */
  public void setTreeTableColumnModels(TreeTableColumnModel modelList[])
  {
    TreeTableColumnModel temp[] = new TreeTableColumnModel[modelList.length];
    System.arraycopy(modelList, 0, temp, 0, modelList.length);
    for(int i = 0; i < temp.length; i++)
      if(temp[i] == null)
        temp[i] = createDefaultTreeColumnModel();

    if(columnModels != null)
    {
      PivotColumnAdapter adapter;
      for(Iterator iter = pathByAdapter.keySet().iterator(); iter.hasNext(); adapter.removeColumnModelListener(relayListener))
        adapter = (PivotColumnAdapter)iter.next();

    }
    columnModels = temp;
    childAdapters = new HashMap();
    pathByAdapter = new HashMap();
    createAllAdapters();
    setTreeTableColumnModel(columnModels[0]);
  }

  /**
   * childCount is the descendant column count before the change: current descendants minus the
   * overall count difference. Example: path's last column 4 (offset 5), 3 descendants now, total
   * count grown by 1: columns 6 and 5 are removed, then 5, 6 and 7 are added.
   */
  protected void structureChanged(TreeModelEvent evt)
  {
    if(isSingleLevel())
    {
      super.structureChanged(evt);
      return;
    }
    int columnCount = getColumnCount();
    int prevColumnCount = getPreviousColumnCount();
    int countDiff = columnCount - prevColumnCount;
    int pathColumnIndex = getColumnIndexForPath(evt.getTreePath());
    int childCount = pathColumnIndex - countDiff;
    int offset = getPathColumnIndex(evt.getTreePath(), true) + 1;
    while(childCount-- > 0)
    {
      TableColumn column = null;
      columnRemoved(column, childCount + offset);
    }
    int startPos = 0;
    for(; startPos < pathColumnIndex; startPos++)
    {
      TableColumn column = getColumn(startPos + offset);
      columnAdded(column, startPos + offset);
    }

  }

  /**
   * Same lazy lookup as in AbstractPivotDataModel, turning ClassNotFoundException into
   * NoClassDefFoundError.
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
   * Element 0 drives this adapter's tree; the rest are handed down to child adapters.
   */
  protected TreeTableColumnModel columnModels[];
  /**
   * Child adapters keyed by tree node.
   */
  private Map childAdapters;
  /**
   * Single-level wrapper columns keyed by their base column.
   */
  private Map columnCache;
  private TableColumnModelListener relayListener;
  /**
   * Path recorded for each child adapter when it was created, read by the relay to find the
   * child's row.
   */
  private Map pathByAdapter;
  static Class columnInvalidatorListenerClass;

}
