/*
 * Answers pivot cell lookups by building one table model per group of sibling cells and caching
 * it. getValueAt reduces the row and column path arrays to their parent paths, which serve as the
 * cache key. On a miss it lists the children of the last row and column parents and walks the
 * nested row and column adapters level by level. It then asks createAxis for a model sized by
 * those child counts. The cell is read at the position of the last row and column path among its
 * siblings.
 */
package com.obsator.pivot;

import com.obsator.table.DefaultListTableModel;
import com.obsator.table.group.TreeTableColumnModel;
import com.obsator.treetable.TreeTableModel;

import java.util.HashMap;

import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

/** An implementation of <code>PivotDataModel</code> that delegates to a function that creates or searches for an
 *  element at any intersection point of two axes of a
 *  pivot table - a set of <code>TreePath</code> corresponding to the rows to be intersected, and a set of
 *  <code>TreePath</code> corresponding to the columns.
 */
public class DefaultPivotDataModel extends AbstractPivotDataModel {
    
    // cache of the created axis table models
    private AxisCache axisCache;
    // These are required to find the pivot row and column adapters to the current nodes being queried.
    protected PivotRowAdapter pivotRowAdapter;
    /**
     * Both adapters are null after the no-argument constructor; getValueAt walks them through
     * getAdapter for every level before the last.
     */
    protected PivotColumnAdapter pivotColumnAdapter;    

    public DefaultPivotDataModel() {
        this(null, null);
    }

    public DefaultPivotDataModel(PivotRowAdapter pivotRowAdapter, PivotColumnAdapter pivotColumnAdapter) {
        com.obsator.pivot.bootstrap.EvaluationVersion.startEvaluation();
        this.pivotRowAdapter = pivotRowAdapter;
        this.pivotColumnAdapter = pivotColumnAdapter;       
        // The cache starts empty and is filled only by getValueAt.
        axisCache = new AxisCache();
    }

    // Creates the table model for an axis; its cells are left unpopulated.
    protected TableModel createAxis(TreePath[] rowTreePaths, TreePath[] columnTreePaths,
                                       TreePath[] rowLeafLevelTreePaths, TreePath[] columnLeafLevelTreePaths) {
        TreeTableModel rowTreeTableModel = pivotRowAdapter == null ? null : pivotRowAdapter.getTreeTableModel();
        // A null leaf array counts as one row, so a model exists even when the last row parent was
        // null; with three leaf paths the model gets three rows. Columns follow the same rule.
        int rowPaths = rowLeafLevelTreePaths == null ? 1 : rowLeafLevelTreePaths.length;
        TreeTableColumnModel columnModel = pivotColumnAdapter == null ? null : pivotColumnAdapter.getTreeTableColumnModel();
        int columnPaths = columnLeafLevelTreePaths == null ? 1 : columnLeafLevelTreePaths.length;                
        
        boolean actuallyPopulateCreatedModel = false;
        
        DefaultListTableModel listModel = new DefaultListTableModel(rowPaths, columnPaths);

        if (actuallyPopulateCreatedModel) {
            for (int i = 0; i < rowPaths; i++) {
                Object element = rowTreeTableModel == null ? "" : rowTreeTableModel.getValueAt(rowLeafLevelTreePaths[i].getLastPathComponent(), 0);
                String rowName = element == null ? "" : element.toString();
                for (int j = 0; j < columnPaths; j++) {
                    Object columnHeaderValue = columnModel == null ? "" :
                        columnModel.getColumn(columnLeafLevelTreePaths[j].getLastPathComponent()).getHeaderValue();
                    String value = rowName + ":" + columnHeaderValue;
                    if (rowName.equals("") && columnHeaderValue.equals(columnHeaderValue)) {
                        value = null;
                    }
                    listModel.setValueAt(value, i, j);
                }
            }
        }

        return listModel;
    }

    /**
     * Every cell is reported as Object, whatever paths are given.
     */
    public Class getColumnClass(TreePath[] rowElements, TreePath[] columnElements) {
        return Object.class;        
    }

    public PivotColumnAdapter getPivotColumnAdapter() {
        return pivotColumnAdapter;
    }

    public PivotRowAdapter getPivotRowAdapter() {
        return pivotRowAdapter;
    }

