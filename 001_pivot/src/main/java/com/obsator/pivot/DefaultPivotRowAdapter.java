/*
 * Shows several tree table models as one flat table, with one column per model level. Column 0
 * shows the visible rows of the first-level tree. Each visible first-level node gets a child
 * adapter, built on demand from the remaining models, that fills the later columns. Normally each
 * tree row becomes a block of table rows as tall as its child adapter, so lookups walk the tree
 * rows and add up block heights. In independent mode every later column comes from the one adapter
 * kept for the root. The cached row count is cleared by expansion, model and child table events,
 * which are re-fired in table coordinates.
 */
package com.obsator.pivot;

import com.obsator.event.ReorderEvent;
import com.obsator.event.ReorderListener;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.table.ReorderModel;
import com.obsator.treetable.DefaultMutableTreeTableModel;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelAdapter;
import com.obsator.treetable.TreeTableModelMask;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;

/**
 * A pivot adapter implementation that supports multiple trees in one table.
 * 
 */
public class DefaultPivotRowAdapter extends TreeTableModelAdapter implements PivotRowAdapter
{
  /**
   * Cached total table row count; -1 means unknown. getRowCount recomputes it on the next call
   * after invalidateRows resets it.
   */
  private int rowCountCache = -1;

  /**
   * When false, getValueAt shows a first-level label only on the first table row of each node's
   * block, and the other rows of that block get null in column 0.
   */
  private boolean showAllLabels = false;

  /** The child adapters. */
  private Map childAdapters;

  /**
   * Reverse of childAdapters: maps each child adapter to the tree path it was created for, so
   * TableChangeForwarder can find where that adapter's rows sit in this table.
   */
  private Map adapterPaths;
  
  /** Tree table models for each level of tree respectively. */
  protected TreeTableModel[] treeModels;

  /**
   * Listener to forward table events from child adapters.
   */
  private transient TableModelListener tableListener;
  
  /**
   * Listener to track tree expansion state.
   */
  private transient ExpansionInvalidator expandListener;

  /**
   * Snapshots expanded first-level nodes when a ReorderModel reorders, and re-expands them after
   * setTreeTableModel or structureChanged.
   */
  private transient ReorderExpansionListener reorderListener;
  
  /** If true, the roots of this adapter can expand independently of the roots in the model. */
  private boolean independent;
  
  /**
   * Construct adapter with a <code>DefaultMutableTreeTableModel</code>
   * having just one column.
   */
  public DefaultPivotRowAdapter()
  {
    // A one-element array holding null, which setTreeTableModels replaces with a default model
    // that has a single column.
    this(new TreeTableModel[1]);
  }

  /**
   * Construct adapter with <code>treeTableModels</code>. If any model in
   * <code>models</code> is <code>null</code>, a <code>
   * DefaultMutableTreeTableModel</code> is used.
   * 
   * @param models the <code>TreeTableModel</code> for tree of all levels.
   *        If <b>null</b>, a <code>DefaultMutableTreeTableModel</code> is used
   */
  public DefaultPivotRowAdapter(TreeTableModel[] models)
  {
    this(models, false);
  }
  
  /**
   * Construct adapter with <code>treeTableModels</code>. If any model in
   * <code>models</code> is <code>null</code>, a <code>
   * DefaultMutableTreeTableModel</code> is used.
   * 
   * @param models the <code>TreeTableModel</code> for tree of all levels.
   *        If <b>null</b>, a <code>DefaultMutableTreeTableModel</code> is used
   * @param independent if <b>true</b>, each root node in the default tree model expands independently from each other.
   */
  public DefaultPivotRowAdapter(TreeTableModel[] models, boolean independent)
  {
    // The first-level model goes to the superclass; with a null array the superclass gets null,
    // and the model it ends up holding is then used as the only level.
    super(models == null ? null : models[0]);
    EvaluationVersion.startEvaluation();
  
    this.independent = independent;
    
    if (models == null)
    {
      models = new TreeTableModel[] {treeTableModel};
    }
    setTreeTableModels(models);
  }

  /**
   * Construct adapter with <code>treeTableModel</code> as its only tree model.
   * @param treeTableModel the model used for the first-level tree.
   */
  public DefaultPivotRowAdapter(TreeTableModel treeTableModel)
  {
    this(new TreeTableModel[] {treeTableModel});
  }
  
  /**
   * Construct adapter with <code>treeTableModel</code> as its only tree model.
   * 
   * @param treeTableModel Tree table model.
   * @param independent if <b>true</b>, each root node in the default tree model expands independently from each other.
   */
  public DefaultPivotRowAdapter(TreeTableModel treeTableModel, boolean independent)
  {
    this(new TreeTableModel[] {treeTableModel}, independent);
  }
  
