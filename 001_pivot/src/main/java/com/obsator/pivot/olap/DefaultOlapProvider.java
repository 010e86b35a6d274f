/*
 * Turns an OLAP definition (cube, row, column and filter hierarchies, measure) into row and column
 * pivot adapters, and answers each pivot cell with a cached measure value. setOlapDefinition
 * compares the new definition with a private clone of the old one and rebuilds only the axes that
 * changed, with the building flag set. applyDefinition then installs the result, refreshes the
 * models created during the build and fires edge and filter events. getDataValueAt turns the
 * cell's row and column paths into a key of filtered members plus a measure. On a cache miss it
 * runs one query for the whole sibling block, and storeCellSet caches every returned cell.
 * Per-hierarchy models, resolved selections, filters and slicers are shared state. Slicer or
 * filter changes flow through clearSlicingCache and fireFiltersChanged. TreeModelHandler adds or
 * removes subtotal, measure and grand total nodes in the axis trees.
 */
package com.obsator.pivot.olap;

import com.obsator.event.ReorderListener;
import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.PivotConstants;
import com.obsator.pivot.PivotRowAdapter;
import com.obsator.pivot.PivotUtils;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.axis.DefaultAxisSelection;
import com.obsator.pivot.olap.data.AxisOlapSet;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.CustomSelection;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.DefaultOlapTuple;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.data.OlapCellSet;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.data.TupleCursor;
import com.obsator.pivot.olap.data.ValueCursor;
import com.obsator.pivot.olap.logical.IsMemberSelection;
import com.obsator.pivot.olap.member.CurrentMemberSelection;
import com.obsator.pivot.olap.metadata.MemberList;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.metadata.OlapSchema;
import com.obsator.pivot.olap.query.DefaultQuerySelection;
import com.obsator.pivot.olap.query.QuerySelection;
import com.obsator.pivot.olap.set.AbstractSetSelection;
import com.obsator.pivot.olap.set.AllMembersSetSelection;
import com.obsator.pivot.olap.set.CrossSetSelection;
import com.obsator.pivot.olap.set.DescendantsSetSelection;
import com.obsator.pivot.olap.set.EmptySetSelection;
import com.obsator.pivot.olap.set.ExtractSetSelection;
import com.obsator.pivot.olap.set.FilterSetSelection;
import com.obsator.pivot.olap.set.NonEmptyCrossJoinSetSelection;
import com.obsator.pivot.olap.set.NonEmptySetSelection;
import com.obsator.pivot.olap.set.SelfSetSelection;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.pivot.olap.set.SingleSetSelection;
import com.obsator.pivot.olap.set.TupleSetSelection;
import com.obsator.pivot.olap.set.UnionSetSelection;
import com.obsator.pivot.olap.set.VisualTotalsSetSelection;
import com.obsator.pivot.olap.set.WhereSetSelection;
import com.obsator.pivot.olap.tuple.ItemTupleSelection;
import com.obsator.pivot.olap.tuple.SelfTupleSelection;
import com.obsator.pivot.olap.tuple.TupleSelection;
import com.obsator.pivot.olap.tuple.UnionTupleSelection;
import com.obsator.table.group.TreeTableColumnModel;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMap;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DefaultOlapProvider implements OlapProvider {
    /**
     * Set by setDataSource, which also replaces connection with a new one created from it.
     */
    protected DataSource dataSource = null;
    /**
     * The definition object last passed to applyDefinition, kept as given; compiledDefinition
     * holds a clone of it that setOlapDefinition compares against.
     */
    protected OlapDefinition olapDefinition;

    /**
     * Holds the OlapProviderListener registrations that fireEdgesChanged and fireFiltersChanged
     * walk.
     */
    protected EventListenerList listeners = new EventListenerList();

    /**
     * Row and column grand total flags; their setters add or remove the grand total node through
     * updateGrandTotalNode only when the value actually changes.
     */
    protected boolean showRowGrandTotal;
    protected boolean showColumnGrandTotal;
    /**
     * Read by keepsRoot when a masked model is built; changing it refreshes nothing by itself.
     */
    protected boolean showRootMembers;
    /**
     * Per-axis empty cell flags; when false, applyNonEmpty filters that axis's children against
     * the opposite axis, and a change to one axis can force a refresh of the other.
     */
    protected boolean showEmptyRowCells;
    protected boolean showEmptyColumnCells;
    /**
     * Switches subtotal and grand total selections to visual totals and makes getChildMembers
     * resolve through visualTotalsConnection.
     */
    protected boolean useVisualTotals;

    public static final int ASSIGN_TO_NODE = 0;
    public static final int ASSIGN_TO_MEMBER = 1;

    /**
     * The data source connection that every ConnectionWrapper delegates to; it is read on each
     * call, so a later setDataSource takes effect in the wrappers too.
     */
    protected Connection connection;

    /**
     * True while adapters are built or pending models are refreshed; createNodeModel records new
     * node models in pendingAdapters only while it is set.
     */
    private boolean building = false;

    /**
     * Clone of the applied definition; getCompiledOlapDefinition hands out another clone on each
     * call, so this object itself is never returned to callers.
     */
    private OlapDefinition compiledDefinition;

    /**
     * One slicing member per hierarchy, keyed by the OlapHierarchy object itself, unlike the other
     * maps here, which are keyed by hierarchy ID.
     */
    private Map slicingMembersByHierarchy = null; //OlapHierarchy->OlapMember

    private OlapPivotRowAdapter rowAdapter = null;
    private OlapPivotColumnAdapter columnAdapter = null;

    /**
     * Taken from the definition when its measure changes; used whenever a cell or query has no
     * measure of its own.
     */
    private OlapMeasure defaultMeasure = null;

    /**
     * Ordered slicing members feeding slicingTuple; the shown paths keep it null rather than empty
     * when there are no slicers.
     */
    private List slicingMemberList = null;
    /**
     * Rebuilt by rebuildSlicingTuple after every change to slicingMemberList; null means no
     * slicers.
     */
    private TupleSelection slicingTuple = null;

    /**
     * Builds the nested row and column adapters for drilled paths, sharing this provider's models
     * and handler.
     */
    private AdapterFactory adapterFactory;

    /**
     * Passed to every masked model so subtotal, measure and grand total nodes are maintained as
     * nodes are aggregated.
     */
    private TreeModelHandler treeEventHandler;

    /**
     * Level ID to Boolean; a level with no entry shows subtotals.
     */
    private Map subTotalSettings;
    /**
     * Member ID to the list of measures that addMeasureNodes inserts after that member's node.
     */
    private Map subTotalsByMember;
    /**
     * Hierarchy ID to the selection manager holding that hierarchy's filter, sort and top/bottom
     * settings.
     */
    private Map hierarchyFilters;

    /**
     * Hierarchy ID to the OlapTreeModelMap wrapper; reused across rebuilds, so listeners pile up
     * on it until applyDefinition removes them.
     */
    private Map hierarchyModels;
    /**
     * Hierarchy ID to the member table model cached by createHierarchyModel.
     */
    private Map hierarchyTableModels;
    /**
     * SelectionKey to resolved member lists, filled by ConnectionWrapper.execute and read by
     * getChildMembers to skip repeated queries.
     */
    private Map selectionResults;
    /**
     * Node models created while building; applyDefinition enables their filters and refreshes
     * them, and keeps their listeners when pruning.
     */
    private List pendingAdapters;
    /**
     * Hierarchy ID to its grand total member, or to the OlapRootMember placeholder when the lookup
     * failed.
     */
    private Map rootMembersByHierarchy;

    /**
     * While true, all three getShowEmpty getters report true; applyNonEmpty sets it around
     * resolving the opposite axis.
     */
    private boolean forcedEmptyCells = false;

    /**
     * Shared empty result placeholder; it is stored in caches and returned to callers, so nothing
     * may add to it.
     */
    private static final List emptyList = new ArrayList();

    private static final int MODE_FLAT = 0;
    private static final int MODE_PATHS = 1;

    /**
     * Default wrapper: resolves sets through a cell query that includes a measure axis, caching
     * the cells as a side effect.
     */
    private ConnectionWrapper defaultConnection = new ConnectionWrapper();
    /**
     * Used for measure hierarchies: still a cell query, but without the extra measure axis.
     */
    private ConnectionWrapper measureConnection = new ConnectionWrapper(true);
    /**
     * Resolves sets directly on the connection without a cell query; used for visual totals and
     * for resolving filter members.
     */
    private ConnectionWrapper visualTotalsConnection = new ConnectionWrapper(false, false);

    /**
     * When true, every cache read and write holds cacheLock, because ResultCache reuses one lookup
     * key object.
     */
    private boolean synchronizedCache = true;
    private Object cacheLock;

    /**
     * When true, resolveFilter prints each newly created filter key.
     */
    private static boolean debugOutput = false;

    /**
     * Member ID to its resolved IndexedFilter, with noFilter recorded for members without one;
     * cleared by clearSlicingCache.
     */
    private Map filterByMemberId;
    private Map filtersByKey; //FilterKey->IndexedFilter
    /**
     * Gives each new IndexedFilter its index; IndexedFilter equality compares only this index.
     */
    private int filterCounter = 0;
    /**
     * Cell values keyed by filtered member sets and measure ID; its enabled flag also selects how
     * FilterKey.equals compares.
     */
    private ResultCache valueCache;

    /**
     * Orders members by ID string; resolveMembers uses it to sort and to drop duplicate IDs.
     */
    private static final Comparator memberComparator;
    /**
     * Marker stored in filterByMemberId for members without a filter, so resolveFilter is not run
     * again for them; getMemberFilter turns it into null.
     */
    private static final IndexedFilter noFilter = new IndexedFilter();

    /**
     * Slicer members resolved by clearSlicingCache; appended to every cell key and used by
     * storeCellSet to decide which returned slicers belong in a key.
     */
    private List resolvedSlicers;

    /**
     * MODE_FLAT queries single selections per member; MODE_PATHS selects sibling blocks from the paths.
     * The constructor sets MODE_PATHS.
     */
    private int evaluationMode;

    /**
     * Returned by getDataValueAt when the paths carry conflicting measures;
     * fireFiltersChanged(true) points it at the current default measure.
     */
    private MeasureCell errorValue;
    /**
     * Measure list for the measure axis of ConnectionWrapper cell queries, built on first use and
     * cleared when either axis changes.
     */
    private List cachedMembers = null;
    
    static
    {
    	memberComparator = new MemberComparator();
    }

    /**
     * True only inside setInitialQuery, where the build methods seed SelectedMembersTableModel
     * from the initial tuples instead of using the cached hierarchy models.
     */
    private boolean initializing = false;
    private List initialColumnTuples;
    private List initialRowTuples;


    /**
     * Wraps the cube in a fresh definition with no hierarchies assigned.
     */
    public DefaultOlapProvider(DataSource dataSource, OlapCube olapCube) {
        this(dataSource, new OlapDefinition(olapCube));
    }

    /**
     * Maps and caches are created before any setter runs, because setShowEmptyCells and
     * setOlapDefinition read them. A failure in setOlapDefinition is printed, not thrown, and
     * leaves the adapters null.
     */
    public DefaultOlapProvider(DataSource dataSource, OlapDefinition olapDefinition) {
        EvaluationVersion.startEvaluation();
        this.valueCache = new ResultCache();
        this.filterByMemberId = new HashMap();
        this.filtersByKey = new HashMap();
        this.cacheLock = new Object();
        this.slicingMembersByHierarchy = new HashMap();
        this.subTotalsByMember = new HashMap();
        this.rowAdapter = null;
        this.columnAdapter = null;
        this.slicingMemberList = null;
        this.defaultMeasure = null;

        // compiledDefinition is still null here, so the empty cell setters only store their flags
        // and fire no structure events.
        this.setShowRootMembers(false);
        this.setShowEmptyCells(true);
        this.evaluationMode = MODE_PATHS;
        // getDefaultMeasure is still null at this point; the first applyDefinition reports a
        // measure change, and fireFiltersChanged then sets the real measure on errorValue.
        this.errorValue = new MeasureCell(this.getDefaultMeasure());
        this.adapterFactory = new AdapterFactory();
        this.treeEventHandler = new TreeModelHandler();
        this.hierarchyFilters = new HashMap();
        this.subTotalSettings = new HashMap();
        this.hierarchyModels = new HashMap();
        this.hierarchyTableModels = new HashMap();
        this.selectionResults = new HashMap();
        this.pendingAdapters = new ArrayList();
        this.rootMembersByHierarchy = new HashMap();
        // Creates the connection used on the next line. this.olapDefinition is still null, so
        // setDataSource does not set the cube itself.
        this.setDataSource(dataSource);
        this.connection.setCube(olapDefinition.getCube());
        try {
            // With no compiled definition yet, setOlapDefinition treats every part as changed and
            // builds both axes, the slicers and the measure.
            this.setOlapDefinition(olapDefinition);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addOlapProviderListener(OlapProviderListener l) {
        this.listeners.add(OlapProviderListener.class, l);
    }

    /**
     * Installs what setOlapDefinition built: clones the definition, swaps in adapters, slicers and
     * measure, then refreshes the pending models under the building flag. It then strips stale
     * listeners and fires structure, edge and filter events. Every hierarchy on the new row and
     * column axes needs an entry in hierarchyModels, which the adapter builders create.
     */
    private void applyDefinition(OlapDefinition newDefinition, OlapPivotColumnAdapter columns, OlapPivotRowAdapter rows, List slicers, OlapMeasure measure, boolean rowHierarchyChanged, boolean columnHierarchyChanged, boolean measureChanged, boolean filterChanged, OlapDefinition oldDefinition) throws DataSourceException {

        try {
            // Cloning comes first, so a failed clone leaves the current definition, adapters and
            // slicers untouched.
            this.compiledDefinition = this.cloneDefinition(newDefinition);
        } catch (Exception cloneErr) {
            throw new DataSourceException("Olap Definition cannot be cloned.", cloneErr);
        }

        this.olapDefinition = newDefinition;

        this.columnAdapter = columns;
        this.rowAdapter = rows;
        this.slicingMemberList = slicers;
        this.defaultMeasure = measure;

        // The slicing tuple must match the new slicer list before any model refresh, since child
        // selections read getSlicingMembers.
        this.rebuildSlicingTuple();

        // Filters are enabled on every pending model before any is refreshed, so each refresh
        // already runs filtered.
        for (int i = 0; i < this.pendingAdapters.size(); i++) {
            OlapTreeTableMapModel ada = (OlapTreeTableMapModel) this.pendingAdapters.get(i);
            if (ada.isFiltered() == false) {
                ada.enableFilter();
            }
        }
        try {
            // The loop re-reads size(), so node models created during a refresh are added to
            // pendingAdapters and refreshed in the same pass.
            this.building = true;
            for (int i = 0; i < this.pendingAdapters.size(); i++) {
                OlapTreeTableMapModel mdl = (OlapTreeTableMapModel) this.pendingAdapters.get(i);
                mdl.refresh();
            }
        } finally {
            this.building = false;
        }

        // Listeners come off hierarchy models that changed axis type, or whose axis list changed
        // (ROW_TYPE with a row change, COLUMN_TYPE with a column change). Models built for the new
        // definition keep theirs.
        if (oldDefinition != null && (columnHierarchyChanged || rowHierarchyChanged)) {
            Iterator iterator = this.hierarchyModels.values().iterator();
            while (iterator.hasNext()) {
                OlapTreeModelMap maskedModel = (OlapTreeModelMap) iterator.next();
                OlapHierarchy hie = maskedModel.getOlapHierarchy();
                int oldType = oldDefinition.getHierarchyType(hie);
                int newType = newDefinition.getHierarchyType(hie);

                if (!(oldType != newType || (newType == OlapDefinition.ROW_TYPE && rowHierarchyChanged) || (newType == OlapDefinition.COLUMN_TYPE && columnHierarchyChanged))) {
                    continue;
                }
                // Example: when only the columns changed, a hierarchy that stays on the rows keeps
                // its listeners, while each column hierarchy's wrapper loses every reorder and
                // tree listener except those of pending models.
                removeListenersExcept(maskedModel, this.pendingAdapters);
            }
            // Cleared only when an axis changed; otherwise the list keeps this build's models
            // until setOlapDefinition clears it.
            this.pendingAdapters.clear();
        }

        // Visible measures may have moved between axes, so the measure list for ConnectionWrapper
        // queries is rebuilt on its next use.
        if (columnHierarchyChanged || rowHierarchyChanged) {
            this.cachedMembers = null;
            // Both axes are refreshed for a change on either one, since non-empty filtering of one
            // axis reads the other; when both changed, each wrapper fires twice.
            if (rowHierarchyChanged) {
                List rowHierarchies = this.getCompiledOlapDefinition().getRowHierarchies();
                for (int i = 0; i < rowHierarchies.size(); i++) {
                    OlapHierarchy rowHierarchy = (OlapHierarchy) rowHierarchies.get(i);
                    OlapTreeModelMap maskedModel = (OlapTreeModelMap) this.hierarchyModels.get(rowHierarchy.getID());
                    maskedModel.fireTreeTableStructureChanged();
                }
                List columnHierarchies = this.getCompiledOlapDefinition().getColumnHierarchies();
                for (int i = 0; i < columnHierarchies.size(); i++) {
                    OlapHierarchy columnHierarchy = (OlapHierarchy) columnHierarchies.get(i);
                    OlapTreeModelMap maskedModel = (OlapTreeModelMap) this.hierarchyModels.get(columnHierarchy.getID());
                    maskedModel.fireTreeTableStructureChanged();
                }
            }

            if (columnHierarchyChanged) {
                List columnHierarchies = this.getCompiledOlapDefinition().getColumnHierarchies();
                for (int i = 0; i < columnHierarchies.size(); i++) {
                    OlapHierarchy columnHierarchy = (OlapHierarchy) columnHierarchies.get(i);
                    OlapTreeModelMap maskedModel = (OlapTreeModelMap) this.hierarchyModels.get(columnHierarchy.getID());
                    maskedModel.fireTreeTableStructureChanged();
                }
                List rowHierarchies = this.getCompiledOlapDefinition().getRowHierarchies();
                for (int i = 0; i < rowHierarchies.size(); i++) {
                    OlapHierarchy rowHierarchy = (OlapHierarchy) rowHierarchies.get(i);
                    OlapTreeModelMap maskedModel = (OlapTreeModelMap) this.hierarchyModels.get(rowHierarchy.getID());
                    maskedModel.fireTreeTableStructureChanged();
                }
            }
            this.fireEdgesChanged();
        } else if (measureChanged) {
            Iterator iterator = this.hierarchyModels.values().iterator();
            while (iterator.hasNext()) {
                OlapTreeModelMap maskedModel = (OlapTreeModelMap) iterator.next();
                maskedModel.fireTreeTableStructureChanged();
            }

        }

        // fireFiltersChanged also points errorValue at the new measure and re-resolves slicers
        // before notifying listeners.
        if (filterChanged || measureChanged) {
            this.fireFiltersChanged();
        }

    }

    /**
     * Public form of setSlicingMember that also clears caches, refreshes every hierarchy model and
     * notifies listeners.
     */
    public void assignSlicingMember(OlapMember slicingMember) {

        this.setSlicingMember(slicingMember, true);
    }

    /**
     * Choosing a hierarchy's default member removes its slicer instead. The map is keyed by the
     * hierarchy object, while the list is matched by hierarchy ID, so a slicer for a hierarchy
     * already in the list replaces that entry in place. Re-assigning the same member ID is a
     * no-op, and null throws.
     */
    private void setSlicingMember(OlapMember slicingMember, boolean fireEvents) {
        if (slicingMember == null) {
            throw new NullPointerException("slicingMember cannot be null.");
        }
        OlapHierarchy key = slicingMember.getLevel().getHierarchy();
        if (slicingMember.getLevel().getHierarchy().getDefaultMember().getID().equals(slicingMember.getID())) {
            slicingMember = null;
        }
        if (slicingMember == null) {
            this.removeSlicingMember(key);
            return;
        }
        // put returns the previous slicer; an equal ID means nothing changed, so no rebuild or
        // events follow.
        OlapMember slicer = (OlapMember) this.slicingMembersByHierarchy.put(key, slicingMember);
        if (slicer != null && slicer.getID().equals(slicingMember.getID())) {
            return;
        }
        // Replacing in place keeps each hierarchy's position in the slicing tuple; a new hierarchy
        // is appended at the end.
        if (this.slicingMemberList != null) {
            boolean added = false;
            for (int i = 0; i < this.slicingMemberList.size(); i++){
                OlapMember oldCheck = (OlapMember) this.slicingMemberList.get(i);
                if (oldCheck.getLevel().getHierarchy().getID().equals(slicingMember.getLevel().getHierarchy().getID())) {
                    this.slicingMemberList.set(i, slicingMember);
                    added = true;
                    break;
                }
            }
            if (added == false) {
                this.slicingMemberList.add(slicingMember);
            }
        } else {
            List slicers = new ArrayList();
            slicers.add(slicingMember);
            this.slicingMemberList = slicers;
        }

        // With fireEvents false, as in setInitialQuery, only the tuple is rebuilt; the following
        // setOlapDefinition does the refresh.
        this.rebuildSlicingTuple();

        if (fireEvents) {
            this.clearSlicingCache();

            Iterator entries = this.hierarchyModels.values().iterator();
            while (entries.hasNext()) {
                OlapTreeModelMap model = (OlapTreeModelMap) entries.next();
                model.fireTreeTableStructureChanged();
            }

            this.fireFiltersChanged();
        }

    }

    /**
     * Keeps getSlicingMembers in step with slicingMemberList; a null list gives a null tuple
     * rather than an empty one.
     */
    private void rebuildSlicingTuple() {
        if (this.slicingMemberList == null) {
            this.slicingTuple = null;
        } else {
            DefaultOlapTuple t = new DefaultOlapTuple();
            t.addMembers(this.slicingMemberList);
            this.slicingTuple = new SelfTupleSelection(t);
        }
    }

    /**
     * Acts only on the root of a mask model whose path is drilled. It walks up from the masked
     * node and, for each ancestor member below the two topmost levels, adds or removes a SUBTOTAL
     * child of the root according to that member's level setting.
     */
    private void updateSubTotals(AdapterNode adapter, Object parent, boolean fireEvents) {
        OlapMaskTreeModel source = adapter.getMaskModel();

        Object[] path = source.getPathToRoot((TreeNode) parent);
        if (hasDrill(source, new TreePath(path)) == false) {
            return;
        }

        if (parent != source.getRoot()) {
            return;
        }

        // Level positions come from the hierarchy's level list, so a smaller index is a level
        // nearer the top.
        OlapTableModel model = source.getOlapModel();
        // walk up from the masked node, stopping below the two topmost levels
        for (TreeNode childObject = (TreeNode) source.getMaskedNode(parent); childObject != null
                && childObject.getParent() != null && childObject.getParent().getParent() != null;
                childObject = childObject.getParent()) {
            OlapMember member = model.getOlapMember(childObject);
            if (this.getShowSubTotal(member)) {
                int j = source.getChildCount(parent);
                boolean insertSubTotal = true;
                // Example: root children [a, b, Sub(Year)] while adding a Quarter subtotal. Year
                // has level index 1 and Quarter 2, so insertPos becomes the index of Sub(Year),
                // giving [a, b, Sub(Quarter), Sub(Year)]: deeper subtotals go before shallower
                // ones.
                int insertPos = source.getChildCount(parent);
                while (j-- > 0) {
                    Object childNode2 = source.getChild(parent, j);
                    OlapMember m2 = source.getOlapMember(childNode2);
                    if (source.getOlapType(childNode2) != PivotConstants.SUBTOTAL_TYPE) {
                        continue;
                    }

                    if (m2.getID().equals(member.getID())) {
                        insertSubTotal = false;
                        break;
                    }

                    int level2 = m2.getLevel().getHierarchy().getLevels().indexOf(m2.getLevel());
                    int level1 = member.getLevel().getHierarchy().getLevels().indexOf(member.getLevel());

                    if (level2 < level1) {
                        insertPos = j;
                    }
                }
                if (insertSubTotal) {

                    // For map models the edge is attached to the ancestor node carrying this
                    // member, so the subtotal refers to that member's node and not to the deeper
                    // masked node.
                    OlapTableModel modelMap = (OlapTableModel) source.getTreeTableModel();
                    Object modelParent = source.getMaskedNode(parent);
                    if (modelMap instanceof TreeTableModelMap) {
                        for (TreeNode mapParent = (TreeNode) modelParent; mapParent != null; mapParent = mapParent.getParent()) {
                            OlapMember checkMember = modelMap.getOlapMember(mapParent);
                            if (checkMember.getID().equals(member.getID())) {
                                modelParent = mapParent;
                                break;
                            }
                        }
                    }
                    MemberEdge subTotalEdge = new MemberEdge(member, null, 1, modelParent);
                    // Events follow the caller's flag for this insert only and are always switched
                    // back on afterwards, so later model edits still notify.
                    source.setEventsEnabled(fireEvents);
                    source.addEdgeNode(subTotalEdge, (MutableTreeNode) parent, insertPos);
                    source.setEventsEnabled(true);
                }
            } else {
                for (int j = source.getChildCount(parent); j-- > 0;) {
                    Object childNode = source.getChild(parent, j);
                    OlapMember m2 = source.getOlapMember(childNode);

                    if (source.getOlapType(childNode) == PivotConstants.SUBTOTAL_TYPE && m2.getID().equals(member.getID())) {
                        source.setEventsEnabled(fireEvents);
                        source.removeNodeFromParent((MutableTreeNode) childNode);
                        source.setEventsEnabled(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * For each plain, non-measure child that has measures registered through setMeasuresFor,
     * inserts one measure node per measure directly after that child. Children are walked from
     * last to first, so insertions never shift the indices still to be visited.
     */
    private void addMeasureNodes(AdapterNode adapter, Object parent, boolean fireEvents) {
        OlapMaskTreeModel model = adapter.getMaskModel();
        for (int ii = model.getChildCount(parent); ii-- > 0;) {
            Object childNode = model.getChild(parent, ii);
            int type = model.getOlapType(childNode);

            if (type != PivotConstants.GRAND_TOTAL_TYPE &&
                    type != PivotConstants.SUBTOTAL_TYPE) {
                OlapMember member = model.getOlapMember(childNode);

                if (member.getLevel().getHierarchy().getDimension().isMeasureDimension()) {
                    continue;
                }

                List measures = this.getMeasuresFor(member);
                if (measures != null && measures.size() > 0) {
                    // Measures are inserted last first at the same position: for [m1, m2] after
                    // child c, m2 is inserted, then m1 before it, giving [c, m1, m2].
                    for (int i = measures.size(); i-- > 0;) {
                        OlapTableModel sourceModel = (OlapTableModel) model.getTreeTableModel();
                        Object sourceParent = model.getMaskedNode(childNode);
                        if (sourceModel instanceof TreeTableModelMap) {
                            for (TreeNode mapParent = (TreeNode) sourceParent; mapParent != null; mapParent = mapParent.getParent()) {
                                OlapMember checkMember = sourceModel.getOlapMember(mapParent);
                                if (checkMember.getID().equals(member.getID())) {
                                    sourceParent = mapParent;
                                    break;
                                }
                            }
                        }

                        MemberEdge measureNode = new MemberEdge(member, (OlapMeasure) measures.get(i), 1, sourceParent);
                        model.setEventsEnabled(fireEvents);
                        // Every measure edge uses the child's own member, with the node whose
                        // member matches it found by climbing a map model, as its source.
                        model.addEdgeNode(measureNode, (MutableTreeNode) parent, ii + 1);
                        model.setEventsEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Adds a subtotal node directly after each plain child whose level shows subtotals and removes
     * subtotal nodes whose level no longer does. Children are walked backwards so additions and
     * removals do not disturb the indices still to be visited.
     */
    private void updateChildSubTotals(AdapterNode adapter, Object parent, boolean fireEvents) {

        // Adapters with depth 0 and independent ones are left as they are.
        if (adapter.getAdapterDepth() == 0 || adapter.isIndependent()) {
            return;
        }
        OlapMaskTreeModel model = adapter.getMaskModel();
        for (int ii = model.getChildCount(parent); ii-- > 0;) {
            Object childNode = model.getChild(parent, ii);
            int type = model.getOlapType(childNode);

            if (type == PivotConstants.GRAND_TOTAL_TYPE) {
                continue;
            }
            OlapMember member = model.getOlapMember(childNode);

            if (member.getLevel().getHierarchy().getDimension().isMeasureDimension()) {
                continue;
            }

            // Subtotal nodes whose level still shows subtotals are kept, and grand totals were
            // skipped above, so only plain nodes get a new subtotal here.
            if (this.getShowSubTotal(member)) {
                if (type == PivotConstants.SUBTOTAL_TYPE) {
                    continue;
                }

                OlapTableModel sourceModel = (OlapTableModel) model.getTreeTableModel();
                Object sourceParent = model.getMaskedNode(childNode);
                if (sourceModel instanceof TreeTableModelMap) {
                    for (TreeNode mapParent = (TreeNode) sourceParent; mapParent != null; mapParent = mapParent.getParent()) {
                        OlapMember checkMember = sourceModel.getOlapMember(mapParent);
                        if (checkMember.getID().equals(member.getID())) {
                            sourceParent = mapParent;
                            break;
                        }
                    }
                }
                MemberEdge subTotalEdge = new MemberEdge(member, null, 1, sourceParent);
                model.setEventsEnabled(fireEvents);
                model.addEdgeNode(subTotalEdge, (MutableTreeNode) parent, ii + 1);
                model.setEventsEnabled(true);
            } else if (type == PivotConstants.SUBTOTAL_TYPE) {
                model.setEventsEnabled(fireEvents);
                model.removeNodeFromParent((MutableTreeNode) childNode);
                model.setEventsEnabled(true);
            }
        }
    }

    /**
     * Adds or removes the grand total node at the root of an axis's top adapter, according to the
     * row or column grand total flag. Independent adapters, measure hierarchies and hierarchies
     * without an All level are skipped. With force set, the adapter does not have to be the
     * provider's current row or column adapter.
     */
    private void updateGrandTotalNode(AdapterNode adapter, Object parent, boolean fireEvents, boolean force) {

        if (adapter.isIndependent()) {
            return;
        }
        // Here an adapted adapter is matched against rowAdapter and any other against
        // columnAdapter; isAdapted also picks which grand total flag applies further down.
        if ((force == false && (adapter.isAdapted() ? adapter != this.rowAdapter : adapter != this.columnAdapter)) ||
                parent != adapter.getMaskModel().getRoot()) {
            return;
        }


        OlapMaskTreeModel model = adapter.getMaskModel();
        OlapHierarchy hie = model.getOlapHierarchy();
        if (hie.getDimension().isMeasureDimension()) {
            return;
        }

        // getGrandTotalMember returns null when only a placeholder root member could be found, and
        // then nothing is changed.
        if (hie.hasAll()) {
            OlapMember grandTotalMember = this.getGrandTotalMember(hie);
            if (grandTotalMember == null) {
                return;
            }

            // The node goes through addEdgeNode without a position; the removal branch below
            // expects it to end up as the last child.
            if (adapter.isAdapted() && this.showRowGrandTotal || (adapter.isAdapted() == false && this.showColumnGrandTotal)) {

                TreeTableModel sourceModel = model.getTreeTableModel();
                Object sourceParent = sourceModel.getRoot();
                if (sourceModel instanceof TreeTableModelMap) {
                    // In a map model the grand total node's source is the inner root's child
                    // carrying the grand total member, or the inner root itself when none matches.
                    sourceParent = ((TreeTableModelMap) sourceModel).getTreeTableModel().getRoot();

                    OlapTableModel oModel = (OlapTableModel) sourceModel;
                    int count = ((TreeTableModelMap) sourceModel).getChildCount(sourceParent);
                    for (int ii = 0; ii < count; ii++) {
                        Object childNode = ((TreeTableModelMap) sourceModel).getChild(sourceParent, ii);
                        OlapMember member = oModel.getOlapMember(childNode);
                        if (member.getID().equals(grandTotalMember.getID())) {
                            sourceParent = childNode;
                            break;
                        }

                    }

                }


                MemberEdge measureNode = new MemberEdge(grandTotalMember, null, 2, sourceParent);
                model.setEventsEnabled(fireEvents);
                model.addEdgeNode(measureNode);
                model.setEventsEnabled(true);

            } else {

                int chc = model.getChildCount(parent);
                if (chc > 0) {
                    // the grand total node is always the last child
                    Object childNode = model.getChild(parent, chc - 1);
                    OlapMember member = model.getOlapMember(childNode);
                    int type = model.getOlapType(childNode);

                    if (type == PivotConstants.GRAND_TOTAL_TYPE && member.getID().equals(grandTotalMember.getID())) {
                        model.setEventsEnabled(fireEvents);
                        model.removeNodeFromParent((MutableTreeNode) childNode);
                        model.setEventsEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * True when any entry of either array is null; a null array counts as having no null entries.
     */
    private boolean containsNullPath(TreePath[] added, TreePath[] removed) {
        boolean result = false;
        if (added != null) {
            for (int i = 0; i < added.length; i++) {
                if (added[i] == null) {
                    result = true;
                    break;
                }
            }
        }
        if (result == false && removed != null) {
            for (int ii = 0; ii < removed.length; ii++) {
                if (removed[ii] == null) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Only reorder and tree model listeners are removed; any other listener type stays, and so
     * does any listener that is itself one of the given exception models.
     */
    private void removeListenersExcept(OlapTreeModelMap model, List exceptions) {
        EventListenerList listeners = model.getListenerList();
        Object[] list = listeners.getListenerList();
        // listener pairs are stored as (class, listener), walked from last to first
        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (exceptions.contains(list[i + 1])) {
                continue;
            }
            if (list[i] == ReorderListener.class) {
                listeners.remove(ReorderListener.class, (ReorderListener) list[i + 1]);
            } else if (list[i] == TreeModelListener.class) {
                listeners.remove(TreeModelListener.class, (TreeModelListener) list[i + 1]);
            }
        }
    }

    /**
     * Drops cached cell values only; filtersByKey and selectionResults are kept. The following
     * event also clears filterByMemberId and re-resolves slicers.
     */
    public void clearCache() {
        if (this.valueCache != null) {
            this.valueCache.clearEntries();
        }
        this.fireFiltersChanged();
    }

    /**
     * Wraps each hierarchy model in the shared per-hierarchy OlapTreeModelMap, creating it on
     * first use, then replaces the first one with a masked model, since only the outermost column
     * hierarchy is masked here. Each model then gets a column model map. With no column
     * hierarchies the result is null, so columnAdapter may be null.
     */
    private OlapPivotColumnAdapter createColumnAdapter(OlapTableModel[] models) throws DataSourceException {
        OlapTableModel[] modelObjects = new OlapTableModel[models.length];
        for (int i = 0; i < models.length; i++) {
            OlapHierarchy hie = models[i].getOlapHierarchy();
            OlapTreeModelMap model = (OlapTreeModelMap) this.hierarchyModels.get(hie.getID());
            if (model == null) {
                model = new OlapTreeModelMap(models[i]);
                this.hierarchyModels.put(hie.getID(), model);
            }
            modelObjects[i] = model;

        }
        // No hierarchies on this axis: the caller stores null as the adapter.
        if (modelObjects.length == 0) {
            return null;
        }
        // The top model is masked with rowAxis false and no parent, so its child selections carry
        // no parent tuple.
        OlapMaskTreeModel nodeModel = this.createMaskedModel(modelObjects[0], null, null, false, false, -1);

        modelObjects[0] = nodeModel;

        TreeTableColumnModel[] columnModels = new TreeTableColumnModel[modelObjects.length];
        for (int i = 0; i < modelObjects.length; i++) {
            columnModels[i] = new OlapColumnModelMap(modelObjects[i]);
        }
        OlapPivotColumnAdapter adapterModel = new OlapPivotColumnAdapter(columnModels, this.adapterFactory);
        nodeModel.setSettings(adapterModel);

        return adapterModel;
    }

    /**
     * During setInitialQuery each column hierarchy gets a SelectedMembersTableModel seeded with
     * the distinct members found at its position in the initial tuples; otherwise it gets the
     * cached member model. setInitialQuery sets the column hierarchies from the first tuple's
     * members, so positions line up.
     */
    private OlapPivotColumnAdapter buildColumnAdapter(OlapDefinition def) throws DataSourceException {
        List hierarchies = def.getColumnHierarchies();
        OlapTableModel[] models = new OlapTableModel[hierarchies.size()];

        List initialMembers = new ArrayList();

        // Per position i, extractMembers collects the members of the initial tuples at that
        // position into one list.
        if (this.initializing && this.initialColumnTuples != null) {
            DefaultOlapSet set = new DefaultOlapSet();
            set.addTuples(this.initialColumnTuples);
            for (int i = 0; i < set.getDimensionality(); i++) {
                initialMembers.add(OlapUtils.extractMembers(set, i, true));
            }
        }

        for (int i = 0; i < hierarchies.size(); i++) {
            OlapHierarchy hierarchy = (OlapHierarchy) hierarchies.get(i);
            OlapTableModel model = null;
            if (this.initializing) {
                ConnectionWrapper connectionWrapper = this.defaultConnection;
                if (hierarchy.getDimension().isMeasureDimension()) {
                    connectionWrapper = this.measureConnection;
                }
                // The measure hierarchy is read through measureConnection, which leaves out the
                // extra measure axis.
                List initialList = (List) initialMembers.get(i);
                model = new SelectedMembersTableModel(hierarchy, connectionWrapper, initialList);
            } else {
                model = this.createHierarchyModel(hierarchy);
            }
            models[i] = model;
        }

        return this.createColumnAdapter(models);
    }

    /**
     * Definitions are always copied through clone, so compiledDefinition and the objects returned
     * to callers never share identity.
     */
    private OlapDefinition cloneDefinition(OlapDefinition olapDefinition) throws Exception {
        return (OlapDefinition) olapDefinition.clone();
    }

    /**
     * Resolves the filter that applies below a member: the provider's excluded selection for the
     * node, restricted by the slicers. It is interned in filtersByKey so equal filters share one
     * IndexedFilter and thus one index in cache keys. Returns noFilter when there is no excluded
     * selection, or when that selection is a SingleSetSelection whose operators value is 2.
     */
    private IndexedFilter resolveFilter(OlapSelectionProvider resultProvider, Object selectionKey, OlapMember topMember) {
        IndexedFilter result = noFilter;

        SetSelection filter = resultProvider.getExcludedSelection(selectionKey);

        boolean useFilter = filter != null;
        if (useFilter && filter instanceof SingleSetSelection &&
                ((SingleSetSelection) filter).getOperators() == 2) {
            useFilter = false;
        }

        TupleSelection slicingMembers = this.getSlicingMembers();
        // With slicers, the filter is wrapped in a WhereSetSelection, so the same exclusion under
        // different slicers gives different keys.
        if (useFilter && slicingMembers != null && filter != null) {
            filter = new WhereSetSelection(filter, slicingMembers);
        }

        if (useFilter) {
            FilterKey filterKey = new FilterKey(topMember, filter);
            // FilterKey.equals reads this flag: while enabled, keys compare by selection; the flag
            // is restored to true after the member lookup below.
            this.valueCache.enabled = true;
            IndexedFilter savedFilter = (IndexedFilter) this.filtersByKey.get(filterKey);
            if (savedFilter == null) {
                filterKey.members = this.resolveMembers(filter,
                        topMember.getLevel().getHierarchy());
                // look the key up once more, comparing by resolved members
                try {
                    this.valueCache.enabled = false;
                    this.filtersByKey.get(filterKey);
                } finally {
                    this.valueCache.enabled = true;
                }

                // The new filter takes the next counter value, and IndexedFilter equality uses
                // only that index.
                savedFilter = new IndexedFilter(filterKey, this.filterCounter++);
                if (debugOutput) {
                    System.out.println("created new filter key:" + (this.filterCounter - 1) + "," +
                            topMember + ":" + filterKey.members);
                }
                this.filtersByKey.put(filterKey, savedFilter);
            }
            result = savedFilter;
        }

        return result;
    }

    /**
     * Builds the node model, its drillable wrapper and the outer masked model that carries
     * treeEventHandler, so subtotal and grand total nodes are maintained as the view is
     * aggregated.
     */
    private OlapMaskTreeModel createMaskedModel(OlapTableModel model, OlapTreeTableMapModel parentModel, Object parentNode, boolean rowAxis, boolean independent, int olapType) {
        DrillableOlapTreeModel subTreeModel = this.createNodeModel(model, parentModel, parentNode, rowAxis, independent, olapType);
        subTreeModel.setShowChildren(true);
        if (!this.keepsRoot(model)) {
            subTreeModel.setRoot(model.getChild(model.getRoot(), 0));
            subTreeModel.setRootSkipped(true);
            // The skipped root's child is the top view root, so it does not count as a drill.
            subTreeModel.setDrillDeep(true);
        }
        return new OlapMaskTreeModel(subTreeModel, this.treeEventHandler, null);
    }

    /**
     * Measure hierarchies read members through measureConnection and all others through
     * defaultConnection.
     */
    private OlapTableModel createMemberModel(OlapHierarchy hierarchy) {
        ConnectionWrapper connectionWrapper = hierarchy.getDimension().isMeasureDimension() ? this.measureConnection : this.defaultConnection;
        DefaultOlapTableModel model = new HierarchyTableModel(hierarchy, connectionWrapper);
        // A hierarchy without members fails at once with a NullPointerException naming it, instead
        // of leaving an empty axis.
        if (model.getChildCount(model.getRoot()) == 0) {
            throw new NullPointerException("hierarchy " + hierarchy.getName() + " has no members!");
        }
        return model;
    }

    /**
     * The node model is recorded in pendingAdapters only while building, so applyDefinition
     * refreshes just the models of the current build.
     */
    private DrillableOlapTreeModel createNodeModel(OlapTableModel model, OlapTreeTableMapModel parentModel, Object parentNode, boolean rowAxis, boolean independent, int olapType) {
        OlapTreeTableMapModel nodeModel = new OlapTreeTableMapModel(model, this, parentModel, parentNode, rowAxis, independent, olapType);
        DrillableOlapTreeModel subTreeModel = new DrillableOlapTreeModel(nodeModel);
        // Models created outside a build, such as nested adapters made later, are not added to the
        // pending list.
        if (this.building) {
            this.pendingAdapters.add(nodeModel);
        }
        return subTreeModel;
    }

    /**
     * Like createColumnAdapter but for rows: masked models are built with rowAxis true, and the
     * models are passed directly with no column model maps. An empty axis gives a null adapter.
     */
    private OlapPivotRowAdapter createRowAdapter(OlapTableModel[] models) throws DataSourceException {
        OlapTableModel[] modelObjects = new OlapTableModel[models.length];
        for (int i = 0; i < models.length; i++) {
            OlapHierarchy hie = models[i].getOlapHierarchy();
            OlapTreeModelMap model = (OlapTreeModelMap) this.hierarchyModels.get(hie.getID());
            if (model == null) {
                model = new OlapTreeModelMap(models[i]);
                this.hierarchyModels.put(hie.getID(), model);
            }
            modelObjects[i] = model;
        }
        if (modelObjects.length == 0) {
            return null;
        }
        OlapMaskTreeModel nodeModel = this.createMaskedModel(modelObjects[0], null, null, true, false, -1);
        modelObjects[0] = nodeModel;
        OlapPivotRowAdapter adapterModel = new OlapPivotRowAdapter(modelObjects, this.adapterFactory);
        nodeModel.setSettings(adapterModel);
        return adapterModel;
    }

    /**
     * Mirrors buildColumnAdapter for row hierarchies, using the initial row tuples during
     * setInitialQuery.
     */
    private OlapPivotRowAdapter buildRowAdapter(OlapDefinition def) throws DataSourceException {
        List hierarchies = def.getRowHierarchies();
        OlapTableModel[] models = new OlapTableModel[hierarchies.size()];

        List initialMembers = new ArrayList();

        if (this.initializing && this.initialRowTuples != null) {
            DefaultOlapSet set = new DefaultOlapSet();
            set.addTuples(this.initialRowTuples);
            for (int i = 0; i < set.getDimensionality(); i++) {
                initialMembers.add(OlapUtils.extractMembers(set, i, true));
            }
        }

        for (int i = 0; i < hierarchies.size(); i++) {
            OlapHierarchy hierarchy = (OlapHierarchy) hierarchies.get(i);
            OlapTableModel model = null;
            if (this.initializing) {
                ConnectionWrapper connectionWrapper = this.defaultConnection;
                if (hierarchy.getDimension().isMeasureDimension()) {
                    connectionWrapper = this.measureConnection;
                }
                List initialList = (List) initialMembers.get(i);
                model = new SelectedMembersTableModel(hierarchy, connectionWrapper, initialList);
            } else {
                model = this.createHierarchyModel(hierarchy);
            }
            models[i] = model;
        }

        return this.createRowAdapter(models);
    }

    /**
     * Collects the stored slicers of the definition's non-measure filter hierarchies in filter
     * hierarchy order; null when there are none, which makes slicingTuple null.
     */
    private List collectSlicingMembers(OlapDefinition def) throws Exception {
        List slicers = new ArrayList();
        List filterHierarchies = def.getFilterHierarchies();
        for (int i = 0; i < filterHierarchies.size(); i++) {
            OlapHierarchy hierarchy = (OlapHierarchy) filterHierarchies.get(i);
            if (!hierarchy.getDimension().isMeasureDimension()) {
                OlapMember member = (OlapMember) this.slicingMembersByHierarchy.get(hierarchy);
                if (member != null) {
                    slicers.add(member);
                }
            }
        }
        return slicers.size() > 0 ? slicers : null;
    }

    /**
     * Unwraps mask and map models down to a DrillableOlapModel, translating the node through each
     * mask on the way. Drilling down drills to the node itself; drilling up drills to the node's
     * grandparent and is ignored unless the path is currently drilled.
     */
    public void drill(OlapTableModel model, TreePath path, boolean drillUp) {
        if (drillUp && !this.hasDrill(model, path)) {
            return;
        }
        DrillableOlapModel drillableModel = null;
        OlapTableModel currentModel = model;
        Object node = path.getLastPathComponent();
        // Unwrapping stops at the first drillable model or at a model that is neither a mask nor a
        // map; in that last case nothing is drilled.
        while (true) {
            if (currentModel instanceof DrillableOlapModel) {
                drillableModel = (DrillableOlapModel) currentModel;
                break;
            }
            if (currentModel instanceof OlapMaskTreeModel) {
                OlapMaskTreeModel maskModel = (OlapMaskTreeModel) currentModel;
                node = maskModel.getMaskedNode(node);
                currentModel = (OlapTableModel) maskModel.getTreeTableModel();
                continue;
            }
            if (!(currentModel instanceof TreeTableModelMap)) {
                break;
            }
            currentModel = (OlapTableModel) ((TreeTableModelMap) currentModel).getTreeTableModel();
        }
        if (drillableModel == null) {
            return;
        }
        boolean drilled = false;
        // Drill up goes two levels up: for a node two levels below the tree root, its parent's
        // parent is that root, which becomes the drill target.
        if (drillUp) {
            TreeNode parent = ((TreeNode) node).getParent();
            if (parent != null) {
                TreeNode grandParent = parent.getParent();
                if (grandParent != null) {
                    drillableModel.drillTo(grandParent);
                    drilled = true;
                }
            }
        } else {
            drillableModel.drillTo(node);
            drilled = true;
        }
        if (drilled == false) {
            return;
        }
    }

    /**
     * Removes the first member of a measure dimension from the list and returns it, so the
     * remaining list holds only the key members; null when there is none.
     */
    private OlapMeasure extractMeasure(List members) {
        for (int i = 0; i < members.size(); i++) {
            OlapMember member = (OlapMember) members.get(i);
            if (member.getLevel().getHierarchy().getDimension().isMeasureDimension()) {
                OlapMeasure measure = (OlapMeasure) member;
                members.remove(i);
                return measure;
            }
        }
        return null;
    }

    /**
     * Builds a FilteredMember for each non-measure node of the row paths, then of the column
     * paths. It also collects the one measure those nodes name, either directly or through
     * getOlapMeasure. The returned measure is the default when none is named, and null when two
     * different measure objects appear; the members list receives the key members.
     */
    private OlapMeasure collectCellMembers(TreePath[] rowPaths, TreePath[] columnPaths, List members) {
        OlapMeasure measure = null;
        boolean mixedMeasures = false;
        OlapRowAdapter rows = this.rowAdapter;
        // Row paths may contain null entries, which add no member; column paths must not.
        for (int i = 0; i < rowPaths.length; i++) {
            OlapSelectionProvider olapModel = (OlapSelectionProvider) rows.getOlapModel();
            TreePath path = rowPaths[i];
            Object node = path == null ? null : path.getLastPathComponent();
            if (node != null) {
                OlapMember member = olapModel.getOlapMember(node);
                FilteredMember filteredMember = null;
                if (member instanceof OlapMeasure) {
                    OlapMeasure nodeMeasure = (OlapMeasure) member;
                    if (measure == null) {
                        measure = nodeMeasure;
                    } else if (nodeMeasure != measure) {
                        mixedMeasures = true;
                    }
                } else {
                    filteredMember = new FilteredMember(member, null);
                    members.add(filteredMember);
                    OlapMeasure nodeMeasure = olapModel.getOlapMeasure(node);
                    if (nodeMeasure != null) {
                        if (measure == null) {
                            measure = nodeMeasure;
                        } else if (nodeMeasure != measure) {
                            mixedMeasures = true;
                        }
                    }
                }
                if (filteredMember != null) {
                    filteredMember.filter = this.getMemberFilter(olapModel, node, member);
                }
            }
            // The row loop moves to the nested adapter only between paths, while the column loop
            // also advances after the last one.
            if (i < rowPaths.length - 1) {
                rows = rows.getOlapAdapter(path);
            }
        }
        OlapColumnAdapter columns = this.columnAdapter;
        for (int i = 0; i < columnPaths.length; i++) {
            OlapSelectionProvider olapModel = (OlapSelectionProvider) columns.getOlapModel();
            Object node = columnPaths[i].getLastPathComponent();
            OlapMember member = olapModel.getOlapMember(node);
            FilteredMember filteredMember = null;
            if (member instanceof OlapMeasure) {
                OlapMeasure nodeMeasure = (OlapMeasure) member;
                if (measure == null) {
                    measure = nodeMeasure;
                } else if (nodeMeasure != measure) {
                    mixedMeasures = true;
                }
            } else {
                filteredMember = new FilteredMember(member, null);
                members.add(filteredMember);
                OlapMeasure nodeMeasure = olapModel.getOlapMeasure(node);
                if (nodeMeasure != null) {
                    if (measure == null) {
                        measure = nodeMeasure;
                    } else if (nodeMeasure != measure) {
                        mixedMeasures = true;
                    }
                }
            }
            if (filteredMember != null) {
                filteredMember.filter = this.getMemberFilter(olapModel, node, member);
            }
            columns = columns.getOlapAdapter(columnPaths[i]);
        }
        // The default is applied before the mixed check, so conflicting measures still give null
        // even when one of them is the default.
        if (measure == null) {
            measure = this.getDefaultMeasure();
        }
        if (mixedMeasures) {
            measure = null;
        }
        return measure;
    }

    /**
     * Collects the row selections, then the column selections, into one list, and returns how many
     * came from the rows. Adds the default measure when neither axis named a measure.
     */
    private int collectSelections(TreePath[] rowPaths, TreePath[] columnPaths, List selections, List measures, boolean resolveFilters, Map filters) {
        this.collectAxisSelections(measures, resolveFilters, selections, filters, rowPaths, this.rowAdapter, null);
        int rowSelectionCount = selections.size();
        this.collectAxisSelections(measures, resolveFilters, selections, filters, columnPaths, null, this.columnAdapter);
        if (measures.size() == 0) {
            measures.add(this.getDefaultMeasure());
        }
        return rowSelectionCount;
    }

    /**
     * Slicers enter cell keys without a filter; nothing is added when clearSlicingCache could not
     * resolve them.
     */
    private void addSlicerMembers(List members) {
        if (this.resolvedSlicers != null) {
            for (int i = 0; i < this.resolvedSlicers.size(); i++) {
                OlapMember member = (OlapMember) this.resolvedSlicers.get(i);
                members.add(new FilteredMember(member, null));
            }
        }
    }

    /**
     * The first search allows plain nodes for every member.
     */
    private TreePath[] findColumnPaths(OlapTuple tuple) {
        boolean[] anyType = new boolean[tuple.getMembers().size()];
        Arrays.fill(anyType, true);
        return this.findColumnPaths(tuple, anyType);
    }

    /**
     * anyType[i] true lets a plain (NORMAL_TYPE) node match member i; false requires a subtotal or
     * grand total node. Each retry clears one more flag.
     */
    private TreePath[] findColumnPaths(OlapTuple tuple, boolean[] anyType) {
        // Each member is searched breadth-first in the model of the current nested adapter, and
        // the found path selects the next adapter. Example for a tuple (A, B): if B is found at
        // the root of the second model, anyType[0] becomes false and the search is repeated with A
        // limited to subtotal or grand total nodes.
        List members = tuple.getMembers();
        OlapColumnAdapter columns = this.columnAdapter;
        TreePath[] paths = new TreePath[members.size()];
        for (int i = 0; i < members.size(); i++) {
            OlapMember member = (OlapMember) members.get(i);
            OlapTableModel olapModel = columns.getOlapModel();
            TreePath path = this.findMemberPath(member, olapModel, olapModel.getRoot(), anyType[i]);
            paths[i] = path;
            columns = columns.getOlapAdapter(path);
        }
        // a match at the root: retry with the previous member restricted to non-plain nodes
        for (int i = 0; i < paths.length; i++) {
            // A found node without a parent is the model root.
            if (((TreeNode) paths[i].getLastPathComponent()).getParent() == null) {
                anyType[Math.max(0, i - 1)] = false;
                paths = this.findColumnPaths(tuple, anyType);
                break;
            }
        }
        return paths;
    }

    /**
     * Returns the path of the shallowest node, root included, whose member has the same ID and
     * whose type is allowed: plain nodes count only when anyType is set. Returns null when no node
     * matches.
     */
    private TreePath findMemberPath(OlapMember member, OlapTableModel model, Object root, boolean anyType) {
        TreePath path = null;
        Enumeration enumeration = ((DefaultMutableTreeNode) root).breadthFirstEnumeration();
        if (enumeration != null) {
            TreeNode node;
            OlapMember nodeMember;
            int type;
            do {
                if (!enumeration.hasMoreElements()) {
                    return path;
                }
                node = (TreeNode) enumeration.nextElement();
                nodeMember = model.getOlapMember(node);
                type = model.getOlapType(node);
            } while (!(anyType || type != PivotConstants.NORMAL_TYPE) || !nodeMember.getID().equals(member.getID()));
            DefaultMutableTreeNode found = (DefaultMutableTreeNode) node;
            path = new TreePath(found.getPath());
        }
        return path;
    }

    /**
     * Row counterpart of findColumnPaths, starting with every member allowed to match plain nodes.
     */
    private TreePath[] findRowPaths(OlapTuple tuple) {
        boolean[] anyType = new boolean[tuple.getMembers().size()];
        Arrays.fill(anyType, true);
        return this.findRowPaths(tuple, anyType);
    }

    /**
     * Same search and root retry as the column version, walking the nested row adapters.
     */
    private TreePath[] findRowPaths(OlapTuple tuple, boolean[] anyType) {
        List members = tuple.getMembers();
        OlapRowAdapter rows = this.rowAdapter;
        TreePath[] paths = new TreePath[members.size()];
        for (int i = 0; i < members.size(); i++) {
            OlapMember member = (OlapMember) members.get(i);
            OlapTableModel olapModel = rows.getOlapModel();
            TreePath path = this.findMemberPath(member, olapModel, olapModel.getRoot(), anyType[i]);
            paths[i] = path;
            rows = rows.getOlapAdapter(path);
        }
        for (int i = 0; i < paths.length; i++) {
            if (((TreeNode) paths[i].getLastPathComponent()).getParent() == null) {
                anyType[Math.max(0, i - 1)] = false;
                paths = this.findRowPaths(tuple, anyType);
                break;
            }
        }
        return paths;
    }

    /**
     * Notifies listeners and then re-resolves the slicers.
     */
    private void fireEdgesChanged() {
        this.fireEdgesChanged(true);
    }

    /**
     * The ChangeEvent is created once, on the first listener entry, and reused for the rest. The
     * slicing cache is cleared after listeners run only when clearSlicers is set.
     */
    private void fireEdgesChanged(boolean clearSlicers) {
        Object[] list = this.listeners.getListenerList();
        ChangeEvent event = null;
        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (event == null) {
                event = new ChangeEvent(this);
            }
            if (list[i] == OlapProviderListener.class) {
                ((OlapProviderListener) list[i + 1]).pivotEdgesChanged(event);
            }
        }
        if (clearSlicers) {
            this.clearSlicingCache();
        }
    }

    private void fireFiltersChanged() {
        this.fireFiltersChanged(true);
    }

    /**
     * With reset, errorValue and the slicer caches are updated before listeners run, so listeners
     * reading values see the current state.
     */
    private void fireFiltersChanged(boolean reset) {
        if (reset) {
            this.errorValue.setMeasure(this.getDefaultMeasure());
            this.clearSlicingCache();
        }
        Object[] list = this.listeners.getListenerList();
        ChangeEvent event = null;
        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (event == null) {
                event = new ChangeEvent(this);
            }
            if (list[i] == OlapProviderListener.class) {
                ((OlapProviderListener) list[i + 1]).pivotFiltersChanged(event);
            }
        }
    }

    /**
     * Resolves a filter selection to its members through visualTotalsConnection, which resolves
     * the set directly and caches it in selectionResults. The members are then sorted by ID with
     * duplicate IDs dropped, so FilterKey can compare filters by member list. Null, empty or
     * failing selections give the shared emptyList.
     */
    private List resolveMembers(SetSelection selection, OlapHierarchy hierarchy) {
        List members;
        if (selection == null) {
            members = null;
        } else {
            try {
                // A failure is printed and treated as no members.
                members = OlapUtils.extractMembers(selection.resolveSet(this.visualTotalsConnection));
            } catch (Exception e) {
                e.printStackTrace();
                members = null;
            }
        }
        List result;
        if (members != null && members.size() != 0) {
            // Example: members with IDs [c, a, c] come back as [a, c].
            Set sorted = new TreeSet(memberComparator);
            sorted.addAll(members);
            result = new ArrayList(sorted);
        } else {
            result = emptyList;
        }
        return result;
    }

    public OlapColumnAdapter getColumnAdapter() {
        return this.columnAdapter;
    }

    /**
     * Returns a new clone on every call, so callers such as swapAxes can edit the result and pass
     * it to setOlapDefinition; a failed clone becomes a RuntimeException.
     */
    public OlapDefinition getCompiledOlapDefinition() {
        try {
            return this.cloneDefinition(this.compiledDefinition);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("olap definition cannot be cloned.");
        }
    }

    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Builds the context tuple for a nested model: for each ancestor model it takes the sibling
     * block of the ancestor node, keeps the entry whose current member is that node's member, and
     * takes item 0. The result is the single tuple or a union of them. Top models and subtotal or
     * grand total models get null.
     */
    private TupleSelection buildParentTuple(OlapTreeTableMapModel nodeModel) {
        if (nodeModel.parentModel != null && nodeModel.olapType != PivotConstants.GRAND_TOTAL_TYPE && nodeModel.olapType != PivotConstants.SUBTOTAL_TYPE) {
            new ArrayList();
            List tuples = new ArrayList();
            OlapTreeTableMapModel parentModel = nodeModel.parentModel;
            Object parentNode = nodeModel.parentNode;
            // Climbs the ancestor chain, switching to each model's own parent node, until the top
            // model, which has no parent model.
            for (; parentModel != null; parentModel = parentModel.parentModel) {
                TreeNode parent = ((TreeNode) parentNode).getParent();
                OlapMember member = parentModel.getOlapMember(parentNode);
                SetSelection siblings = parentModel.resetChildren(parent);
                IsMemberSelection isMember = new IsMemberSelection(CurrentMemberSelection.getCurrentMember(parentModel.getOlapHierarchy()),
                        member);
                FilterSetSelection filtered = new FilterSetSelection(siblings, isMember);
                tuples.add(new ItemTupleSelection(filtered, 0));
                parentNode = parentModel.parentNode;
            }
            TupleSelection selection;
            // One ancestor yields its tuple as is; several are combined into a union.
            if (tuples.size() == 1) {
                selection = (TupleSelection) tuples.get(0);
            } else {
                selection = new UnionTupleSelection(tuples);
            }
            return selection;
        }
        return null;
    }

    public OlapCube getCube() {
        return this.olapDefinition.getCube();
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    /**
     * Builds the cell key from the paths, with slicers appended and default members dropped. A
     * cache miss triggers one query for the whole sibling block, and storeCellSet caches every
     * cell it returns. A cell the query does not return is cached as an empty MeasureCell, so
     * later calls for it never query again.
     */
    public Object getDataValueAt(TreePath[] rowPaths, TreePath[] columnPaths) {
        // At design time no query is made and the cell shows null.
        if (Beans.isDesignTime()) {
            return null;
        }
        List members = new ArrayList();
        // A null measure here means the paths named conflicting measures, so the cell shows
        // errorValue.
        OlapMeasure measure = this.collectCellMembers(rowPaths, columnPaths, members);
        if (measure == null) {
            return this.errorValue;
        }
        // Counts the members from both axes' paths, before slicers are appended; only MODE_FLAT
        // uses it, as the number of single selections.
        int rowMemberCount = members.size();
        this.addSlicerMembers(members);
        // Default members without a filter are dropped, matching storeCellSet, which leaves them
        // out of the keys it writes.
        for (int i = members.size(); i-- > 0;) {
            FilteredMember filteredMember = (FilteredMember) members.get(i);
            if (filteredMember.filter == null && filteredMember.member.getLevel().getHierarchy().getDefaultMember().getID().equals(filteredMember.member.getID())) {
                members.remove(i);
            }
        }
        // A hit, including a cached empty cell, returns without querying.
        Object value = this.getCachedValue(members, measure);
        if (value == null) {
            List selections = new ArrayList();
            ArrayList measures = new ArrayList();
            HashMap filters = new HashMap();
            // In MODE_FLAT each key member becomes its own SingleSetSelection with operator flags
            // 4, and the measures list stays empty.
            if (this.evaluationMode == MODE_FLAT) {
                this.addSingleSelections(members, selections, rowMemberCount, 4);
            } else if (this.evaluationMode == MODE_PATHS) {
                // A null path in MODE_PATHS caches an empty cell under this key. Later calls then
                // return it without a query.
                if (this.containsNullPath(rowPaths, columnPaths)) {
                    MeasureCell cell = new MeasureCell(measure);
                    this.putCachedValue(members, measure, cell);
                    return cell;
                }
                // Filters for the sibling members are gathered, so storeCellSet can attach them to
                // the keys it writes.
                this.collectSelections(rowPaths, columnPaths, selections, measures, true, filters);
            }
            // The slicers become the query's slicer tuple, not a query axis.
            TupleSelection slicingMembers = this.getSlicingMembers();
            OlapCellSet cellSet;
            try {
                // Axis 0 carries the measures. Axis 1 carries one selection, or a cross join when
                // there are several. In MODE_FLAT the measures list stays empty, so axis 0 is an
                // empty set.
                List axes = new ArrayList(2);
                DefaultOlapSet measureSet = new DefaultOlapSet();
                measureSet.addMembers(measures);
                SelfSetSelection measureSelection = new SelfSetSelection(measureSet);
                axes.add(new DefaultAxisSelection(measureSelection, 0));
                if (selections.size() == 1) {
                    axes.add(new DefaultAxisSelection((SetSelection) selections.get(0), 1));
                } else if (selections.size() > 1) {
                    if (false) {
                        for (int i = 0; i < selections.size(); i++) {
                            axes.add(new DefaultAxisSelection((SetSelection) selections.get(i), i + 1));
                        }
                    } else {
                        CrossSetSelection crossSelection = new CrossSetSelection(selections);
                        axes.add(new DefaultAxisSelection(crossSelection, 1));
                    }
                }
                // The query runs on the raw connection, not a wrapper, so its sets go through no
                // selectionResults lookup.
                cellSet = new DefaultQuerySelection(null, axes, this.getCube(), slicingMembers).resolveCellSet(this.connection);
            } catch (Exception e) {
                System.out.println("data retrieval for cell value " + members + " failed.");
                e.printStackTrace();
                // A failed query caches an empty cell under this key, so it is not retried until
                // the cache is cleared.
                MeasureCell cell = new MeasureCell(measure);
                this.putCachedValue(members, measure, cell);
                return cell;
            }
            try {
                // A DataSourceException while storing is ignored; the lookup that follows then
                // finds nothing and falls back to an empty cell.
                this.storeCellSet(cellSet, filters);
            } catch (DataSourceException e) {
            }
            // The returned cells may not include this key, for example when their filters differ,
            // and then the empty cell below is cached.
            Object retrieved = this.getCachedValue(members, measure);
            if (retrieved == null) {
                if (false) {
                    System.err.println("not retrieved");
                    OlapCellSet retryCellSet;
                    try {
                        List retrySelections = new ArrayList();
                        this.addSingleSelections(members, retrySelections, rowMemberCount, 1);
                        List axes = new ArrayList(2);
                        DefaultOlapSet measureSet = new DefaultOlapSet();
                        measureSet.addMembers(measures);
                        SelfSetSelection measureSelection = new SelfSetSelection(measureSet);
                        axes.add(new DefaultAxisSelection(measureSelection, 0));
                        if (retrySelections.size() == 1) {
                            axes.add(new DefaultAxisSelection((SetSelection) retrySelections.get(0), 1));
                        } else if (retrySelections.size() > 1) {
                            if (false) {
                                for (int i = 0; i < retrySelections.size(); i++) {
                                    axes.add(new DefaultAxisSelection((SetSelection) retrySelections.get(i), i + 1));
                                }
                            } else {
                                CrossSetSelection crossSelection = new CrossSetSelection(retrySelections);
                                axes.add(new DefaultAxisSelection(crossSelection, 1));
                            }
                        }
                        retryCellSet = new DefaultQuerySelection(null, axes, this.getCube(), slicingMembers)
                                .resolveCellSet(this.connection);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    try {
                        this.storeCellSet(retryCellSet, filters);
                    } catch (DataSourceException e) {
                    }
                    Object retried = this.getCachedValue(members, measure);
                    if (retried == null) {
                        MeasureCell cell = new MeasureCell(measure);
                        this.putCachedValue(members, measure, cell);
                        value = cell;
                    } else {
                        value = retried;
                    }
                } else {
                    // Caching the empty cell makes isDataValueCached true for this key and stops
                    // repeated queries.
                    MeasureCell cell = new MeasureCell(measure);
                    this.putCachedValue(members, measure, cell);
                    value = cell;
                }
            } else {
                value = retrieved;
            }
        }
        return value;
    }

    public OlapMeasure getDefaultMeasure() {
        return this.defaultMeasure;
    }

    /**
     * Null when the hierarchy has no selection manager.
     */
    public OlapFilter getFilter(OlapHierarchy hierarchy) {
        OlapSelectionManager hierarchyFilter = (OlapSelectionManager) this.hierarchyFilters.get(hierarchy.getID());
        OlapFilter filter = null;
        if (hierarchyFilter != null) {
            filter = hierarchyFilter.getFilter();
        }
        return filter;
    }

    /**
     * Memoized by member ID: the first node resolved for an ID decides the filter for every node
     * with that ID until clearSlicingCache.
     */
    private IndexedFilter getMemberFilter(OlapSelectionProvider model, Object node, OlapMember member) {
        IndexedFilter filter = (IndexedFilter) this.filterByMemberId.get(member.getID());
        if (filter == null) {
            filter = this.resolveFilter(model, node, member);
            this.filterByMemberId.put(member.getID(), filter);
        }
        // noFilter is stored to remember the miss but reported to callers as null.
        if (filter == noFilter) {
            filter = null;
        }
        return filter;
    }

    /**
     * Returns the members of a node's child selection, narrowed by the slicers unless the
     * selection is empty or a CustomSelection. Results come from selectionResults when the same
     * selection was resolved before. A DataSourceException is printed and gives null.
     */
    List getChildMembers(Object node, OlapTreeTableMapModel nodeModel) {
        SetSelection selection = nodeModel.resetChildren(node);
        boolean useSlicers = true;
        // EmptySetSelection and CustomSelection are resolved without wrapping them in the slicers'
        // WhereSetSelection.
        if (selection instanceof EmptySetSelection) {
            useSlicers = false;
        }
        if (selection instanceof CustomSelection) {
            useSlicers = false;
        }
        TupleSelection slicers = null;
        if (useSlicers) {
            slicers = this.getSlicingMembers();
            if (slicers != null) {
                selection = new WhereSetSelection(selection, slicers);
            }
        }
        // SelectionKey compares selections with equals, so equal selections built separately share
        // one cached result.
        SelectionKey key = new SelectionKey(selection);
        List members = (List) this.selectionResults.get(key);
        if (members == null) {
            ConnectionWrapper connectionWrapper = null;
            try {
                // Visual totals override the measure/default choice, so the set is resolved
                // directly instead of through a cell query.
                connectionWrapper = nodeModel.getOlapHierarchy().getDimension().isMeasureDimension() ? this.measureConnection : this.defaultConnection;
                if (this.getUseVisualTotals()) {
                    connectionWrapper = this.visualTotalsConnection;
                }
                // The wrapper holds the slicer only for this call; the finally block clears it,
                // even when resolution fails.
                connectionWrapper.slicer = slicers;
                members = OlapUtils.extractMembers(selection.resolveSet(connectionWrapper));
                if (members == null) {
                    members = emptyList;
                }
            } catch (DataSourceException e) {
                e.printStackTrace();
            } finally {
                if (connectionWrapper != null) {
                    connectionWrapper.slicer = null;
                }
            }
        }
        return members;
    }

    /**
     * Returns the shared cached member model, so all callers see the same instance for a
     * hierarchy.
     */
    public OlapTableModel getModel(OlapHierarchy hierarchy) {
        return this.createHierarchyModel(hierarchy);
    }

    /**
     * Built once per hierarchy ID and reused across definition changes.
     */
    private OlapTableModel createHierarchyModel(OlapHierarchy hierarchy) {
        OlapTableModel model = (OlapTableModel) this.hierarchyTableModels.get(hierarchy.getID());
        if (model == null) {
            model = this.createMemberModel(hierarchy);
            this.hierarchyTableModels.put(hierarchy.getID(), model);
        }
        return model;
    }

    /**
     * When this node's axis hides empty cells, narrows the child selection to members that are
     * non-empty against the opposite axis. The opposite axis's top children are crossed with a
     * context of the default measure and this node's parent tuple, then projected back onto this
     * node's hierarchy. With empty cells shown, the selection is returned unchanged.
     */
    private SetSelection applyNonEmpty(SetSelection selection, Object node, OlapTreeTableMapModel nodeModel) {
        OlapMember member = nodeModel.getOlapMember(node);
        boolean rowAxis = nodeModel.rowAxis;
        boolean columnAxis = !rowAxis;
        // Row nodes check the row flag and column nodes the column flag; while forcedEmptyCells is
        // set both report true.
        if (!this.getShowEmptyRowCells() && rowAxis || !this.getShowEmptyColumnCells() && columnAxis) {
            OlapSelectionProvider oppositeModel = null;
            if (rowAxis) {
                OlapColumnAdapter columns = this.getColumnAdapter();
                if (columns != null) {
                    oppositeModel = (OlapSelectionProvider) columns.getOlapModel();
                }
            } else if (columnAxis) {
                OlapRowAdapter rows = this.getRowAdapter();
                if (rows != null) {
                    oppositeModel = (OlapSelectionProvider) rows.getOlapModel();
                }
            }
            SetSelection oppositeSelection = null;
            // When a measure hierarchy is already the opposite top model or this member's own
            // hierarchy, the context leaves out the default measure.
            boolean hasMeasures = oppositeModel != null && (oppositeModel.getOlapHierarchy().getDimension().isMeasureDimension()
                    || member.getLevel().getHierarchy().getDimension().isMeasureDimension());
            if (oppositeModel != null) {
                oppositeModel.getOlapMember(oppositeModel.getRoot());
                // Forcing empty cells shown means any non-empty check made while resolving the
                // opposite axis does not filter it against this one; the finally block always
                // restores the flag.
                this.setForcedEmptyCells(true);
                try {
                    oppositeSelection = oppositeModel.resetChildren(oppositeModel.getRoot());
                } finally {
                    this.setForcedEmptyCells(false);
                }
            }
            // A parent measure model also counts as supplying measures, so no default measure is
            // added to the context.
            TupleSelection parentTuple = this.buildParentTuple(nodeModel);
            if (parentTuple != null) {
                for (OlapTreeTableMapModel parentModel = nodeModel.parentModel; parentModel != null; parentModel = parentModel.parentModel) {
                    if (parentModel.getOlapHierarchy().getDimension().isMeasureDimension()) {
                        hasMeasures = true;
                        break;
                    }
                }
            }
            // The context is null when there is neither a default measure nor a parent tuple, and
            // then only the opposite axis selection is used.
            SetSelection contextSet = this.buildContextSet(this.getSlicingMembers(), hasMeasures ? null : this.getDefaultMeasure(), parentTuple);
            if (contextSet != null) {
                if (oppositeSelection == null) {
                    oppositeSelection = contextSet;
                } else {
                    oppositeSelection = new CrossSetSelection(oppositeSelection, contextSet);
                }
            }
            if (false) {
                selection = new NonEmptySetSelection(selection, oppositeSelection);
            } else {
                // The non-empty cross join yields tuples from both axes; the extract step keeps
                // only this node's hierarchy.
                NonEmptyCrossJoinSetSelection nonEmpty = new NonEmptyCrossJoinSetSelection(selection, oppositeSelection);
                selection = new ExtractSetSelection(nonEmpty, nodeModel.getOlapHierarchy());
            }
        }
        return selection;
    }

    public OlapDefinition getOlapDefinition() {
        return this.olapDefinition;
    }

    /**
     * Uses the hierarchy's filter manager when there is one, handing it the parent tuple, and
     * otherwise the plain children. Non-empty filtering applies only to plain nodes with a
     * non-empty selection, and never to the root member of a hierarchy that has an All level.
     */
    SetSelection getChildSelection(Object node, OlapTreeTableMapModel nodeModel) {
        OlapSetSelectionResolver hierarchyFilter = this.getHierarchyFilter(nodeModel.getOlapHierarchy());
        OlapSelectionProvider sourceModel = (OlapSelectionProvider) nodeModel.getTreeTableModel();
        SetSelection selection;
        if (hierarchyFilter == null) {
            selection = sourceModel.resetChildren(node);
        } else {
            selection = hierarchyFilter.resolveSelection2(sourceModel, node, this.buildParentTuple(nodeModel));
        }
        int type = nodeModel.getOlapType(node);
        // Example: the root member of a hierarchy with an All level is not filtered; the same root
        // in a hierarchy without one is.
        if (!(selection instanceof EmptySetSelection) && type == PivotConstants.NORMAL_TYPE
                && (!OlapRootMember.isRootMember(nodeModel.getOlapMember(node)) || !nodeModel.getOlapHierarchy().hasAll())) {
            selection = this.applyNonEmpty(selection, node, nodeModel);
        }
        return selection;
    }

    /**
     * Returns what is excluded below a node: the filter manager's complement when one exists, else
     * the provider's excluded selection.
     */
    SetSelection getFilterSelection(Object node, OlapTreeTableMapModel nodeModel) {
        OlapSelectionProvider sourceModel = (OlapSelectionProvider) nodeModel.getTreeTableModel();
        OlapSetSelectionResolver hierarchyFilter = this.getHierarchyFilter(sourceModel.getOlapHierarchy());
        if (hierarchyFilter == null) {
            return sourceModel.getExcludedSelection(node);
        }
        return hierarchyFilter.resolveComplement(sourceModel, node, null);
    }

    /**
     * Turns one axis's paths into query selections. A measure node adds all its sibling measures
     * to measures; a plain node adds its whole sibling block and records the filters of its plain
     * siblings. Subtotal and grand total nodes add a selection for that member. Exactly one of
     * rows and columns is non-null and decides which nested adapters are walked.
     */
    private void collectAxisSelections(List measures, boolean resolveFilters, List selections, Map filters, TreePath[] paths, OlapRowAdapter rows,
            OlapColumnAdapter columns) {
        // parents[i] is the parent path of paths[i], so each level queries the node's siblings and
        // not only the node.
        TreePath[] parents = PivotUtils.getParents(paths);
        for (int i = 0; i < parents.length; i++) {
            OlapSelectionProvider olapModel;
            if (columns == null) {
                olapModel = (OlapSelectionProvider) rows.getOlapModel();
            } else {
                olapModel = (OlapSelectionProvider) columns.getOlapModel();
            }
            Object parentNode = parents[i].getLastPathComponent();
            Object node = paths[i].getLastPathComponent();
            OlapMember member = olapModel.getOlapMember(node);
            // Measure siblings are read directly or through a node's attached measure, so one
            // query covers every measure shown at that level.
            if (member instanceof OlapMeasure) {
                int count = olapModel.getChildCount(parentNode);
                for (int j = 0; j < count; j++) {
                    Object child = olapModel.getChild(parentNode, j);
                    OlapMember childMember = olapModel.getOlapMember(child);
                    if (childMember instanceof OlapMeasure) {
                        measures.add((OlapMeasure) childMember);
                    } else {
                        OlapMeasure childMeasure = olapModel.getOlapMeasure(child);
                        if (childMeasure != null) {
                            measures.add(childMeasure);
                        }
                    }
                }
            } else {
                int type = olapModel.getOlapType(node);
                boolean visualTotals = this.getUseVisualTotals();
                // Filters are recorded for every plain sibling, because storeCellSet writes keys
                // for all cells of the block.
                if (type == PivotConstants.NORMAL_TYPE) {
                    selections.add(olapModel.resetChildren(parentNode));
                    int count = olapModel.getChildCount(parentNode);
                    for (int j = 0; j < count; j++) {
                        Object child = olapModel.getChild(parentNode, j);
                        OlapMember childMember = olapModel.getOlapMember(child);
                        if (olapModel.getOlapType(child) == PivotConstants.NORMAL_TYPE) {
                            IndexedFilter filter = this.getMemberFilter(olapModel, child, childMember);
                            if (filter != null) {
                                filters.put(childMember, filter);
                            }
                        }
                    }
                } else if (type == PivotConstants.SUBTOTAL_TYPE) {
                    olapModel.getOlapMember(parentNode);
                    AbstractSetSelection selection;
                    // With visual totals the member and its children are combined and wrapped in a
                    // visual totals set, then taken at the member's own level; the member's filter
                    // goes into the key.
                    if (visualTotals) {
                        SetSelection children = olapModel.resetChildren(node);
                        UnionSetSelection union = new UnionSetSelection(new SelfSetSelection(new DefaultOlapSet(member)),
                                children);
                        VisualTotalsSetSelection totals = new VisualTotalsSetSelection(union);
                        selection = new DescendantsSetSelection(totals, member.getLevel());
                        IndexedFilter filter = this.getMemberFilter(olapModel, node, member);
                        if (filter != null) {
                            filters.put(member, filter);
                        }
                    } else {
                        // Operator flags are 1 for a member on the top level, and 1 | 4 = 5 for a
                        // member on any lower level.
                        int levelIndex = OlapUtils.getLevelIndex(member);
                        int operators = 1;
                        if (levelIndex > 0) {
                            operators |= 4;
                        }
                        selection = new SingleSetSelection(member, operators);
                    }
                    selections.add(selection);
                } else if (type == PivotConstants.GRAND_TOTAL_TYPE) {
                    AbstractSetSelection selection;
                    // Grand totals take the same visual totals form as subtotals; without visual
                    // totals the member alone is queried.
                    if (visualTotals) {
                        SetSelection children = olapModel.resetChildren(node);
                        UnionSetSelection union = new UnionSetSelection(new SelfSetSelection(new DefaultOlapSet(member)),
                                children);
                        VisualTotalsSetSelection totals = new VisualTotalsSetSelection(union);
                        selection = new DescendantsSetSelection(totals, member.getLevel());
                        IndexedFilter filter = this.getMemberFilter(olapModel, node, member);
                        if (filter != null) {
                            filters.put(member, filter);
                        }
                    } else {
                        selection = new SelfSetSelection(new DefaultOlapSet(member));
                    }
                    selections.add(selection);
                }
            }
            // The path moves to the nested adapter of the same axis for the next level.
            if (columns == null) {
                rows = rows.getOlapAdapter(paths[i]);
            } else {
                columns = columns.getOlapAdapter(paths[i]);
            }
        }
    }

    /**
     * Follows the first root child down the nested row adapters, then the column adapters, until
     * it reaches a model of the measure hierarchy, and returns that model's top children. Returns
     * an empty list when no such model is reached.
     */
    private List collectVisibleMeasures() {
        List measures = new ArrayList();
        OlapRowAdapter rows = this.rowAdapter;
        while (rows != null) {
            OlapTableModel olapModel = rows.getOlapModel();
            if (olapModel.getOlapHierarchy().getDimension().isMeasureDimension()) {
                Object root = olapModel.getRoot();
                for (int i = 0; i < olapModel.getChildCount(root); i++) {
                    measures.add(olapModel.getOlapMember(olapModel.getChild(root, i)));
                }
                return measures;
            }
            // A model with no root children ends the search on that axis.
            if (olapModel.getChildCount(olapModel.getRoot()) <= 0) {
                break;
            }
            rows = rows.getOlapAdapter(new TreePath(olapModel.getRoot())
                    .pathByAddingChild(olapModel.getChild(olapModel.getRoot(), 0)));
        }
        OlapColumnAdapter columns = this.columnAdapter;
        while (columns != null) {
            OlapTableModel olapModel = columns.getOlapModel();
            if (olapModel.getOlapHierarchy().getDimension().isMeasureDimension()) {
                Object root = olapModel.getRoot();
                for (int i = 0; i < olapModel.getChildCount(root); i++) {
                    measures.add(olapModel.getOlapMember(olapModel.getChild(root, i)));
                }
                return measures;
            }
            if (olapModel.getChildCount(olapModel.getRoot()) <= 0) {
                break;
            }
            columns = columns.getOlapAdapter(new TreePath(olapModel.getRoot())
                    .pathByAddingChild(olapModel.getChild(olapModel.getRoot(), 0)));
        }
        return measures;
    }

    /**
     * Looks up the first member of the hierarchy's top level once and caches it per hierarchy ID.
     * A failed lookup caches the placeholder root member, so it is not retried, and returns null.
     */
    private OlapMember getGrandTotalMember(OlapHierarchy hierarchy) {
        OlapMember member = (OlapMember) this.rootMembersByHierarchy.get(hierarchy.getID());
        if (member == null) {
            AllMembersSetSelection selection = new AllMembersSetSelection((OlapLevel) hierarchy.getLevels().get(0));
            try {
                // The member comes from defaultConnection, so this lookup also goes through a cell
                // query and selectionResults.
                member = (OlapMember) OlapUtils.extractMembers(selection, this.defaultConnection).get(0);
                this.rootMembersByHierarchy.put(hierarchy.getID(), member);
            } catch (Exception e) {
                member = OlapRootMember.getRootMember(hierarchy);
                this.rootMembersByHierarchy.put(hierarchy.getID(), member);
            }
        }
        // Placeholder roots are reported as null, which makes updateGrandTotalNode skip the
        // hierarchy.
        if (OlapRootMember.isRootMember(member)) {
            member = null;
        }
        return member;
    }

    public OlapRowAdapter getRowAdapter() {
        return this.rowAdapter;
    }

    public boolean getShowColumnGrandTotal() {
        return this.showColumnGrandTotal;
    }

    /**
     * True only when both axes show empty cells, or while forcedEmptyCells is set.
     */
    public boolean getShowEmptyCells() {
        return this.forcedEmptyCells ? true : this.showEmptyRowCells && this.showEmptyColumnCells;
    }

    public boolean getShowEmptyColumnCells() {
        return this.forcedEmptyCells ? true : this.showEmptyColumnCells;
    }

    public boolean getShowEmptyRowCells() {
        return this.forcedEmptyCells ? true : this.showEmptyRowCells;
    }

    /**
     * True only when both grand totals are on.
     */
    public boolean getShowGrandTotals() {
        return this.showColumnGrandTotal && this.showRowGrandTotal;
    }

    public boolean getShowRootMembers() {
        return this.showRootMembers;
    }

    public boolean getShowRowGrandTotal() {
        return this.showRowGrandTotal;
    }

    /**
     * Levels without a stored setting show subtotals.
     */
    public boolean getShowSubTotal(OlapLevel level) {
        Boolean show = (Boolean) this.subTotalSettings.get(level.getID());
        return show == null ? true : show.booleanValue();
    }

    public boolean getShowSubTotal(OlapMember member) {
        return this.getShowSubTotal(member.getLevel());
    }

    public TupleSelection getSlicingMembers() {
        return this.slicingTuple;
    }

    /**
     * Null when the hierarchy has no selection manager.
     */
    public OlapSort getSort(OlapLevel level) {
        OlapSelectionManager hierarchyFilter = (OlapSelectionManager) this.hierarchyFilters.get(level.getHierarchy().getID());
        OlapSort sort = null;
        if (hierarchyFilter != null) {
            sort = hierarchyFilter.getSort(level);
        }
        return sort;
    }

    private List getMeasuresFor(OlapMember member) {
        return (List) this.subTotalsByMember.get(member.getID());
    }

    /**
     * Null when the hierarchy has no selection manager.
     */
    public OlapTopBottom getTopBottom(OlapLevel level) {
        OlapSelectionManager hierarchyFilter = (OlapSelectionManager) this.hierarchyFilters.get(level.getHierarchy().getID());
        OlapTopBottom bottom = null;
        if (hierarchyFilter != null) {
            bottom = hierarchyFilter.getTopBottom(level);
        }
        return bottom;
    }

    private OlapSetSelectionResolver getHierarchyFilter(OlapHierarchy hierarchy) {
        return (OlapSetSelectionResolver) this.hierarchyFilters.get(hierarchy.getID());
    }

    /**
     * Builds a tuple naming one node: its sibling block filtered to the node's member, taking item
     * 0, so the sort context is tied to the node's place in the tree.
     */
    private TupleSelection buildMemberTuple(OlapSelectionProvider model, Object node) {
        Object parent = ((TreeNode) node).getParent();
        // A root node has no parent, so its own children are filtered instead.
        if (parent == null) {
            parent = node;
        }
        OlapMember member = model.getOlapMember(node);
        SetSelection siblings = model.resetChildren(parent);
        IsMemberSelection isMember = new IsMemberSelection(CurrentMemberSelection.getCurrentMember(model.getOlapHierarchy()),
                member);
        FilterSetSelection filtered = new FilterSetSelection(siblings, isMember);
        return new ItemTupleSelection(filtered, 0);
    }

    public boolean getUseVisualTotals() {
        return this.useVisualTotals;
    }

    /**
     * Unwraps models the same way drill does and asks the drillable model whether the translated
     * node is drilled; false when none is found.
     */
    public boolean hasDrill(OlapTableModel model, TreePath path) {
        boolean drilled = false;
        DrillableOlapModel drillableModel = null;
        OlapTableModel currentModel = model;
        Object node = path.getLastPathComponent();
        while (true) {
            if (currentModel instanceof DrillableOlapModel) {
                drillableModel = (DrillableOlapModel) currentModel;
                break;
            }
            if (currentModel instanceof OlapMaskTreeModel) {
                OlapMaskTreeModel maskModel = (OlapMaskTreeModel) currentModel;
                node = maskModel.getMaskedNode(node);
                currentModel = (OlapTableModel) maskModel.getTreeTableModel();
                continue;
            }
            if (!(currentModel instanceof TreeTableModelMap)) {
                break;
            }
            currentModel = (OlapTableModel) ((TreeTableModelMap) currentModel).getTreeTableModel();
        }
        if (drillableModel != null) {
            drilled = drillableModel.isDrilled(node);
        }
        return drilled;
    }

    /**
     * Builds the same key as getDataValueAt without querying; conflicting measures report false.
     */
    public boolean isDataValueCached(TreePath[] rowPaths, TreePath[] columnPaths) {
        List members = new ArrayList();
        OlapMeasure measure = this.collectCellMembers(rowPaths, columnPaths, members);
        if (measure == null) {
            return false;
        }
        this.addSlicerMembers(members);
        for (int i = members.size(); i-- > 0;) {
            FilteredMember filteredMember = (FilteredMember) members.get(i);
            if (filteredMember.filter == null && filteredMember.member.getLevel().getHierarchy().getDefaultMember().getID().equals(filteredMember.member.getID())) {
                members.remove(i);
            }
        }
        return this.getCachedValue(members, measure) != null;
    }

    /**
     * Builds a key from the list with every filter null, so only the unfiltered entry for these
     * members is removed. Of several measures in the list the last wins, and the default is used
     * when there is none. Default members are skipped, as in the keys that are written.
     */
    public void removeValueFromCache(MemberList list) {
        List members = new ArrayList();
        OlapMeasure measure = this.getDefaultMeasure();
        for (int i = 0; i < list.size(); i++) {
            OlapMember member = list.getMember(i);
            // Measures are taken out of the key and used only as the measure to remove.
            if (member instanceof OlapMeasure) {
                measure = (OlapMeasure) member;
            } else {
                FilteredMember filteredMember = new FilteredMember(member, null);
                if (!member.getLevel().getHierarchy().getDefaultMember().getID().equals(member.getID())) {
                    members.add(filteredMember);
                }
            }
        }
        // Removing stores null, which drops the measure entry while leaving the key's inner map in
        // place.
        this.valueCache.removeValue(members, measure);
        this.fireFiltersChanged();
    }

    /**
     * Combines the optional measure tuple and parent tuple into one set for non-empty filtering:
     * null when neither is given, the tuple itself for one, a union for both. Example: measure m
     * with parent tuple p gives TupleSetSelection(Union(Self(m), p)).
     */
    private SetSelection buildContextSet(TupleSelection slicers, OlapMeasure measure, TupleSelection parentTuple) {
        List tuples = new ArrayList();
        Object slicerTuple = null;
        if (slicerTuple != null) {
            tuples.add(slicerTuple);
        }
        // The measure is wrapped as a one-member tuple.
        if (measure != null) {
            tuples.add(new SelfTupleSelection(new DefaultOlapTuple(measure)));
        }
        if (parentTuple != null) {
            tuples.add(parentTuple);
        }
        TupleSetSelection result;
        // A null result tells applyNonEmpty to use only the opposite axis selection.
        if (tuples.size() == 0) {
            result = null;
        } else if (tuples.size() == 1) {
            TupleSelection tuple = (TupleSelection) tuples.get(0);
            result = new TupleSetSelection(tuple);
        } else {
            UnionTupleSelection union = new UnionTupleSelection(tuples);
            result = new TupleSetSelection(union);
        }
        return result;
    }

    /**
     * Adds a SingleSetSelection for each of the first count members; with count 2 and three
     * members, the third gets none.
     */
    private void addSingleSelections(List members, List selections, int count, int operators) {
        if (members == null) {
            return;
        }
        int min = Math.min(members.size(), count);
        for (int i = 0; i < min; i++) {
            OlapMember member = ((FilteredMember) members.get(i)).member;
            selections.add(new SingleSetSelection(member, operators));
        }
    }

    /**
     * Caches every cell of a query result under keys built the same way getDataValueAt builds
     * them: cell tuple plus kept slicers, measure taken out, default members without a filter
     * dropped. Returns the axis 0 tuples, which ConnectionWrapper uses as the resolved members.
     */
    private OlapSet storeCellSet(OlapCellSet cellSet, Map filters) throws DataSourceException {
        ValueCursor valueCursor = cellSet.getValueCursor();
        TupleCursor filterCursor = cellSet.getFilterCursor();
        List slicers = null;
        // Slicers come from the first filter tuple; default members, and members absent from
        // resolvedSlicers when those are known, are left out of the keys.
        if (filterCursor.next()) {
            slicers = filterCursor.getCurrentTuple().getMembers();
            for (int i = slicers.size(); i-- > 0;) {
                OlapMember member = (OlapMember) slicers.get(i);
                if (member.getLevel().getHierarchy().getDefaultMember().getID().equals(member.getID())) {
                    slicers.remove(i);
                    continue;
                }
                // When resolvedSlicers is null, every non-default slicer returned is kept.
                if (this.resolvedSlicers != null && this.resolvedSlicers.indexOf(member) == -1) {
                    slicers.remove(i);
                }
            }
        }
        // filters maps members to IndexedFilters for this query; with null, as from
        // ConnectionWrapper, every key is written without filters.
        while (valueCursor.next()) {
            OlapCell cell = valueCursor.getCurrentValue();
            List members = valueCursor.getCurrentTuple().getMembers();
            if (slicers != null) {
                members.addAll(slicers);
            }
            // The measure is removed from the member list first, so it is never part of a key.
            OlapMeasure measure = this.extractMeasure(members);
            List keyMembers = new ArrayList();
            for (int i = 0; i < members.size(); i++) {
                OlapMember member = (OlapMember) members.get(i);
                IndexedFilter filter = null;
                if (filters != null) {
                    filter = (IndexedFilter) filters.get(member);
                }
                // A default member still enters the key when it carries a filter, since the filter
                // changes the value.
                if (filter != null || !member.getLevel().getHierarchy().getDefaultMember().getID().equals(member.getID())) {
                    keyMembers.add(new FilteredMember(member, filter));
                }
            }
            this.putCachedValue(keyMembers, measure, cell);
        }
        // The cursor is rewound before the axis tuples are read; with no axes the result is empty.
        DefaultOlapSet result = new DefaultOlapSet();
        if (cellSet.getAxisSets().size() > 0) {
            TupleCursor tupleCursor = ((AxisOlapSet) cellSet.getAxisSets().get(0)).getTupleCursor();
            tupleCursor.reset();
            while (tupleCursor.next()) {
                result.addTuple(tupleCursor.getCurrentTuple());
            }
        }
        return result;
    }

    public void removeOlapProviderListener(OlapProviderListener l) {
        this.listeners.remove(OlapProviderListener.class, l);
    }

    /**
     * Drops a hierarchy's slicer and, when the list becomes empty, nulls it. It then rebuilds the
     * tuple, re-resolves slicers and refreshes every hierarchy model; with no stored slicer
     * nothing happens and no events fire.
     */
    public void removeSlicingMember(OlapHierarchy hierarchy) {
        if (this.slicingMembersByHierarchy.remove(hierarchy) == null) {
            return;
        }
        if (this.slicingMemberList != null) {
            for (int i = 0; i < this.slicingMemberList.size(); i++) {
                if (((OlapMember) this.slicingMemberList.get(i)).getLevel().getHierarchy().getID().equals(hierarchy.getID())) {
                    this.slicingMemberList.remove(i);
                    break;
                }
            }
            // An empty list is turned into null, so rebuildSlicingTuple yields a null tuple.
            if (this.slicingMemberList.size() == 0) {
                this.slicingMemberList = null;
            }
        }
        this.rebuildSlicingTuple();
        this.clearSlicingCache();
        Iterator entries = this.hierarchyModels.values().iterator();
        while (entries.hasNext()) {
            OlapTreeModelMap model = (OlapTreeModelMap) entries.next();
            model.fireTreeTableStructureChanged();
        }
        this.fireFiltersChanged();
    }

    /**
     * With synchronizedCache set, reads hold cacheLock, because ResultCache reuses one shared
     * lookup key.
     */
    private Object getCachedValue(List members, OlapMeasure measure) {
        if (this.synchronizedCache) {
            Object value;
            synchronized (this.cacheLock) {
                value = this.valueCache.getValue(members, measure);
            }
            return value;
        }
        return this.valueCache.getValue(members, measure);
    }

    /**
     * Creates a new connection on each call; the cube is set here only once a definition exists,
     * and the constructor sets it itself.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        this.connection = dataSource.createConnection();
        if (this.olapDefinition != null) {
            this.connection.setCube(this.getCube());
        }
    }

    /**
     * A null filter clears an existing manager's filter and does nothing when there is no manager;
     * a non-null filter creates the manager when needed.
     */
    public void setFilter(OlapFilter filter, OlapHierarchy hierarchy) {
        if (filter == null) {
            OlapSelectionManager hierarchyFilter = (OlapSelectionManager) this.hierarchyFilters.get(hierarchy.getID());
            if (hierarchyFilter != null) {
                hierarchyFilter.setFilter((OlapFilter) null);
                this.applyHierarchyFilter(hierarchy, hierarchyFilter);
            }
        } else {
            OlapSelectionManager hierarchyFilter = (OlapSelectionManager) this.hierarchyFilters.get(hierarchy.getID());
            if (hierarchyFilter == null) {
                hierarchyFilter = new OlapSelectionManager(this);
                this.hierarchyFilters.put(hierarchy.getID(), hierarchyFilter);
            }
            hierarchyFilter.setFilter(filter);
            this.applyHierarchyFilter(hierarchy, hierarchyFilter);
        }
    }

    /**
     * Runs the given query through defaultConnection and builds a fresh definition from its
     * result: column hierarchies from the first axis 0 tuple, row hierarchies from the first axis
     * 1 tuple, filter hierarchies from the non-default slicers. It applies that definition with
     * all tuples seeding the axis models, then caches every returned cell. A failure to apply is
     * rethrown as DataSourceException, and the initial state is cleared in every case.
     */
    public void setInitialQuery(QuerySelection selection) throws DataSourceException {
        OlapCellSet cellSet = selection.resolveCellSet(this.defaultConnection);
        ValueCursor valueCursor = cellSet.getValueCursor();
        List axisSets = cellSet.getAxisSets();
        TupleCursor filterCursor = cellSet.getFilterCursor();
        OlapDefinition definition = new OlapDefinition(this.getCube());
        List slicers = null;
        // Default members are dropped from the slicers, so they become neither slicers nor filter
        // hierarchies.
        if (filterCursor.next()) {
            slicers = filterCursor.getCurrentTuple().getMembers();
            for (int i = slicers.size(); i-- > 0;) {
                OlapMember member = (OlapMember) slicers.get(i);
                if (member.getLevel().getHierarchy().getDefaultMember().getID().equals(member.getID())) {
                    slicers.remove(i);
                }
            }
        }
        // Each axis's hierarchy order comes only from its first tuple; later tuples are kept as
        // data.
        this.initialColumnTuples = new ArrayList();
        if (axisSets.size() > 0) {
            TupleCursor tupleCursor = ((AxisOlapSet) axisSets.get(0)).getTupleCursor();
            if (tupleCursor.next()) {
                List members = tupleCursor.getCurrentTuple().getMembers();
                for (int i = 0; i < members.size(); i++) {
                    // Position i of the first tuple becomes column hierarchy i.
                    definition.setColumnHierarchy(((OlapMember) members.get(i)).getLevel().getHierarchy(), i);
                }
                this.initialColumnTuples.add(new DefaultOlapTuple(members));
            }
            while (tupleCursor.next()) {
                MemberList members = tupleCursor.getCurrentTuple().getMembers();
                this.initialColumnTuples.add(new DefaultOlapTuple(members));
            }
        }
        this.initialRowTuples = new ArrayList();
        // A query with a single axis leaves the rows empty.
        if (axisSets.size() > 1) {
            TupleCursor tupleCursor = ((AxisOlapSet) axisSets.get(1)).getTupleCursor();
            if (tupleCursor.next()) {
                List members = tupleCursor.getCurrentTuple().getMembers();
                for (int i = 0; i < members.size(); i++) {
                    definition.setRowHierarchy(((OlapMember) members.get(i)).getLevel().getHierarchy(), i);
                }
                this.initialRowTuples.add(new DefaultOlapTuple(members));
            }
            while (tupleCursor.next()) {
                MemberList members = tupleCursor.getCurrentTuple().getMembers();
                this.initialRowTuples.add(new DefaultOlapTuple(members));
            }
        }
        try {
            this.initializing = true;
            // Previous slicers are discarded, so only the query's slicers remain.
            this.slicingMemberList = null;
            this.slicingMembersByHierarchy.clear();
            if (slicers != null) {
                for (int i = 0; i < slicers.size(); i++) {
                    OlapMember member = (OlapMember) slicers.get(i);
                    // Events are suppressed here; the setOlapDefinition that follows refreshes
                    // everything.
                    this.setSlicingMember(member, false);
                    definition.setFilterHierarchy(member.getLevel().getHierarchy());
                }
            }
            // initializing is still set, so both build methods use SelectedMembersTableModel fed
            // from the initial tuples.
            this.setOlapDefinition(definition);
        } catch (DataSourceException e) {
            throw new DataSourceException("cannot assign initial query.", e);
        } finally {
            this.initializing = false;
            this.initialRowTuples = null;
            this.initialColumnTuples = null;
        }
        // Values are read after the definition is applied, so getDefaultMeasure already returns
        // the new definition's measure for cells without one.
        valueCursor.reset();
        while (valueCursor.next()) {
            OlapCell cell = valueCursor.getCurrentValue();
            List members = valueCursor.getCurrentTuple().getMembers();
            if (slicers != null) {
                members.addAll(slicers);
            }
            OlapMeasure measure = this.extractMeasure(members);
            List keyMembers = new ArrayList();
            for (int i = 0; i < members.size(); i++) {
                OlapMember member = (OlapMember) members.get(i);
                IndexedFilter filter = null;
                // The filter is always null here, so only non-default members enter the key.
                if (filter != null || !member.getLevel().getHierarchy().getDefaultMember().getID().equals(member.getID())) {
                    keyMembers.add(new FilteredMember(member, filter));
                }
            }
            // A cell tuple with no measure member is cached under the default measure.
            if (measure == null) {
                measure = this.getDefaultMeasure();
            }
            this.putCachedValue(keyMembers, measure, cell);
        }
    }

    /**
     * Mask models take the index of the name; other models are renamed by node only.
     */
    public void setName(OlapTableModel model, Object node, String name, int index) {
        if (model instanceof OlapMaskTreeModel) {
            ((OlapMaskTreeModel) model).setNameAt(name, node, index);
        } else {
            model.setName(name, node);
        }
    }

    /**
     * Read by the three getShowEmpty getters, which report true while it is set.
     */
    private void setForcedEmptyCells(boolean forcedEmptyCells) {
        this.forcedEmptyCells = forcedEmptyCells;
    }

    /**
     * Rebuilds only what differs from compiledDefinition: column or row hierarchy lists compared
     * with equals, filter hierarchies, and measure and cube compared by identity. Unchanged parts
     * keep the current adapters, slicers or measure, and applyDefinition installs the result. A
     * null definition throws IllegalArgumentException; a build failure becomes a
     * DataSourceException and leaves the current state installed.
     */
    public void setOlapDefinition(OlapDefinition definition) throws DataSourceException {
        if (definition == null) {
            throw new IllegalArgumentException("olapDefinition cannot be null.");
        }
        OlapDefinition oldDefinition = this.compiledDefinition;
        // compiledDefinition is never handed out, so any definition a caller passes differs by
        // identity and goes on to the per-part comparison.
        if (oldDefinition != definition) {
            boolean columnsChanged = true;
            boolean rowsChanged = true;
            boolean filtersChanged = true;
            boolean measureChanged = true;
            boolean cubeChanged = true;
            // Without an old definition every part counts as changed.
            if (oldDefinition != null) {
                columnsChanged = !oldDefinition.getColumnHierarchies().equals(definition.getColumnHierarchies());
                rowsChanged = !oldDefinition.getRowHierarchies().equals(definition.getRowHierarchies());
                filtersChanged = !oldDefinition.getFilterHierarchies().equals(definition.getFilterHierarchies());
                // Example: a new definition naming an equal but different measure object counts as
                // a measure change and refreshes every hierarchy model.
                measureChanged = oldDefinition.getMeasure() != definition.getMeasure();
                cubeChanged = oldDefinition.getCube() != definition.getCube();
            }
            OlapPivotColumnAdapter columns = this.columnAdapter;
            OlapPivotRowAdapter rows = this.rowAdapter;
            List slicers = this.slicingMemberList;
            OlapMeasure measure = this.defaultMeasure;
            try {
                // The pending list is emptied first so only models created by this build are
                // refreshed and keep their listeners.
                this.pendingAdapters.clear();
                this.building = true;
                // The cube is switched before the adapters are built, since the new models read
                // members through this connection.
                if (cubeChanged) {
                    this.connection.setCube(definition.getCube());
                }
                if (columnsChanged) {
                    columns = this.buildColumnAdapter(definition);
                }
                if (rowsChanged) {
                    rows = this.buildRowAdapter(definition);
                }
                if (filtersChanged) {
                    slicers = this.collectSlicingMembers(definition);
                }
                if (measureChanged) {
                    measure = definition.getMeasure();
                }
            } catch (Exception e) {
                throw new DataSourceException("olap definition cannot be applied.", e);
            } finally {
                this.building = false;
            }
            // Runs after building is reset; applyDefinition sets it again while refreshing.
            this.applyDefinition(definition, columns, rows, slicers, measure, rowsChanged, columnsChanged, measureChanged, filtersChanged, oldDefinition);
        }
    }

    /**
     * The root is updated only on a change and only when a column adapter exists; force is false,
     * so only the current column adapter is touched.
     */
    public void setShowColumnGrandTotal(boolean showColumnGrandTotal) {
        boolean changed = showColumnGrandTotal != this.showColumnGrandTotal;
        this.showColumnGrandTotal = showColumnGrandTotal;
        if (changed && this.columnAdapter != null) {
            this.updateGrandTotalNode(this.columnAdapter, this.columnAdapter.getTreeTableColumnModel().getRoot(), true, false);
        }
    }

    /**
     * Each axis setter refreshes its own hierarchies independently.
     */
    public void setShowEmptyCells(boolean show) {
        this.setShowEmptyRowCells(show);
        this.setShowEmptyColumnCells(show);
    }

    /**
     * A change refreshes every column hierarchy wrapper, so non-empty filtering is applied again.
     */
    public void setShowEmptyColumnCells(boolean showEmptyColumnCells) {
        boolean changed = showEmptyColumnCells != this.showEmptyColumnCells;
        this.showEmptyColumnCells = showEmptyColumnCells;
        // Before the first definition only the flag is stored.
        if (this.compiledDefinition == null) {
            return;
        }
        if (changed) {
            List columnHierarchies = this.getCompiledOlapDefinition().getColumnHierarchies();
            for (int i = 0; i < columnHierarchies.size(); i++) {
                OlapHierarchy hierarchy = (OlapHierarchy) columnHierarchies.get(i);
                ((OlapTreeModelMap) this.hierarchyModels.get(hierarchy.getID())).fireTreeTableStructureChanged();
            }
        }
    }

    public void setShowEmptyRowCells(boolean showEmptyRowCells) {
        boolean changed = showEmptyRowCells != this.showEmptyRowCells;
        this.showEmptyRowCells = showEmptyRowCells;
        if (this.compiledDefinition == null) {
            return;
        }
        if (changed) {
            List rowHierarchies = this.getCompiledOlapDefinition().getRowHierarchies();
            for (int i = 0; i < rowHierarchies.size(); i++) {
                OlapHierarchy hierarchy = (OlapHierarchy) rowHierarchies.get(i);
                ((OlapTreeModelMap) this.hierarchyModels.get(hierarchy.getID())).fireTreeTableStructureChanged();
            }
        }
    }

    public void setShowGrandTotals(boolean show) {
        this.setShowColumnGrandTotal(show);
        this.setShowRowGrandTotal(show);
    }

    /**
     * Nothing is refreshed; the setting applies when keepsRoot next runs for a newly built masked
     * model.
     */
    public void setShowRootMembers(boolean showRootMembers) {
        this.showRootMembers = showRootMembers;
    }

    /**
     * Mirrors the column setter for the current row adapter.
     */
    public void setShowRowGrandTotal(boolean showRowGrandTotal) {
        boolean changed = showRowGrandTotal != this.showRowGrandTotal;
        this.showRowGrandTotal = showRowGrandTotal;
        if (changed && this.rowAdapter != null) {
            this.updateGrandTotalNode(this.rowAdapter, this.rowAdapter.getTreeTableModel().getRoot(), true, false);
        }
    }

    /**
     * Stores the setting by level ID, even when the value is unchanged. Refreshes only when the
     * value changed and the hierarchy is on a ROW_TYPE or COLUMN_TYPE axis. compiledDefinition must
     * already be set.
     */
    public void setShowSubTotal(OlapLevel level, boolean show) {
        Boolean oldShow = (Boolean) this.subTotalSettings.get(level.getID());
        boolean changed = (oldShow == null ? true : oldShow.booleanValue()) != show;
        this.subTotalSettings.put(level.getID(), new Boolean(show));
        if (changed && (this.compiledDefinition.getHierarchyType(level.getHierarchy()) == OlapDefinition.ROW_TYPE || this.compiledDefinition.getHierarchyType(level.getHierarchy()) == OlapDefinition.COLUMN_TYPE)) {
            OlapTreeModelMap model = (OlapTreeModelMap) this.hierarchyModels.get(level.getHierarchy().getID());
            model.fireRowsMapped(null);
            model.fireTreeTableStructureChanged();
        }
    }

    /**
     * With a measure and a tuple, the tuple's nodes are located and one member tuple is built per
     * depth: column paths for ROW_TYPE, row paths for COLUMN_TYPE. Other cases sort with a null
     * selection.
     */
    public void setSort(OlapLevel level, int sortType, OlapMeasure measure, OlapTuple tuple) {
        OlapSelectionManager hierarchyFilter = (OlapSelectionManager) this.hierarchyFilters.get(level.getHierarchy().getID());
        if (hierarchyFilter == null) {
            hierarchyFilter = new OlapSelectionManager(this);
            this.hierarchyFilters.put(level.getHierarchy().getID(), hierarchyFilter);
        }
        TupleSelection selection = null;
        if (measure != null && tuple != null) {
            // A sort on a row hierarchy is ranked along the column axis, so the tuple is located
            // among the column nodes, and the reverse for columns.
            int hierarchyType = this.compiledDefinition.getHierarchyType(level.getHierarchy());
            if (hierarchyType == OlapDefinition.ROW_TYPE) {
                TreePath[] paths = this.findColumnPaths(tuple);
                List tuples = new ArrayList();
                OlapColumnAdapter columns = this.columnAdapter;
                for (int i = 0; i < paths.length; i++) {
                    tuples.add(this.buildMemberTuple((OlapSelectionProvider) columns.getOlapModel(), paths[i].getLastPathComponent()));
                    if (i < paths.length - 1) {
                        columns = columns.getOlapAdapter(paths[i]);
                    }
                }
                if (tuples.size() == 0) {
                    selection = null;
                } else if (tuples.size() == 1) {
                    selection = (TupleSelection) tuples.get(0);
                } else {
                    selection = new UnionTupleSelection(tuples);
                }
            } else if (hierarchyType == OlapDefinition.COLUMN_TYPE) {
                TreePath[] paths = this.findRowPaths(tuple);
                List tuples = new ArrayList();
                OlapRowAdapter rows = this.rowAdapter;
                for (int i = 0; i < paths.length; i++) {
                    tuples.add(this.buildMemberTuple((OlapSelectionProvider) rows.getOlapModel(), paths[i].getLastPathComponent()));
                    if (i < paths.length - 1) {
                        rows = rows.getOlapAdapter(paths[i]);
                    }
                }
                if (tuples.size() == 0) {
                    selection = null;
                } else if (tuples.size() == 1) {
                    selection = (TupleSelection) tuples.get(0);
                } else {
                    selection = new UnionTupleSelection(tuples);
                }
            }
        }
        // The manager receives both the raw tuple and the located member tuples, which are null
        // when no measure or tuple was given.
        hierarchyFilter.setSort(level, sortType, measure, tuple, selection);
        this.applyHierarchyFilter(level.getHierarchy(), hierarchyFilter);
    }

    /**
     * Keyed by member ID, so every node for that member gets these measure nodes from
     * addMeasureNodes.
     */
    private void setMeasuresFor(OlapMember member, List measures) {
        this.subTotalsByMember.put(member.getID(), measures);
    }

    /**
     * Type NO_TOP_BOTTOM only clears an existing setting; any other type creates the hierarchy filter if
     * needed.
     */
    public void setTopBottom(OlapLevel level, int type, OlapMeasure measure, int count) {
        if (type == OlapTopBottom.NO_TOP_BOTTOM) {
            OlapSelectionManager hierarchyFilter = (OlapSelectionManager) this.hierarchyFilters.get(level.getHierarchy().getID());
            if (hierarchyFilter != null) {
                hierarchyFilter.setTopBottom(level, count, measure, type);
                this.applyHierarchyFilter(level.getHierarchy(), hierarchyFilter);
            }
        } else {
            OlapSelectionManager hierarchyFilter = (OlapSelectionManager) this.hierarchyFilters.get(level.getHierarchy().getID());
            if (hierarchyFilter == null) {
                hierarchyFilter = new OlapSelectionManager(this);
                this.hierarchyFilters.put(level.getHierarchy().getID(), hierarchyFilter);
            }
            // The manager takes the count before the measure and the type, unlike this method.
            hierarchyFilter.setTopBottom(level, count, measure, type);
            this.applyHierarchyFilter(level.getHierarchy(), hierarchyFilter);
        }
    }

    /**
     * Stores the manager and refreshes the hierarchy's own wrapper, then every other hierarchy
     * from its axis position onward, since later positions are nested inside it. The opposite axis
     * is refreshed too when it hides empty cells, because its non-empty filtering depends on this
     * axis. Filter hierarchies refresh only themselves before the event.
     */
    private void applyHierarchyFilter(OlapHierarchy hierarchy, OlapSetSelectionResolver hierarchyFilter) {
        this.hierarchyFilters.put(hierarchy.getID(), hierarchyFilter);
        OlapTreeModelMap model = (OlapTreeModelMap) this.hierarchyModels.get(hierarchy.getID());
        if (model != null) {
            model.fireTreeTableStructureChanged();
        }
        OlapDefinition definition = this.getCompiledOlapDefinition();
        List hierarchies = null;
        int start = -1;
        // Only row and column hierarchies have a position; any other type leaves hierarchies null
        // and skips the nested refresh.
        if (definition.getHierarchyType(hierarchy) == OlapDefinition.ROW_TYPE) {
            hierarchies = definition.getRowHierarchies();
            start = definition.getHierarchyIndex(hierarchy);
        } else if (definition.getHierarchyType(hierarchy) == OlapDefinition.COLUMN_TYPE) {
            hierarchies = definition.getColumnHierarchies();
            start = definition.getHierarchyIndex(hierarchy);
        }
        if (hierarchies != null) {
            if (start < 0) {
                start = 0;
            }
            // Hierarchies before this position are not refreshed, since they are outside it; a
            // negative position starts from the first.
            for (int i = start; i < hierarchies.size(); i++) {
                OlapHierarchy other = (OlapHierarchy) hierarchies.get(i);
                if (!other.getID().equals(hierarchy.getID())) {
                    ((OlapTreeModelMap) this.hierarchyModels.get(other.getID())).fireTreeTableStructureChanged();
                }
            }
        }
        // Example: a filter on a column hierarchy while rows hide empty cells refreshes every row
        // hierarchy too.
        boolean refreshOpposite = false;
        List opposite = null;
        if (definition.getHierarchyType(hierarchy) == OlapDefinition.COLUMN_TYPE) {
            opposite = definition.getRowHierarchies();
            refreshOpposite = !this.showEmptyRowCells;
        } else if (definition.getHierarchyType(hierarchy) == OlapDefinition.ROW_TYPE) {
            opposite = definition.getColumnHierarchies();
            refreshOpposite = !this.showEmptyColumnCells;
        }
        if (refreshOpposite) {
            for (int i = 0; i < opposite.size(); i++) {
                OlapHierarchy other = (OlapHierarchy) opposite.get(i);
                ((OlapTreeModelMap) this.hierarchyModels.get(other.getID())).fireTreeTableStructureChanged();
            }
        }
        this.fireFiltersChanged();
    }

    /**
     * A change clears every axis hierarchy's manager cache, refreshes both axes and fires a filter
     * event; setting the same value does nothing.
     */
    public void setUseVisualTotals(boolean useVisualTotals) {
        boolean changed = useVisualTotals != this.useVisualTotals;
        this.useVisualTotals = useVisualTotals;
        // The managers' caches are cleared before any refresh so the refreshed models rebuild
        // their selections.
        if (changed) {
            List rowHierarchies = this.getCompiledOlapDefinition().getRowHierarchies();
            for (int i = 0; i < rowHierarchies.size(); i++) {
                OlapHierarchy hierarchy = (OlapHierarchy) rowHierarchies.get(i);
                OlapSelectionManager hierarchyFilter = (OlapSelectionManager) this.hierarchyFilters.get(hierarchy.getID());
                if (hierarchyFilter != null) {
                    hierarchyFilter.clearCache();
                }
            }
            List columnHierarchies = this.getCompiledOlapDefinition().getColumnHierarchies();
            for (int i = 0; i < columnHierarchies.size(); i++) {
                OlapHierarchy hierarchy = (OlapHierarchy) columnHierarchies.get(i);
                OlapSelectionManager hierarchyFilter = (OlapSelectionManager) this.hierarchyFilters.get(hierarchy.getID());
                if (hierarchyFilter != null) {
                    hierarchyFilter.clearCache();
                }
            }
            // Rows are refreshed before columns.
            List rowHierarchies1 = this.getCompiledOlapDefinition().getRowHierarchies();
            for (int i = 0; i < rowHierarchies1.size(); i++) {
                OlapHierarchy hierarchy = (OlapHierarchy) rowHierarchies1.get(i);
                ((OlapTreeModelMap) this.hierarchyModels.get(hierarchy.getID())).fireTreeTableStructureChanged();
            }
            List columnHierarchies1 = this.getCompiledOlapDefinition().getColumnHierarchies();
            for (int i = 0; i < columnHierarchies1.size(); i++) {
                OlapHierarchy hierarchy = (OlapHierarchy) columnHierarchies1.get(i);
                ((OlapTreeModelMap) this.hierarchyModels.get(hierarchy.getID())).fireTreeTableStructureChanged();
            }
            this.fireFiltersChanged();
        }
    }

    /**
     * Decides whether a masked model shows the model root. SelectedMembersTableModel inputs and
     * measure hierarchies always keep it. Example: root with the single child All, which has
     * children 2019 and 2020, returns false when root members are hidden, and All becomes the view
     * root.
     */
    private boolean keepsRoot(OlapTableModel model) {
        boolean selectedMembers = false;
        if (model instanceof TreeTableModelMap) {
            selectedMembers = ((TreeTableModelMap) model).getTreeTableModel() instanceof SelectedMembersTableModel;
        }
        // a single non-measure root with children is skipped unless root members are shown
        if (!selectedMembers && !this.showRootMembers && !model.getOlapHierarchy().getDimension().isMeasureDimension()
                && model.getChildCount(model.getRoot()) == 1
                && model.getChildCount(model.getChild(model.getRoot(), 0)) > 0) {
            return false;
        }
        return true;
    }

    /**
     * Writes hold cacheLock when synchronizedCache is set, like reads.
     */
    private void putCachedValue(List members, OlapMeasure measure, Object value) {
        if (this.synchronizedCache) {
            synchronized (this.cacheLock) {
                this.valueCache.putValue(members, measure, value);
            }
        } else {
            this.valueCache.putValue(members, measure, value);
        }
    }

    /**
     * Moves every row hierarchy to the columns and every column hierarchy to the rows on a fresh
     * clone, then applies it; failures are printed.
     */
    public void swapAxes() {
        OlapDefinition definition = this.getCompiledOlapDefinition();
        // The lists are read from compiledDefinition and not from the clone being edited, so both
        // loops see the old assignment.
        List rowHierarchies = this.compiledDefinition.getRowHierarchies();
        List columnHierarchies = this.compiledDefinition.getColumnHierarchies();
        for (int i = 0; i < rowHierarchies.size(); i++) {
            definition.setColumnHierarchy((OlapHierarchy) rowHierarchies.get(i));
        }
        for (int i = 0; i < columnHierarchies.size(); i++) {
            definition.setRowHierarchy((OlapHierarchy) columnHierarchies.get(i));
        }
        try {
            this.setOlapDefinition(definition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes only the opposite axis, and only when that axis hides empty cells, then fires a
     * filter event; the hierarchy's own models are not refreshed here.
     */
    void filterSettingsChanged(OlapHierarchy hierarchy) {
        OlapDefinition definition = this.getCompiledOlapDefinition();
        boolean refreshOpposite = false;
        List opposite = null;
        if (definition.getHierarchyType(hierarchy) == OlapDefinition.COLUMN_TYPE) {
            opposite = definition.getRowHierarchies();
            refreshOpposite = !this.showEmptyRowCells;
        } else if (definition.getHierarchyType(hierarchy) == OlapDefinition.ROW_TYPE) {
            opposite = definition.getColumnHierarchies();
            refreshOpposite = !this.showEmptyColumnCells;
        }
        if (refreshOpposite) {
            for (int i = 0; i < opposite.size(); i++) {
                OlapHierarchy other = (OlapHierarchy) opposite.get(i);
                ((OlapTreeModelMap) this.hierarchyModels.get(other.getID())).fireTreeTableStructureChanged();
            }
        }
        this.fireFiltersChanged();
    }

    /**
     * Drops memoized member filters, since they depend on slicers, and resolves the current
     * slicing tuple to members through the raw connection.
     */
    private void clearSlicingCache() {
        this.filterByMemberId.clear();
        this.resolvedSlicers = null;
        TupleSelection slicingMembers = this.getSlicingMembers();
        if (slicingMembers != null) {
            try {
                // On failure resolvedSlicers stays null: no slicer members enter cell keys, and
                // storeCellSet keeps every returned slicer.
                this.resolvedSlicers = slicingMembers.resolveTuple(this.getConnection()).getMembers();
            } catch (DataSourceException e) {
            }
        }
    }

    /**
     * Orders members by ID; the same object compares equal without reading its ID.
     */
    private static class MemberComparator implements Comparator {
        private MemberComparator() {}

        public int compare(Object o1, Object o2) {
            OlapMember member1 = (OlapMember) o1;
            OlapMember member2 = (OlapMember) o2;
            return member1 == member2 ? 0 : member1.getID().compareTo(member2.getID());
        }
    }

    /**
     * Two-level cell cache: a key of filtered members maps to a table from measure ID to value.
     */
    private static class ResultCache {
        /**
         * Inner maps stay in place after their last measure is removed.
         */
        HashMap entries = new HashMap();
        /**
         * One key object reused for every lookup to avoid allocation; concurrent getValue calls
         * would overwrite it, hence the provider's lock.
         */
        CacheKey lookupKey = new CacheKey();
        /**
         * Not read by the cache itself; FilterKey.equals reads it to choose between selection and
         * member comparison.
         */
        boolean enabled = true;
        /**
         * Keys are TreeSets ordered by hierarchy ID, so a key holds at most one member per
         * hierarchy: adding a second member of a hierarchy already present is ignored.
         */
        static Comparator keyOrder = new HierarchyComparator();

        private ResultCache() {}

        public void clearEntries() {
            this.entries.clear();
        }

        /**
         * Null when either the member key or the measure ID has no entry.
         */
        public Object getValue(List members, OlapMeasure measure) {
            this.lookupKey.setMembers(members);
            Map values = (Map) this.entries.get(this.lookupKey);
            if (values == null) {
                return null;
            }
            return values.get(measure.getID());
        }

        /**
         * A fresh CacheKey is built for storage, so later reuse of lookupKey cannot change stored
         * keys.
         */
        public void putValue(List members, OlapMeasure measure, Object value) {
            CacheKey key = new CacheKey(members);
            Map values = (Map) this.entries.get(key);
            if (values == null) {
                values = new HashMap();
                this.entries.put(key, values);
            }
            // A null value removes only that measure's entry.
            if (value == null) {
                values.remove(measure.getID());
            } else {
                values.put(measure.getID(), value);
            }
        }

        public void removeValue(List members, OlapMeasure measure) {
            this.putValue(members, measure, null);
        }

        /**
         * Key over a set of FilteredMembers, independent of the order members were added in.
         */
        private static class CacheKey {
            Set members = new TreeSet(ResultCache.keyOrder);
            int hash;

            CacheKey() {
                this(null);
            }

            CacheKey(List members) {
                this.setMembers(members);
            }

            private void setMembers(List members) {
                this.members.clear();
                if (members != null) {
                    this.members.addAll(members);
                }
                this.updateHash();
            }

            /**
             * The hash sums member ID hashes and ignores filters, so keys differing only by filter
             * share a bucket and equals tells them apart.
             */
            private void updateHash() {
                this.hash = 0;
                Iterator iterator = this.members.iterator();
                while (iterator.hasNext()) {
                    FilteredMember filteredMember = (FilteredMember) iterator.next();
                    OlapMember member = filteredMember.member;
                    this.hash += member.getID().hashCode();
                }
            }

            public int hashCode() {
                return this.hash;
            }

            /**
             * Both sets are sorted by hierarchy ID, so they are compared pairwise: same size,
             * equal member IDs at each step, and filters either both null or equal by index.
             */
            public boolean equals(Object o) {
                CacheKey other = (CacheKey) o;
                if (other.members.size() != this.members.size()) {
                    return false;
                }
                Iterator otherIterator = other.members.iterator();
                Iterator iterator = this.members.iterator();
                while (iterator.hasNext()) {
                    FilteredMember otherMember = (FilteredMember) otherIterator.next();
                    FilteredMember thisMember = (FilteredMember) iterator.next();
                    OlapMember member1 = otherMember.member;
                    OlapMember member2 = thisMember.member;
                    if (!member1.getID().equals(member2.getID())) {
                        return false;
                    }
                    IndexedFilter filter1 = otherMember.filter;
                    IndexedFilter filter2 = thisMember.filter;
                    // Example: filters (null, null) match; (null, F) or (F, null) do not; (F1, F2)
                    // match only when their indices are equal.
                    if (filter1 == null ? filter2 != null : !(filter2 == null ? false : this.sameFilter(filter1, filter2))) {
                        return false;
                    }
                }
                return true;
            }

            private boolean sameFilter(IndexedFilter filter1, IndexedFilter filter2) {
                return filter1.equals(filter2);
            }

            public String toString() {
                return this.members.toString();
            }
        }

        /**
         * Compares by hierarchy ID only, so two members of one hierarchy compare equal in a cache
         * key.
         */
        private static class HierarchyComparator implements Comparator {
            private HierarchyComparator() {}

            public int compare(Object o1, Object o2) {
                FilteredMember filteredMember1 = (FilteredMember) o1;
                FilteredMember filteredMember2 = (FilteredMember) o2;
                OlapMember member1 = filteredMember1.member;
                OlapMember member2 = filteredMember2.member;
                return member1.getLevel().getHierarchy().getID().compareTo(member2.getLevel().getHierarchy().getID());
            }
        }
    }

    /**
     * Key for interning filters: the top member plus the filter selection, and the resolved
     * members once resolveFilter fills them in. As an inner class it reads the provider's cache
     * flag to choose how equals compares.
     */
    private class FilterKey {
        List members;
        OlapMember member;
        SetSelection selection;

        FilterKey() {
        }

        FilterKey(OlapMember member, SetSelection selection) {
            this.member = member;
            this.selection = selection;
        }

        public boolean equals(Object o) {
            FilterKey other = (FilterKey) o;
            // compare by selection while enabled, otherwise by resolved members
            if (DefaultOlapProvider.this.valueCache.enabled) {
                return this.selection.equals(other.selection);
            }
            return this.members.equals(other.members);
        }

        /**
         * Hashed by the top member's ID only, so only keys for the same member are ever compared.
         */
        public int hashCode() {
            return this.member.getID().hashCode();
        }

        public String toString() {
            return this.members.toString();
        }
    }

    /**
     * A filter with a sequence number; equality compares only the number, so cache keys with the
     * same index match whatever the selection.
     */
    private static class IndexedFilter {
        FilterKey key;
        int index;

        IndexedFilter() {}

        IndexedFilter(FilterKey key, int index) {
            this.key = key;
            this.index = index;
        }

        public boolean equals(Object o) {
            return ((IndexedFilter) o).index == this.index;
        }

        public String toString() {
            return this.key.toString();
        }
    }

    /**
     * One cache key entry: a member plus the filter that was active on it, or null.
     */
    private static class FilteredMember {
        OlapMember member;
        IndexedFilter filter;

        FilteredMember(OlapMember member, IndexedFilter filter) {
            this.member = member;
            this.filter = filter;
        }

        public String toString() {
            return this.member.toString() + (this.filter == null ? "" : "@" + this.filter.toString());
        }
    }

    /**
     * Map key wrapping a selection so lookups use the selection's own equals.
     */
    private static class SelectionKey {
        OlapSelection selection;

        SelectionKey(OlapSelection selection) {
            this.selection = selection;
        }

        public boolean equals(Object o) {
            SelectionKey other = (SelectionKey) o;
            return this.selection.equals(other.selection);
        }

        /**
         * Hashed by selection class name only, so all selections of one class share a bucket and
         * equals decides.
         */
        public int hashCode() {
            return this.selection.getClass().getName().hashCode();
        }
    }

    /**
     * Keeps the derived nodes of a masked model in line with the provider's settings whenever a
     * parent's children are aggregated.
     */
    private class TreeModelHandler implements NodeAggregator {
        private TreeModelHandler() {
        }

        public void aggregate(AdapterNode adapter, Object parent) {
            this.updateNode(adapter, parent, false, false);
        }

        /**
         * The grand total runs last, after the subtotal and measure insertions, since the removal
         * branch expects the grand total node to be the final child.
         */
        public void updateNode(AdapterNode adapter, Object parent, boolean fireEvents, boolean force) {
            DefaultOlapProvider.this.updateSubTotals(adapter, parent, fireEvents);
            DefaultOlapProvider.this.updateChildSubTotals(adapter, parent, fireEvents);
            DefaultOlapProvider.this.addMeasureNodes(adapter, parent, fireEvents);
            DefaultOlapProvider.this.updateGrandTotalNode(adapter, parent, fireEvents, force);
        }
    }

    /**
     * Creates the nested adapter under a node of a row or column adapter. Plain nodes get a masked
     * model for the next hierarchy, tied to the parent node so child selections carry the parent
     * tuple. Subtotal and grand total nodes get a model that repeats the total type on the next
     * hierarchy.
     */
    private class AdapterFactory implements OlapRowAdapterFactory, OlapColumnAdapterFactory {
        private AdapterFactory() {
        }

        /**
         * An adapter with depth 0 has nothing nested under it.
         */
        public PivotRowAdapter createRowAdapter(OlapPivotRowAdapter parentAdapter, TreePath path) {
            if (parentAdapter.getAdapterDepth() == 0) {
                return null;
            }
            int type = parentAdapter.getOlapModel().getOlapType(path.getLastPathComponent());
            // For plain nodes the next hierarchy is shown in full under the node, with its own
            // subtotal and grand total handling.
            if (type != PivotConstants.GRAND_TOTAL_TYPE && type != PivotConstants.SUBTOTAL_TYPE) {
                int depth = parentAdapter.getAdapterDepth();
                OlapTableModel[] models = new OlapTableModel[depth];
                // The child takes the parent's models from index 1 on: a parent with three models
                // and depth 2 gives a child with two models, the parent's second and third.
                System.arraycopy(parentAdapter.getTreeTableModels(), 1, models, 0, depth);
                OlapMaskTreeModel maskModel = (OlapMaskTreeModel) parentAdapter.getTreeTableModel();
                TreeTableModelMap mapModel = (TreeTableModelMap) maskModel.getTreeTableModel();
                // The mask may wrap a drillable model around the map model, so one more layer is
                // unwrapped to reach the parent's node model.
                if (mapModel.getTreeTableModel() instanceof DrillableOlapTreeModel) {
                    mapModel = (TreeTableModelMap) mapModel.getTreeTableModel();
                }
                OlapTreeTableMapModel parentModel = (OlapTreeTableMapModel) mapModel.getTreeTableModel();
                Object maskedNode = maskModel.getMaskedNode(path.getLastPathComponent());
                OlapMaskTreeModel nodeModel = DefaultOlapProvider.this.createMaskedModel(models[0], parentModel, maskedNode, true, true, -1);
                models[0] = nodeModel;
                OlapPivotRowAdapter adapter = new OlapPivotRowAdapter(models, this);
                nodeModel.setSettings(adapter);
                // The new adapter's derived nodes are added right away with events on.
                DefaultOlapProvider.this.treeEventHandler.updateNode(adapter, adapter.getTreeTableModel().getRoot(), true, false);
                return adapter;
            }
            // Below a total node the next hierarchy is the parent's second model.
            OlapHierarchy hierarchy = ((OlapTableModel) parentAdapter.getTreeTableModels()[1]).getOlapHierarchy();
            OlapTableModel model;
            // A measure hierarchy below a total shows one entry for the default measure, with the
            // total's type.
            if (hierarchy.getDimension().isMeasureDimension()) {
                DefaultOlapTableModel memberModel = new HierarchyTableModel(hierarchy);
                OlapMeasure measure = DefaultOlapProvider.this.getDefaultMeasure();
                memberModel.addEntry(new DefaultOlapEdge(measure, null, type));
                model = memberModel;
            } else if (!hierarchy.hasAll()) {
                DefaultOlapTableModel memberModel = new HierarchyTableModel(hierarchy);
                OlapMember defaultMember = hierarchy.getDefaultMember();
                memberModel.addEntry(new DefaultOlapEdge(defaultMember, null, type));
                model = memberModel;
            } else {
                OlapTreeModelMap hierarchyModel = (OlapTreeModelMap) DefaultOlapProvider.this.hierarchyModels.get(hierarchy.getID());
                DrillableOlapTreeModel subTreeModel;
                if (parentAdapter.getTreeTableModel() instanceof OlapMaskTreeModel) {
                    OlapMaskTreeModel maskModel = (OlapMaskTreeModel) parentAdapter.getTreeTableModel();
                    TreeTableModelMap mapModel = (TreeTableModelMap) maskModel.getTreeTableModel();
                    if (mapModel.getTreeTableModel() instanceof DrillableOlapTreeModel) {
                        mapModel = (TreeTableModelMap) mapModel.getTreeTableModel();
                    }
                    OlapTreeTableMapModel parentModel = (OlapTreeTableMapModel) mapModel.getTreeTableModel();
                    Object maskedNode = maskModel.getMaskedNode(path.getLastPathComponent());
                    subTreeModel = DefaultOlapProvider.this.createNodeModel(hierarchyModel, parentModel, maskedNode, true, true, type);
                } else {
                    subTreeModel = DefaultOlapProvider.this.createNodeModel(hierarchyModel, null, null, true, true, type);
                }
                // forcedType is set after construction, so the type passed to createNodeModel and
                // this field agree.
                subTreeModel.forcedType = type;
                model = subTreeModel;
            }
            OlapTableModel[] models = new OlapTableModel[parentAdapter.getAdapterDepth()];
            System.arraycopy(parentAdapter.getTreeTableModels(), 1, models, 0, models.length);
            models[0] = model;
            return new OlapPivotRowAdapter(models, this);
        }

        /**
         * Column counterpart of createRowAdapter, working on column model maps and building masked
         * models with rowAxis false.
         */
        public PivotColumnAdapter createColumnAdapter(OlapPivotColumnAdapter parentAdapter, TreePath path) {
            if (parentAdapter.getAdapterDepth() == 0) {
                return null;
            }
            int type = parentAdapter.getOlapModel().getOlapType(path.getLastPathComponent());
            if (type != PivotConstants.GRAND_TOTAL_TYPE && type != PivotConstants.SUBTOTAL_TYPE) {
                int depth = parentAdapter.getAdapterDepth();
                OlapColumnModelMap[] columnModels = new OlapColumnModelMap[depth];
                // As for rows: the child keeps the parent's column models from index 1 on.
                System.arraycopy(parentAdapter.getTreeTableColumnModels(), 1, columnModels, 0, depth);
                OlapMaskTreeModel maskModel = parentAdapter.getMaskModel();
                DrillableOlapTreeModel subTreeModel;
                // The mask wraps either the drillable model directly or a map around it; both lead
                // to the parent's node model.
                if (maskModel.getTreeTableModel() instanceof DrillableOlapTreeModel) {
                    subTreeModel = (DrillableOlapTreeModel) maskModel.getTreeTableModel();
                } else {
                    subTreeModel = (DrillableOlapTreeModel) ((TreeTableModelMap) maskModel.getTreeTableModel()).getTreeTableModel();
                }
                OlapTreeTableMapModel parentModel = (OlapTreeTableMapModel) subTreeModel.getTreeTableModel();
                Object maskedNode = maskModel.getMaskedNode(path.getLastPathComponent());
                OlapColumnModelMap firstColumnModel = columnModels[0];
                OlapMaskTreeModel nodeModel = DefaultOlapProvider.this.createMaskedModel((OlapTableModel) firstColumnModel.getTreeTableModel(), parentModel, maskedNode,
                        false, true, -1);
                columnModels[0] = new OlapColumnModelMap(nodeModel);
                OlapPivotColumnAdapter adapter = new OlapPivotColumnAdapter(columnModels, this);
                nodeModel.setSettings(adapter);
                // The new adapter's derived nodes are added immediately, starting from its column
                // model root.
                DefaultOlapProvider.this.treeEventHandler.updateNode(adapter, adapter.getTreeTableColumnModel().getRoot(), true, false);
                return adapter;
            }
            // Below a column total the next hierarchy comes from the parent's second column model.
            OlapHierarchy hierarchy = ((OlapTableModel) parentAdapter.getTreeTableColumnModels()[1]).getOlapHierarchy();
            TreeTableModel model;
            if (hierarchy.getDimension().isMeasureDimension()) {
                DefaultOlapTableModel memberModel = new HierarchyTableModel(hierarchy);
                OlapMeasure measure = DefaultOlapProvider.this.getDefaultMeasure();
                memberModel.addEntry(new DefaultOlapEdge(measure, null, type));
                model = memberModel;
            } else if (!hierarchy.hasAll()) {
                DefaultOlapTableModel memberModel = new HierarchyTableModel(hierarchy);
                OlapMember defaultMember = hierarchy.getDefaultMember();
                memberModel.addEntry(new DefaultOlapEdge(defaultMember, null, type));
                model = memberModel;
            } else {
                OlapTreeModelMap hierarchyModel = (OlapTreeModelMap) DefaultOlapProvider.this.hierarchyModels.get(hierarchy.getID());
                DrillableOlapTreeModel nodeTreeModel;
                if (parentAdapter.getMaskModel() != null) {
                    OlapMaskTreeModel maskModel = parentAdapter.getMaskModel();
                    DrillableOlapTreeModel subTreeModel;
                    if (maskModel.getTreeTableModel() instanceof DrillableOlapTreeModel) {
                        subTreeModel = (DrillableOlapTreeModel) maskModel.getTreeTableModel();
                    } else {
                        subTreeModel = (DrillableOlapTreeModel) ((TreeTableModelMap) maskModel.getTreeTableModel()).getTreeTableModel();
                    }
                    OlapTreeTableMapModel parentModel = (OlapTreeTableMapModel) subTreeModel.getTreeTableModel();
                    Object maskedNode = maskModel.getMaskedNode(path.getLastPathComponent());
                    nodeTreeModel = DefaultOlapProvider.this.createNodeModel(hierarchyModel, parentModel, maskedNode, false, true, type);
                } else {
                    nodeTreeModel = DefaultOlapProvider.this.createNodeModel(hierarchyModel, null, null, false, true, type);
                }
                nodeTreeModel.forcedType = type;
                model = nodeTreeModel;
            }
            // The child has one model fewer than the parent, with the total model first.
            TreeTableColumnModel[] columnModels = new TreeTableColumnModel[parentAdapter.getAdapterDepth()];
            System.arraycopy(parentAdapter.getTreeTableColumnModels(), 1, columnModels, 0, columnModels.length);
            columnModels[0] = new OlapColumnModelMap(model);
            return new OlapPivotColumnAdapter(columnModels, this);
        }
    }

    /**
     * Connection view used by models to resolve sets. Set results are cached in selectionResults;
     * any other selection, and every metadata call, goes to the provider's current connection.
     */
    private class ConnectionWrapper implements Connection {
        /**
         * When set, cell queries carry no extra measure axis; used for measure hierarchies.
         */
        boolean omitMeasureAxis;
        /**
         * When false, sets are resolved directly instead of through a cell query whose cells are
         * cached.
         */
        boolean queryCells;
        /**
         * Slicer tuple for cell queries, set by getChildMembers for one call and cleared in its
         * finally block.
         */
        TupleSelection slicer;

        ConnectionWrapper() {
            this(false, true);
        }

        ConnectionWrapper(boolean omitMeasureAxis) {
            this(omitMeasureAxis, true);
        }

        ConnectionWrapper(boolean omitMeasureAxis, boolean queryCells) {
            this.omitMeasureAxis = omitMeasureAxis;
            this.queryCells = queryCells;
        }

        /**
         * Closing the wrapper closes the provider's shared connection.
         */
        public void close() throws DataSourceException {
            DefaultOlapProvider.this.connection.close();
        }

        /**
         * With queryCells set, members come from a full cell query. storeCellSet caches its values
         * without filters and returns the axis 0 tuples. Without queryCells, the set is resolved
         * directly: this wrapper's slicer is not used, and a WhereSetSelection carries its own.
         */
        private List queryMembers(SetSelection selection) throws DataSourceException {
            MemberList members;
            if (this.queryCells) {
                List axes = new ArrayList();
                axes.add(new DefaultAxisSelection(selection, 0));
                if (!this.omitMeasureAxis) {
                    DefaultOlapSet measureSet = new DefaultOlapSet();
                    // The measure list is built once and kept in cachedMembers until an axis
                    // changes: visible measures when the measure hierarchy is on an axis, else the
                    // default measure alone.
                    if (DefaultOlapProvider.this.cachedMembers == null) {
                        List measures = new ArrayList();
                        int hierarchyType = DefaultOlapProvider.this.getCompiledOlapDefinition()
                                .getHierarchyType(DefaultOlapProvider.this.getCompiledOlapDefinition().getMeasureHierarchy());
                        if (hierarchyType == OlapDefinition.ROW_TYPE || hierarchyType == OlapDefinition.COLUMN_TYPE) {
                            int compiledType = DefaultOlapProvider.this.compiledDefinition
                                    .getHierarchyType(DefaultOlapProvider.this.compiledDefinition.getMeasureHierarchy());
                            if (compiledType == OlapDefinition.ROW_TYPE || compiledType == OlapDefinition.COLUMN_TYPE) {
                                measures.addAll(DefaultOlapProvider.this.collectVisibleMeasures());
                            }
                        }
                        if (measures.size() == 0) {
                            measures.add(DefaultOlapProvider.this.getDefaultMeasure());
                        }
                        DefaultOlapProvider.this.cachedMembers = measures;
                    }
                    measureSet.addMembers(DefaultOlapProvider.this.cachedMembers);
                    SelfSetSelection measureSelection = new SelfSetSelection(measureSet);
                    // The requested selection is axis 0 and the measures axis 1, so storeCellSet
                    // returns the requested members.
                    axes.add(new DefaultAxisSelection(measureSelection, 1));
                }
                // The slicer is this wrapper's own field, which getChildMembers sets around its
                // call.
                OlapCellSet cellSet = new DefaultQuerySelection(null, axes, this.getCube(), this.slicer).resolveCellSet(DefaultOlapProvider.this.connection);
                members = OlapUtils.extractMembers(DefaultOlapProvider.this.storeCellSet(cellSet, null));
            } else {
                members = OlapUtils.extractMembers(selection.resolveSet(DefaultOlapProvider.this.connection));
            }
            return members;
        }

        /**
         * Set selections are answered from selectionResults, or resolved once and stored there;
         * each call returns a fresh DefaultOlapSet built from the cached list.
         */
        public Object execute(OlapSelection selection) throws DataSourceException {
            Object result;
            if (selection instanceof SetSelection) {
                SetSelection setSelection = (SetSelection) selection;
                SelectionKey key = new SelectionKey(setSelection);
                List members = (List) DefaultOlapProvider.this.selectionResults.get(key);
                if (members == null) {
                    // Empty selections are answered without a query.
                    if (setSelection instanceof EmptySetSelection) {
                        members = emptyList;
                    } else {
                        members = this.queryMembers(setSelection);
                    }
                    // A null result is cached as emptyList, so the same miss does not query again.
                    if (members == null) {
                        members = emptyList;
                    }
                    DefaultOlapProvider.this.selectionResults.put(key, members);
                }
                DefaultOlapSet set = new DefaultOlapSet();
                for (int i = 0; i < members.size(); i++) {
                    set.addMember((OlapMember) members.get(i));
                }
                result = set;
            } else {
                result = DefaultOlapProvider.this.connection.execute(selection);
            }
            return result;
        }

        /**
         * Cube, locale and schema come from the provider's current connection, so a later
         * setDataSource changes them here too.
         */
        public OlapCube getCube() {
            return DefaultOlapProvider.this.connection.getCube();
        }

        public Locale getLocale() {
            return DefaultOlapProvider.this.connection.getLocale();
        }

        public OlapSchema getSchema() {
            return DefaultOlapProvider.this.connection.getSchema();
        }

        public void setCube(OlapCube cube) {
            DefaultOlapProvider.this.connection.setCube(cube);
        }

        public void setLocale(Locale locale) {
            DefaultOlapProvider.this.connection.setLocale(locale);
        }
    }
}
