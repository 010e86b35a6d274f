/*
 * Shows a pivot table in a Swing table: the leading header columns draw nested row hierarchies
 * from PivotRowAdapter trees, and the later columns show values fetched from the pivot data model
 * by row and column tree paths. computeColumnCounts splits the columns into header, separator and
 * data columns through headerColumnCount and firstDataColumn, and most methods branch on those two
 * counts. Data cells are resolved through CellCache, which is cleared on every table change and
 * every column add or remove. Header cells are resolved by locateCell and resolveCell into one
 * shared CellLookup, which the renderer wrapper, the span model, key handling and expand toggling
 * read right after each call. Header spans are computed lazily and rebuilt on every tableChanged,
 * and locked regions hold the header columns and an optional grand-total row and column.
 */
package com.obsator.pivot;

import com.obsator.event.ReorderEvent;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.renderers.DefaultRenderer;
import com.obsator.renderers.NumberRenderer;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.DefaultViewableModel;
import com.obsator.table.ReorderModel;
import com.obsator.table.TableAssistant;
import com.obsator.table.TableReorder;
import com.obsator.table.Viewable;
import com.obsator.table.WrapperCellRendererPane;
import com.obsator.table.locked.LockedTableModel;
import com.obsator.table.span.CellSpan;
import com.obsator.table.span.DefaultSpanModel;
import com.obsator.table.span.SpanModelListener;
import com.obsator.table.styles.DefaultStyleModel;
import com.obsator.table.styles.StyleModel;
import com.obsator.treetable.TreeTableModel;
import com.obsator.util.PointUtils;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

public class PivotTable extends AdvancedJTable
{
    /**
     * The four separator constants are matched against column identifiers with ==. This works for
     * the same string literal because Java interns literals. An identifier built at run time with
     * equal text would not match.
     */
    public static final String ROW_HEADER_SEPARATOR = "ROW_HEADER_SEP";
    public static final String ROW_COLUMN_SEPARATOR = "ROW_COLUMN_SEP";
    public static final String COLUMN_HEADER_SEPARATOR = "COLUMN_HEADER_SEP";
    public static final String COLUMN_NAMES_SEPARATOR = "COLUMN_NAMES_SEP";
    /**
     * Draws the tree part of header cells and is also asked for editable bounds and header mouse
     * handling, so it must be set before a header cell is painted, edited or clicked. setModel
     * installs a default through initializeDefaults when none is set.
     */
    protected PivotRowHeaderRenderer rowHeaderRenderer;
    protected PivotStyleModel pivotStyleModel;
    /**
     * When true, PivotDataStyleModel skips the base styles for header columns.
     */
    protected boolean pivotRowHeader;
    protected boolean showRowHierarchyNames;
    protected boolean showColumnHierarchyNames;
    /**
     * One shared result written by locateCell and resolveCell. Callers read it right after the
     * call, and the next lookup overwrites it.
     */
    private final transient CellLookup lookupResult;
    /**
     * findWrapper keeps walking renderer wrappers whose priority is at most this value, and
     * PivotCellRendererWrapper reports exactly this value.
     */
    private int wrapperPriorityLimit;
    /**
     * Created lazily in initializeDefaults and moved from the old row tree to the new one by
     * setModel.
     */
    private transient TreeExpansionNotifier treeExpandListener;
    /**
     * firstDataColumn is the first column holding pivot values, and headerColumnCount is the
     * number of leading hierarchy columns; computeColumnCounts sets both. For columns h0, h1, a
     * column-names separator and a row/column separator, headerColumnCount is 2 and
     * firstDataColumn is 4.
     */
    int firstDataColumn;
    int headerColumnCount;
    /**
     * The component that PivotCellRendererWrapper returned last; handleEvent maps mouse points
     * into its coordinates.
     */
    private Component cachedComponent;
    private PivotSpanModel spanModel;
    /**
     * Both grand-total flags are set together by setFixedGrandTotals and read by
     * updateLockedRegions and the column add and remove handlers.
     */
    private boolean grandTotalRows;
    private boolean grandTotalColumns;
    private int lastValueRow;
    private int lastValueColumn;
    private Object lastValue;
    /**
     * Assigned in the constructor only after the superclass constructor returns, so methods that
     * can run earlier check it for null.
     */
    private CellCache cellCache;
    /**
     * Column index of the column-names separator, or -1 when there is none.
     */
    private int columnNamesSeparatorIndex;

    /**
     * Class objects filled by loadClass on first use and reused afterwards.
     */
    static Class spanListenerClass;
    static Class doubleClass;
    static Class objectClass;

    public PivotTable()
    {
        this((PivotTableModel) null);
    }

    /**
     * Wraps a bare data model in a DefaultPivotTableModel before delegating.
     */
    public PivotTable(PivotDataModel dataModel)
    {
        this(new DefaultPivotTableModel(dataModel));
    }

    /**
     * Hands the model's column adapter to the superclass as column model, or null when the model
     * is null. The body then wires the span model, header, resizing, viewable model and style
     * model. Order matters where a step reads a value set earlier, such as the minimum resize
     * height derived from the row height.
     */
    public PivotTable(PivotTableModel dataModel)
    {
        super(dataModel, dataModel == null ? null : dataModel.getColumnAdapter());
        lookupResult = new CellLookup();
        grandTotalRows = false;
        grandTotalColumns = false;
        cellCache = new CellCache();
        wrapperPriorityLimit = 5;
        EvaluationVersion.startEvaluation();
        spanModel = new PivotSpanModel();
        spanDrawer.setSpanModel(spanModel);
        // Removes the span listeners registered at this point, just after the model was handed to
        // the span drawer.
        PivotSpanModel.detachListeners(spanModel);
        setAutoCreateColumnsFromModel(false);
        getSpanDrawer().setUseSpan(true);
        viewableResizer.attachToHeader(getTableHeader());
        setCellSelectionEnabled(true);
        // With column reordering off, convertColumnIndexToModel can return the view index
        // unchanged.
        getTableHeader().setReorderingAllowed(false);
        getCellResizer().setColumnResizingEnabled(true);
        getTableAssistant().setResizeMode(3);
        setCellSelectionEnabled(true);
        // Reads the model's column adapter and sets firstDataColumn and headerColumnCount, which
        // the viewable model below relies on.
        computeColumnCounts();
        setRowHeight(20);
        pivotRowHeader = true;
        // Gives no viewable for column headerColumnCount when a separator sits between the header
        // and data columns. With headerColumnCount 2 and firstDataColumn 4, column 2 gets none,
        // and without any separator the two counts are equal so every column keeps its viewable.
        viewableResizer.setViewableModel(new DefaultViewableModel() {

            private final PivotTable table;

            public Viewable getViewable(JTable jtable, int i, int j)
            {
                if(table.headerColumnCount != table.firstDataColumn && j == table.headerColumnCount)
                    return null;
                else
                    return super.getViewable(jtable, i, j);
            }

            
            {
                table = PivotTable.this;
            }
        });
        // Must follow setRowHeight(20): the minimum resize height becomes 20 - 6 = 14.
        viewableResizer.getViewableModel().getDefaultView().setMinResizeHeight(getRowHeight() - 6);
        getTableAssistant().setShowPopup(false);
        getSpanDrawer().setFixedRowHeight(true);
        setPivotStyleModel(createDefaultPivotStyleModel());
    }
    
    /**
     * Static bridges let the inner classes read private fields of a given table.
     */
    static int getWrapperPriorityLimit(PivotTable pivottable)
    {
        return pivottable.wrapperPriorityLimit;
    }

    static int getColumnNamesSeparatorIndex(PivotTable pivottable)
    {
        return pivottable.columnNamesSeparatorIndex;
    }
    /**
     * Puts a shifted spacer in the scroll pane's upper-left corner when the model is a
     * DefaultPivotTableModel that shows the row separator. Otherwise it sets the corner to null,
     * which also clears an earlier spacer. Without a row header or scroll pane it does nothing.
     */
    private void updateCornerComponent()
    {
        if(!showRowHeader || scroller == null)
            return;
        boolean flag = false;
        if(dataModel instanceof DefaultPivotTableModel)
            flag = ((DefaultPivotTableModel)dataModel).getShowRowSeparator();
        Component component = null;
        if(flag)
        {
            component = PivotRendererFactory.getShiftedSpacerRenderer().getTableCellRendererComponent(this, null, true, true, 0, 0);
        }
        scroller.setCorner("UPPER_LEFT_CORNER", component);
    }