  /**
   * Converts a visible tree row to the table row where its block starts by adding, for every
   * earlier tree row, its child adapter's height minus one. Example: with blocks of 3 and 2 rows,
   * tree row 2 maps to 2 + 2 + 1 = 5. A row of -1 skips the loop and returns -1, which callers
   * treat as "not visible".
   */
  private int toTableRow(int treeRow)
  {
    if (hasSingleModel()) return treeRow;
    
    // traverse each expanded child before until treeRow is reached.
    int tableRow = treeRow;
    
    for (int tr = 0; tr < treeRow; ++tr)
    {
      TreePath path = tree.getPathForRow(tr);
      PivotRowAdapter childAdapter = getAdapter(path);
      tableRow += childAdapter.getRowCount() - 1;
    }
    
    return tableRow;
  }
  
  /**
   * Creates a child adapter for the given models.
   * @param models tree table models of the remaining levels.
   * @return the new adapter.
   */
  protected PivotRowAdapter createAdapter(TreeTableModel[] models)
  {
  	// Child adapters inherit the independent flag, so nested levels follow the same row layout.
  	DefaultPivotRowAdapter adapter = new DefaultPivotRowAdapter(models, independent);
    EvaluationVersion.startEvaluation();
    
    return adapter;
  }
  
  /**
   * Creates adapter for paths.
   * @return adapter at referenced tree path, or <b>null</b> if none.
   */
  protected PivotRowAdapter createAdapter(TreePath path)
  {
    // Gives the child the models after the first one. With only one level there is nothing below,
    // so the result is null and the row counts as a single table row.
    int len = treeModels.length - 1;
    
    if (len == 0) {return null;}
    
    TreeTableModel[] pivotModels = new TreeTableModel[len];
    System.arraycopy(treeModels, 1, pivotModels, 0, len);
    return createAdapter(pivotModels);
  }
  
  /**
   * Initializes table and node listeners.
   */
  private void initListeners()
  {
    // Each listener is created once and reused, so removing it from an old tree or model later
    // targets the same instance.
    if (tableListener == null) tableListener = new TableChangeForwarder();
    if (expandListener == null) expandListener = new ExpansionInvalidator();
    if (reorderListener == null) reorderListener = new ReorderExpansionListener();
  }
  
  /**
   * Makes sure the root's children are shown as rows once nodes are inserted under the root.
   */
  private void expandRoot()
  {
    Object root = treeTableModel.getRoot();
    if (root == null) return;
    
    TreePath path = new TreePath(root);
    
    if (!tree.isExpanded(path))
    {
      tree.expandPath(path);
    }
  }
  
  /**
   * Looks up, or lazily creates and caches, the child adapter for the node at the end of the path.
   * In independent mode the path is first reduced to the root, so one adapter serves the whole
   * table. A new adapter is wired to the table forwarder and recorded with its path before it is
   * returned.
   */
  public PivotRowAdapter getAdapter(TreePath path)
  {
    if (independent)
    {
      if (path == null)
      {
        path = new TreePath(treeTableModel.getRoot());
      }
      else
      {
        while (path.getParentPath() != null)
        {
          path = path.getParentPath();
        }
      }
    }
    
    PivotRowAdapter adapter = (PivotRowAdapter)childAdapters.get(path.getLastPathComponent());
    
    if (adapter == null)
    {
      adapter = createAdapter(path);
      if (adapter != null)
      {
        adapter.addTableModelListener(tableListener);
        childAdapters.put(path.getLastPathComponent(), adapter);
        adapterPaths.put(adapter, path);
      }
    }
    
    return adapter;
  }
  
  public int getAdapterDepth()
  {
    return treeModels.length - 1;
  }
  
  public Class getColumnClass(int column)
  {
    // Each table column shows only the first column of the matching level's model.
    return treeModels[column].getColumnClass(0);
  }
  
  public int getColumnCount()
  {
    int cc = 0;
    
    for (int i = 0; i < treeModels.length; ++i)
    {
      cc += treeModels[i].getColumnCount();
    }
    
    // At most one column per level: three models with two columns each give min(6, 3) = 3.
    return Math.min(cc, treeModels.length);
  }
  
  public String getColumnName(int column)
  {
    return treeModels[column].getColumnName(0);
  }
  
