/*
 * Mirrors a base adapter's tree in a second tree-table column adapter whose rows sit below a
 * number of leading separator columns. Slot 0 of its column models masks the base column model,
 * with a trailing separator model when row headers are shown. Expansion makes a round trip:
 * PivotJTree forwards expand and collapse to the base tree, which reports back to this adapter as
 * its expansion listener, and treeExpanded or treeCollapsed then expands the matching own row
 * directly. Property listeners carry the base tree's LOADING nodes and its column model swaps over
 * here, and removeChildListeners detaches all three hooks.
 */
package com.obsator.pivot;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.table.group.DefaultTreeTableColumnModel;
import com.obsator.table.group.TreeColumnModelMask;
import com.obsator.table.group.TreeTableColumnModel;
import com.obsator.treetable.TreeTableModelMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class PivotTreeAdapter extends DefaultPivotColumnAdapter implements TreeExpansionListener {
    private PivotColumnAdapter baseAdapter;
    /**
     * Kept so removeChildListeners can detach the same listener instances.
     */
    private PropertyChangeListener loadingListener;
    private PropertyChangeListener modelListener;
    /**
     * Cached count of leading separator columns, used as the row offset between this tree and the
     * base tree; -1 means not yet counted.
     */
    private int separatorCount = 0;
    boolean showRowHeaders = true;
    /**
     * Copied from the constructor argument; passed on to wrapped child adapters and consulted when
     * separator columns ask for a child adapter.
     */
    boolean rowHeadersEnabled = true;

    /**
     * Redirects expand and collapse to the base tree at this row minus the separator offset.
     * Example: with one leading separator, expanding row 3 here expands base row 2, and that event
     * expands row 3 here through expandTreePath.
     */
    final class PivotJTree extends javax.swing.JTree {
        private final PivotTreeAdapter owner;

        PivotJTree() {
            owner = PivotTreeAdapter.this;
        }

        public void expandPath(TreePath treePath) {
            int pathIndex = getRowForPath(treePath) - owner.isSingleLevel();
            owner.baseAdapter.getTree().expandRow(pathIndex);
        }

        public void collapsePath(TreePath treePath) {
            int pathIndex = getRowForPath(treePath) - owner.isSingleLevel();
            owner.baseAdapter.getTree().collapseRow(pathIndex);
        }

        /**
         * Expands this tree itself without the redirect, so a replayed base event is not sent back
         * to the base tree.
         */
        public void expandTreePath(TreePath treePath) {
            super.expandPath(treePath);
        }

        public void collapseTreePath(TreePath treePath) {
            super.collapsePath(treePath);
        }
    }

    /**
     * Clears the cached separator count on each column insertion, so the next isSingleLevel call
     * recounts.
     */
    final class ResetColumnModelMask extends TreeColumnModelMask {
        private final PivotTreeAdapter owner;

        ResetColumnModelMask(TreeTableColumnModel model) {
            super(model);
            owner = PivotTreeAdapter.this;
        }

        public Object insertColumnInto(TableColumn tableColumn, Object currParent, Object insertBefore, int model) {
            owner.separatorCount = -1;
            return super.insertColumnInto(tableColumn, currParent, insertBefore, model);
        }
    }

    public PivotTreeAdapter(final PivotColumnAdapter baseAdapter, boolean reset, boolean showRowHeaders) {
        EvaluationVersion.startEvaluation();

        this.baseAdapter = baseAdapter;
        rowHeadersEnabled = showRowHeaders;
        separatorCount = -1;
        TreeTableColumnModel tcolModelMasks[];
        if (showRowHeaders) {
            // Sized for the adapter depth plus the leading mask and a trailing separator model;
            // only those two slots are filled here.
            tcolModelMasks = new TreeTableColumnModel[baseAdapter.getAdapterDepth() + 2];

            TreeTableColumnModel base = baseAdapter.getTreeTableColumnModel();
            tcolModelMasks[0] = reset ? new ResetColumnModelMask(base) : new TreeColumnModelMask(base);

            tcolModelMasks[tcolModelMasks.length - 1] = createSeparatorModel("COLUMN_HEADER_SEP");
        } else {
            tcolModelMasks = new TreeTableColumnModel[baseAdapter.getAdapterDepth() + 1];

            TreeTableColumnModel base = baseAdapter.getTreeTableColumnModel();
            tcolModelMasks[0] = reset ? new ResetColumnModelMask(base) : new TreeColumnModelMask(base);
        }

        setTreeTableColumnModels(tcolModelMasks);

        // Translates the base tree's LOADING list into the mask nodes that wrap those base nodes
        // and sets it on this tree; null clears it, and values that are neither null nor a List
        // are ignored.
        baseAdapter.getTree().addPropertyChangeListener("LOADING", loadingListener = new PropertyChangeListener() {
            private final PivotColumnAdapter columnAdapter;
            private final PivotTreeAdapter owner;

            {
                owner = PivotTreeAdapter.this;
                columnAdapter = baseAdapter;
            }

            public void propertyChange(PropertyChangeEvent e) {
                Object loadNodes = e.getNewValue();
                if (loadNodes == null) {
                    owner.getTree().putClientProperty("LOADING", null);
                } else if (loadNodes instanceof List) {
                    List list = (List) loadNodes;
                    list = new ArrayList(list);
                    List maskedList = new ArrayList();
                    for (int i = 0; i < list.size(); i++) {
                        Object currNode = list.get(i);
                        Object maskedNode = null;

                        try {
                            // path[0] is the base root, matched by the mask root, so the search
                            // starts at level 1; any failure leaves the node unmapped and it is
                            // dropped.
                            TreeNode path[] = ((TreeTableModelMap) columnAdapter.getTreeTableColumnModel()).getPathToRoot((TreeNode) currNode);
                            TreeColumnModelMask currTree = (TreeColumnModelMask) owner.getTreeTableColumnModel();
                            maskedNode = owner.findMaskedNode(currTree, currTree.getRoot(), path, 1);
                        } catch (Exception ex) {
                            maskedNode = null;
                        }

                        if (maskedNode != null)
                            maskedList.add(maskedNode);
                    }

                    // An empty result is published as null rather than as an empty list.
                    if (maskedList.size() > 0) {
                        owner.getTree().putClientProperty("LOADING", maskedList);
                    }
                    else{
                        owner.getTree().putClientProperty("LOADING", null);
                    }
                }
            }
        });

        baseAdapter.getTree().addTreeExpansionListener(this);

        // Refreshes the base tree's UI once the listeners are attached. A base tree already
        // expanded, as when the table switches data models, keeps its rows and they are expanded
        // here too.
        baseAdapter.getTree().updateUI();
        for (int i = 0; i < baseAdapter.getTree().getRowCount(); i++)
            if (baseAdapter.getTree().isExpanded(i))
                treeExpanded(new TreeExpansionEvent(this, baseAdapter.getTree().getPathForRow(i)));

        // When the base adapter switches column models, rebinds the slot 0 mask to the new model
        // and refreshes the base tree.
        baseAdapter.addPropertyChangeListener(modelListener = new PropertyChangeListener() {
            private final PivotColumnAdapter columnAdapter;
            private final PivotTreeAdapter owner;

            {
                owner = PivotTreeAdapter.this;
                columnAdapter = baseAdapter;
            }

            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName() != "TreeTableColumnModel") {
                    return;
                }

                TreeTableColumnModel newModel = (TreeTableColumnModel) e.getNewValue();
                TreeTableColumnModel oldModel = owner.getTreeTableColumnModels()[0];
                if (oldModel instanceof TreeColumnModelMask) {
                    ((TreeColumnModelMask) oldModel).setTreeTableColumnModel(newModel);
                }

                columnAdapter.getTree().updateUI();
                // Re-assigning the current model makes the base tree reset the state it derives
                // from that model.
                columnAdapter.getTree().setModel(columnAdapter.getTree().getModel());
            }
        });
    }

    /**
     * Builds a one-column model from a fresh DefaultPivotColumnAdapter, the column having a blank
     * header and the given name as identifier. Names are compared by identity with this class's
     * literals. ROW_COLUMN_SEP becomes a fixed 10-pixel column without header; it, ROW_HEADER_SEP
     * and COLUMN_NAMES_SEP get model index 10000, which marks separators for isSingleLevel and
     * createAdapter, while COLUMN_HEADER_SEP keeps the default index.
     */
    private static DefaultTreeTableColumnModel createSeparatorModel(String separatorName) {
        DefaultTreeTableColumnModel separatorModel = (DefaultTreeTableColumnModel) (new DefaultPivotColumnAdapter()).getTreeTableColumnModel();
        TableColumn separatorColumn = new TableColumn();
        separatorColumn.setHeaderValue(" ");
        separatorColumn.setIdentifier(separatorName);
        separatorModel.insertColumnInto(separatorColumn, null, separatorModel.getRoot(), 0);
        if (separatorName == "ROW_COLUMN_SEP") {
            separatorColumn.setResizable(false);
            separatorColumn.setMinWidth(10);
            separatorColumn.setMaxWidth(10);
            separatorColumn.setWidth(10);
            separatorColumn.setHeaderValue(null);
            separatorColumn.setModelIndex(10000);
        } else if (separatorName == "ROW_HEADER_SEP" || separatorName == "COLUMN_NAMES_SEP") {
            separatorColumn.setModelIndex(10000);
        }

        return separatorModel;
    }

    /**
     * Detaches the constructor's three hooks before the superclass cleanup, so base events stop
     * reaching this adapter.
     */
    void removeChildListeners() {
        baseAdapter.getTree().removeTreeExpansionListener(this);
        baseAdapter.getTree().removePropertyChangeListener("LOADING", loadingListener);
        baseAdapter.removePropertyChangeListener(modelListener);

        super.removeChildListeners();
    }

    public void collapseAll(boolean headerOnly) {
        super.collapseAll(headerOnly);
        if (baseAdapter != null) {
            ((DefaultPivotColumnAdapter) baseAdapter).collapseAll(headerOnly);
        }
    }

    /**
     * Separator columns (model index 10000) get no adapter or one made of getAdapterDepth()
     * separator models of the same kind. Other columns get the superclass adapter, replaced by a
     * PivotTreeAdapter over the base adapter's child when the matching base row has one.
     */
    protected PivotColumnAdapter createAdapter(TreePath treePath) {
        Object lastPath = treePath.getLastPathComponent();
        TableColumn tableColumn = treeColumnModel.getColumn(lastPath);
        int modelIndex = tableColumn.getModelIndex();
        if (modelIndex == 10000) {
            if (tableColumn.getWidth() == 10000) {
                return null;
            } else {
                // Without lower levels no separator gets a child; with row headers off only
                // ROW_COLUMN_SEP does.
                if (getAdapterDepth() == 0 || !rowHeadersEnabled && tableColumn.getIdentifier() != "ROW_COLUMN_SEP")
                    return null;
                // Identifiers other than ROW_COLUMN_SEP and COLUMN_NAMES_SEP, null included, yield
                // ROW_HEADER_SEP.
                String separatorId = "ROW_HEADER_SEP";
                Object headerValue = tableColumn.getIdentifier();
                if (headerValue != null) {
                    if (headerValue == "ROW_COLUMN_SEP")
                        separatorId = "ROW_COLUMN_SEP";
                    else if (headerValue == "COLUMN_NAMES_SEP")
                        separatorId = "COLUMN_NAMES_SEP";
                }

                TreeTableColumnModel separatorModels[] = new TreeTableColumnModel[getAdapterDepth()];
                for (int i = 0; i < separatorModels.length; i++) {
                    separatorModels[i] = createSeparatorModel(separatorId);
                }

                PivotColumnAdapter adapter = new DefaultPivotColumnAdapter(separatorModels);
                return adapter;
            }
        } else {
            PivotColumnAdapter columnAdapter = super.createAdapter(treePath);
            if (columnAdapter != null) {
                // Maps to the base row; e.g. with two leading separators, row 5 here is base row
                // 3.
                int pathIndex = getTree().getRowForPath(treePath) - isSingleLevel();
                TreePath adapterPath = baseAdapter.getTree().getPathForRow(pathIndex);
                PivotColumnAdapter baseAdapterCopy = baseAdapter.getAdapter(adapterPath);
                if (baseAdapterCopy == null)
                    return columnAdapter;
                PivotTreeAdapter treeAdapter = new PivotTreeAdapter(baseAdapterCopy, false, rowHeadersEnabled);
                EvaluationVersion.startEvaluation();
                // Fixes the wrapper's offset at 0, so its rows line up one to one with the base
                // child's rows instead of being counted from its columns.
                treeAdapter.rowToColumnIndex(0);
                return treeAdapter;
            } else {
                return columnAdapter;
            }
        }
    }

    protected JTree createDefaultTree() {
        return new PivotJTree();
    }

    PivotColumnAdapter getBaseAdapter() {
        return baseAdapter;
    }

    // Counts the leading separator columns (model index 10000) once and caches the result.
    private int isSingleLevel() {
        if (separatorCount == -1) {
            separatorCount = 0;
            TreeTableColumnModel treeModel = getTreeTableColumnModel();
            Object root = treeModel.getRoot();
            // Stops at the first non-separator; e.g. model indexes 10000, 10000, 3 give 2, all
            // separators give the child count, and an empty root gives 0.
            for (int c = treeModel.getChildCount(root); separatorCount < c; separatorCount++) {
                Object child = treeModel.getChild(root, separatorCount);
                TableColumn column = treeModel.getColumn(child);
                int mindex = column.getModelIndex();
                if (mindex != 10000)
                    break;
            }

        }

        return separatorCount;
    }

    /**
     * Sets the cached offset directly: 0 aligns rows with the base tree, -1 forces a recount.
     */
    public void rowToColumnIndex(int separatorCount) {
        this.separatorCount = separatorCount;
    }

    protected void fireColumnAdded(TableColumnModelEvent event) {
        super.fireColumnAdded(event);
    }

    protected void fireColumnRemoved(TableColumnModelEvent event) {
        super.fireColumnRemoved(event);
    }

    /**
     * Replays a base collapse at the base row plus the offset, through collapseTreePath so it is
     * not forwarded back to the base tree.
     */
    public void treeCollapsed(TreeExpansionEvent event) {
        int pathIndex = baseAdapter.getTree().getRowForPath(event.getPath()) + isSingleLevel();
        PivotJTree tree = (PivotJTree) getTree();
        tree.collapseTreePath(tree.getPathForRow(pathIndex));
    }

    /**
     * Same mapping for expansion; the constructor also calls it to copy rows the base tree already
     * has expanded.
     */
    public void treeExpanded(TreeExpansionEvent event) {
        int pathIndex = baseAdapter.getTree().getRowForPath(event.getPath()) + isSingleLevel();
        PivotJTree tree = (PivotJTree) getTree();
        tree.expandTreePath(tree.getPathForRow(pathIndex));
    }

    /**
     * E.g. with offset 1, row 0 here maps to base row -1, which has no path, so the result is -1.
     */
    public int getPivotType(TreePath treePath) {
        int pathIndex = getTree().getRowForPath(treePath) - isSingleLevel();
        TreePath basePath = baseAdapter.getTree().getPathForRow(pathIndex);
        if (basePath == null)
            return -1;

        return baseAdapter.getPivotType(basePath);
    }

    /**
     * Descends the mask from currNode, at each level taking the first child whose masked node is
     * identical to path[pathLevel], and returns the child for the last element, or null once a
     * level has no match. Example: path [root, A, B] from level 1 finds the root's child wrapping
     * A, then its child wrapping B.
     */
    private Object findMaskedNode(TreeColumnModelMask parent, Object currNode, TreeNode path[], int pathLevel) {
        Object maskedNode = null;
        for (int i = 0, c = parent.getChildCount(currNode); i < c; i++) {
            Object currChild = parent.getChild(currNode, i);
            if (parent.getMaskedNode(currChild) == path[pathLevel]) {
                if (pathLevel >= path.length - 1)
                    maskedNode = currChild;
                else
                    maskedNode = findMaskedNode(parent, currChild, path, pathLevel + 1);
                break;
            }
        }

        return maskedNode;
    }
}