    /**
     * Cached cells are keyed by data-column offset, which shifts when columns are added, so the
     * cache is dropped. The new column is sized later, and a new grand-total column may lock one
     * trailing column.
     */
    public void columnAdded(TableColumnModelEvent tablecolumnmodelevent)
    {
        super.columnAdded(tablecolumnmodelevent);
        if(cellCache != null)
            cellCache.clearCache();
        if(getTableAssistant() != null)
        {
            int i = tablecolumnmodelevent.getToIndex();
            // Index 0 is skipped, and an index outside the current columns is ignored. The column
            // is sized after the current event: a column model fires while the table model may
            // still hold the old layout, whose cells do not match the new columns. A column gone
            // by then is skipped.
            if(i > 0 && i < getColumnCount() && tableHeader != null)
            {
                final TableColumn tablecolumn = getColumnModel().getColumn(i);
                SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        for(int k = 0; k < getColumnCount(); k++)
                            if(getColumnModel().getColumn(k) == tablecolumn)
                                try
                                {
                                    getTableAssistant().resizeColumn(k, 6);
                                }
                                catch(Exception exception) { 
                                	exception.printStackTrace(); 
                                }
                    }
                });
            }
        }
            
        // The grand-total check runs for any positive index, even when the resize above was
        // skipped. An exception from the path lookup is swallowed and leaves the locks as they
        // are.
        int j = tablecolumnmodelevent.getToIndex();
        if(j > 0)
        {
            PivotColumnAdapter pivotcolumnadapter = getPivotTableModel().getColumnAdapter();
            try
            {
                TreePath atreepath[] = PivotUtils.getPathsForColumn(j, pivotcolumnadapter);
                // A column added whose first path has pivot type GRAND_TOTAL_TYPE locks one trailing column, when
                // grand-total columns are fixed.
                if(atreepath != null && atreepath.length > 0 && pivotcolumnadapter.getPivotType(atreepath[0]) == PivotConstants.GRAND_TOTAL_TYPE)
                    setLockedCount(1, grandTotalColumns ? 1 : 0, false);
            }
            catch(Exception exception1) { }
        }
    }

    /**
     * After a removal, applies the same trailing-column rule as updateLockedRegions. When the last
     * column-tree row has GRAND_TOTAL_TYPE, one column is locked in region 1, otherwise none. That
     * row is taken one earlier when the last table column is a dummy column. setLockedColumns
     * takes the count first and the region second.
     */
    public void columnRemoved(TableColumnModelEvent tablecolumnmodelevent)
    {
        super.columnRemoved(tablecolumnmodelevent);
        if(cellCache != null)
            cellCache.clearCache();
        if(grandTotalColumns)
        {
            PivotColumnAdapter pivotcolumnadapter = getPivotTableModel().getColumnAdapter();
            int i = pivotcolumnadapter.getTree().getRowCount() - 1;
            int j = getColumnCount() - 1;
            if(i > 0)
            {
                if(isDummyColumn(j))
                    i--;
                if(i > 0)
                    if(pivotcolumnadapter.getPivotType(pivotcolumnadapter.getTree().getPathForRow(i)) == PivotConstants.GRAND_TOTAL_TYPE)
                    {
                        if(scroller.getLockedModel().getLockedColumns(1) != 1)
                            scroller.getLockedModel().setLockedColumns(1, 1);
                    }
                    else
                    if(scroller.getLockedModel().getLockedColumns(1) != 0)
                        scroller.getLockedModel().setLockedColumns(0, 1);
            }
        }
    }

    /**
     * Once the table sits in a scroll pane, updates the corner and the locks at once. Resizing all
     * columns is queued on the event thread and runs after the current event.
     */
    protected void configureEnclosingScrollPane()
    {
        super.configureEnclosingScrollPane();
        updateCornerComponent();
        updateLockedRegions();
        SwingUtilities.invokeLater(new Runnable() {

            public void run()
            {
                refreshColumns(table);
            }

            private final PivotTable table;

            
            {
                table = PivotTable.this;
            }
        });
    }

    /**
     * Maps row i inside the nested adapter targetAdapter to a row of the top-level adapter. It
     * searches the tree of searchAdapter depth first and adds the start offset of each
     * enclosing block on the way up. It returns -1 when the adapter is not reached from
     * searchAdapter.
     */
    private int findRowIndex(PivotRowAdapter targetAdapter, int i, PivotRowAdapter searchAdapter)
    {
        // Stays -1 unless the target adapter is found under searchAdapter.
        int j = -1;
        JTree jtree = searchAdapter.getTree();
        int k = 0;
        do
        {
            if(k >= jtree.getRowCount())
                break;
            PivotRowAdapter childAdapter = searchAdapter.getAdapter(jtree.getPathForRow(k));
            if(childAdapter != targetAdapter)
            {
                if(childAdapter.getAdapterDepth() > 0)
                {
                    j = findRowIndex(targetAdapter, i, childAdapter);
                    if(j != -1)
                        return j;
                }
                k++;
            } else
            {
                // toAdjustedRow gives the first table row of tree row k, and adding i places the
                // target row inside that block. The result is relative to searchAdapter, so a
                // nested searchAdapter is mapped once more against the top adapter.
                j = toAdjustedRow(k, searchAdapter) + i;
                if(searchAdapter != getRowAdapter())
                    j = findRowIndex(searchAdapter, j, getRowAdapter());
                break;
            }
        } while(true);
        return j;
    }

    private CellLookup getEditableCellLookup(int i, int j, PivotRowAdapter pivotrowadapter, boolean flag)
    {
        return resolveCell(i, j, pivotrowadapter, flag);
    }

    /**
     * Resets lookupResult first, so a level deeper than the top adapter's depth yields adapter
     * null and rowIndex -1. With flag true, rows that are not the first table row of their block
     * at the requested level come back as -1. The renderer wrapper and the span model pass true,
     * while key handling and expand toggling pass false so every row resolves.
     */
    private CellLookup locateCell(int i, int j, boolean flag)
    {
        lookupResult.adapter = null;
        lookupResult.adapterIndex = -1;
        lookupResult.rowIndex = -1;
        if(getRowAdapter().getAdapterDepth() < j)
            return lookupResult;
        else
            return getEditableCellLookup(i, j, getRowAdapter(), flag);
    }

    // Walks the nested row adapters down to the one shown at header level j and
    // stores that adapter and its tree row for table row i in lookupResult.
    private CellLookup resolveCell(int i, int j, PivotRowAdapter pivotrowadapter, boolean flag)
    {
        // 0 for the top adapter and one more for each nested level, so header column j is answered
        // by the frame whose relative depth is j.
        int relativeDepth = getRelativeDepth(pivotrowadapter);
        // A leaf adapter maps table row i straight to its own tree row i.
        if(pivotrowadapter.getAdapterDepth() == 0)
        {
            lookupResult.adapter = pivotrowadapter;
            lookupResult.adapterIndex = relativeDepth;
            lookupResult.rowIndex = i;
            return lookupResult;
        }
        int blockStart = 0;
        int rowInBlock = i;
        int unusedCount = 0;
        JTree jtree = pivotrowadapter.getTree();
        boolean firstRowOfBlock = true;
        int treeRow = 0;
        while(treeRow < pivotrowadapter.getRowCount())
        {
            PivotRowAdapter childAdapter = pivotrowadapter.getAdapter(jtree.getPathForRow(treeRow));
            // An independent adapter does not split rows into blocks. Level 0 reports the adapter
            // itself with table row i, and deeper levels pass the same row i to the child of its
            // first tree row.
            if(pivotrowadapter.isIndependent())
            {
                if(j == 0)
                {
                    lookupResult.adapter = pivotrowadapter;
                    lookupResult.adapterIndex = 0;
                    lookupResult.rowIndex = i;
                    return lookupResult;
                }
                resolveCell(i, j, childAdapter, flag);
                break;
            }
            // Each tree row covers as many table rows as its child adapter has, or one row when it
            // has no child. blockStart is the first table row of the current block and blockEnd is
            // the first row after it.
            int blockEnd = blockStart + (childAdapter == null ? 1 : childAdapter.getRowCount());
            firstRowOfBlock = i <= blockStart;
            if(i >= blockEnd)
            {
                blockStart = blockEnd;
                rowInBlock = i - blockStart;
                treeRow++;
                continue;
            }
            // Recurse with the row offset inside the block, rowInBlock = i - blockStart. For
            // example, blocks of 3 and 2 rows put table row 4 at offset 1 of the second block.
            if(childAdapter != null)
                resolveCell(rowInBlock, j, childAdapter, flag);
            break;
        }
        // Deeper frames have already written lookupResult. Only the frame whose relative depth
        // equals the requested level overwrites it, with its own tree row treeRow.
        if(j == relativeDepth)
        {
            lookupResult.rowIndex = treeRow;
            lookupResult.adapter = pivotrowadapter;
            lookupResult.adapterIndex = relativeDepth;
            if(pivotrowadapter.isIndependent())
            {
                lookupResult.rowIndex = i;
                if(i >= pivotrowadapter.getTree().getRowCount())
                    lookupResult.rowIndex = -1;
            }
        }
        // With flag set, only the first table row of a block keeps its tree row and the others get
        // -1. For blocks of 3 and 2 rows, table row 3 keeps it and row 4 does not.
        if(!firstRowOfBlock && j <= relativeDepth && flag)
            lookupResult.rowIndex = -1;
        return lookupResult;
    }

    /**
     * Column indexes are used as they are, since the header does not allow reordering.
     */
    public int convertColumnIndexToModel(int i)
    {
        return i;
    }

    /**
     * Turns tree row i of a non-leaf adapter into its first table row by adding, for each earlier
     * tree row, its child's row count minus one. Children of 3 and 2 rows before tree row 2 give 2
     * + 2 + 1 = 5.
     */
    private int toAdjustedRow(int i, PivotRowAdapter pivotrowadapter)
    {
        if(pivotrowadapter.getAdapterDepth() == 0)
            return i;
        int j = i;
        for(int k = 0; k < i; k++)
            j += pivotrowadapter.getAdapter(pivotrowadapter.getTree().getPathForRow(k)).getRowCount() - 1;

        return j;
    }

    /**
     * Factory hooks for the defaults: JTable calls the column model, data model and header
     * factories when it is given none, and subclasses may override them.
     */
    protected TableColumnModel createDefaultColumnModel()
    {
        return new DefaultPivotColumnAdapter();
    }

    protected TableModel createDefaultDataModel()
    {
        return new DefaultPivotTableModel();
    }

    protected PivotRowHeaderRenderer createDefaultPivotRowRenderer()
    {
        return new DefaultPivotRowHeaderRenderer();
    }

    protected PivotStyleModel createDefaultPivotStyleModel()
    {
        return new DefaultPivotStyleModel();
    }

    /**
     * Doubles render with grouping and exactly two fraction digits, so 1234.5 shows as 1,234.50 in
     * an English locale. The renderer is registered under Double, which getDefaultRenderer finds
     * for data cells whose class is Double.
     */
    protected void createDefaultRenderers()
    {
        super.createDefaultRenderers();
        NumberRenderer numberrenderer = new NumberRenderer();
        numberrenderer.getNumberFormat().setGroupingUsed(true);
        numberrenderer.getNumberFormat().setMaximumFractionDigits(2);
        numberrenderer.getNumberFormat().setMinimumFractionDigits(2);
        setDefaultRenderer(doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass, numberrenderer);
    }

    protected StyleModel createDefaultStyleModel()
    {
        return new PivotDataStyleModel();
    }

    /**
     * Casts columnModel to PivotColumnAdapter, so the column model must be one when the header is
     * created.
     */
    protected JTableHeader createDefaultTableHeader()
    {
        return new PivotTableHeader((PivotColumnAdapter)columnModel);
    }

    /**
     * Runs at the start of setModel because JTable's constructor calls setModel before this
     * constructor's body has set these fields. A renderer that is already set is kept.
     */
    private void initializeDefaults()
    {
        if(rowHeaderRenderer == null)
            setPivotRowRenderer(createDefaultPivotRowRenderer());
        if(treeExpandListener == null)
            treeExpandListener = new TreeExpansionNotifier();
    }

    protected TableReorder createReorder()
    {
        return new PivotSelectionState();
    }

    /**
     * Returns false for rows past the end. For a mouse event in a header column, editing starts
     * only when the point, moved into cell coordinates, lies inside the renderer's editable
     * bounds. Otherwise the click can still toggle expansion.
     */
    public boolean editCellAt(int row, int column, EventObject event)
    {
        if(row >= getRowCount())
            return false;
        boolean flag = true;
        if(column < headerColumnCount && event != null && (event instanceof MouseEvent))
        {
            MouseEvent mouseevent = (MouseEvent)event;
            Rectangle rectangle = getEditableCellBounds(row, column);
            Point point = mouseevent.getPoint();
            Rectangle rectangle1 = getCellRect(row, column, false);
            point.translate(-rectangle1.x, -rectangle1.y);
            if(!rectangle.contains(point))
                flag = false;
        }
        boolean flag1 = flag ? super.editCellAt(row, column, event) : false;
        // Runs whether or not editing started, and a double-click that started no edit toggles the
        // node.
        toggleExpandAt(row, column, event, flag1);
        int i = getRealEditingRow();
        int j = getEditingColumn();
        // Moves the header editor's left edge to the start of the editable area and keeps its
        // right edge. An editor at x 100 with width 80 and editable bounds at x 16 becomes x 116
        // with width 64.
        if(flag1 && j < headerColumnCount)
        {
            Rectangle rectangle2 = editorComp.getBounds();
            Rectangle rectangle3 = getEditableCellBounds(i, j);
            int k = rectangle2.x + rectangle3.x;
            int l = rectangle2.width - (k - rectangle2.x);
            editorComp.setBounds(k, rectangle2.y, l, rectangle2.height);
            repaint(getCellRect(i, j, false));
        }
        return flag1;
    }

    /**
     * Scans the leading columns while their model index is 10000 and they are not dummy columns.
     * It stops at the row/column separator and notes a column-names separator on the way. The stop
     * index becomes both counts; then headerColumnCount drops one for the names separator and
     * firstDataColumn skips the row/column separator. Header renderers are reapplied because they
     * depend on these counts.
     */
    private void computeColumnCounts()
    {
        PivotColumnAdapter pivotcolumnadapter = ((PivotTableModel)dataModel).getColumnAdapter();
        boolean flag = false;
        columnNamesSeparatorIndex = -1;
        int i = 0;
        int j;
        for(j = 0; j < pivotcolumnadapter.getColumnCount(); j++)
        {
            TableColumn tablecolumn = pivotcolumnadapter.getColumn(j);
            Object obj = tablecolumn.getIdentifier();
            if(tablecolumn.getModelIndex() != 10000 || isDummyColumn(tablecolumn))
                break;
            if(obj == "ROW_COLUMN_SEP")
            {
                flag = true;
                break;
            }
            if(obj == "COLUMN_NAMES_SEP")
                columnNamesSeparatorIndex = j;
        }

        firstDataColumn = j;
        headerColumnCount = j;
        if(columnNamesSeparatorIndex != -1)
            headerColumnCount--;
        if(flag)
            firstDataColumn++;
        applyHeaderRenderers();
    }

    /**
     * Builds the adapters and tree paths for data column i from the top column adapter downward.
     * Entry j holds the adapter that owns path j, and the walk descends into the child adapter of
     * each path. A missing column adapter yields two empty arrays.
     */
    private ColumnPathInfo getColumnPathInfo(int i)
    {
        PivotColumnAdapter pivotcolumnadapter = getPivotTableModel().getDataModel().getPivotColumnAdapter();
        if(pivotcolumnadapter == null)
            return new ColumnPathInfo(new PivotColumnAdapter[0], new TreePath[0]);
        TreePath atreepath[] = PivotUtils.getPathsForColumn(i, pivotcolumnadapter);
        PivotColumnAdapter apivotcolumnadapter[] = new PivotColumnAdapter[atreepath.length];
        for(int j = 0; j < atreepath.length; j++)
        {
            apivotcolumnadapter[j] = pivotcolumnadapter;
            pivotcolumnadapter.getTreeTableColumnModel();
            pivotcolumnadapter = pivotcolumnadapter.getAdapter(atreepath[j]);
        }

        return new ColumnPathInfo(apivotcolumnadapter, atreepath);
    }

    /**
     * Same walk for table row i, but it does not descend after the last path, so the last adapter
     * is the one owning the last path.
     */
    private RowPathInfo getRowPathInfo(int i)
    {
        PivotRowAdapter pivotrowadapter = getPivotTableModel().getDataModel().getPivotRowAdapter();
        if(pivotrowadapter == null)
            return new RowPathInfo(new PivotRowAdapter[0], new TreePath[0]);
        TreePath atreepath[] = PivotUtils.getPathsForRow(i, pivotrowadapter);
        PivotRowAdapter apivotrowadapter[] = new PivotRowAdapter[atreepath.length];
        for(int j = 0; j < atreepath.length; j++)
        {
            apivotrowadapter[j] = pivotrowadapter;
            pivotrowadapter.getTreeTableModel();
            if(j < atreepath.length - 1)
                pivotrowadapter = pivotrowadapter.getAdapter(atreepath[j]);
        }

        return new RowPathInfo(apivotrowadapter, atreepath);
    }

    private PivotRowAdapter getRowAdapter()
    {
        return ((PivotTableModel)dataModel).getRowAdapter();
    }

    /**
     * The column-names separator gets the spacer. Data columns pick the renderer by the class the
     * data model reports for the cell's row and column paths, through the cache at offset j -
     * firstDataColumn. Header, separator and dummy columns use the superclass lookup.
     */
    public TableCellRenderer getCellRenderer(int i, int j)
    {
        if(j == columnNamesSeparatorIndex)
            return PivotRendererFactory.getSpacerRenderer();
        if(j >= firstDataColumn && !isDummyColumn(j))
        {
            int k = j - firstDataColumn;
            CellInfo cellinfo = cellCache.getCellInfo(i, k);
            return getDefaultRenderer(getPivotTableModel().getDataModel().getColumnClass(cellinfo.rowInfo.rowPaths, cellinfo.columnInfo.columnPaths));
        }
        else
        {
            return super.getCellRenderer(i, j);
        }
    }

    /**
     * Renders the cell and sizes the component to the cell rectangle, then asks rowHeaderRenderer
     * for its editable bounds. The result depends on that render having gone through
     * rowHeaderRenderer, so the two steps must stay in this order. editCellAt treats the bounds as
     * relative to the cell.
     */
    private Rectangle getEditableCellBounds(int i, int j)
    {
        TableCellRenderer tablecellrenderer = getCellRenderer(i, j);
        Component component = tablecellrenderer.getTableCellRendererComponent(this, getValueAt(i, j), false, false, i, j);
        Rectangle rectangle = getCellRect(i, j, false);
        component.setBounds(rectangle);
        return rowHeaderRenderer.getEditableBounds();
    }

    /**
     * Walks up the superclass chain until a class has a registered renderer: Integer falls back to
     * Number when only Number is registered. A null class, which is reached past Object, returns
     * null.
     */
    public TableCellRenderer getDefaultRenderer(Class class1)
    {
        if(class1 == null)
            return null;
        Object obj = defaultRenderersByColumnClass.get(class1);
        if(obj == null)
            return getDefaultRenderer(class1.getSuperclass());
        else
            return obj != null ? (TableCellRenderer)obj : getDefaultRenderer(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
    }

    /**
     * While a header column is being edited it reports no editing row, so editCellAt reads the row
     * through getRealEditingRow.
     */
    public int getEditingRow()
    {
        return editingColumn < headerColumnCount ? -1 : super.getEditingRow();
    }

    /**
     * True only when both the row and the column grand-total flags are set.
     */
    public boolean getFixedGrandTotals()
    {
        return grandTotalRows && grandTotalColumns;
    }

    /**
     * With a top depth of 2, the innermost leaf adapter has relative depth 2 and the top adapter
     * 0.
     */
    private int getRelativeDepth(PivotRowAdapter pivotrowadapter)
    {
        return getRowAdapter().getAdapterDepth() - pivotrowadapter.getAdapterDepth();
    }

    public boolean getPivotRowHeader()
    {
        return pivotRowHeader;
    }

    public PivotStyleModel getPivotStyleModel()
    {
        return pivotStyleModel;
    }

    public PivotTableHeader getPivotTableHeader()
    {
        return (PivotTableHeader)tableHeader;
    }

    public PivotTableModel getPivotTableModel()
    {
        return (PivotTableModel)dataModel;
    }

    public PivotRowHeaderRenderer getPivotTableRenderer()
    {
        return rowHeaderRenderer;
    }

    public boolean getShowColumnHierarchyNames()
    {
        return showColumnHierarchyNames;
    }

    public boolean getShowRowHierarchyNames()
    {
        return showRowHierarchyNames;
    }

    /**
     * Header and dummy columns come from the superclass. Data cells come from the cache at offset
     * j - firstDataColumn, which queries the data model on a miss.
     */
    public Object getValueAt(int i, int j)
    {
        int k = j - firstDataColumn;
        if(k < 0 || isDummyColumn(j))
        {
            return super.getValueAt(i, j);
        }
        else
        {
            CellInfo cellinfo = cellCache.getCellInfo(i, k);
            lastValueRow = i;
            lastValueColumn = j;
            lastValue = cellinfo.value;
            return cellinfo.value;
        }
    }

    /**
     * Follows the wrapper chain starting at the column's renderer. A PivotCellRendererWrapper
     * found on the way is returned at once. Otherwise the result is the deepest wrapper reached
     * before one whose priority is above wrapperPriorityLimit, or null when the first renderer is
     * no wrapper or already exceeds the limit.
     */
    private TableCellRendererWrapper findWrapper(TableCellRenderer tablecellrenderer)
    {
        TableCellRendererWrapper tablecellrendererwrapper = null;
        TableCellRendererWrapper tablecellrendererwrapper1;
        for(TableCellRenderer tablecellrenderer1 = tablecellrenderer; tablecellrenderer1 instanceof TableCellRendererWrapper; tablecellrenderer1 = tablecellrendererwrapper1.getRenderer())
        {
            tablecellrendererwrapper1 = (TableCellRendererWrapper)tablecellrenderer1;
            if(tablecellrendererwrapper1 instanceof PivotCellRendererWrapper)
            {
                tablecellrendererwrapper = tablecellrendererwrapper1;
                break;
            }
            if(tablecellrendererwrapper1.getPriority() <= wrapperPriorityLimit)
            {
                tablecellrendererwrapper = tablecellrendererwrapper1;
            } else
            {
                break;
            }
        }

        return tablecellrendererwrapper;
    }

    /**
     * For columns up to and including firstDataColumn, hands rowHeaderRenderer the event in the
     * coordinates of the last rendered header component. The finally block restores the point, so
     * the superclass sees the original coordinates whether or not the renderer took the event.
     * Without a cached component the superclass handles the event directly.
     */
    protected boolean handleEvent(MouseEvent mouseevent, Component parent)
    {
        if(columnAtPoint(mouseevent.getPoint()) <= firstDataColumn)
        {
            Point point = mouseevent.getPoint();
            if(cachedComponent == null)
                return super.handleEvent(mouseevent, parent);
            // The point in the renderer's own coordinates; point2 is the renderer's origin.
            Point point1 = PointUtils.convertPoint(point, parent, cachedComponent);
            Point point2 = new Point(point.x - point1.x, point.y - point1.y);
            try
            {
                mouseevent.translatePoint(-point2.x, -point2.y);
                if(rowHeaderRenderer.handleEvent(mouseevent, this))
                    return true;
            }
            finally
            {
                mouseevent.translatePoint(point2.x, point2.y);
            }
        }
        return super.handleEvent(mouseevent, parent);
    }

    public boolean isCellSelected(int i, int j)
    {
        return super.isCellSelected(i, j);
    }

    /**
     * Sets renderers on the leading columns whose model index is 10000, skipping those with a null
     * identifier. The names separator gets the spacer. Other columns at or past headerColumnCount
     * get the spacer only when they are the row/column separator or the column just before the
     * data. Header columns and the row-header separator get a PivotCellRendererWrapper around the
     * header cell renderer.
     */
    private void applyHeaderRenderers()
    {
        PivotColumnAdapter pivotcolumnadapter = ((PivotTableModel)dataModel).getColumnAdapter();
        for(int i = 0; i < pivotcolumnadapter.getColumnCount(); i++)
        {
            TableColumn tablecolumn = pivotcolumnadapter.getColumn(i);
            Object obj = tablecolumn.getIdentifier();
            if(tablecolumn.getModelIndex() != 10000)
                break;
            if(obj != null)
                if(obj == "COLUMN_NAMES_SEP")
                {
                    tablecolumn.setCellRenderer(PivotRendererFactory.getSpacerRenderer());
                } else
                if(obj != "ROW_HEADER_SEP" && i >= headerColumnCount)
                {
                    if(obj == "ROW_COLUMN_SEP" || i == firstDataColumn - 1)
                        tablecolumn.setCellRenderer(PivotRendererFactory.getSpacerRenderer());
                } else
                {
                    TableCellRenderer tablecellrenderer = tablecolumn.getCellRenderer();
                    TableCellRenderer tablecellrenderer1 = PivotRendererFactory.getHeaderCellRenderer();
                    // A renderer that is no wrapper is replaced by a new pivot wrapper. In a chain
                    // of wrappers within the priority limit, the pivot wrapper goes inside the
                    // deepest of them, so the outer wrappers stay in place. An existing pivot
                    // wrapper is left alone, so repeated calls do not nest them.
                    TableCellRendererWrapper tablecellrendererwrapper = findWrapper(tablecellrenderer);
                    if(tablecellrendererwrapper == null)
                        tablecolumn.setCellRenderer(new PivotCellRendererWrapper(tablecellrenderer1));
                    else
                    if(!(tablecellrendererwrapper instanceof PivotCellRendererWrapper))
                        tablecellrendererwrapper.setRenderer(new PivotCellRendererWrapper(tablecellrenderer1));
                }
        }

    }

    private void applySeparatorRenderers()
    {
        PivotColumnAdapter pivotcolumnadapter = ((PivotTableModel)dataModel).getColumnAdapter();
        for(int i = 0; i < pivotcolumnadapter.getColumnCount(); i++)
        {
            TableColumn tablecolumn = pivotcolumnadapter.getColumn(i);
            Object obj = tablecolumn.getIdentifier();
            if(tablecolumn.getModelIndex() != 10000)
                break;
            if(obj != null)
            {
                TableCellRenderer tablecellrenderer = null;
                if(obj == "ROW_HEADER_SEP")
                    tablecellrenderer = PivotRendererFactory.getHeaderCellRenderer();
                else
                if(obj == "ROW_COLUMN_SEP")
                    tablecellrenderer = PivotRendererFactory.getSpacerRenderer();
                if(tablecellrenderer != null)
                {
                    TableCellRenderer tablecellrenderer1 = tablecolumn.getCellRenderer();
                    if(tablecellrenderer1 instanceof TableCellRendererWrapper)
                        ((TableCellRendererWrapper)tablecellrenderer1).setRenderer(tablecellrenderer);
                    else
                        tablecolumn.setCellRenderer(tablecellrenderer);
                }
            }
        }

    }

    private boolean isTableChangeSuppressed()
    {
        return false;
    }

    /**
     * Intercepts only key presses (ID 401 is KEY_PRESSED) whose lead cell lies in a header column.
     * Keys it handles return without calling the superclass, so the default navigation does not
     * run as well.
     */
    protected void processKeyEvent(KeyEvent keyevent)
    {
        if(keyevent.getID() == 401)
        {
            ListSelectionModel listselectionmodel = getColumnModel().getSelectionModel();
            int i = getSelectionModel().getLeadSelectionIndex();
            if(i >= 0)
            {
                int j = listselectionmodel.getLeadSelectionIndex();
                if(j >= 0 && j < headerColumnCount)
                {
                    locateCell(i, j, false);
                    PivotRowAdapter pivotrowadapter = lookupResult.adapter;
                    int k = lookupResult.rowIndex;
                    if(pivotrowadapter != null)
                    {
                        JTree jtree = pivotrowadapter.getTree();
                        // VK_LEFT collapses an expanded node. On a leaf or a collapsed node, it
                        // selects the parent row instead, unless the parent is the root. A
                        // missing path gets the default key handling.
                        if(keyevent.getKeyCode() == 37)
                        {
                            TreePath treepath = jtree.getPathForRow(k);
                            boolean flag1 = false;
                            if(treepath == null || jtree.getModel().isLeaf(treepath.getLastPathComponent()) || jtree.isCollapsed(treepath))
                            {
                                if(treepath != null)
                                {
                                    TreePath treepath1 = treepath.getParentPath();
                                    if(treepath1.getLastPathComponent() != jtree.getModel().getRoot())
                                    {
                                        // PivotUtils gives the parent's row within this adapter,
                                        // and at a nested level, j not 0, findRowIndex turns it
                                        // into a table row. When that mapping fails nothing is
                                        // selected, but the key is still consumed.
                                        int i1 = PivotUtils.getRowIndexForPath(treepath1, false, pivotrowadapter);
                                        if(j != 0)
                                            i1 = findRowIndex(pivotrowadapter, i1, getRowAdapter());
                                        if(i1 != -1)
                                            setRowSelectionInterval(i1, i1);
                                        return;
                                    }
                                }
                            } else
                            {
                                jtree.collapsePath(treepath);
                                boolean flag = true;
                                return;
                            }
                        } else
                        if(keyevent.getKeyCode() == 39)
                        {
                            TreePath treepath2 = jtree.getPathForRow(k);
                            if(treepath2 != null && !jtree.getModel().isLeaf(treepath2.getLastPathComponent()) && !jtree.isExpanded(treepath2))
                            {
                                jtree.expandPath(treepath2);
                                return;
                            }
                        }
                    }
                }
            }
        }
        super.processKeyEvent(keyevent);
    }

    /**
     * Clears all spans, then asks for the span of every header cell, since getCellSpanAt computes
     * and stores missing spans as a side effect. Data columns get no spans.
     */
    private void rebuildCellSpans()
    {
        if(getSpanDrawer() == null)
            return;
        spanModel.removeAllCellSpans();
        int i = getRowCount();
        for(int j = 0; j < i; j++)
        {
            for(int k = 0; k < headerColumnCount; k++)
                spanModel.getCellSpanAt(j, k);

        }

    }

    /**
     * Needs a scroll pane as well as the assistant; mode 7 is passed as it stands.
     */
    private void resizeAllColumns()
    {
        if(getTableAssistant() != null && getScrollPane() != null)
            getTableAssistant().resizeColumns(7);
    }

    /**
     * Resizes every header column with mode 7 after each table change. A header-row UPDATE that
     * covers all columns also resizes every column with mode 6.
     */
    private void resizeColumnsForEvent(TableModelEvent tablemodelevent)
    {
        TableAssistant tableassistant = getTableAssistant();
        if(tableHeader == null)
            return;
        if(tableassistant != null)
        {
            for(int i = 0; i < headerColumnCount; i++)
                tableassistant.resizeColumn(i, 7);

            if(tablemodelevent != null && tablemodelevent.getType() == TableModelEvent.UPDATE && tablemodelevent.getFirstRow() == TableModelEvent.HEADER_ROW && tablemodelevent.getColumn() == TableModelEvent.ALL_COLUMNS)
                tableassistant.resizeColumns(6);
        }
    }

    public void setColumnModel(TableColumnModel tablecolumnmodel)
    {
        TableColumnModel tablecolumnmodel1 = columnModel;
        super.setColumnModel(tablecolumnmodel);
    }

    /**
     * Sets both grand-total flags and applies the locks at once when the table is already in a
     * scroll pane.
     */
    public void setFixedGrandTotals(boolean flag)
    {
        grandTotalRows = flag;
        grandTotalColumns = flag;
        updateLockedRegions();
    }

    /**
     * Locks the first firstDataColumn columns in region 0, then at most one row in region 3 and
     * one column in region 1 for grand totals. For the column, the index of the last column-tree
     * row drops by one when the last table column is a dummy column. Before the table is in a
     * scroll pane it does nothing.
     */
    private void updateLockedRegions()
    {
        if(scroller == null)
        {
            return;
        } else
        {
            scroller.setContainsViewable(true);
            setLockedCount(0, firstDataColumn, false);
            int i = 0;
            // The last row is locked in region 3 only when grand totals are fixed, there are at
            // least two tree rows, and the last one has pivot type GRAND_TOTAL_TYPE.
            if(grandTotalRows)
            {
                PivotRowAdapter pivotrowadapter = getRowAdapter();
                int l = pivotrowadapter.getTree().getRowCount() - 1;
                if(l > 0 && pivotrowadapter.getPivotType(pivotrowadapter.getTree().getPathForRow(l)) == PivotConstants.GRAND_TOTAL_TYPE)
                    i = 1;
            }
            setLockedCount(3, i, true);
            i = 0;
            if(grandTotalColumns)
            {
                PivotColumnAdapter pivotcolumnadapter = getPivotTableModel().getColumnAdapter();
                int i1 = pivotcolumnadapter.getTree().getRowCount() - 1;
                int j1 = getColumnCount() - 1;
                if(i1 > 0)
                {
                    if(isDummyColumn(j1))
                        i1--;
                    if(i1 > 0 && pivotcolumnadapter.getPivotType(pivotcolumnadapter.getTree().getPathForRow(i1)) == PivotConstants.GRAND_TOTAL_TYPE)
                        i = 1;
                }
            }
            setLockedCount(1, i, false);
            return;
        }
    }

    /**
     * Region i, count j, and rows when flag is true. The locked model takes the count before the
     * region and is written only when its current count differs.
     */
    private void setLockedCount(int i, int j, boolean flag)
    {
        LockedTableModel lockedtablemodel = scroller.getLockedModel();
        if(flag)
        {
            if(lockedtablemodel.getLockedRows(i) != j)
            {
                lockedtablemodel.setLockedRows(j, i);
            }
        } else
        if(lockedtablemodel.getLockedColumns(i) != j)
            lockedtablemodel.setLockedColumns(j, i);
    }

    /**
     * Rejects anything but a PivotTableModel with IllegalArgumentException. Listeners move from
     * the old row tree to the new one, the new column adapter becomes the column model, and the
     * counts and locks are recomputed. The cell-selection setting read before the switch is
     * applied again afterwards.
     */
    public void setModel(TableModel tablemodel)
    {
        initializeDefaults();
        if(!(tablemodel instanceof PivotTableModel))
            throw new IllegalArgumentException("newModel must be an instance of PivotTableModel");
        boolean flag = getCellSelectionEnabled();
        PivotTableModel pivottablemodel = (PivotTableModel)dataModel;
        if(pivottablemodel != null)
        {
            TreeTableModel treetablemodel = pivottablemodel.getRowAdapter().getTreeTableModel();
            if((treetablemodel instanceof ReorderModel) && tableReorder != null)
                ((ReorderModel)treetablemodel).removeReorderListener(tableReorder);
            pivottablemodel.getRowAdapter().getTree().removeTreeWillExpandListener(treeExpandListener);
        }
        PivotTableModel pivottablemodel1 = (PivotTableModel)tablemodel;
        super.setModel(tablemodel);
        setColumnModel(pivottablemodel1.getColumnAdapter());
        if(tableAssistant != null)
            getTableAssistant().unregister(pivottablemodel1.getColumnAdapter());
        if(viewableResizer != null)
        {
            viewableResizer.releaseFromHeader(getTableHeader());
            viewableResizer.attachToHeader(getTableHeader());
        }
        if(flag)
            setCellSelectionEnabled(flag);
        TreeTableModel treetablemodel1 = pivottablemodel1.getRowAdapter().getTreeTableModel();
        if((treetablemodel1 instanceof ReorderModel) && tableReorder != null)
        {
            ((ReorderModel)treetablemodel1).removeReorderListener(tableReorder);
            ((ReorderModel)treetablemodel1).addReorderListener(tableReorder);
        }
        pivottablemodel1.getRowAdapter().getTree().addTreeWillExpandListener(treeExpandListener);
        computeColumnCounts();
        updateLockedRegions();
    }

    public void setPivotRowHeader(boolean flag)
    {
        pivotRowHeader = flag;
    }

    public void setPivotRowRenderer(PivotRowHeaderRenderer pivotrowheaderrenderer)
    {
        rowHeaderRenderer = pivotrowheaderrenderer;
    }

    public void setPivotStyleModel(PivotStyleModel pivotstylemodel)
    {
        pivotStyleModel = pivotstylemodel;
    }

    /**
     * Only a DefaultPivotTableModel gets the model change, but the header is told its structure
     * changed either way; the row variant below works the same.
     */
    public void setShowColumnHierarchyNames(boolean flag)
    {
        showColumnHierarchyNames = flag;
        PivotTableModel pivottablemodel = getPivotTableModel();
        if(pivottablemodel instanceof DefaultPivotTableModel)
            ((DefaultPivotTableModel)pivottablemodel).setShowColumnHeader(flag);
        getPivotTableHeader().structureChanged(null);
    }

    public void setShowRowHierarchyNames(boolean flag)
    {
        showRowHierarchyNames = flag;
        PivotTableModel pivottablemodel = getPivotTableModel();
        if(pivottablemodel instanceof DefaultPivotTableModel)
            ((DefaultPivotTableModel)pivottablemodel).setShowRowHeader(flag);
        getPivotTableHeader().structureChanged(null);
    }

    /**
     * Does nothing for the same instance. Otherwise it moves reorder listening on the row tree
     * model from the old object to the new one when that model is a ReorderModel.
     */
    public void setTableReorder(TableReorder tablereorder)
    {
        if(tablereorder == tableReorder)
            return;
        TreeTableModel treetablemodel = ((PivotTableModel)dataModel).getRowAdapter().getTreeTableModel();
        if(tableReorder != null && (treetablemodel instanceof ReorderModel))
            ((ReorderModel)treetablemodel).removeReorderListener(tableReorder);
        if((treetablemodel instanceof ReorderModel) && tablereorder != null)
            ((ReorderModel)treetablemodel).addReorderListener(tablereorder);
        super.setTableReorder(tablereorder);
    }

    /**
     * True only for a double-click that started no edit.
     */
    protected boolean shouldToggleExpand(int i, int j, EventObject eventobject, boolean flag)
    {
        if((eventobject instanceof MouseEvent) && ((MouseEvent)eventobject).getClickCount() == 2 && !flag)
            return true;
        else
            return false;
    }

    /**
     * Drops cached cells, then runs the superclass update with reorder notification switched off,
     * so tree expansion during the update sends no reorder events. The finally block switches it
     * back on even if the update throws. A HEADER_ROW event reinstalls the column adapter and
     * recomputes the counts, and spans are rebuilt on every event.
     */
    public void tableChanged(TableModelEvent tablemodelevent)
    {
        if(isTableChangeSuppressed())
            return;
        if(cellCache != null)
            cellCache.clearCache();
        boolean flag = getCellSelectionEnabled();
        TreeExpansionNotifier.setReorderPending(treeExpandListener, false);
        try
        {
            super.tableChanged(tablemodelevent);
            if(tablemodelevent.getFirstRow() == TableModelEvent.HEADER_ROW)
            {
                // Group columns are updated only when the adapter was already the column model
                // before setColumnModel.
                boolean flag1 = getPivotTableModel().getColumnAdapter() == getColumnModel();
                setColumnModel(getPivotTableModel().getColumnAdapter());
                if(tableHeader != null && flag1)
                    ((PivotTableHeader)getTableHeader()).updateGroupColumns();
                if(tableAssistant != null)
                    getTableAssistant().unregister(getPivotTableModel().getColumnAdapter());
                PivotRendererFactory.clearEmptyRendererBackground();
                computeColumnCounts();
                updateLockedRegions();
            }
            if(true)
                rebuildCellSpans();
            updateLockedRegions();
        }
        finally
        {
            TreeExpansionNotifier.setReorderPending(treeExpandListener, true);
        }
        updateCornerComponent();
        // Runs after notification is back on and reapplies the cell-selection setting read at the
        // start.
        setCellSelectionEnabled(flag);
        resizeColumnsForEvent(tablemodelevent);
    }

    /**
     * Looks up the cell's tree row with flag false and collapses it when expanded or expands it
     * when collapsed. A missing adapter leaves it alone.
     */
    private void toggleExpandAt(int i, int j, EventObject eventobject, boolean flag)
    {
        if(!shouldToggleExpand(i, j, eventobject, flag))
        {
            return;
        } else
        {
            locateCell(i, j, false);
            PivotRowAdapter pivotrowadapter = lookupResult.adapter;
            if(pivotrowadapter == null)
                return;
            int k = lookupResult.rowIndex;
            JTree jtree = pivotrowadapter.getTree();
            if(jtree.isExpanded(k))
                jtree.collapseRow(k);
            else
                jtree.expandRow(k);
            return;
        }
    }

    /**
     * Produces the row header renderer's component for the tree root and passes it to
     * updateComponentTreeUI, so it takes the new look and feel along with the table.
     * rowHeaderRenderer must be set by then.
     */
    public void updateUI()
    {
        super.updateUI();
        DefaultRenderer defaultrenderer = new DefaultRenderer();
        TreePath treepath = new TreePath(getRowAdapter().getTreeTableModel().getRoot());
        Component component = rowHeaderRenderer.getTreeTableCellRendererComponent(this, null, false, false, 0, 0, true, false, getRowAdapter(), treepath, defaultrenderer);
        SwingUtilities.updateComponentTreeUI(component);
    }

    static RowPathInfo getRowInfo(PivotTable pivottable, int i)
    {
        return pivottable.getRowPathInfo(i);
    }

    static ColumnPathInfo getColumnInfo(PivotTable pivottable, int i)
    {
        return pivottable.getColumnPathInfo(i);
    }

    /**
     * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError. Callers
     * keep the result in the static Class fields.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static CellLookup locateCellForTable(PivotTable pivottable, int i, int j, boolean flag)
    {
        return pivottable.locateCell(i, j, flag);
    }

    static CellLookup getCellLookup(PivotTable pivottable)
    {
        return pivottable.lookupResult;
    }

    static Component setCachedComponent(PivotTable pivottable, Component component)
    {
        return pivottable.cachedComponent = component;
    }

    static CellCache getCellCache(PivotTable pivottable)
    {
        return pivottable.cellCache;
    }

    static void refreshColumns(PivotTable pivottable)
    {
        pivottable.resizeAllColumns();
    }

    /**
     * Wraps header column renderers. For each cell it resolves the row adapter and tree row and
     * passes them, with leaf and expanded state, to rowHeaderRenderer, which draws through the
     * wrapped renderer. Its priority equals wrapperPriorityLimit, so findWrapper stops on it.
     */
    private class PivotCellRendererWrapper
        implements TableCellRendererWrapper
    {

        TableCellRenderer renderer;
        private final PivotTable table;

        PivotCellRendererWrapper(TableCellRenderer tablecellrenderer)
        {
            table = PivotTable.this;
            setRenderer(tablecellrenderer);
        }

        public Component getTableCellRendererComponent(JTable jtable, Object obj, boolean flag, boolean flag1, int i, int j)
        {
            // Flag true: rows after the first of a block get -1, getPathForRow gives null for
            // them, and they are drawn as leaves.
            locateCellForTable(table, i, j, true);
            PivotRowAdapter pivotrowadapter = getCellLookup(table).adapter;
            int k = getCellLookup(table).rowIndex;
            // With no adapter at this level, the wrapped renderer draws alone and gets row -1 from
            // the reset lookup.
            if(pivotrowadapter == null)
                return renderer.getTableCellRendererComponent(jtable, obj, flag, flag1, k, j);
            JTree jtree = pivotrowadapter.getTree();
            TreePath treepath = jtree.getPathForRow(k);
            boolean flag2 = treepath == null || jtree.getModel().isLeaf(treepath.getLastPathComponent());
            boolean flag3 = false;
            if(!flag2)
                flag3 = jtree.isExpanded(treepath);
            Component component = table.rowHeaderRenderer.getTreeTableCellRendererComponent(table, obj, flag, flag1, i, j, flag2, flag3, pivotrowadapter, treepath, renderer);
            // Remembered so handleEvent can map mouse points into this component.
            setCachedComponent(table, component);
            return component;
        }

        public TableCellRenderer getRenderer()
        {
            return renderer;
        }

        public void setRenderer(TableCellRenderer tablecellrenderer)
        {
            renderer = tablecellrenderer;
        }

        public int getPriority()
        {
            return getWrapperPriorityLimit(table);
        }
    }

    /**
     * Sends a rows-reordered event to the table's reorder object when a row tree node is about to
     * expand or collapse, but only while reorderPending is true. The flag starts false, so nothing
     * is sent until a tableChanged call completes, and tableChanged also switches it off during
     * its own update.
     */
    private class TreeExpansionNotifier
        implements TreeWillExpandListener
    {

        private boolean reorderPending;
        private final PivotTable table;

        public void treeWillCollapse(TreeExpansionEvent treeexpansionevent)
        {
            notifyReorder(treeexpansionevent.getPath());
        }

        public void treeWillExpand(TreeExpansionEvent treeexpansionevent)
        {
            notifyReorder(treeexpansionevent.getPath());
        }

        private void notifyReorder(TreePath treepath)
        {
            if(treepath == null || !reorderPending)
                return;
            TableReorder tablereorder = table.getTableReorder();
            if(tablereorder != null)
                tablereorder.rowsReordered(new ReorderEvent(this, null, true, false));
        }

        /**
         * Static setter used by tableChanged; it returns the value just set.
         */
        static boolean setReorderPending(TreeExpansionNotifier treeexpansionnotifier, boolean flag)
        {
            return treeexpansionnotifier.reorderPending = flag;
        }

        private TreeExpansionNotifier()
        {
            table = PivotTable.this;
            reorderPending = false;
        }

    }

    // Caches the resolved row/column paths and value of each data cell.
    private class CellCache
    {

        /**
         * A TreeMap keyed by CellKey, so lookups go through compareTo and never use hashCode.
         */
        Map cache;
        /**
         * Probe key reused for every get to avoid a new key per lookup. A miss stores a fresh key,
         * because this one changes on the next call.
         */
        CellKey lookupKey;
        private final PivotTable table;

        /**
         * Row i is a table row and j the offset from firstDataColumn. On a miss the row and column
         * paths are built and the data model is queried once; the result is kept until clearCache.
         */
        public CellInfo getCellInfo(int i, int j)
        {
            lookupKey.setPosition(i, j);
            Object obj = cache.get(lookupKey);
            if(obj == null)
            {
                RowPathInfo rowpathinfo = getRowInfo(table, i);
                ColumnPathInfo columnpathinfo = getColumnInfo(table, j);
                Object obj1 = table.getPivotTableModel().getDataModel().getValueAt(rowpathinfo.rowPaths, columnpathinfo.columnPaths);
                CellInfo cellinfo = table.new CellInfo(rowpathinfo, columnpathinfo, obj1);
                CellKey cellkey1 = table.new CellKey(i, j);
                cache.put(cellkey1, cellinfo);
                return cellinfo;
            } else
            {
                return (CellInfo)obj;
            }
        }

        public void clearCache()
        {
            cache.clear();
        }

        private CellCache()
        {
            table = PivotTable.this;
            cache = new TreeMap();
            lookupKey = table.new CellKey(-1, -1);
        }

    }

    /**
     * Span model for header columns. A span is computed on first request and stored. emptySpan is
     * one shared object that marks a cell without a span, and getCellSpanAt returns null for it.
     */
    private class PivotSpanModel extends DefaultSpanModel
    {

        CellSpan emptySpan;
        private final PivotTable table;

        public CellSpan getCellSpanAt(int i, int j)
        {
            CellSpan cellspan = super.getCellSpanAt(i, j);
            if(cellspan == emptySpan)
                cellspan = null;
            else
                if(cellspan == null && j < table.headerColumnCount)
                {
                    cellspan = computeCellSpan(i, j);
                    if(cellspan != null)
                        addCellSpan(cellspan);
                }
            return cellspan;
        }

        /**
         * Walks the listener array in pairs from the end and removes each listener as a
         * SpanModelListener.
         */
        private void removeSpanListeners()
        {
            Object aobj[] = listenerList.getListenerList();
            for(int i = aobj.length - 2; i >= 0; i -= 2)
                listenerList.remove(spanListenerClass == null ? (spanListenerClass = PivotTable.loadClass("com.obsator.table.span.SpanModelListener")) : spanListenerClass, (SpanModelListener)aobj[i + 1]);

        }

        public void fireSpanCellInserted(CellSpan cellspan)
        {
        }

        /**
         * Returns emptySpan when the lookup finds no adapter or an independent one. Otherwise,
         * except in the last header column, it finds the block around row i: upward to the nearest
         * row with a tree row, ending at row 0, and downward to the next such row. A block of rows
         * 3 to 5 with i = 4 finds 3 and 6, giving row span 6 - 3 - 1 = 2 anchored at row 3.
         */
        private CellSpan computeCellSpan(int i, int j)
        {
            locateCellForTable(table, i, j, true);
            if(getCellLookup(table).adapter == null)
                return emptySpan;
            if(getCellLookup(table).adapter.isIndependent())
            {
                emptySpan.setSpannedRow(i);
                emptySpan.setSpannedColumn(j);
                emptySpan.setColumnSpan(0);
                emptySpan.setRowSpan(0);
                return emptySpan;
            }
            int k = 0;
            int l = i;
            CellSpan cellspan = emptySpan;
            cellspan.setSpannedRow(i);
            cellspan.setSpannedColumn(j);
            // In the last header column no block is searched, so l stays i and the row span stays
            // 0.
            if(j + 1 < table.headerColumnCount)
            {
                int j1 = i;
                l = i;
                int i2;
                for(i2 = l; i2 > 0; i2--)
                {
                    locateCellForTable(table, i2, j, true);
                    if(getCellLookup(table).rowIndex != -1)
                        break;
                }

                int j2 = table.getRowCount();
                for(l = j1 + 1; l < j2; l++)
                {
                    locateCellForTable(table, l, j, true);
                    if(getCellLookup(table).rowIndex != -1)
                        break;
                }

                k = l - i2 - 1;
                l = i2;
            }
            int k1 = 0;
            // The anchor row's pivot type decides whether the span also reaches across columns.
            locateCellForTable(table, l, j, true);
            TreePath treepath = getCellLookup(table).adapter.getTree().getPathForRow(getCellLookup(table).rowIndex);
            int l1 = getCellLookup(table).adapter.getPivotType(treepath);
            // Rows of pivot type SUBTOTAL_TYPE or GRAND_TOTAL_TYPE spread across the remaining header columns. With 3 header
            // columns and j = 0 this is 3 - 1 - 0 = 2.
            if(l1 == PivotConstants.GRAND_TOTAL_TYPE || l1 == PivotConstants.SUBTOTAL_TYPE)
                k1 = (table.headerColumnCount - 1) - j;
            boolean flag = getColumnNamesSeparatorIndex(table) != -1;
            // A names separator widens a total's column span by one more. A cell without a span in
            // the last header column still spans one column into the separator.
            if(k > 0 || k1 > 0)
            {
                if(k1 > 0 && flag)
                    k1++;
                cellspan = new CellSpan(l, j, k, k1);
            } else
            if(j == table.headerColumnCount - 1 && flag)
                cellspan = new CellSpan(i, j, 0, 1);
            return cellspan;
        }

        static void detachListeners(PivotSpanModel pivotspanmodel)
        {
            pivotspanmodel.removeSpanListeners();
        }

        public PivotSpanModel()
        {
            table = PivotTable.this;
            emptySpan = new CellSpan(0, 0, 0, 0);
        }
    }

    /**
     * Position key for CellCache. compareTo orders keys by row, then column, both descending, and
     * equals matches on the same two fields.
     */
    private class CellKey
        implements Comparable
    {

        int row;
        int column;
        private final PivotTable table;

        public void setPosition(int i, int j)
        {
            row = i;
            column = j;
        }

        public boolean equals(Object obj)
        {
            CellKey cellkey = (CellKey)obj;
            return cellkey.row == row && cellkey.column == column;
        }

        public int compareTo(Object obj)
        {
            CellKey cellkey = (CellKey)obj;
            int i = 0;
            i = cellkey.row - row;
            return i != 0 ? i : cellkey.column - column;
        }

        CellKey(int i, int j)
        {
            table = PivotTable.this;
            row = i;
            column = j;
        }
    }

    /**
     * One cached data cell: its row and column path info and the value the data model returned for
     * them.
     */
    private class CellInfo
    {

        RowPathInfo rowInfo;
        ColumnPathInfo columnInfo;
        Object value;
        private final PivotTable table;

        CellInfo(RowPathInfo rowpathinfo, ColumnPathInfo columnpathinfo, Object obj)
        {
            table = PivotTable.this;
            rowInfo = rowpathinfo;
            columnInfo = columnpathinfo;
            value = obj;
        }
    }

    /**
     * Style model installed by createDefaultStyleModel. Header columns get base styles only when
     * pivotRowHeader is false, and separator and dummy columns get base styles only. Data columns
     * get base styles, then the pivot style model's data style with the cached adapters, paths and
     * value.
     */
    public class PivotDataStyleModel extends DefaultStyleModel
    {

        private final PivotTable table;

        public void applyStyles(Component component, JTable jtable, int i, int j)
        {
            if(j < table.headerColumnCount)
            {
                if(!table.pivotRowHeader)
                    super.applyStyles(component, jtable, i, j);
            } else
            {
                super.applyStyles(component, jtable, i, j);
                int k = j - table.firstDataColumn;
                if(k >= 0 && !table.isDummyColumn(j))
                {
                    CellInfo cellinfo = getCellCache(table).getCellInfo(i, k);
                    table.pivotStyleModel.applyDataStyle(component, table, cellinfo.rowInfo.rowAdapters, cellinfo.rowInfo.rowPaths, cellinfo.columnInfo.columnAdapters, cellinfo.columnInfo.columnPaths, i, j, cellinfo.value);
                }
            }
        }

        private List collectLeafComponents(Component component)
        {
            ArrayList<Component> arraylist = new ArrayList<Component>();
            if(component instanceof WrapperCellRendererPane)
            {
                WrapperCellRendererPane wrappercellrendererpane = (WrapperCellRendererPane)component;
                for(int i = 0; i < wrappercellrendererpane.getComponentCount(); i++)
                {
                    Component component1 = wrappercellrendererpane.getComponent(i);
                    if(component1 instanceof WrapperCellRendererPane)
                        arraylist.addAll(collectLeafComponents(component1));
                    else
                        arraylist.add(component1);
                }

            }
            return arraylist;
        }

        public PivotDataStyleModel()
        {
            table = PivotTable.this;
        }
    }

    /**
     * Result of locateCell: the row adapter at the requested level, its relative depth and its
     * tree row. adapter null means no adapter at that level. rowIndex -1 means none, or, with the
     * flag set, a row after the first of its block.
     */
    private static class CellLookup
    {

        public PivotRowAdapter adapter;
        public int adapterIndex;
        public int rowIndex;

        private CellLookup()
        {
        }

    }

    /**
     * Parallel arrays in which columnAdapters[n] is the adapter that owns columnPaths[n].
     */
    private static class ColumnPathInfo
    {

        PivotColumnAdapter columnAdapters[];
        TreePath columnPaths[];

        ColumnPathInfo(PivotColumnAdapter apivotcolumnadapter[], TreePath atreepath[])
        {
            columnAdapters = apivotcolumnadapter;
            columnPaths = atreepath;
        }
    }

    /**
     * Parallel arrays in which rowAdapters[n] is the adapter that owns rowPaths[n].
     */
    private static class RowPathInfo
    {

        PivotRowAdapter rowAdapters[];
        TreePath rowPaths[];

        RowPathInfo(PivotRowAdapter apivotrowadapter[], TreePath atreepath[])
        {
            rowAdapters = apivotrowadapter;
            rowPaths = atreepath;
        }
    }




}