  /**
   * Walks the visible tree rows, adding each block height (1 when there is no child adapter), and
   * stops at the first block whose end passes row. Example: blocks of 3 and 2 rows, row 4, stops
   * at tree row 1. A row past the end gives null.
   */
  private TreePath findPathForRow(int row)
  {
    if (hasSingleModel()) return tree.getPathForRow(row);
    
    TreePath path = null;
    int tr = 0;
    
    for (int count = tree.getRowCount(), tableRow = 0; tr < count; ++tr)
    {
      TreePath p = tree.getPathForRow(tr);
      PivotRowAdapter childAdapter = getAdapter(p);
      tableRow += childAdapter == null ? 1 : childAdapter.getRowCount();
      if (row < tableRow)
      {
        path = p;
        break;
      }
    }
    
    return path;
  }
  
  public int getPivotType(TreePath path) {return 0;}
  
  public int getRowCount()
  {
    // Serves the cached count until an expansion, model or child table event resets it.
    if (rowCountCache != -1) return rowCountCache;
    
    if (hasSingleModel())
    {
      rowCountCache = super.getRowCount();
    }
    else if (independent)
    {
      // An empty tree yields zero rows even though the root's adapter might have rows.
      if (getTree().getRowCount() == 0) {rowCountCache = 0; return rowCountCache;}
      
      TreePath rootPath = new TreePath(treeTableModel.getRoot());
      PivotRowAdapter adapter = getAdapter(rootPath);
      int rowCount = adapter.getRowCount();
      rowCountCache = super.getRowCount();
      // Independent mode has as many rows as the longer of the first-level tree and the root's
      // adapter; for example 4 tree rows and 7 child rows give 7, with null labels in column 0
      // from row 4 on.
      rowCountCache = Math.max(rowCount, rowCountCache);
    }
    else
    {
      int tableRow = 0;
      
      for (int count = getTree().getRowCount(), tr = 0; tr < count; ++tr)
      {
        PivotRowAdapter a = getAdapter(tree.getPathForRow(tr));
        tableRow += a == null ? 1 : a.getRowCount();
      }
      
      rowCountCache = tableRow;
    }
    
    return rowCountCache;
  }

  private int firstTableRow(TreePath path)
  {
    return tableRowOf(path, false);
  }
  
  /**
   * Gives the first table row of the path's block, or its last row when isLast is true; -1 when
   * the path is not visible (in that case isLast is not handled).
   */
  private int tableRowOf(TreePath path, boolean isLast)
  {
    int tr = tree.getRowForPath(path);
    if (hasSingleModel()) return tr;
    
    int tableRow = toTableRow(tr);
    
    if (isLast)
    {
      PivotRowAdapter childAdapter = getAdapter(path);
      tableRow += childAdapter.getRowCount() - 1;
    }
    
    return tableRow;
  }
  
  public TreeTableModel[] getTreeTableModels() {return treeModels;}

  public Object getValueAt(int row, int column)
  {
    Object value = null;
    
    if (hasSingleModel())
    {
      if (independent)
      {
        if (row < tree.getRowCount())
        {
          value = super.getValueAt(row, column);
        }
        else value = null;
      }
      else
      {
        // With a single model only the tree column exists, so any column index reads column 0.
        value = super.getValueAt(row, 0);
      }
    }
    else if (independent)
    {
      if (column == 0)
      {
        // Tree rows and table rows line up one to one in independent mode, so rows past the tree's
        // end have no label.
        if (row < tree.getRowCount())
        {
          value = super.getValueAt(row, column);
        }
        else value = null;
      }
      else
      {
        value = getAdapter(new TreePath(treeTableModel.getRoot())).getValueAt(row, column - 1);
      }
    }
    else
    {
      // Maps the table row to its owning tree node and the start of that node's block. Example:
      // blocks of 3 and 2, row 4, path is tree row 1 with tableRow 3, so the child is asked for
      // its row 1 in its column (column - 1).
      TreePath path = findPathForRow(row);
      int tableRow = firstTableRow(path);
      
      if (column == 0)
      {
        if (showAllLabels || row == tableRow)
          value = super.getValueAt(tree.getRowForPath(path), 0);
      }
      else
      {
        value = getAdapter(path).getValueAt(row - tableRow, column - 1);
      }
    }
    
    return value;
  }
  
  /**
   * Looks up a value in one pass over the tree rows. treeRow2 tracks the row relative to the
   * current block's start, and the label in column 0 appears only on a block's first row.
   */
  private Object valueAtRow(int row, int column)
  {
    Object value = null;
    
    if (hasSingleModel())
    {
      value = super.getValueAt(row, 0);
    }
    else
    {
      int tableRow = 0;
      int treeRow2 = row;
      
      for (int count = tree.getRowCount(), tr = 0; tr < count; ++tr)
      {
        TreePath path = tree.getPathForRow(tr);
        PivotRowAdapter childAdapter = getAdapter(path);
        int incRowCount = childAdapter == null ? 1 : childAdapter.getRowCount();
        int nextTableRow = tableRow + incRowCount;
        if (row < nextTableRow)
        {
          if (childAdapter == null)
          {
            value = null;
          }
          else if (column == 0)
          {
            if (row <= tableRow)
              value = super.getValueAt(tr, 0);
            else value = null;
          }
          else
          {
            value = childAdapter.getValueAt(treeRow2, column - 1);
          }
          break;
        }
        
        tableRow = nextTableRow;
        // Rebase the requested row onto the start of the next block before testing it.
        treeRow2 = row - tableRow;
      }
    }
    
    return value;
  }
  