    public Object getValueAt(TreePath[] rowValues, TreePath[] columnValues) {

        // this method caches results.

        // the parent paths are the cache key and give the children of the last level
        TreePath[] rowParents = PivotUtils.getParents(rowValues);
        // Parents are computed before the lookup because one cached model covers all siblings
        // under the same parents, so two cells that differ only in their last child share a key.
        TreePath[] columnParents = PivotUtils.getParents(columnValues);

        PivotRowAdapter rowAdapter = null;
        PivotColumnAdapter columnAdapter = null;

        int rowLevels = rowValues.length;
        int colLevels = columnValues.length;

        // A hit leaves rowAdapter and columnAdapter null, which the blocks after the miss branch
        // use as the signal to walk the adapters again.
        TableModel tableModel = (TableModel)lookup(rowParents, columnParents);            

        if (tableModel == null) {
            // the last level of the axis consists of the children of the last parent path
            TreePath[] newRowValues = null;
            // Holds every level except the last; Math.max keeps an empty rowValues from producing
            // a negative array size.
            TreePath[] rowValues1 = new TreePath[Math.max(rowValues.length - 1, 0)];
            System.arraycopy(rowValues, 0, rowValues1, 0, rowValues1.length);
            
            rowAdapter = pivotRowAdapter;
            // Each level before the last steps into the nested adapter for that level's path, so
            // at the last level rowAdapter owns the tree whose children are listed. A null last
            // parent leaves newRowValues null, which createAxis turns into a single row.
            for (int i = 0; i < rowLevels; i++) {
                if (i == rowLevels - 1) {
                    if (rowParents[i] != null) {
                        Object adapterElement1 = rowParents[i].getLastPathComponent();
                        TreeTableModel ttm = rowAdapter.getTreeTableModel();
                        int childCount = ttm.getChildCount(adapterElement1);
                        newRowValues = new TreePath[childCount];
                        for (int child = 0; child < childCount; child++) {
                            Object newChild = ttm.getChild(adapterElement1, child);
                            TreePath parentPath = rowParents[i].pathByAddingChild(newChild);
                            newRowValues[child] = parentPath;
                        }
                    }
                } else {
                    rowValues1[i] = rowValues[i];
                    rowAdapter = rowAdapter.getAdapter(rowValues[i]);
                }
            }

            TreePath[] newColumnValues = null;
            TreePath[] columnValues1 = new TreePath[Math.max(columnValues.length - 1, 0)];
            System.arraycopy(columnValues, 0, columnValues1, 0, columnValues1.length);

            columnAdapter = pivotColumnAdapter;
            // Same walk as for rows, but the last column parent is not checked for null, so every
            // column array must end in a path whose parent is non-null.
            for (int k = 0; k < colLevels; k++) {
                if (k == colLevels - 1) {
                    Object adapterElement2 = columnParents[k].getLastPathComponent();
                    TreeTableColumnModel ttm = columnAdapter.getTreeTableColumnModel();
                    int childCount = ttm.getChildCount(adapterElement2);
                    newColumnValues = new TreePath[childCount];
                    for (int child = 0; child < childCount; child++) {
                        Object newChild = ttm.getChild(adapterElement2, child);
                        TreePath parentPath = columnParents[k].pathByAddingChild(newChild);
                        newColumnValues[child] = parentPath;
                    }
                } else {
                    columnValues1[k] = columnValues[k];
                    columnAdapter = columnAdapter.getAdapter(columnValues[k]);
                }
            }

            tableModel = createAxis(rowValues1, columnValues1, newRowValues, newColumnValues);
            // The key arrays are stored as given; a later lookup matches only if it passes the
            // same TreePath objects at each position, because PathKey compares by identity.
            store(rowParents, columnParents, tableModel);
        }

        // Null here after a cache hit, or when the configured adapter is null; the walk mirrors
        // the miss branch so the adapter of the last level is found either way.
        if (rowAdapter == null) {
            rowAdapter = pivotRowAdapter;
            for (int j = 0; j < rowValues.length - 1; j++) {
                rowAdapter = rowAdapter.getAdapter(rowValues[j]);
            }
        }
        if (columnAdapter == null) {
            columnAdapter = pivotColumnAdapter;
            for (int j = 0; j < columnValues.length - 1; j++) {
                columnAdapter = columnAdapter.getAdapter(columnValues[j]);
            }
        }

        int row1 = 0, col = 0;//0 is used if there is no adapter
        // The row index is the leaf's position among its parent's children, the same order the
        // cached model's rows follow; for a leaf that is its parent's third child, row1 is 2.
        if (rowAdapter != null) {
            TreePath pathLeaf = rowValues[rowValues.length - 1];
            if (pathLeaf == null) {
                row1 = 0;
            } else {
                TreePath parentLeaf = pathLeaf.getParentPath();
                row1 = rowAdapter.getTreeTableModel().getIndexOfChild(parentLeaf.getLastPathComponent(), pathLeaf.getLastPathComponent());
            }
        }

        // The column index is found the same way, from the column model's child order;
        // columnValues must hold at least one path.
        if (columnAdapter != null) {
            TreePath columnPathLeaf = columnValues[columnValues.length - 1];
            TreePath parentColumnLeaf = columnPathLeaf.getParentPath();
            col = columnAdapter.getTreeTableColumnModel().getIndexOfChild(parentColumnLeaf.getLastPathComponent(), columnPathLeaf.getLastPathComponent());
        }

        // Reads the cell from the cached or newly created model.
        return tableModel.getValueAt(row1, col);
    }

