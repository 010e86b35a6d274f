/*
 * Builds a Swing table model over a PivotDataModel. The table has a row area in front of the data
 * columns: the row-adapter columns, then an optional column-names column, then an optional
 * separator column. The data columns come from a column adapter. rebuildAdapters chooses the
 * column and row adapters and calls buildColumns, which records rowColumnCount and the header and
 * separator indices. getValueAt, getColumnClass and setValueAt use those values to send each
 * column index to the row adapter, to a blank result, or to the data model. The constructor, the
 * flag setters and edge-change events all lead to rebuildAdapters, and row-adapter events are
 * passed on to table listeners.
 */
package com.obsator.pivot;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.table.group.DefaultTreeTableColumnModel;
import com.obsator.table.group.TreeTableColumnModel;
import com.obsator.treetable.DefaultMutableTreeTableModel;
import com.obsator.treetable.MutableTreeTableModel;

import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class DefaultPivotTableModel extends AbstractTableModel
implements PivotDataModelListener, PivotTableModel, TableModelListener {

  protected PivotRowAdapter rowAdapter;
  protected PivotColumnAdapter columnAdapter;
  protected PivotDataModel dataModel;
  protected boolean showRowSeparator;
  protected boolean showColumnSeparator;
  protected boolean showSummary;
  protected boolean showRowHeader = false;
  protected boolean showColumnHeader = false;
  /**
   * Number of leading columns in the row area, set at the end of buildColumns; column indices at
   * or above it are data columns counted from zero.
   */
  private int rowColumnCount;
  /**
   * Position of the separator column, or -1 when it is not shown.
   */
  private int columnSeparatorIndex;
    /**
     * Position of the column-names column, which is added only when showColumnHeader is on and the
     * data model has a column adapter; -1 otherwise.
     */
    private int columnHeaderIndex;
    
    /**
     * Loaded lazily through loadClass on first use by the getColumnClass overloads, then reused.
     */
    static Class objectClass, stringClass;

  public DefaultPivotTableModel() {
    this(null);
  }
  /**
   * The flags and indices are set before setDataModel because it runs rebuildAdapters, which reads
   * them; since the field is still null here, the model always differs and the rebuild always
   * happens.
   */
  public DefaultPivotTableModel(PivotDataModel dataModel) {
    EvaluationVersion.startEvaluation();
    if (dataModel == null) {
      dataModel = this.createDefaultDataModel();
    }
    showColumnSeparator = true;
    showRowSeparator = true;
    showSummary = true;
    columnSeparatorIndex = -1;
    columnHeaderIndex = -1;
    this.setDataModel(dataModel);
  }
  protected PivotDataModel createDefaultDataModel() {
    return new DefaultPivotDataModel();
  }
  /**
   * Only values changed, not the layout, so listeners get a data-changed event and the columns are
   * kept.
   */
  public void dataChanged(ChangeEvent changeEvent) {
    this.fireTableDataChanged();
  }
  /**
   * Rebuilds the columns but keeps the current tree column adapter when its base adapter is
   * unchanged.
   */
  public void edgesChanged(ChangeEvent changeEvent) {
    this.rebuildAdapters(false);
  }

  /**
   * Chooses a DefaultPivotColumnAdapter holding only the row area (plus a summary column) when the
   * data model has no column adapter and the row header is off or no row adapter exists. Otherwise
   * it uses a PivotTreeAdapter over the data model's column adapter, or over a one-column
   * placeholder. With recreate false, an existing PivotTreeAdapter over the same base is kept and
   * its leading columns are rebuilt in place.
   */
  private void rebuildAdapters(boolean recreate) {
    boolean reused;
    PivotTreeAdapter pivottreeadapter;
    PivotColumnAdapter newcolumnadapter = null;
    DefaultPivotColumnAdapter defaultpivotcolumnadapter;
    PivotRowAdapter pivotrowadapter;
    if (columnAdapter != null && columnAdapter instanceof DefaultPivotColumnAdapter) {}
    PivotColumnAdapter pivotcolumnadapter = dataModel.getPivotColumnAdapter();
    boolean noColumnAdapter = pivotcolumnadapter == null;
    if (noColumnAdapter && (!showRowHeader || dataModel.getPivotRowAdapter() == null)) {
      defaultpivotcolumnadapter = new DefaultPivotColumnAdapter();
      this.buildColumns(defaultpivotcolumnadapter.getTreeTableColumnModel(), true, false, false);
      newcolumnadapter = defaultpivotcolumnadapter;
    } else {
      if (noColumnAdapter) {
        TreeTableColumnModel defaulttreetablecolumnmodel = new DefaultTreeTableColumnModel();
        // The placeholder is created in this call, so the reuse check below can never match it and
        // a new tree adapter is built.
        defaulttreetablecolumnmodel.insertColumnInto(new TableColumn(), null, defaulttreetablecolumnmodel.getRoot(), 0);
        pivotcolumnadapter = new DefaultPivotColumnAdapter(defaulttreetablecolumnmodel);
      }
      reused = false;
      if (columnAdapter != null && columnAdapter instanceof PivotTreeAdapter) {
        pivottreeadapter = (PivotTreeAdapter)columnAdapter;
        if (pivottreeadapter.getBaseAdapter() == pivotcolumnadapter && !recreate) {
          // removeOld is true because the kept column model still holds the leading columns from
          // the previous build.
          this.buildColumns(pivottreeadapter.getTreeTableColumnModel(), false, true, noColumnAdapter == false);
          // Must follow buildColumns so that it receives the freshly computed rowColumnCount.
          pivottreeadapter.rowToColumnIndex(rowColumnCount);
          newcolumnadapter = columnAdapter;
          reused = true;
        }
      }
      if (!reused) {
        pivottreeadapter = new PivotTreeAdapter(pivotcolumnadapter, true, showRowSeparator);
        this.buildColumns(pivottreeadapter.getTreeTableColumnModel(), false, false, noColumnAdapter == false);
        pivottreeadapter.rowToColumnIndex(rowColumnCount);
        newcolumnadapter = pivottreeadapter;
      }
    }
    // Without a data-model row adapter, a new tree model is wrapped on every rebuild, holding one
    // summary node when showSummary is on, so setAdapters always sees a changed row adapter.
    if (dataModel.getPivotRowAdapter() == null) {
      DefaultMutableTreeTableModel defaultmutabletreetablemodel = new DefaultMutableTreeTableModel();
      this.addSummaryNode(defaultmutabletreetablemodel, true);
      pivotrowadapter = new DefaultPivotRowAdapter(defaultmutabletreetablemodel);
    } else {
      pivotrowadapter = dataModel.getPivotRowAdapter();
    }
    // forceFire is !recreate; with recreate true the column adapter is always newly built, so a
    // structure event still fires.
    this.setAdapters(pivotrowadapter, newcolumnadapter, !recreate);
  }
  public PivotColumnAdapter getColumnAdapter() {
    return columnAdapter;
  }
  /**
   * Separator and column-names columns report Object, other row-area columns ask the row adapter,
   * and data columns use the runtime class of the row-0 value, or Object when that value is null.
   */
  public Class getColumnClass(final int col) {
    if (col == columnSeparatorIndex || col == columnHeaderIndex)
      return (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;
    if (col < rowColumnCount)
      return rowAdapter.getColumnClass(col);
    final Object value = getValueAt(0, col);
    if (value == null)
      return (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;
    return value.getClass();
  }
  /**
   * Unlike getColumnClass(int), a data column is resolved through the data model using this cell's
   * row and column paths, so different rows can report different classes.
   */
  public Class getColumnClass(final int row, final int col) {
    final int pc = col - rowColumnCount;
    if (pc < 0)
      if (col == columnSeparatorIndex || col == columnHeaderIndex)
        return (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;
      else
        return rowAdapter.getColumnClass(col);
    // Data-area columns built with model index 10000 report String instead of querying the data
    // model.
    if (columnAdapter.getColumn(col).getModelIndex() == 10000)
      return (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass;
    // A missing adapter yields an empty path array rather than null.
    final TreePath[] rows = (dataModel.getPivotRowAdapter() == null) ? new TreePath[0] : PivotUtils.getPathsForRow(row, dataModel.getPivotRowAdapter());
    final TreePath[] cols = (dataModel.getPivotColumnAdapter() == null) ? new TreePath[0] : PivotUtils.getPathsForColumn(pc, dataModel.getPivotColumnAdapter());
    return dataModel.getColumnClass(rows, cols);
  }
  public int getColumnCount() {
    return columnAdapter.getColumnCount();
  }
  public String getColumnName(int column) {
    Object object = columnAdapter.getColumn(column).getHeaderValue();
    return object == null ? null : object.toString();
  }
  public PivotDataModel getDataModel() {
    return dataModel;
  }
  public PivotRowAdapter getRowAdapter() {
    return rowAdapter;
  }
  public int getRowCount() {
    return rowAdapter.getRowCount();
  }
  public boolean getShowColumnHeader() {
    return showColumnHeader;
  }
  public boolean getShowColumnSeparator() {
    return showColumnSeparator;
  }
  public boolean getShowRowHeader() {
    return showRowHeader;
  }
  public boolean getShowRowSeparator() {
    return showRowSeparator;
  }
  public boolean getShowSummary() {
    return showSummary;
  }
  /**
   * Row-area columns go to the row adapter, except the separator and column-names columns, which
   * are blank. Data columns are looked up in the data model using the cell's row paths and column
   * paths, with the index counted from rowColumnCount; for example, with rowColumnCount 3, column
   * 5 asks for data column 2.
   */
  public Object getValueAt(int row, int column) {
    int columnDataIndex = column - rowColumnCount;
    if (columnDataIndex < 0)
      if (column == columnSeparatorIndex || column == columnHeaderIndex)
        return null;
      else
        return rowAdapter.getValueAt(row, column);
    else if (columnAdapter.getColumn(column).getModelIndex() == 10000)
      return null;
    final TreePath[] rows = (dataModel.getPivotRowAdapter() == null) ? new TreePath[0] : PivotUtils.getPathsForRow(row, dataModel.getPivotRowAdapter());
    final TreePath[] cols = (dataModel.getPivotColumnAdapter() == null) ? new TreePath[0] : PivotUtils.getPathsForColumn(columnDataIndex, dataModel.getPivotColumnAdapter());
    return dataModel.getValueAt(rows, cols);
  }
  /**
   * Lays out the row area at the front of the column model. Example: with two row-adapter columns
   * and both the column header and separator on, positions 0 and 1 hold row columns,
   * columnHeaderIndex is 2, columnSeparatorIndex is 3 and rowColumnCount is 4. With
   * forDefaultAdapter and showSummary, a summary column then goes at position 4 without being
   * counted.
   */
  private void buildColumns(TreeTableColumnModel treetablecolumnmodel, boolean forDefaultAdapter, boolean removeOld, boolean hasColumnAdapter) {
    Object obj;
    TableColumn tableColumn;
    Object object = treetablecolumnmodel.getRoot();
    // Only leading model-index-10000 columns are removed; the scan stops at the first other
    // column, so data columns stay.
    if (removeOld)
      // index stays 0: each removal shifts the next child into the first slot
      for (int k = 0; k < treetablecolumnmodel.getChildCount(object); ) {
        obj = treetablecolumnmodel.getChild(object, k);
        tableColumn = treetablecolumnmodel.getColumn(obj);
        if (tableColumn.getModelIndex() != 10000)
          break; 
        treetablecolumnmodel.removeColumnFrom(obj);
      }  
    int columnDataIndex = 0;
    PivotRowAdapter pivotrowadapter = dataModel.getPivotRowAdapter();
    if (pivotrowadapter != null)
      for (int i = 0; i < pivotrowadapter.getColumnCount(); ++i, ++columnDataIndex) {
        TableColumn tablecolumn = new TableColumn(10000);
        tablecolumn.setHeaderValue(pivotrowadapter.getColumnName(i));
        if (forDefaultAdapter && showRowSeparator) {
          tablecolumn.setIdentifier("ROW_HEADER_SEP");
        }
        treetablecolumnmodel.insertColumnInto(tablecolumn, null, object, i);
      }
    // Reset on every build so that an index from an earlier layout never outlives its column.
    columnHeaderIndex = -1;
    if (showColumnHeader && hasColumnAdapter) {
      tableColumn = new TableColumn(10000);
      tableColumn.setHeaderValue("columns");
      tableColumn.setIdentifier("COLUMN_NAMES_SEP");
      tableColumn.setResizable(false);
      tableColumn.setMinWidth(10);
      tableColumn.setMaxWidth(10);
      tableColumn.setWidth(10);
      columnHeaderIndex = columnDataIndex;
      treetablecolumnmodel.insertColumnInto(tableColumn, null, object, columnDataIndex++);
    }
    columnSeparatorIndex = -1;
    if (showColumnSeparator) {
      tableColumn = new TableColumn(10000);
      tableColumn.setHeaderValue(null);
      tableColumn.setIdentifier("ROW_COLUMN_SEP");
      tableColumn.setResizable(false);
      tableColumn.setMinWidth(10);
      tableColumn.setMaxWidth(10);
      tableColumn.setWidth(10);
      columnSeparatorIndex = columnDataIndex;
      treetablecolumnmodel.insertColumnInto(tableColumn, null, object, columnDataIndex++);
    }
    // The summary column keeps the default model index, so it is read as data column 0 rather than
    // as a blank column.
    if (forDefaultAdapter && showSummary) {
      tableColumn = new TableColumn();
      tableColumn.setHeaderValue(" ");
      if (showRowSeparator) {
        tableColumn.setIdentifier("COLUMN_HEADER_SEP");
      }
      treetablecolumnmodel.insertColumnInto(tableColumn, null, object, columnDataIndex);
    }
    rowColumnCount = columnDataIndex;
  }
  /**
   * When showSummary is on, inserts one child node at index 0 under the root.
   */
  private void addSummaryNode(MutableTreeTableModel mutabletreetablemodel, boolean isDefault) {
    if (!showSummary) {
      return;
    }
    mutabletreetablemodel.insertNodeInto(new DefaultMutableTreeNode("sd"), (MutableTreeNode)mutabletreetablemodel.getRoot(), 0);
  }
  /**
   * Swaps the column adapter without running buildColumns, so rowColumnCount and the indices
   * remain from the last build; an outgoing PivotTreeAdapter first has its child listeners
   * removed.
   */
  public void setColumnAdapter(PivotColumnAdapter pivotcolumnadapter) {
    if (columnAdapter == pivotcolumnadapter) {
      return;
    }
    if (columnAdapter != null) {
      if (columnAdapter instanceof PivotTreeAdapter) {
        ((PivotTreeAdapter)columnAdapter).removeChildListeners();
      }
    }
    columnAdapter = pivotcolumnadapter;
    this.fireTableStructureChanged();
  }
  /**
   * Detaches from the previous model, registers on the new one and rebuilds; passing the current
   * model does nothing, and the argument must not be null because a listener is added to it.
   */
  public void setDataModel(PivotDataModel pivotdatamodel) {
    if (dataModel != pivotdatamodel) {
      if (dataModel != null) {
        dataModel.removeDataModelListener(this);
      }
      dataModel = pivotdatamodel;
      pivotdatamodel.addDataModelListener(this);
      this.rebuildAdapters(false);
    }
  }
  /**
   * Moves this model's listener to a new row adapter and strips child listeners from an outgoing
   * PivotTreeAdapter. A structure-changed event fires when forced or when either adapter changed.
   */
  private void setAdapters(PivotRowAdapter pivotrowadapter, PivotColumnAdapter pivotcolumnadapter, boolean forceFire) {
    boolean rowChanged = pivotrowadapter != rowAdapter;
    boolean columnChanged = pivotcolumnadapter != columnAdapter;
    if (rowChanged) {
      if (rowAdapter != null) {
        rowAdapter.removeTableModelListener(this);
      }
      rowAdapter = pivotrowadapter;
      pivotrowadapter.addTableModelListener(this);
    }
    if (columnChanged) {
      if (columnAdapter instanceof PivotTreeAdapter) {
        ((PivotTreeAdapter)columnAdapter).removeChildListeners();
      }
      columnAdapter = pivotcolumnadapter;
    }
    if (forceFire || rowChanged || columnChanged) {
      this.fireTableStructureChanged();
    }
  }
  /**
   * Replaces the row adapter without rebuilding the columns and moves this model's table listener
   * to it.
   */
  public void setRowAdapter(PivotRowAdapter pivotrowadapter) {
    if (rowAdapter == pivotrowadapter) {
      return;
    }
    if (rowAdapter != null) {
      rowAdapter.removeTableModelListener(this);
    }
    pivotrowadapter.addTableModelListener(this);
    rowAdapter = pivotrowadapter;
    this.fireTableStructureChanged();
  }
  public void setShowColumnHeader(boolean value) {
    showColumnHeader = value;
    this.rebuildAdapters(false);
  }
  public void setShowColumnSeparator(boolean value) {
    showColumnSeparator = value;
    this.rebuildAdapters(false);
  }
  public void setShowRowHeader(boolean value) {
    showRowHeader = value;
    this.rebuildAdapters(false);
  }
  /**
   * Uses recreate true because PivotTreeAdapter takes showRowSeparator in its constructor, so an
   * existing one cannot be reused.
   */
  public void setShowRowSeparator(boolean value) {
    showRowSeparator = value;
    this.rebuildAdapters(true);
  }
  public void setShowSummary(boolean value) {
    showSummary = value;
    this.rebuildAdapters(false);
  }
  /**
   * Writes only row-area columns, through the row adapter. The separator column, which when shown
   * is the last row-area column (dataColumn -1), and the column-names column are skipped; with
   * rowColumnCount 4 and the separator on, column 3 is ignored.
   */
  public void setValueAt(Object object, int row, int column) {
    int dataColumn = column - rowColumnCount;
    if (dataColumn < 0) {
      if ((!showColumnSeparator || dataColumn != -1) && column != columnHeaderIndex) {
        rowAdapter.setValueAt(object, row, column);
      }
    } else if (columnAdapter.getColumn(column).getModelIndex() == 10000) {
      return;
    }
  }
  /**
   * Row adapter events arrive because setAdapters and setRowAdapter register this model, and they
   * are passed on unchanged.
   */
  public void tableChanged(TableModelEvent tablemodelevent) {
    this.fireTableChanged(tablemodelevent);
  }
  /**
   * Turns the checked ClassNotFoundException into an error, so callers need no try block.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException exception) {
      throw new NoClassDefFoundError(exception.getMessage());
    }
  }
}