  /**
   * Clears the row count cache; called before any change that can alter the number of visible
   * rows.
   */
  protected void invalidateRows() {rowCountCache = -1;}
  
  public boolean isCellEditable(int row, int column)
  {
    int colShift = 0;
    boolean editable = false;
    
    if (hasSingleModel())
    {
      editable = super.isCellEditable(row, 0);
    }
    else
    {
      // Finds the owning block the same way getValueAt does, so editability follows the same row
      // mapping.
      TreePath path = findPathForRow(row);
      int tableRow = firstTableRow(path);
      
      if (column == 0)
      {
        // delegate to main model since we don't care about child adapters
        if (independent)
          editable = row < tree.getRowCount() && super.isCellEditable(row, 0);
        else
          editable = super.isCellEditable(tree.getRowForPath(path), 0);
      }
      else if (independent)
      {
        // In independent mode the root's adapter answers for every table row, using the unshifted
        // row index.
        editable = getAdapter(new TreePath(treeTableModel.getRoot())).isCellEditable(row, column - 1);
      }
      else
      {
        editable = getAdapter(path).isCellEditable(row - tableRow, column - 1);
      }
    }
    
    return editable;
  }
  
  /**
   * Single-model mode also covers a null array, as can happen before setTreeTableModels has run.
   */
  private boolean hasSingleModel() {return treeModels == null || treeModels.length == 1;}
  
  protected void nodeCollapsed(TreePath path)
  {
    invalidateRows();
    
    if (hasSingleModel())
    {
      super.nodeCollapsed(path);
      return;
    }
    
    Object root = treeTableModel.getRoot();
    // Collapsing the root fires no row deletion here.
    if (path.getLastPathComponent() == root) return;
    
    int row = tree.getRowForPath(path);
    
    if (row != -1)
    {
      // get the row following this node.
      ++row;
      // Once the node is collapsed, the next visible tree row starts right where the hidden rows
      // used to begin. With no next row, the table's new end is used instead.
      int tableRow = row < tree.getRowCount() ?
          firstTableRow(tree.getPathForRow(row)) : getRowCount();
      
      // The removed count is the previous row count minus the freshly computed one. Example: 10
      // before, 7 now, start at 4, so rows 4 to 6 are deleted.
      if (tableRow != -1)
        fireTableRowsDeleted(tableRow, tableRow + getPreviousRowCount()
            - getRowCount() - 1);
    }
  }
  
  protected void nodeExpanded(TreePath path)
  {
    invalidateRows();
    
    if (hasSingleModel())
    {
      super.nodeExpanded(path);
      return;
    }
    
    Object root = treeTableModel.getRoot();
    if (path.getLastPathComponent() == root) return;
    
    int row = tree.getRowForPath(path);
    
    if (row != -1)
    {
      // The row after the expanded node is its first newly shown child. Its block start is where
      // the inserted range begins, and the range is as long as the row count grew.
      int tableRow = firstTableRow(tree.getPathForRow(row + 1));
      if (tableRow != -1)
        fireTableRowsInserted(tableRow, tableRow - getPreviousRowCount()
            + getRowCount() - 1);
    }
  }
  
  protected void nodesChanged(TreeModelEvent e)
  {    
    if (hasSingleModel())
    {
      super.nodesChanged(e);
      return;
    }
    
    // An event without children or indices gives no range to map, so the whole table is refreshed.
    boolean multiple = e.getChildren() == null || e.getChildIndices() == null;
    
    // Delegate revalidation to table.
    if (multiple)
    {
      fireTableDataChanged();
    }
    else
    {
      TreePath parent = e.getTreePath();
      Object[] children = e.getChildren();
      
      // repaint only if expanded.
      if (!tree.isExpanded(parent)) {return;}
      
      // Begin with find out if source paths are visible, specifically if firstPath is visible
      int row1 = firstTableRow(parent.pathByAddingChild(children[0]));
      // row2 is recomputed below; only its -1 check matters here.
      int row2 = firstTableRow(parent.pathByAddingChild(children[children.length - 1]));
      
      if (row1 != -1 && row2 != -1)
      {
        // The last changed child's block ends just before the next visible tree row's block, or at
        // the table end. Example: the next row starts at 9, so rows row1 to 8 are updated.
        int lastRow = tree.getRowForPath(parent
            .pathByAddingChild(children[children.length - 1])) + 1;
        int nextRow = lastRow < tree.getRowCount() ?
            firstTableRow(tree.getPathForRow(lastRow)) : getRowCount();
        row2 = nextRow - 1;
        fireTableRowsUpdated(row1, row2);
      }
    }
  }
  