    private Object lookup(TreePath[] rowPaths, TreePath[] columnPaths) {
        return axisCache.get(rowPaths, columnPaths);
    }

    private void store(TreePath[] rowPaths, TreePath[] columnPaths, Object axis) {
        axisCache.put(rowPaths, columnPaths, axis);
    }

    // Caches the axis table models by their row and column paths.
    private class AxisCache {
        HashMap cache = new HashMap();
        /**
         * Reused for every get so a lookup allocates no key; put builds a fresh key because a
         * stored key would otherwise be overwritten by the next get, changing its paths and hash
         * while it sits in the map.
         */
        PathKey lastKey = new PathKey();

        private AxisCache() {
        }

        public void clear() {
            cache.clear();
        }

        public Object get(TreePath[] rowPaths, TreePath[] columnPaths) {
            lastKey.setPaths(rowPaths, columnPaths);
            return cache.get(lastKey);
        }

        public void put(TreePath[] rowPaths, TreePath[] columnPaths, Object tableModel) {
            PathKey key = new PathKey(rowPaths, columnPaths);
            cache.put(key, tableModel);
        }

        // cache key; paths are compared by identity
        private class PathKey {
            TreePath[] rowPaths;
            TreePath[] columnPaths;
            Object[] spare1;
            Object[] spare2;
            int hash;

            PathKey() {
            }

            PathKey(TreePath[] rowPaths, TreePath[] columnPaths) {
                setPaths(rowPaths, columnPaths);
            }

            private void setPaths(TreePath[] rowPaths, TreePath[] columnPaths) {
                this.rowPaths = rowPaths;
                this.columnPaths = columnPaths;
                computeHash();
            }

            /**
             * The hash is the sum of the paths' hash codes, skipping null row paths. A sum ignores
             * order, so [A,B] and [B,A] share a hash and only equals tells them apart. When
             * rowPaths is null the previous hash is kept.
             */
            private void computeHash() {
                if (rowPaths != null) {
                    hash = 0;
                    for (int i = 0; i < rowPaths.length; i++) {
                        if (rowPaths[i] != null) {
                            hash += rowPaths[i].hashCode();
                        }
                    }
                    for (int i = 0; i < columnPaths.length; i++) {
                        hash += columnPaths[i].hashCode();
                    }
                }
            }

            public int hashCode() {
                return hash;
            }

            /**
             * Matches only when both arrays have the same lengths and hold the same TreePath
             * object at each position; equal but distinct path objects do not match.
             */
            public boolean equals(Object o) {
                PathKey other = (PathKey) o;
                if (rowPaths.length != other.rowPaths.length || columnPaths.length != other.columnPaths.length) {
                    return false;
                }
                for (int j = 0; j < rowPaths.length; j++) {
                    if (rowPaths[j] != other.rowPaths[j]) {
                        return false;
                    }
                }
                for (int j = 0; j < columnPaths.length; j++) {
                    if (columnPaths[j] != other.columnPaths[j]) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Makes the same element checks as equals but without the length test, so other's
             * arrays must be at least as long as this key's.
             */
            public boolean matchesKey(Object o) {
                PathKey other = (PathKey) o;
                for (int j = 0; j < rowPaths.length; j++) {
                    if (rowPaths[j] != other.rowPaths[j]) {
                        return false;
                    }
                }
                for (int j = 0; j < columnPaths.length; j++) {
                    if (columnPaths[j] != other.columnPaths[j]) {
                        return false;
                    }
                }
                return true;
            }
        }
    }
}