  protected void nodesInserted(TreeModelEvent e)
  {
    invalidateRows();
    
    if (hasSingleModel())
    {
      super.nodesInserted(e);
      return;
    }
    
    TreePath parent = e.getTreePath();
    Object root = treeTableModel.getRoot();
    // New top-level nodes only show as rows if the root is expanded.
    if (parent.getLastPathComponent() == root) expandRoot();
    
    int[] indices = e.getChildIndices();
    Object[] children = e.getChildren();
    
    boolean multiple = children == null || indices == null;
    
    if (multiple)
    {
      fireTableDataChanged();
      return;
    }
    
    if (!tree.isExpanded(parent))
    {
      // A collapsed but visible parent still has its own row refreshed, because that row's
      // appearance may depend on having children.
      if (tree.isVisible(parent))
      {
        int row = tableRowOf(parent, false);
        fireTableRowsUpdated(row, row);
      }
      
      return;
    }
    
    boolean singleIndex = true;
    
    // Checks that the child indices are consecutive, e.g. {2,3,4}. A gap such as {2,4} cannot be
    // reported as one range, so the whole table is refreshed.
    for (int i = 1, sz = indices.length, prev = indices[0]; i < sz; ++i)
    {
      if (indices[i] != prev + 1)
      {
        singleIndex = false;
        break;
      }
      prev = indices[i];
    }
    
    if (singleIndex)
    {
      // Begin with find out if source paths are visible, specifically if firstPath is visible
      int row1 = firstTableRow(parent.pathByAddingChild(children[0]));
      int row2 = firstTableRow(parent.pathByAddingChild(children[children.length - 1]));
      
      if (row1 != -1 && row2 != -1)
      {
        int lastRow = tree.getRowForPath(parent.pathByAddingChild(children[children.length - 1])) + 1;
        // The inserted range runs from the first new child's block start to just before the block
        // of the tree row that follows the last new child.
        int nextRow = lastRow < tree.getRowCount() ? firstTableRow(tree.getPathForRow(lastRow)) : getRowCount();
        row2 = nextRow - 1;
        fireTableRowsInserted(row1, row2);
      }
    }
    else
    {
      fireTableDataChanged();
    }
  }
  
  // The given nodes have been removed from the parent node.
  protected void nodesRemoved(TreeModelEvent e)
  {
    invalidateRows();
    
    if (hasSingleModel())
    {
      super.nodesRemoved(e);
      return;
    }
    
    int[] indices = e.getChildIndices();
    boolean multiple = e.getChildren() == null || indices == null;
    
    // Delegate revalidation to table.
    if (multiple)
    {
      fireTableDataChanged();
      return;
    }
    
    TreePath parent = e.getTreePath();
    
    if (!tree.isExpanded(parent))
    {
      if (tree.isVisible(parent))
      {
        int row = tableRowOf(parent, false);
        fireTableRowsUpdated(row, row);
      }

      return;
    }
    
    boolean singleIndex = true;
    
    for (int i = 1, sz = indices.length, prev = indices[0]; i < sz; ++i)
    {
      if (indices[i] != prev + 1)
      {
        singleIndex = false;
        break;
      }
      prev = indices[i];
    }
    
    if (singleIndex)
    {
      // The removed nodes are gone from the model, so the deletion starts where the node now at
      // the first removed index begins. If that index is past the last child, the search climbs to
      // the parent's next sibling. If no such node exists at any level, the start stays at the
      // table's end.
      int removeIndex = indices[0];
      // The last offset of the deleted range: the shrink in row count minus one.
      int deleted = getPreviousRowCount() - getRowCount() - 1; 
      int tableRow = getRowCount();
      for (TreePath p = parent; p != null;)
      {
        Object node = p.getLastPathComponent();
        int ccount = treeTableModel.getChildCount(node);
        if (ccount > removeIndex)
        {
          Object node2 = treeTableModel.getChild(node, removeIndex);
          TreePath p2 = p.pathByAddingChild(node2);
          tableRow = tableRowOf(p2, false);
          break;
        }
        else
        {
          p = p.getParentPath();
          if (p == null) break;
          else
          {
            int idx = treeTableModel.getIndexOfChild(p.getLastPathComponent(), node);
            // The next candidate is the sibling right after the node just left.
            removeIndex = idx + 1;
          }
        }
      }
      
      if (tableRow == -1) {return;}
      fireTableRowsDeleted(tableRow, tableRow + deleted);
    }
    else
    {
      fireTableDataChanged();
    }
  }
  
  /**
   * Creates the child adapter for every currently visible tree row up front; the lookup is called
   * only for its caching side effect.
   */
  private void createAllAdapters()
  {
    int childLevels = treeModels.length - 1;
    if (childLevels == 0) {return;}
    
    JTree tree = getTree();
    
    for (int count = tree.getRowCount(), tr = 0; tr < count; ++tr)
    {
      TreePath childPath = tree.getPathForRow(tr);
      PivotRowAdapter childAdapter = getAdapter(childPath);
    }
  }
  
  public void setTree(JTree newTree)
  {
    initListeners();
    
    // Moves the expansion listener from the old tree to the new one, so cache invalidation keeps
    // following the tree in use.
    if (tree != null) tree.removeTreeWillExpandListener(expandListener);
    super.setTree(newTree);
    newTree.addTreeWillExpandListener(expandListener);
  }
  
  public void setTreeTableModel(TreeTableModel model)
  {
    invalidateRows();
    
    if (treeModels == null || treeModels.length == 0) treeModels = new TreeTableModel[1];
    
    // Before leaving the old reorder model, this clears its row mapping and stops listening to it,
    // so later reorders of that model no longer snapshot this adapter's expansion.
    if (treeTableModel instanceof ReorderModel)
    {
      ReorderModel rmodel = (ReorderModel)treeTableModel;
      rmodel.fireRowsMapped(null);
      invalidateRows();
      rmodel.removeReorderListener(reorderListener);
    }
    
    treeModels[0] = model;
    super.setTreeTableModel(model);
    
    // Re-expands the nodes recorded by the last reorder snapshot, now that the new model's rows
    // exist.
    ReorderExpansionListener.restoreOf(reorderListener);
    
    if (model instanceof ReorderModel)
    {
      ReorderModel rmodel = (ReorderModel)model;
      // Removing first keeps the listener from being registered twice when the same model is set
      // again.
      rmodel.removeReorderListener(reorderListener);
      rmodel.addReorderListener(reorderListener);
    }
  }
  
  public void setTreeTableModels(TreeTableModel[] treeModels)
  {
    // Works on a copy, so a caller changing its array later does not change this adapter's levels.
    TreeTableModel[] copiedModels = new TreeTableModel[treeModels.length];
    System.arraycopy(treeModels, 0, copiedModels, 0, treeModels.length);
    
    // initialize models.
    for (int i = 0; i < copiedModels.length; ++i)
    {
      if (copiedModels[i] == null)
      {
        // A null level gets a default model. If that model is a DefaultMutableTreeTableModel it is
        // given one column, so the level still fills a table column.
        copiedModels[i] = createDefaultTreeTableModel();
        
        if (copiedModels[i] instanceof DefaultMutableTreeTableModel)
        {
          ((DefaultMutableTreeTableModel)copiedModels[i]).addColumn("columns");
        }
      }
    }
    
    this.treeModels = copiedModels;
    
    // New maps drop every child adapter built for the previous models.
    childAdapters = new HashMap();
    adapterPaths = new HashMap();
    
    createAllAdapters();
    initListeners();
    getTree().updateUI();
    // register model to receive table notifications.
    super.setTree(tree);
    // Installs the first level through setTreeTableModel so the reorder listener is moved onto it.
    setTreeTableModel(this.treeModels[0]);
    invalidateRows();
  }
  
  public void setValueAt(Object value, int row, int column)
  {
    if (hasSingleModel())
    {
      if (independent)
      {
        if (row < tree.getRowCount()) super.setValueAt(value, row, column);
      }
      else super.setValueAt(value, row, 0);
    }
    else if (independent)
    {
      if (column == 0)
      {
        // In independent mode only rows that exist in the tree can take a label.
        if (row < tree.getRowCount()) super.setValueAt(value, row, column);
      }
      else
      {
        getAdapter(new TreePath(treeTableModel.getRoot())).setValueAt(value, row, column - 1);
      }
    }
    else
    {
      // Column 0 writes to the owning tree node's label; other columns go to the child adapter
      // with the row shifted into its block.
      TreePath path = findPathForRow(row);
      int tableRow = firstTableRow(path);
      
      if (column == 0)
      {
      	int rowForPath = tree.getRowForPath(path);
        super.setValueAt(value, rowForPath, 0);
      }
      else
      {
        PivotRowAdapter a = getAdapter(path);
      	// delegate
      	a.setValueAt(value, row - tableRow, column - 1);
      }
    }
  }
  
	protected void structureChanged(TreeModelEvent e)
	{
    invalidateRows();
    // Restores expansion first, so the row counts compared below already include the re-expanded
    // nodes.
    ReorderExpansionListener.restoreOf(reorderListener);
    
    if (hasSingleModel())
    {
      super.structureChanged(e);
      return;
    }
    
		TreePath path = e.getTreePath();
    // A column change from the model also changes the table's columns, so listeners get a
    // structure event before the row checks.
    if (e.getSource() == TreeTableModel.CHANGE_COLUMN_SOURCE)
    {
      fireTableStructureChanged();
    }
    
    // A changed row count cannot be described as one range, so the whole table is refreshed.
    // Otherwise only the parent's children, from first to last, are updated.
    if (getPreviousRowCount() != getRowCount())
    {
      fireTableDataChanged();
    }
    else // same
    {
      Object parentNode = path.getLastPathComponent();
      int childCount = treeTableModel.getChildCount(parentNode);
      if (childCount > 0)
      {
        Object firstChild = treeTableModel.getChild(parentNode, 0);
        Object lastChild = treeTableModel.getChild(parentNode, childCount - 1);
        int row1 = firstTableRow(path.pathByAddingChild(firstChild));
        int row2 = firstTableRow(path.pathByAddingChild(lastChild));
        if (row1 != -1 && row2 != -1)
        {
          fireTableRowsUpdated(row1, row2);
        }
        else
        {
          if (tree.isVisible(path) && tree.isExpanded(path))
          {
          }
        }
      }
    }
	}
  
  public boolean isIndependent() {return independent;}
  
	private class TableChangeForwarder implements TableModelListener
	{
    /**
     * Reaches the enclosing adapter through the outer-instance reference.
     */
    private final DefaultPivotRowAdapter owner = DefaultPivotRowAdapter.this;

		public void tableChanged(TableModelEvent e)
		{
      // Any change in a child adapter can change block heights, so the cached count is dropped
      // before forwarding.
      owner.invalidateRows();
      
      // forward right away if in single model mode.
      if (owner.isSingleModel(owner))
      {
        owner.fireTableChanged(e);
        return;
      }
      
      // A full-table change (last row Integer.MAX_VALUE, all columns) or a header-row change has
      // no row range to shift, so it is re-fired as-is with this adapter as source.
      boolean dataChanged = e.getLastRow() == Integer.MAX_VALUE &&
                            e.getColumn() == TableModelEvent.ALL_COLUMNS;
      
      boolean fromStructureChanged = e.getFirstRow() == TableModelEvent.HEADER_ROW;
			
      if (dataChanged || fromStructureChanged)
      {
        TableModelEvent event = new TableModelEvent(owner, e.getFirstRow(),
            e.getLastRow(), e.getColumn(), e.getType());
            
        owner.fireTableChanged(event);
      }
      else
      {
        Object source = e.getSource();
        int firstRow = e.getFirstRow();
        int lastRow = e.getLastRow();
        int firstRow2;
        int lastRow2;
        
        // events from this adapter itself are offset to their location in the table.
        if (source == owner)
        {
          // Here the event's first row is treated as a tree row and turned into a table row; the
          // range keeps its original length.
          firstRow2 = owner.toTableRowOf(owner, firstRow);
          lastRow2 = lastRow - firstRow + firstRow2;
        }
        else
        {
          PivotRowAdapter childAdapter = (PivotRowAdapter)source;
          // get the path of the adapter
          TreePath childPath = (TreePath)owner.adapterPathMap(owner).get(childAdapter);
          // get the table row of the adapter's root, and then offset the event rows by it.
          int rootTableRow = owner.toTableRowOf(owner, owner.getTree().getRowForPath(childPath));
          firstRow2 = rootTableRow + firstRow;
          lastRow2 = rootTableRow + lastRow;
        }
        TableModelEvent event = new TableModelEvent(owner, firstRow2,
                                   lastRow2, e.getColumn(), e.getType());
        
        owner.fireTableChanged(event);
      }
		}
	}
  
  private class ExpansionInvalidator implements TreeWillExpandListener
  {
    private final DefaultPivotRowAdapter owner = DefaultPivotRowAdapter.this;
    
    /**
     * Both callbacks only drop the cache, so the next getRowCount reflects the new expansion
     * state.
     */
    public void treeWillCollapse(TreeExpansionEvent tee)
    {
      owner.invalidateRows();
    }
    
    public void treeWillExpand(TreeExpansionEvent tee)
    {
      owner.invalidateRows();
    }
  }
  
  private class ReorderExpansionListener implements ReorderListener
  {
    private final DefaultPivotRowAdapter owner = DefaultPivotRowAdapter.this;
    
    /**
     * Keys of the root and every node expanded at snapshot time; restoreExpansionNodes empties it
     * after each use.
     */
    private Set pathKeys = null;
    
    /**
     * Set from the model at snapshot time when it is a TreeTableModelMask, so NodeKey can compare
     * masked nodes rather than the raw ones.
     */
    private TreeTableModelMask mask;
    
    ReorderExpansionListener()
    {
      pathKeys = new HashSet();
    }

    public void rowsReordered(ReorderEvent event) {snapshotExpansion();}
    
    private void restoreExpansion() {restoreExpansionNodes();}
    
    private void restoreExpansionNodes()
    {
      try
      {
        JTree tree = owner.getTree();
        
        // The row count is read again on every pass: expanding a node adds rows below it, and
        // those rows are visited in the same loop, so nested nodes get re-expanded too.
        for (int row = 0; row < tree.getRowCount(); ++row)
        {
          TreePath path = tree.getPathForRow(row);
          Object lastComp = path.getLastPathComponent();
            
          NodeKey key = new NodeKey(lastComp);
          // Removing the key means each recorded node is expanded at most once.
          if (pathKeys.remove(key))
          {
            if (tree.isCollapsed(path)) tree.expandPath(path);
          }
        }
      }
      catch (Exception ignore)
      {
        System.err.println(ignore);
      }
      finally
      {
        // The snapshot is always discarded, even on failure, so a later restore cannot apply stale
        // keys.
        pathKeys.clear();
      }
    }
    
    private void snapshotExpansion()
    {
      // Starts a fresh snapshot for each reorder event.
      pathKeys.clear();
      // track the expanded nodes.
      
      TreeTableModel model = owner.getTreeTableModel();
      if (model instanceof TreeTableModelMask)
      {
        mask = (TreeTableModelMask)model;
      }
      else mask = null;
      
      Object root = model.getRoot();
      
      TreePath path = new TreePath(root);
      pathKeys.add(new NodeKey(root));
      // getExpandedDescendants may return null, e.g. when the root is not expanded; then only the
      // root key is kept.
      for (Enumeration e = owner.getTree().getExpandedDescendants(path); e != null && e.hasMoreElements();)
      {
        path = (TreePath)e.nextElement();
        
        if (path.getParentPath() == null)
        {
        }
        
        Object lastComponent = path.getLastPathComponent();
        
        if (lastComponent != null)
        {
          NodeKey key = new NodeKey(lastComponent);
          pathKeys.add(key);
        }
      }
    }
    
    /**
     * Represents the structural key for a node.
     * We choose <code>hashCode</code> of the node by default,
     * plus consider possible mask for custom equality.
     */
    private class NodeKey
    {
      /**
       * Needed so hashCode and equals read the mask in effect now.
       */
      private final ReorderExpansionListener owner = ReorderExpansionListener.this;
      
      Object node;
      
      NodeKey(Object node) {this.node = node;}
      
      public int hashCode()
      {
        // Hashes the masked node when a mask is set, matching how equals compares. Nodes that are
        // equal after masking then land in the same hash bucket of pathKeys.
        return owner.maskOf(owner) == null ? node.hashCode() : owner.maskOf(owner).getMaskedNode(node).hashCode();
      }
      
      public boolean equals(Object obj)
      {
        NodeKey other = (NodeKey)obj;
        if (owner.maskOf(owner) == null) {return node.equals(other.node);}
        else
        {
          return owner.maskOf(owner).getMaskedNode(node).equals(owner.maskOf(owner).getMaskedNode(other.node));
        }
      }
    }
    
    static TreeTableModelMask maskOf(ReorderExpansionListener listener)
    {
      return listener.mask;
    }
    
    /**
     * Applies and clears the pending snapshot; called after the first-level model is replaced or
     * its structure changes.
     */
    static void restoreOf(ReorderExpansionListener listener)
    {
      listener.restoreExpansion();
    }
  }
  
  static boolean isSingleModel(DefaultPivotRowAdapter adapter)
  {
    return adapter.hasSingleModel();
  }
  
  /**
   * Static bridges used by the inner listener classes to reach private state of a given adapter.
   */
  static int toTableRowOf(DefaultPivotRowAdapter adapter, int treeRow)
  {
    return adapter.toTableRow(treeRow);
  }
  
  static Map adapterPathMap(DefaultPivotRowAdapter adapter)
  {
    return adapter.adapterPaths;
  }
}
