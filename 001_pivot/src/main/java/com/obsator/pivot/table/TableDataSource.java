/*
 * Answers OLAP queries by aggregating the fact rows of a Swing TableModel against a TableSchema,
 * of which only the first cube is compiled. compileCube sorts the fact rows into an index tree
 * ordered by every level of every dimension. It then builds one member tree per hierarchy plus a
 * flat measure tree, and caches every tree row by dimension ID, hierarchy ID and member ID.
 * Finally it fills valueCache according to the precompute flags. getValue pads a query tuple with
 * default members, looks it up in valueCache by tuple and measure ordinal, and otherwise runs the
 * measure's definition and caches the result, with null stored as a NullSentinel. save writes a
 * version string, the schema, the hierarchy models and the value cache in that order, and
 * readState reads them back in the same order and rebuilds the row caches. executeSelection
 * refuses work unless the source is compiled or computing and the connection is the default one or
 * still open.
 */
package com.obsator.pivot.table;

import com.obsator.util.DebugUtils;
import com.obsator.util.FieldIndexList;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.axis.DefaultAxisSelection;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.DefaultOlapTuple;
import com.obsator.pivot.olap.data.DefaultTabularSet;
import com.obsator.pivot.olap.data.OlapCellSet;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.data.TabularSet;
import com.obsator.pivot.olap.data.ValueCursor;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.metadata.OlapSchema;
import com.obsator.pivot.olap.query.DefaultQuerySelection;
import com.obsator.pivot.olap.set.AbstractSetSelection;
import com.obsator.pivot.olap.set.CrossSetSelection;
import com.obsator.pivot.olap.set.DescendantsSetSelection;
import com.obsator.pivot.olap.set.NonEmptySetSelection;
import com.obsator.pivot.olap.set.SelfSetSelection;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.pivot.olap.set.SingleSetSelection;
import com.obsator.pivot.version.PivotVersion;
import com.obsator.treetable.DefaultMutableTreeTableModel;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableRow;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;

/**
 * This implementation of a DataSource performs computations on a
 * generic TableModel.
 * 
 * <p><b>Note:</b>a TableDataSource must be compiled via a call to
 * <code>compile()</code> or <code>load(ObjectInputStream)</code>
 * before it can be queried by the OLAP engine.</p>
 * 
 */

public class TableDataSource implements DataSource {

    /**pre-compute nothing*/
    public static final int PRECOMPUTE_NOTHING = 0;
    /**pre-compute every cell*/
    public static final int PRECOMPUTE_ALL = 1;
    /**pre-compute only the leaves*/
    public static final int PRECOMPUTE_LEAVES = 2;
    /**pre-compute only the top-level of each dimension*/
    public static final int PRECOMPUTE_TOP = 4;
    
    /**
     * Only the first cube of this schema is ever compiled or queried: compile, save, readState,
     * localeOffsetFor, findModel and printStats all read getCubes().get(0).
     */
    protected TableSchema schema;
    /**
     * A bitwise combination of the PRECOMPUTE flags, read by precomputeWithMode during compileCube
     * and save; the constructor sets it to PRECOMPUTE_TOP.
     */
    protected int preComputeMode;
    protected TableFormatter tableFormatter;
    /*holds the mapping between fact row indices all the n-dimensional coordinates*/
    private CellMap indexCache;
    /*flag for caching the results for every cube, def: false*/
    private boolean cacheResults;
    /*caches the positional information of every dimension in the large crossjoin of
    axis fields*/
    private Map dimensionOffsets;
    /*the model containing all positional information about the members*/
    private PivotTableModel2 resultModel;
    /*holds caches to the member models*/
    private RowModelMap modelCache;
    /*caches the mapping between members and their corresponding row objects*/
    private RowCache rowCache;
    /*the evalution cache*/
    private CellMap valueCache;
    /**
     * Holds only the values written by precomputeLeaves (or, after load, the leaf tuples copied
     * out of valueCache by computeCube); setModel(model, false) seeds a fresh valueCache from it
     * so previously aggregated leaf values survive a recompile.
     */
    private CellMap leafValueCache;
    /**
     * Stored in place of a null result so that a cached null can be told apart from a cache miss,
     * which getCachedValue reports as null; readers test with instanceof rather than identity with
     * this instance.
     */
    private static final NullSentinel NULL_VALUE = new NullSentinel();
    /*the current fact model*/
    private TableModel tableModel;
    /*flag for marking a data source as having been compiled*/
    private boolean compiled;
    /*private flag marking the data source as being compiled*/
    private boolean computing;
    /*comparator for two member rows from index model*/
    static Comparator rowComparator = new TreeRowComparator();
    /*simple tuple comparator based on ordinals*/
    static Comparator tupleComparator = new MemberOrderComparator();
    /*object for resolving unsolved query selections*/
    private OlapSelectionResolver queryExecutor;
    /*the default connection associated with the data source*/
    private TableConnection defaultConnection;
    /*set of open connections for monitor closing*/
    private Set openConnections;
    /*key under which the root row of each hierarchy is cached*/
    private String rootKey = "root";
    /*base aggregate column of member names; the locale index is added to it*/
    static int localeOffset = 6;
    /**debugging flag*/
    private static boolean debug = false;
    /**
     * Maps a level ID to the set of member names objectPath has already handed out on that level,
     * so a repeated name is given a numeric suffix and path IDs stay distinct.
     */
    private Map memberNameCounts = new HashMap();
    /**
     * Orders members by the position of their cached tree rows, delegating to rowComparator; both
     * members must already have rows in rowCache.
     */
    Comparator memberComparator = new MemberComparator();

    /**
     * Constructs a TableDataSource with no schema and no TableModel.
     **/
    public TableDataSource() {
        // All public constructors pass false for caching, so cacheResults starts disabled and
        // compileCube drops resultModel and tableModel after precomputing.
        this(null, null, false);
    }

    /**
     * Constructs a TableDataSource which will use the specified schema
     * but no TableModel.
     *
     * @param schema the TableSchema to use for the datasource
     */
    public TableDataSource(TableSchema schema) {
        this(schema, null, false);
    }

    /**
     * Constructs a TableDataSource which will use the specified model and schema.
     *
     * @param schema the TableSchema to use for the datasource. 
     * @param model the model to query to compute aggregates.
     **/
    public TableDataSource(TableSchema schema, TableModel model) {
        this(schema, model, false);
    }

    /**
     * Caches are created before setModel because setModel on a compiled source clears them; here
     * compiled is still false, so setModel only records the model and no compilation happens.
     */
    private TableDataSource(TableSchema schema, TableModel model, boolean cacheEnabled) {
        EvaluationVersion.startEvaluation();
        this.schema = schema;
        rowCache = new RowCache();
        modelCache = new RowModelMap();
        valueCache = new CellMap();
        leafValueCache = new CellMap();
        indexCache = new CellMap();

        // The checked DataSourceException that setModel declares is printed rather than thrown
        // from the constructor.
        try {
            setModel(model);
        } catch (DataSourceException ex) {
            ex.printStackTrace();
        }

        setCacheEnabled(cacheEnabled);
        setPrecomputeMode(PRECOMPUTE_TOP);
        queryExecutor = new OlapSelectionResolver(this);
        defaultConnection = new TableConnection(this);
        openConnections = new HashSet();
        // createDefaultFormatter is called from this constructor, so a subclass override runs
        // before that subclass's own field initializers have run.
        setTableFormatter(createDefaultFormatter());
    }

    /**
     * Writes aggregate column 1 of every row along a tree path, skipping path[0] (the root), into
     * pattern positions index through index + path.length - 2. The pattern is padded with nulls
     * first so set() stays in range. Example: path length 4, index 2, pattern size 3 gives extra =
     * 2 + 4 - 1 - 3 = 2, so the pattern grows to 5 and positions 2, 3 and 4 receive path[1],
     * path[2] and path[3].
     */
    private void copyAggregates(Object[] path, List pattern, int index) {
        int extra = index + path.length - 1 - pattern.size();

        if (extra > 0) {
            ///pad the pattern so every position of the path can be set
            for (int i = 0; i < extra; i++) {
                pattern.add(null);
            }
        }

        for (int i = 1; i < path.length; i++) {
            pattern.set(index + i - 1, ((TreeTableRow)path[i]).getAggregateValue(1));
        }
    }

    /**
     * Walks the tree model depth-first and creates one TableMember per child row. The key comes
     * from aggregate column 0, the code from column 5, the name from column offset, the ID from
     * column 4 and the ordinal from column 3. The member is stored back into column 2, and the row
     * is cached under the hierarchy and the member ID. Returns the number of direct children of
     * node.
     */
    private int populateChildren(TreeTableModel model, TreeTableRow node,
        TableHierarchy current, int depth, RowCache cache, int offset) {
        // The level is chosen by depth, so rows deeper than the hierarchy's level list get a null
        // level instead of failing.
        TableLevel level = (depth < current.getLevels().size())
            ? (TableLevel)current.getLevels().get(depth) : null;
        int childCount = model.getChildCount(node);

        for (int i = 0; i < childCount; i++) {
            TreeTableRow child = (TreeTableRow)model.getChild(node, i);
            String key = (String)child.getAggregateValue(0);
            String code = (String)child.getAggregateValue(5);
            String name = (String)child.getAggregateValue(offset);
            TableMember member = new TableMember(key, null, name, code, level);
            Object id = child.getAggregateValue(4);

            // A row without an ID in column 4 falls back to updateObject, which gives the member
            // its objectPath string as ID when it has none, for example
            // "[Time].[Calendar].[Year].&[Q1]".
            if (id != null) {
                member.setID(id.toString());
            } else {
                updateObject(member, null);
            }

            // Column 3 must hold an Integer; this ordinal is what precomputeLeaves later reads as
            // a cell coordinate and what MemberOrderComparator compares.
            member.setOrdinal(((Integer)child.getAggregateValue(3)).intValue());
            // Column 2 is where membersOf, precomputeMeasures and precomputeLeaves look for the
            // member object of a row, so it must be set before any of them run.
            child.setAggregateValue(member, 2);
            // The row is cached before recursing so rowFor works for a member as soon as it
            // exists, including during the children's processing.
            cache.putRow(current.getDimension().getID(), current.getID(),
                member.getID(), child);
            // memberCount is the direct child count, because the recursive call returns the
            // childCount of this child.
            member.setMemberCount(populateChildren(model, child, current, depth + 1, cache, offset));
        }

        return childCount;
    }

    ///utility function for caching the table model of each hierarchy
    private void compileCube(TableCube cube, TableModel model)
        throws DataSourceException {
        // computing lets executeSelection accept queries while compiled is still false, which
        // precompute needs because it resolves selections through queryExecutor.
        computing = true;
        List dimensions = cube.getDimensions();
        int totalLevelCount;
        int levelCount;
        PivotTableModel2 temp;
        List usedFields;
        int levelOffset;
        int nameOffset;
        PivotTableModel2 m;
        TableHierarchy hierarchy;

        ///build the base table model containing index information
        if (resultModel == null) {
            temp = buildIndex(dimensions);
        } else {
            temp = resultModel;
            temp.clear();
        }

        ///compute the end offset of each dimension in the large axis crossjoin with fields
        totalLevelCount = 0;

        // ends holds cumulative level counts. With dimensions of 2, 3 and 1 levels the loop yields
        // ends = {2, 5, 6}, which buildFromModel receives as the boundaries of each dimension in
        // the index tree.
        final int[] ends = new int[dimensions.size()];

        for (int i = 0; i < dimensions.size(); i++) {
            levelCount = ((TableHierarchy)((TableDimension)dimensions.get(i)).getDefaultHierarchy())
                .getLevels().size();
            totalLevelCount += levelCount;
            ends[i] = totalLevelCount;
        }
        Locale [] locales = null;
        // locales stays null when the cube declares no supported locales, and buildHierarchyModel
        // then receives null.
        List supportedLocales = cube.getSupportedLocales();

        if (supportedLocales != null) {
            locales = new Locale[supportedLocales.size()];
            supportedLocales.toArray(locales);
        }

        // Member names are read from the aggregate column for the default connection's locale, so
        // hierarchies built here carry names in that locale only.
        nameOffset = localeOffsetFor(defaultConnection);
        temp.buildFromModel(model, ends);
        // Cleared before rebuilding so rows from a previous compilation cannot be returned by
        // rowFor for members of the new model.
        rowCache.clear();


        ///collect the column fields associated with each dimension.
        levelCount = 0;

        for (int j = 0; j < dimensions.size(); j++) {
            hierarchy = (TableHierarchy)((TableDimension)dimensions.get(j)).getDefaultHierarchy();
            // levelOffset is the first level position of this dimension counted from 1, and
            // levelCount is advanced to its last level. With levels 2 and 3 the first pass gives
            // levelOffset 1 and index 1, and the second gives levelOffset 3 and index 4, matching
            // ends[i] - 1.
            levelOffset = levelCount + 1;
            levelCount += hierarchy.getLevels().size() - 1;
            // The node list of the dimension's deepest level in the index model supplies the field
            // values the hierarchy model is built from.
            usedFields = (List)temp.getLevelNodes().get(levelCount);

            buildHierarchyModel(hierarchy, usedFields, model, levelOffset, locales, nameOffset);
            // membersOf reads the root row that buildHierarchyModel has just cached; a hierarchy
            // with no top-level rows makes get(0) throw IndexOutOfBoundsException.
            hierarchy.setDefaultMember((OlapMember)membersOf(hierarchy).get(0));
            levelCount++;
        }

        // Built after the dimension models so the measure hierarchy's rows and default member are
        // in rowCache before precompute.
        buildMeasureModel(cube);

        m = temp;

        ///assign the indexing model and the data source so that evaluations
        ///can be computed
        resultModel = m;
        cube.setDataSource(this);

        ///precompute the cell values in the cube
        precompute(cube, true);
        ///destroy resultModel if it's not needed no more, leaving just the
        ///evaluation cache

        if (!cacheResults) {
            resultModel = null;
            tableModel = null;
        }

        if (debug) 
            printStats();
        if (false) {
            valueCache = new CellMap(valueCache);
            leafValueCache = new CellMap(leafValueCache);
        }
        // Cleared only on normal completion; if an exception escapes, computing stays true.
        computing = false;
    }

    /**
     * Builds a SingleSetSelection for each member (crossed when there is more than one) and
     * resolves it on the default connection. Reports whether the resolved tuples, ordered and
     * de-duplicated by TupleComparator, equal the given set exactly.
     */
    private boolean matchesTuples(List dimTuples, Set tuples)
        throws DataSourceException {
        AbstractSetSelection parent;

        if (dimTuples.size() == 1) {
            parent = new SingleSetSelection((OlapMember)dimTuples.get(0), 2);
        } else {
            List parentSets = new ArrayList();

            for (int i = 0; i < dimTuples.size(); i++) {
                parentSets.add(new SingleSetSelection((OlapMember)dimTuples.get(i), 2));
            }

            parent = new CrossSetSelection(parentSets);
        }

        // A TreeSet is used because TreeSet.equals compares contents regardless of the other set's
        // class, and TupleComparator makes member-identical tuples collapse to one entry.
        Set sortedTuples = new TreeSet(new TupleComparator());
        sortedTuples.addAll(queryExecutor.resolve(parent,
                defaultConnection).getTuples());

        return sortedTuples.equals(tuples);
    }

    /**
     * Maps each member of table onto compTuple's member of the same dimension. If compTuple has no
     * such member, or has the same one, the table member stays. If
     * tempRow.isNodeDescendant(compRow) holds, compMember is used; if
     * tempRow.isNodeAncestor(compRow) holds, the table member is kept. Any other relation means
     * the two lie on different branches and the whole projection is null.
     */
    private OlapTuple projectTuple(List table, OlapTuple compTuple) {
        List members = new ArrayList();
        OlapMember temp;

        for (int i = 0; i < table.size(); i++) {
            temp = (OlapMember)table.get(i);
            rowFor(temp);

            // Dimensions are matched by object identity in findMemberInDimension, so both tuples
            // must come from the same schema objects.
            OlapMember compMember = findMemberInDimension(compTuple,
                    temp.getLevel().getHierarchy().getDimension());

            if (compMember == null) {
                members.add(temp);
            } else if (compMember == temp) {
                members.add(temp);
            } else {
                TreeTableRow tempRow = rowFor(temp);
                TreeTableRow compRow = rowFor(compMember);

                if (tempRow.isNodeDescendant(compRow)) {
                    members.add(compMember);
                } else if (tempRow.isNodeAncestor(compRow)) {
                    members.add(temp);
                } else {
                    return null;
                }
            }
        }

        return new DefaultOlapTuple(members);
    }

    /*projects the parent tuple onto each of the given tuples, dropping
     * those that lie on a different branch*/
    Set projectTuples(List parentTuple, List dimTuples) {
        Set projections = new TreeSet(new TupleComparator());

        for (int j = 0; j < dimTuples.size(); j++) {
            OlapTuple tuple = (OlapTuple)dimTuples.get(j);
            OlapTuple proj = projectTuple(parentTuple, tuple);

            if (proj != null) {
                projections.add(proj);
            }
        }

        return projections;
    }

    /**
     * Pads a query tuple that has fewer members than the measure's cube has dimensions, adding the
     * default member of each dimension the tuple lacks. Example: a cube with Time, Region and
     * Product and a tuple holding only a Time member gets Region's and Product's default members
     * appended. A new TableQuery is returned with the original set; a tuple that is already full
     * is returned unchanged.
     */
    TableQuery expandQuery(TableMeasure measure, TableQuery query) {
        List measureDimensions;
        measureDimensions = findMeasureDimensions(measure);

        // findMeasureDimensions returns null when no cube holds a measure with this ID, and size()
        // then throws NullPointerException.
        if (query.getTuple().getDimensionality() < measureDimensions.size()) {
            TableTuple qTuple = query.getTuple();
            List newMembers;
            OlapDimension dim;
            newMembers = new ArrayList(qTuple.getMembers());

            //check if every member in the tuple used and add it if not
            for (int i = 0; i < measureDimensions.size(); i++) {
                dim = (OlapDimension)measureDimensions.get(i);

                if (qTuple.getMember(dim) == null) {
                    newMembers.add(dim.getDefaultHierarchy().getDefaultMember());
                }
            }

            qTuple = new TableTuple(newMembers);
            query = new TableQuery(qTuple, query.getSet());
        }

        return query;
    }

    /**
     * Only the first cube is compiled, and only when a table model has been set. Without one, the
     * source is still marked compiled, so setModel later goes through the recompiling branch.
     */
    public void compile() throws DataSourceException {
        if (compiled) {
        	throw new DataSourceException("Error: datasource has already been compiled.");
        } else if (schema == null) {
        	throw new DataSourceException("Error: cannot compile null schema.");
        } else {
            List cubes = schema.getCubes();

            if (cubes.size() == 0) {
                throw new DataSourceException("no cubes have been defined!");
            }

            //check for the dimensions in the schema have in-memory reference
            updateSchema((TableSchema)null);

            //compile the table model into the data source
            if (tableModel != null) {
                compileCube((TableCube)cubes.get(0), tableModel);
            }

            //the datasource must be marked as compiled at this point in order
            //for evaluations to work
            compiled = true;
        }
    }

    /**
     * Collects the fact rows under the given members through crossTuples, extracts one value per
     * row with the measure's leaf aggregator, and aggregates the list. When no rows match,
     * aggregate receives an empty list.
     */
    private Object aggregateLeaves(List members, StandardTableMeasure measure) {
        List cross;
        cross = crossTuples(null, members);
        TableLeafAggregator aggRule = measure.getLeafAggregator();
        List values = new ArrayList();

        for (int i = 0; i < cross.size(); i++) {
            values.add(aggRule.extractValue((List)cross.get(i), measure));
        }

        return aggRule.aggregate(values, measure);
    }

    /**
     * Rebuilds a leaf-only value map from valueCache. For each dimension it resolves the leaf
     * descendants of the top-level members, crosses them, and copies every non-sentinel value per
     * measure ordinal into a new CellMap. readState uses it to restore leafValueCache, which save
     * does not write.
     */
    private CellMap computeCube(OlapCube cube) throws DataSourceException {
        CellMap result = new CellMap();
        List dimensions = cube.getDimensions();
        List rootMembers = new ArrayList();
        OlapHierarchy hier;
        OlapLevel level;
        SetSelection dimSet;
        DefaultOlapSet tempSet;

        for (int i = 0; i < dimensions.size(); i++) {
            hier = ((OlapDimension)dimensions.get(i)).getDefaultHierarchy();
            // The deepest level of the default hierarchy is the target level of the LEAVES
            // descendants selection.
            level = (OlapLevel)hier.getLevels().get(hier.getLevels().size() - 1);

            List dimMembers = membersOf(hier);
            tempSet = new DefaultOlapSet();
            tempSet.addMembers(dimMembers);
            dimSet = new DescendantsSetSelection(tempSet, level, DescendantsSetSelection.LEAVES);
            rootMembers.add(OlapUtils.extractMembers(queryExecutor.resolve(
                        dimSet, defaultConnection)));
        }

        // The number of tuples is the product of the leaf counts; for example, 10 and 4 leaves
        // give 40 tuples, each checked once per measure.
        List cubeModel = crossProduct(rootMembers);
        TableTuple tempTuple;
        int measureCount;
        Object value;
        TableMeasure currMeasure;

        for (int i = 0; i < cubeModel.size(); i++) {
            List tuple = (List)cubeModel.get(i);
            measureCount = cube.getMeasures().size();
            tempTuple = tupleFor(tuple, null, null, null);

            for (int j = 0; j < measureCount; j++) {
                currMeasure = (TableMeasure)cube.getMeasures().get(j);
                value = valueCache.getTupleAt(tempTuple, currMeasure.getOrdinal());

                if (!(value instanceof NullSentinel)) {
                    result.putTupleAt(tempTuple, currMeasure.getOrdinal(), value);
                }
            }
        }

        return result;
    }

    /**
     * Creates the fact-row index with one FlatNodeComparator per level, in dimension order then
     * level order, so the index tree sorts rows by the same level sequence as the ends offsets
     * computed in compileCube.
     */
    private PivotTableModel2 buildIndex(List usedDimensions) {
        PivotTableModel2 indexModel;
        indexModel = new PivotTableModel2(true);

        addComparators(usedDimensions, indexModel);

        return indexModel;
    }

    protected TableFormatter createDefaultFormatter() {
        return new DefaultTableFormatter();
    }

    /**
     * Builds a flat tree with one PivotRow per measure, stores the measure in aggregate column 2
     * and caches each row under the measure ID and the root under rootKey. The first measure
     * becomes the default. Because this model is a DefaultMutableTreeTableModel and not a
     * PivotTableModel2, save skips it and readState calls this method again.
     */
    private TreeTableModel buildMeasureModel(TableCube cube) {
        TableHierarchy current = (TableHierarchy)cube.getMeasureDimension().getDefaultHierarchy();
        DefaultMutableTreeTableModel usedModel;

        usedModel = new DefaultMutableTreeTableModel(new PivotRow(null, -1));
        usedModel.addColumn(current.getDimension().getCaption());

        List measures = cube.getMeasures();
        TreeTableRow root = (TreeTableRow)usedModel.getRoot();
        PivotRow child;
        TableMeasure measure;

        for (int i = 0; i < measures.size(); i++) {
            measure = (TableMeasure)measures.get(i);
            child = new PivotRow(null, -1);
            child.setAggregateValue(measure, 2);
            usedModel.insertNodeInto(child, root, i);
            rowCache.putRow(current.getDimension().getID(), current.getID(),
                measure.getID(), child);
        }

        if(measures.size() > 0)
            current.setDefaultMember((OlapMeasure)measures.get(0));
        rowCache.putRow(current.getDimension().getID(), current.getID(),
            rootKey, root);
        modelCache.putModel(current.getDimension().getID(), current.getID(),
            usedModel);

        return usedModel;
    }

    /**
     * Builds or refreshes the member tree of one non-measure hierarchy from the index level nodes,
     * then registers members, rows and the model. Per-level comparators are attached only while
     * buildFromNodes sorts and are removed afterwards. For a measure dimension nothing is built
     * and null is returned.
     */
    private TreeTableModel buildHierarchyModel(TableHierarchy current,
        List usedFields, TableModel model, int modelOffset, Locale[] locales, int offset) {
        PivotTableModel2 hierarchyModel = null;

        //do not build models for measure dimensions
        if (!current.getDimension().isMeasureDimension()) {
            hierarchyModel = (PivotTableModel2)modelCache.findModel(current.getDimension()
                                                          .getID(),
                    current.getID());

            // A model cached by an earlier compilation is reused; note that setModel(model, true)
            // clears modelCache, so a new model is built there.
            if (hierarchyModel == null) {
                hierarchyModel = new PivotTableModel2(false);
                hierarchyModel.addColumn(current.getDimension().getCaption());
            }

            List levels = current.getLevels();
            FlatNodeComparator comparator;
            TableContext context;

            for (int i = 0; i < levels.size(); i++) {
                context = ((TableLevel)levels.get(i)).getContext();
                comparator = new FlatNodeComparator(context);
                comparator.setModel(hierarchyModel);
                hierarchyModel.addRowComparator(comparator);
            }

            TreeTableRow root;
            hierarchyModel.buildFromNodes(model, usedFields,
                modelOffset, locales);

            root = (TreeTableRow)hierarchyModel.getRoot();

            // offset selects the locale-specific name column passed down from compileCube, so
            // member names follow the default connection's locale.
            populateChildren(hierarchyModel, root, current, 0, rowCache, offset);
            rowCache.putRow(current.getDimension().getID(), current.getID(),
                rootKey, root);
            modelCache.putModel(current.getDimension().getID(), current.getID(),
                hierarchyModel);

            //remove all the comparators from the hierarchy model
            hierarchyModel.clearComparators();
        }

        return hierarchyModel;
    }

    /**
     * Delegates to the measure's MeasureEvaluator with the default connection; a measure without a
     * definition raises DataSourceException instead of yielding null.
     */
    private Object evaluateMeasure(TableMeasure measure, TableQuery query)
        throws DataSourceException {
        Object result = null;
        MeasureEvaluator evaluator = measure.getDefinition();

        if (evaluator == null) {
            throw new DataSourceException(
                "Error: measure " + measure + " does not have a measure definition assigned.");
        } else {
            result = evaluator.evaluate(query, defaultConnection, measure);
        }

        return result;
    }

    /**
     * Fills pattern with the path aggregates of each member's cached row, placed at its
     * dimension's offset from dimensionOffsets. Every member's dimension must therefore have an
     * offset, and its row must be cached, or the unboxing or getPath call fails. A null member
     * list leaves pattern unchanged.
     */
    private void collectPaths(List members, List pattern) {
        if (members == null) {
            return;
        }

        OlapMember currMember;
        String hierID;
        String dimID;
        int offset;

        for (int i = 0; i < members.size(); i++) {
            currMember = (OlapMember)members.get(i);
            hierID = currMember.getLevel().getHierarchy().getID();
            dimID = currMember.getLevel().getHierarchy().getDimension().getID();
            offset = ((Integer)dimensionOffsets.get(dimID)).intValue();
            copyAggregates(rowCache.getRow(dimID, hierID, currMember.getID()).getPath(),
                pattern, offset);
        }
    }

    /**
     * Builds a bracketed path ID. Example: level Year of hierarchy Calendar in dimension Time
     * gives "[Time].[Calendar].[Year]", and a member Q1 on it gives
     * "[Time].[Calendar].[Year].&[Q1]". A second Q1 on the same level finds Q1 in the used set of
     * size 1 and becomes Q11; a third becomes Q12, since the set then holds two names.
     */
    private String objectPath(AbstractTableObject obj) {
        String result;

        if (obj instanceof TableCube) {
            result = "[" + obj.getName() + "]";
        } else if (obj instanceof TableDimension) {
            result = "[" + obj.getName() + "]";
        } else if (obj instanceof TableHierarchy) {
            TableHierarchy hier = (TableHierarchy)obj;
            result = "[" + hier.getDimension().getName() + "].[" +
                obj.getName() + "]";
        } else if (obj instanceof TableLevel) {
            TableLevel level = (TableLevel)obj;
            result = "[" + level.getHierarchy().getDimension().getName() + "]";
            result = result + ".[" + level.getHierarchy().getName() + "]" +
                ".[" + obj.getName() + "]";
        } else if (obj instanceof TableMeasure) {
            // Measures are always placed under a fixed "[Measures]" prefix, regardless of the
            // measure dimension's own name.
            result = "[Measures].[" + obj.getName() + "]";
        } else if (obj instanceof TableMember) {
            TableMember member = (TableMember)obj;
            OlapLevel level = member.getLevel();
            result = "[" + level.getHierarchy().getDimension().getName() + "]";
            result = result + ".[" + level.getHierarchy().getName() + "]" +
                ".[" + level.getName() + "]";
            String name = member.getName();
            Set used = (Set)memberNameCounts.get(level.getID());

            if (used == null) {
                used = new HashSet();
                memberNameCounts.put(level.getID(), used);
            }

            if (used.contains(name)) {
                name = name + used.size();
            }

            used.add(name);
            result = result + ".&[" + name + "]";
        } else if (obj instanceof TableSchema) {
            result = "[" + obj.getName() + "]";
        } else {
            // Only the listed table object types can be given an ID; any other subclass of
            // AbstractTableObject raises IllegalArgumentException.
            throw new IllegalArgumentException("unknown object for id");
        }

        return result;
    }

    private boolean isCacheEnabled() {
        return cacheResults;
    }

    /**
     * Only queries without a set are cached. A miss returns null, while a cached null comes back
     * as a NullSentinel that callers must translate.
     */
    private Object getCachedValue(TableMeasure measure, TableQuery query) {
        Object obj = null;

        if (query.getSet() == null) {
            obj = valueCache.getTupleAt(query.getTuple(), measure.getOrdinal());
        }

        return obj;
    }

    Set newTupleSet() {
        return new TreeSet(new TupleComparator());
    }

    /**
     * The connection is registered so that executeSelection accepts it until closeConnection
     * removes it.
     */
    public Connection createConnection() {
        TableConnection conn = new TableConnection(this);
        openConnections.add(conn);

        return conn;
    }

    ////cross-product utilities
    /**
     * recursive cross product. The cross product is similar to collecting
     * all the unique cell coordinates of all the dimension's members.
     * For e.g. the following two column members:
     * [1 2 3]
     * [1 2]
     * will at the end of the recursive invocations give the following
     * List whose order must be preserved:
     * { {1 1}, {1 2 },{ 2 1 }, { 2 2 }, { 3 1 }, { 3 2 } }
     *
     **/
    private List crossProduct(List data) {
        ArrayList result = new ArrayList();
        crossProductRecurse(data, 0, result, null);

        return result;
    }

    /**
     * Each call copies the prefix before appending, so sibling branches never share a list. An
     * empty list at any level makes the whole result empty, and data must hold at least one list
     * because data.get(0) is read unconditionally.
     */
    private void crossProductRecurse(List data, int level, List results,
        List prefix) {
        List currLevel = (List)data.get(level);
        Object currRow;
        List newPrefix;

        for (int i = 0; i < currLevel.size(); i++) {
            currRow = currLevel.get(i);
            newPrefix = new ArrayList();

            if (prefix != null) {
                newPrefix.addAll(prefix);
            }

            newPrefix.add(currRow);

            if ((level + 1) < data.size()) {
                crossProductRecurse(data, level + 1, results, newPrefix);
            } else {
                results.add(newPrefix);
            }
        }
    }

    /**
     * Returns the dimensions of the first cube whose measures include one with the same ID, or
     * null when no cube does.
     */
    private List findMeasureDimensions(OlapMeasure measure) {
        //List all the measure dimensions
        OlapCube p;
        List cubes = this.schema.getCubes();
        List dimension;
        OlapMeasure current;

        for (int j, i = 0; i < cubes.size(); i++) {
            p = (OlapCube)cubes.get(i);
            dimension = p.getMeasures();

            for (j = 0; j < dimension.size(); j++) {
                current = (OlapMeasure)dimension.get(j);

                if (current.getID().equals(measure.getID())) {
                    return p.getDimensions();
                }
            }
        }

        return null;
    }

    /**
     * Looks up the index node matching pattern and wraps its fact-row indices in a CellTupleList.
     * An empty list is returned when no index is held, which is the case after compilation without
     * caching, or when no node matches.
     */
    private List cellsForTuple(List pattern) {
        Object coordinates;
        coordinates = null;

        if (resultModel != null) {
            coordinates = resultModel.findNode(pattern);
        }

        if (coordinates == null) {
            coordinates = new ArrayList();
        } else {
            coordinates = new CellTupleList(((PivotRow)coordinates)
                    .getDetails());
        }

        if (((List)coordinates).size() > 1) {
        }

        return (List)coordinates;
    }

    /**
     * Wraps each member in its own single-element list, so crossProduct yields exactly one
     * combination holding all members. Example: members [a, b] give fr = [[a], [b]] and fields =
     * [[a, b]]. The left pattern is extended with each member's path, and every matching fact row
     * is copied. With no members, only the left pattern is looked up.
     */
    private List crossTuples(List leftPattern, List members) {
        List fr;
        fr = new ArrayList(members.size());

        for (int i = 0; i < members.size(); i++) {
            Object currTuple = members.get(i);
            List currFields = new ArrayList(1);
            currFields.add(currTuple);
            fr.add(currFields);
        }

        //collect the total cell indices for left
        List leftCartFields = new ArrayList();
        collectPaths(leftPattern, leftCartFields);

        List cells;
        cells = null;

        if ((fr != null) && (fr.size() > 0)) {
            cells = new ArrayList();

            List set;
            List fields = crossProduct(fr);

            for (int j = 0; j < fields.size(); j++) {
                set = (List)fields.get(j);

                List currCartFields = new ArrayList();

                currCartFields.addAll(leftCartFields);
                collectPaths(set, currCartFields);
                List tupleCells = cellsForTuple(currCartFields);

                for (int k = 0; k < tupleCells.size(); k++) {
                    // Each row is copied because CellTupleList.get returns one shared cursor that
                    // the next call repositions.
                    cells.add(new ArrayList((List)tupleCells.get(k)));
                }
            }
        } else {
            cells = cellsForTuple(leftCartFields);
        }

        return cells;
    }

    /**
     * Works like getValue but aggregates the matching fact rows directly with the measure's leaf
     * aggregator instead of running its definition. Results of set-less queries are cached, with
     * null stored as NULL_VALUE.
     */
    Object getOrComputeValue(StandardTableMeasure measure, TableQuery query) {
        Object result = getCachedValue(measure, query);

        if (result == null) {
            List members = query.getTuple().getMembers();
            result = this.aggregateLeaves(members, measure);
            putCachedValue(measure, query, result != null ? result : NULL_VALUE);
        } else if (result instanceof NullSentinel) {
            result = null;
        }

        return result;
    }

    /**
     * Adds the connection locale's position in the first cube's supported locales to the base
     * column. Example: supported locales [en, fr] with a connection in fr give 6 + 1 = 7. A locale
     * that is null or not in the list keeps the base 6.
     */
    int localeOffsetFor(Connection conn) {
        List supportedLocales = ((TableCube)schema.getCubes().get(0)).getSupportedLocales();
        int result = localeOffset;
        Locale currentLocale = conn.getLocale();

        if ((supportedLocales!=null) && (currentLocale!=null))
        {
            int index = supportedLocales.indexOf(currentLocale);

            if (index != -1) {
                result = result + index;
            }
        } 
        
        return result;
    }

    /**
     * Returns the first member of the tuple whose dimension is the given object by identity, or
     * null when none matches.
     */
    private OlapMember findMemberInDimension(OlapTuple tuple,
        OlapDimension current) {
        OlapMember member;

        for (int i = 0; i < tuple.getMembers().size(); i++) {
            member = (OlapMember)tuple.getMembers().get(i);

            if (member.getLevel().getHierarchy().getDimension() == current) {
                return member;
            }
        }

        return null;
    }

    private TableModel nullModel() {
        return null;
    }

    /**
     * Looks up the member tree by the member's own dimension and hierarchy IDs; returns null when
     * none was built, for example for a hierarchy other than the compiled default.
     */
    TreeTableModel modelFor(OlapMember member) {
        TreeTableModel result = modelCache.findModel(member.getLevel()
                                                           .getHierarchy()
                                                           .getDimension().getID(),
                member.getLevel().getHierarchy()
                      .getID());

        return result;
    }

    /**
     * dimID is resolved as a dimension name in the first cube, and the lookup always uses that
     * dimension's default hierarchy ID, whatever hierID is passed.
     */
    TreeTableModel findModel(String dimID, String hierID) {

        OlapDimension dimension = OlapUtils.findDimensionByName((OlapCube)schema.getCubes().get(0),
            dimID);

        return modelCache.findModel(dimension.getID(),
            dimension.getDefaultHierarchy().getID());

    }

    /**
     * Returns null when the member has no cached row, for example before compilation or for a
     * member of an uncompiled hierarchy.
     */
    TreeTableRow rowFor(OlapMember member) {
        OlapHierarchy hier = member.getLevel().getHierarchy();
        String hierID = hier.getID();
        String dimID = hier.getDimension().getID();
        String memberID = member.getID();

        return rowCache.getRow(dimID, hierID, memberID);
    }

    /**
     * gives the current pre-computation mode. This mode is a combination
     * of the <code>PRECOMPUTE</code> fields.
     *
     * @return the pre-compute mode
     */
    public int getPrecomputeMode() {
        return preComputeMode;
    }

    /**
     * Returns the members of the top-level rows, read from aggregate column 2 of each child of the
     * root, in tree order. The hierarchy's root row must be cached under rootKey or
     * root.getChildCount() throws NullPointerException.
     */
    List membersOf(OlapHierarchy hier) {
        TreeTableRow root = rootRowOf(hier);
        int childCount = root.getChildCount();
        List members = new ArrayList(childCount);

        for (int i = 0; i < childCount; i++) {
            TreeTableRow child = (TreeTableRow)root.getChildAt(i);
            members.add((OlapMember)child.getAggregateValue(2));
        }

        return members;
    }

    TreeTableRow rootRowOf(OlapHierarchy hier) {
        String hierID = hier.getID();
        String dimID = hier.getDimension().getID();
        String memberID = rootKey;

        return rowCache.getRow(dimID, hierID, memberID);
    }

    /**
     * gives the current OLAP schema of this data source.
     *
     * @return the OlapSchema this datasource stores.
     */
    public OlapSchema getSchema() {
        return schema;
    }

    /**
     * The connection must be the default one or one returned by createConnection and not yet
     * closed. compileCube and load set computing so their own resolutions pass before compiled is
     * true.
     */
    Object executeSelection(OlapSelection selection, Connection conn)
        throws DataSourceException {
        if ((conn != defaultConnection) && !openConnections.contains(conn)) {
            throw new DataSourceException("not a valid connection or connection closed.");
        }

        if (!compiled && !computing) {
            throw new DataSourceException("datasource has not yet been compiled.");
        }

        return queryExecutor.resolve(selection, (TableConnection)conn);
    }

    /**
     * gives the current table formatter. The TableFormatter is used to convert
     * olap objects to different required forms.
     *
     * @return the table formatter in place.
     */
    public TableFormatter getTableFormatter() {
        return tableFormatter;
    }

    /**
     * Builds the query tuple for an axis tuple. When axis ordinals and a circumMembers set are
     * given, the ordinals are projected onto the axis members. No projection returns null, a
     * single projection supplies the members, and several either equal the axis members' resolved
     * set or are recorded in circumMembers; in both of those cases the axis members are used.
     * Parent members are appended last.
     */
    private TableTuple tupleFor(List axisTuple, List parentTuple,
        List axisOrdinals, DefaultOlapSet circumMembers)
        throws DataSourceException {
        List members = new ArrayList();

        if ((axisOrdinals != null) && (axisOrdinals.size() > 0) &&
                (circumMembers != null)) {
            Set tupleSet = projectTuples(axisTuple, axisOrdinals);

            if (tupleSet.size() == 0) {
                return null;
            } else if (tupleSet.size() == 1) {
                members.addAll(((OlapTuple)tupleSet.iterator().next()).getMembers());
            } else {
                if (matchesTuples(axisTuple, tupleSet)) {
                    members.addAll(axisTuple);
                } else {
                    circumMembers.addTuples(new ArrayList(tupleSet));
                    members.addAll(axisTuple);
                }
            }
        } else {
            members.addAll(axisTuple);
        }

        if (parentTuple != null) {
            members.addAll(parentTuple);
        }

        return new TableTuple(members);
    }

    /**
     * Turns a measure query into rows of member names followed by the measure value. Every tuple
     * member is expanded to its leaves at the deepest level and crossed with the measure, empty
     * cells are dropped, and the cell set is resolved on one axis. Column names are taken from the
     * first row only: the level names, then the measure name.
     */
    TabularSet toTabularSet(TableQuery query, TableMeasure measure)
        throws DataSourceException {
        query = expandQuery(measure, query);

        TableTuple defaultTuple = query.getTuple();
        List selections = new ArrayList();
        List members = defaultTuple.getMembers();
        List levels;

        for (int i = 0; i < members.size(); i++) {
            OlapMember mem = (OlapMember)members.get(i);
            OlapHierarchy hier = mem.getLevel().getHierarchy();
            levels = hier.getLevels();
            selections.add(new DescendantsSetSelection(mem,
                    (OlapLevel)levels.get(levels.size() - 1), DescendantsSetSelection.LEAVES));
        }

        CrossSetSelection measureSelection = new CrossSetSelection(selections);
        // The measure set is added last, so each cursor tuple ends with the measure, which the
        // instanceof check below leaves out of the row.
        measureSelection.add(new DefaultOlapSet(measure));

        NonEmptySetSelection nesel = new NonEmptySetSelection(measureSelection);
        DefaultAxisSelection daxis = new DefaultAxisSelection(nesel, 0);
        List axes = new ArrayList();
        axes.add(daxis);

        DefaultQuerySelection sels = new DefaultQuerySelection(null, axes,
                defaultConnection.getCube(), null);
        OlapCellSet set = sels.resolveCellSet(defaultConnection);

        List rows = new ArrayList();
        List columns = new ArrayList();
        boolean doCols = true;

        // When the cell set is empty the loop never runs and the result has no rows and no
        // columns.
        for (ValueCursor cursor = set.getValueCursor(); cursor.next();) {
            List tup = cursor.getCurrentTuple().getMembers();
            List row = new ArrayList();

            for (int j = 0; j < tup.size(); j++) {
                OlapMember mem = (OlapMember)tup.get(j);

                if (!(mem instanceof OlapMeasure)) {
                    row.add(mem.getName());

                    if (doCols) {
                        columns.add(mem.getLevel().getName());
                    }
                }
            }

            // The cell value always comes after the member names, matching the measure name that
            // was added after the level names in columns.
            row.add(cursor.getCurrentValue().getValue());

            if (doCols)
                columns.add(measure.getName());
            doCols = false;

            rows.add(row);
        }

        return new DefaultTabularSet(rows, columns);
    }

    /**
     * gives the result of evaluating a measure, given the context
     * represented by the supplied TableQuery.
     *
     * @param measure the measure to evaluate.
     * @param query the context of the measure
     * @return the value of the measure object along the context
     * @throws DataSourceException if the evaluation cannot be completed
     */
    public Object getValue(TableMeasure measure, TableQuery query)
        throws DataSourceException {
        Object resultObj;
        // expandQuery returns the caller's query object when no padding is needed, so the setSet
        // call below can then change the caller's query.
        query = expandQuery(measure, query);

        //resolve the merged members of the tuple into the query set
        if (query.getSet() == null) {
            TableTuple tuple = query.getTuple();
            List dimSets = new ArrayList();
            List members = tuple.getMembers();
            MergedTableMember currMember;
            OlapSet parentSet;

            for (int i = 0; i < members.size(); i++) {
                if (members.get(i) instanceof MergedTableMember) {
                    currMember = (MergedTableMember)members.get(i);
                    dimSets.add(currMember.toOlapSet());
                }
            }

            if (dimSets.size() == 0) {
                parentSet = null;
            } else if (dimSets.size() == 1) {
                parentSet = (OlapSet)dimSets.get(0);
            } else {
                CrossSetSelection sel = new CrossSetSelection(dimSets);
                parentSet = queryExecutor.resolve(sel, this.defaultConnection);
            }

            query.setSet(parentSet);
        }

        resultObj = getCachedValue(measure, query);

        // A miss evaluates the measure and caches the result, storing NULL_VALUE for null so the
        // next call hits the cache instead of re-evaluating.
        if (resultObj == null) {
            resultObj = evaluateMeasure(measure, query);
            putCachedValue(measure, query,
                (resultObj != null) ? resultObj : NULL_VALUE);
        } else if (resultObj instanceof NullSentinel)
            resultObj = null;
        return resultObj;
    }

    /**
     * Resolves the selection on the default connection and returns its tuples ordered and
     * de-duplicated by TupleComparator; a null selection yields null.
     */
    private List evaluateSet(SetSelection set) throws DataSourceException {
        if (set == null) {
            return null;
        }

        Set sortedSet = new TreeSet(new TupleComparator());
        sortedSet.addAll((queryExecutor.resolve(set, defaultConnection)).getTuples());

        return new ArrayList(sortedSet);
    }

    /**
     * checks if the <code>TableModel</code> has been compiled and
     * can be used in evaluating measure values.
     *
     * @return true if the model has been compiled, else false (i.e. not yet).
     */
    public boolean isCompiled() {
        return compiled;
    }

    /**
     * loads a data source previously written by <code>save</code> from the
     * given ObjectInputStream.
     *
     * @param is the ObjectInputStream to parse and ready for use.
     * @throws IOException if an I/O exception occurs during the operation.
     * @throws DataSourceException if the stored data cannot be applied.
     */
    public void load(ObjectInputStream is)
    throws IOException, DataSourceException {
        compiled = false;
        computing = true;

        try {
            readState(is);
            compiled = true;
        } catch (IOException ioe) {
            throw ioe;
        } catch (ClassNotFoundException ioe) {
            throw new IOException("Unknown Error: " + ioe +
                ". Please contact pivot development team.");
        } finally {
            computing = false;
        }
    }

    /**
     * Reads the stream in the order save writes it: version string (read and not used), schema,
     * list of hierarchy models, cell count, then one short[] key and one List per cell. Any change
     * to save must be mirrored here.
     */
    private void readState(ObjectInputStream is)
    throws IOException, ClassNotFoundException, DataSourceException {
        is.readUTF();

        OlapSchema schFile = (OlapSchema)is.readObject();
        TableSchema newSchema = SchemaConverter.getInstance().toTableSchema(schFile);
        // Without a schema of its own, the source adopts the loaded one. Otherwise updateSchema
        // copies the loaded IDs and ordinals onto the existing objects, and default members are
        // rebuilt against this schema's levels.
        boolean firstSave = schema == null;

        if (firstSave) {
            schema = newSchema;
            ((TableCube)schema.getCubes().get(0)).setDataSource(this);
        } else {
            updateSchema(newSchema);

            List cubes = newSchema.getCubes();

            if (cubes.size() > 0) {
                List dims = ((OlapCube)cubes.get(0)).getDimensions();

                for (int i = 0; i < dims.size(); i++) {
                    //check for default member setting
                    List hiers = ((OlapDimension)dims.get(i)).getHierarchies();

                    for (int j = 0; j < hiers.size(); j++) {
                        OlapHierarchy newHier = (OlapHierarchy)hiers.get(j);
                        TableMember defMember = (TableMember)newHier.getDefaultMember();

                        if (defMember != null) {
                            TableHierarchy hier = (TableHierarchy)OlapUtils.findHierarchyByID(schema,
                                    newHier.getID());
                            TableLevel level = (TableLevel)OlapUtils.findLevelByID(hier,
                                    defMember.getLevel().getID());
                            // The default member is recreated on the matching level of this
                            // source's schema, so it refers to existing level objects rather than
                            // those of the loaded schema.
                            TableMember member = new TableMember(defMember,
                                    level);
                            member.setOrdinal(defMember.getOrdinal());
                            hier.setDefaultMember(member);
                        }
                    }
                }
            }
        }

        TableCube current = (TableCube)schema.getCubes().get(0);
        // Member names of the rebuilt models come from the column for the default connection's
        // locale, as in compileCube.
        int localeOffset = localeOffsetFor(defaultConnection);
        //read all the cached hierarchy models
        List serializedModels = (List)is.readObject();
        TreeTableRow usedRoot;
        RowModelMap tempModelCache = new RowModelMap();
        RowCache tempModelRows = new RowCache();
        TableHierarchy hier;
        PivotTableModel2 usedModel;
        SerializedMemberInfo sm;

        // Each stored entry becomes a PivotTableModel2. sm.caption is looked up as a hierarchy ID
        // and, with sm.name, keys the model cache, while members and rows are registered by
        // populateChildren.
        for (int i = 0; i < serializedModels.size(); i++) {
            sm = (SerializedMemberInfo)serializedModels.get(i);
            usedModel = new PivotTableModel2(sm.value, sm.description, sm.order);

            hier = (TableHierarchy)OlapUtils.findHierarchyByID(schema,
                    sm.caption);

            usedRoot = (TreeTableRow)usedModel.getRoot();
            populateChildren(usedModel, usedRoot, hier, 0, tempModelRows, localeOffset);
            tempModelRows.putRow(hier.getDimension().getID(), hier.getID(),
                rootKey, usedRoot);
            tempModelCache.putModel(sm.name, sm.caption, usedModel);
        }

        //set the cached models to temp
        rowCache = tempModelRows;
        modelCache = tempModelCache;

        //Refresh measure dimension field
        buildMeasureModel(current);

        valueCache.clear();
        valueCache = null;
        leafValueCache.clear();
        leafValueCache = null;

        int size = is.readInt();
        // The cache is sized to the stored count; each entry is keyed by its short[] coordinates
        // and holds the stored List.
        valueCache = new CellMap(size);

        Map map = valueCache.getCells();
        short[] s;
        List setMembers;

        for (int i = 0; i < size; i++) {
            s = (short[])is.readObject();
            setMembers = (List)is.readObject();
            map.put(new CellMap.CellKey(s), setMembers);
        }

        // Derived from the loaded values because save does not write leafValueCache; indexCache is
        // not restored.
        leafValueCache = computeCube((OlapCube)schema.getCubes().get(0));

        current.setDataSource(this);
        if (debug)
            printStats();
    }

    /**
     * Acts only when dependent is true and the measure belongs to the cube. updateMeasure with no
     * replacement keeps the measure's IDs, assigns path IDs where missing and resets its ordinal
     * to its list position, and the measure tree is then rebuilt. Cached values are not touched.
     */
    void invalidateMeasure(TableMeasure measure, TableCube cube, boolean dependent) {
        if (dependent) {
            int ord = cube.getMeasures().indexOf(measure);

            if (ord != -1) {
                updateMeasure(measure, (TableMeasure)null, ord);
                buildMeasureModel(cube);
            }
        }
    }

    /**
     * Decides which precompute passes run. With caching, PRECOMPUTE_ALL runs precomputeMeasures
     * alone; otherwise LEAVES runs precomputeCross and TOP runs precomputeAll, so 6 runs both.
     * Without caching, precomputeLeaves runs whenever ref is true, the LEAVES bit is not
     * consulted, and ALL takes precedence over TOP. Example: mode 3 gives only precomputeMeasures.
     */
    private void precomputeWithMode(OlapCube cube, int precomputeMode,
        boolean ref) throws DataSourceException {
        if (this.cacheResults) {
            if (precomputeMode == PRECOMPUTE_NOTHING) {
                return;
            } else if ((precomputeMode & PRECOMPUTE_ALL) == PRECOMPUTE_ALL) {
                precomputeMeasures(cube);
            } else {
                if ((precomputeMode & PRECOMPUTE_LEAVES) == PRECOMPUTE_LEAVES) {
                    precomputeCross(cube);
                }

                if ((precomputeMode & PRECOMPUTE_TOP) == PRECOMPUTE_TOP) {
                    precomputeAll(cube);
                }
            }
        } else {
            if (ref) {
                precomputeLeaves(cube);
            }

            if (precomputeMode == PRECOMPUTE_NOTHING) {
                return;
            } else if ((precomputeMode & PRECOMPUTE_ALL) == PRECOMPUTE_ALL) {
                precomputeMeasures(cube);
            } else if ((precomputeMode & PRECOMPUTE_TOP) == PRECOMPUTE_TOP) {
                precomputeAll(cube);
            }
        }
    }

    private void precompute(OlapCube cube, boolean compiling)
        throws DataSourceException {
        precomputeWithMode(cube, this.preComputeMode, compiling);
    }

    /**
     * Evaluates every measure for every combination of all members at all depths of each
     * dimension's default hierarchy, filling valueCache through getValue. Example: hierarchies
     * with 7 and 5 member rows and 2 measures give 35 tuples and 70 evaluations.
     */
    private void precomputeMeasures(OlapCube cube) throws DataSourceException {
        int measureCount;
        TableMeasure currMeasure;
        List dimensions;
        TableTuple tempTuple;
        TableDimension dimension;
        Enumeration members;
        List dimAggregates;
        List measureNodes = new ArrayList();
        Object pathPiece;

        dimensions = cube.getDimensions();

        for (int i = 0; i < dimensions.size(); i++) {
            dimension = (TableDimension)dimensions.get(i);
            members = rowCache.getRow(dimension.getID(),
                    dimension.getDefaultHierarchy().getID(), rootKey)
                .depthFirstEnumeration();
            dimAggregates = new ArrayList();

            while (members.hasMoreElements()) {
                // Rows without a member in column 2, such as the root, are skipped, so only real
                // members enter the cross product.
                pathPiece = ((TreeTableRow)members.nextElement()).getAggregateValue(2);

                if (pathPiece != null) {
                    dimAggregates.add(pathPiece);
                }
            }

            measureNodes.add(dimAggregates);
        }

        List cubeModel = crossProduct(measureNodes);

        for (int i = 0; i < cubeModel.size(); i++) {
            List tuple = (List)cubeModel.get(i);
            measureCount = cube.getMeasures().size();
            tempTuple = tupleFor(tuple, null, null, null);

            for (int j = 0; j < measureCount; j++) {
                currMeasure = (TableMeasure)cube.getMeasures().get(j);
                getValue(currMeasure, new TableQuery(tempTuple, null));
            }

            if (((i % 1000) == 0) && debug)
                System.out.println(i);
        }
    }

    /**
     * Builds a two-axis query of all leaf tuples on rows and all measures on columns and resolves
     * it on the default connection; the returned cell set is not kept.
     */
    private void precomputeCross(OlapCube cube) throws DataSourceException {
        List dimensions;
        List activeDims = new ArrayList();
        OlapHierarchy defHier;
        OlapLevel level;
        SetSelection dimSet;

        dimensions = cube.getDimensions();

        for (int i = 0; i < dimensions.size(); i++) {
            defHier = ((OlapDimension)dimensions.get(i)).getDefaultHierarchy();
            level = (OlapLevel)defHier.getLevels()
                                      .get(defHier.getLevels().size() - 1);

            List dimMembers = membersOf(defHier);
            DefaultOlapSet tempSet = new DefaultOlapSet();
            tempSet.addMembers(dimMembers);
            dimSet = new DescendantsSetSelection(tempSet, level, DescendantsSetSelection.LEAVES);
            activeDims.add(dimSet);
        }

        CrossSetSelection x = new CrossSetSelection(activeDims);

        List axes = new ArrayList(2);
        DefaultAxisSelection rows = new DefaultAxisSelection(x, 0);
        DefaultOlapSet set = new DefaultOlapSet();
        set.addMembers(cube.getMeasures());

        SelfSetSelection mset = new SelfSetSelection(set);
        DefaultAxisSelection columns = new DefaultAxisSelection(mset, 1);
        axes.add(rows);
        axes.add(columns);

        DefaultQuerySelection query = new DefaultQuerySelection(null, axes,
                cube, null);
        query.resolveCellSet(defaultConnection);
    }

    /**
     * For each leaf node of the index, computes one coordinate per dimension from ordinals and
     * aggregates the node's fact rows into valueCache and leafValueCache for every measure whose
     * definition is an AggregatorResolver. Other measures are skipped. The node's row indices are
     * also stored in indexCache.
     */
    private void precomputeLeaves(OlapCube cube) throws DataSourceException {
        TableDimension dimension;
        TableHierarchy defHier;
        int[] hierCoordinates;
        int[] memberCoordinates;
        int[] offsets;
        hierCoordinates = new int[dimensionOffsets.size()];
        memberCoordinates = new int[dimensionOffsets.size()];
        offsets = new int[dimensionOffsets.size()];

        for (int i = 0; i < cube.getDimensions().size(); i++) {
            dimension = (TableDimension)cube.getDimensions().get(i);
            defHier = (TableHierarchy)dimension.getDefaultHierarchy();
            // offsets[i] is the dimension's starting level offset plus its level count. With
            // dimensions of 2 and 3 levels this gives 2 and 5, and path[offsets[i]] supplies the
            // ordinal in aggregate column 3 used as that dimension's member coordinate.
            offsets[i] = ((Integer)dimensionOffsets.get(dimension.getID()))
                .intValue() + defHier.getLevels().size();
            hierCoordinates[i] = defHier.getOrdinal();
        }

        List leaves = resultModel.getLevelNodes();
        List levelIndices = (List)leaves.get(leaves.size() - 1);
        PivotRow tuple;
        TreeNode[] path;
        TableMeasure measure;

        for (int i = 0; i < levelIndices.size(); i++) {
            tuple = (PivotRow)levelIndices.get(i);
            FieldIndexList details = tuple.getDetails();

            // Leaf nodes without fact-row details contribute no cells.
            if (details == null) {
                continue;
            }

            if (details.size() > 1) {
            }

            path = tuple.getPath();

            //makeMemberCoordinate
            for (int j = 0; j < offsets.length; j++) {
                memberCoordinates[j] = ((Integer)((TreeTableRow)path[offsets[j]]).getAggregateValue(3)).intValue();
            }

            indexCache.putAt(hierCoordinates, memberCoordinates, 0, details);

            List measures = cube.getMeasures();

            for (int j = 0; j < measures.size(); j++) {
                measure = (TableMeasure)measures.get(j);

                MeasureEvaluator measureDef = measure.getDefinition();

                if (measureDef instanceof AggregatorResolver) {
                    TableLeafAggregator leafAgg = ((AggregatorResolver)measureDef).getLeafAggregator();
                    CellTupleList cells = new CellTupleList(details);

                    List cell = new ArrayList();
                    for (int k = 0; k < cells.size(); k++)
                         cell.add(leafAgg.extractValue((List)cells.get(k), measure));

                    // An existing cached value, with a sentinel read as null, is fed into the
                    // aggregation. This is how setModel(model, false), which seeds valueCache from
                    // leafValueCache, combines earlier leaf results with the new rows.
                    Object cur = valueCache.getAt(hierCoordinates,
                            memberCoordinates, measure.getOrdinal());

                    if (cur != null) {
                        if (cur instanceof NullSentinel) {
                            cur = null;
                        }

                        cell.add(cur);
                    }

                    Object value = leafAgg.aggregate(cell, measure);
                    valueCache.putAt(hierCoordinates, memberCoordinates,
                        measure.getOrdinal(), value);
                    leafValueCache.putAt(hierCoordinates, memberCoordinates,
                        measure.getOrdinal(), value);
                }
            }
        }
    }

    /**
     * Evaluates every measure for every combination of top-level members only. Example: 3 and 2
     * top-level members with 2 measures give 6 tuples and 12 getValue calls, all cached in
     * valueCache.
     */
    private void precomputeAll(OlapCube cube) throws DataSourceException {
        int measureCount;
        TableMeasure currMeasure;
        List dimensions;
        TableTuple tempTuple;
        TableDimension dimension;
        List members;
        List hierEquiv = new ArrayList();
        dimensions = cube.getDimensions();

        for (int i = 0; i < dimensions.size(); i++) {
            dimension = (TableDimension)dimensions.get(i);
            members = membersOf(dimension.getDefaultHierarchy());
            hierEquiv.add(members);
        }

        List cubeModel = crossProduct(hierEquiv);

        for (int i = 0; i < cubeModel.size(); i++) {
            List tuple = (List)cubeModel.get(i);
            measureCount = cube.getMeasures().size();
            tempTuple = tupleFor(tuple, null, null, null);

            for (int j = 0; j < measureCount; j++) {
                currMeasure = (TableMeasure)cube.getMeasures().get(j);
                getValue(currMeasure, new TableQuery(tempTuple, null));
            }

            if ((i % 1000) == 0) {
            }
        }
    }

    /**
     * Adds comparators in dimension order, then level order, which fixes the sort order and level
     * layout of the index tree.
     */
    private void addComparators(List usedDimensions,
        PivotTableModel2 indexModel) {
        List levels;
        FlatNodeComparator comparator;

        for (int i = 0; i < usedDimensions.size(); i++) {
            levels = ((TableHierarchy)((TableDimension)usedDimensions.get(i)).getDefaultHierarchy())
                .getLevels();

            for (int j = 0; j < levels.size(); j++) {
                comparator = new FlatNodeComparator(((TableLevel)levels.get(
                            j)).getContext());
                indexModel.addRowComparator(comparator);
            }
        }
    }

    /**
     * Copies IDs from the replacement onto the measure and then its level, hierarchy and
     * dimension; without a replacement each keeps its ID or gets an objectPath ID. The ordinal is
     * the replacement's, or index when there is none, and it is the key used by the value caches.
     */
    private void updateMeasure(TableMeasure oldMeasure,
        TableMeasure newMeasure, int index) {
        updateObject(oldMeasure, newMeasure);
        updateObject((AbstractTableObject)oldMeasure.getLevel(),
            (newMeasure == null) ? null
                                 : (AbstractTableObject)newMeasure.getLevel());
        updateObject((AbstractTableObject)oldMeasure.getLevel().getHierarchy(),
            (newMeasure == null) ? null
                                 : (AbstractTableObject)newMeasure.getLevel()
                                                                  .getHierarchy());
        updateObject((AbstractTableObject)oldMeasure.getLevel().getHierarchy()
                                                    .getDimension(),
            (newMeasure == null)
            ? null
            : (AbstractTableObject)newMeasure.getLevel().getHierarchy()
                                             .getDimension());

        if (newMeasure == null) {
            oldMeasure.setOrdinal(index);
        } else
            oldMeasure.setOrdinal(newMeasure.getOrdinal());
    }

    /**
     * Prints member counts per dimension (the root row excluded) and cache usage against the full
     * cross product. Example: 10 and 4 members give 40 cells, and 10 cached values print as 25.0
     * percent used.
     */
    private void printStats() {
        if (debug == false)
            return;
        List dimensions = ((OlapCube)this.schema.getCubes().get(0)).getDimensions();
        int factor = 1;
        TableHierarchy hier;
        TableDimension dimension;

        for (int i = 0; i < dimensions.size(); i++) {
            dimension = (TableDimension)dimensions.get(i);
            hier = (TableHierarchy)dimension.getDefaultHierarchy();

            int currCount = rowCache.getRowMap(dimension.getID(), hier.getID())
                                    .size() - 1;
            System.out.println(dimension + ":" + currCount);
            factor *= currCount;
        }

        int size = valueCache.size();
        float percent = ((float)size / (float)factor) * 100;
        System.out.println("total cells:" + factor);
        System.out.println("cache size:" + size + ",used:" + percent);

        int lsize = this.leafValueCache.size();
        percent = ((float)lsize / (float)factor) * 100;
        System.out.println("leaf cache size:" + lsize + ",used:" + percent);

        System.out.println("index cache size:" + indexCache.size());
        DebugUtils.printReport();
    }

    /**
     * Closing removes the connection from the open set, drops the resolver's sets for it and
     * detaches it; a connection that is not open, including the default one, raises
     * DataSourceException.
     */
    void closeConnection(TableConnection conn) throws DataSourceException {
        if (this.openConnections.remove(conn)) {
            this.queryExecutor.clearConnectionSets(conn);
            conn.setDataSource(null);
        } else
            throw new DataSourceException("connection already closed");
    }

    /**
     * saves the data source to the given ObjectOutputStream without
     * pre-computing any further values.
     *
     * @param os the ObjectOutputStream to save.
     * @throws IOException if an I/O exception occurs during the operation.
     * @throws DataSourceException if the data source has not been compiled.
     */
    public void save(ObjectOutputStream os) throws IOException, DataSourceException {
        // With PRECOMPUTE_NOTHING and ref false, precomputeWithMode returns without evaluating
        // anything, so only the existing cache is written.
        save(os, PRECOMPUTE_NOTHING);
    }

    /**
     * saves the data source to the given ObjectOutputStream.
     *
     * @param os the ObjectOutputStream to save.
     * @param precomputeMode a combination of the <code>PRECOMPUTE</code> fields
     * telling which portion of the cube should be computed before saving.
     * @throws IOException if an I/O exception occurs during the operation.
     * @throws DataSourceException if the data source has not been compiled.
     */
    public void save(ObjectOutputStream os, int precomputeMode)
        throws IOException, DataSourceException {
        if (!compiled) {
        	 throw new DataSourceException("Error: cube has not yet been compiled.");
        }else {
            precomputeWithMode((TableCube)schema.getCubes().get(0),
                precomputeMode, false);
            os.writeUTF(PivotVersion.getVersion());

            //write the java schema object to output
            os.writeObject(SchemaConverter.getInstance().toOlapSchema(schema));

            Map.Entry entry;
            RowModelMap.ModelKey key;
            PivotTableModel2 temp;
            TreeTableModel model;
            List modelList = new ArrayList(modelCache.models.size());

            for (Iterator x = modelCache.models.entrySet().iterator();
                    x.hasNext();) {
                entry = (Map.Entry)x.next();
                key = (RowModelMap.ModelKey)entry.getKey();
                model = (TreeTableModel)entry.getValue();

                // Only PivotTableModel2 hierarchy models are written; the measure tree is skipped
                // and rebuilt on load.
                if (!(model instanceof PivotTableModel2)) {
                    continue;
                }

                temp = (PivotTableModel2)model;
                modelList.add(new SerializedMemberInfo(key.dimensionId,
                        key.hierarchyId, temp.getRoot(),
                        temp.getColumnName(0), temp.getIdCounter()));
            }

            //write all the cached models to the output
            os.writeObject(modelList);

            Map cells = valueCache.getCells();
            // The count is written before the entries so readState can size its map and know how
            // many pairs to read.
            os.writeInt(cells.size());

            short s[];
            List value;

            for (Iterator i = cells.entrySet().iterator(); i.hasNext();) {
                entry = (Map.Entry)i.next();
                s = ((CellMap.CellKey)entry.getKey()).coordinates;
                value = (List)entry.getValue();

                os.writeObject(s);
                os.writeObject(value);
            }
        }           
    }

    private void setCacheEnabled(boolean enable) {
        boolean prev = cacheResults;

        cacheResults = enable;

        if (compiled && (prev != enable) && enable) {
        }
    }

    /**
     * Copies IDs onto the dimension, each hierarchy and each level, pairing them by position. A
     * replacement dimension must have at least as many hierarchies, and each of those at least as
     * many levels, as the current one.
     */
    private void updateDimension(TableDimension oldDimension,
        TableDimension newDimension) {
        updateObject((AbstractTableObject)oldDimension,
            (AbstractTableObject)newDimension);

        TableHierarchy hier;
        TableHierarchy newHier;

        for (int j, i = 0; i < oldDimension.getHierarchies().size(); i++) {
             hier = (TableHierarchy)oldDimension.getHierarchies().get(i);
            newHier = null;

            if (newDimension != null) {
                newHier = (TableHierarchy)newDimension.getHierarchies().get(i);
            }

            updateObject(hier, newHier);

            //update the levels
            for (j = 0; j < hier.getLevels().size(); j++) {
                updateObject((TableLevel)hier.getLevels().get(j),
                    (newHier == null)
                    ? null
                    : (TableLevel)newHier.getLevels().get(j));
            }
        }
    }

    /**
     * Updates each dimension and records its starting level offset: levels 2, 3 and 1 give offsets
     * 0, 2 and 5. Only when enableOrdinal is true (the first cube) do the offsets replace
     * dimensionOffsets and hierarchy ordinals get set. An ordinal is taken from the replacement,
     * or set to the position i when it is still -1.
     */
    private void updateDimensions(List oldDimensions, List newDimensions,
        boolean enableOrdinal) {
        TableDimension newDim;
         Map offsets = new HashMap();
        int offset = 0;

        for (int i = 0; i < oldDimensions.size(); i++) {
            TableDimension dim = (TableDimension)oldDimensions.get(i);
            newDim = null;

            if (newDimensions != null) {
                newDim = (TableDimension)newDimensions.get(i);
            }

            updateDimension(dim, newDim);

            offsets.put(dim.getID(), new Integer(offset));

            offset += dim.getDefaultHierarchy().getLevels().size();

            if (enableOrdinal) {
                TableHierarchy tempHier = (TableHierarchy)dim.getDefaultHierarchy();
                TableHierarchy newHier = null;

                if (newDim != null) {
                    newHier = (TableHierarchy)newDim.getDefaultHierarchy();
                }

                if (newHier == null) {
                    if (tempHier.getOrdinal() == -1) {
                        tempHier.setOrdinal(i);
                    }
                } else
                    tempHier.setOrdinal(newHier.getOrdinal());
            }
        }

        if (enableOrdinal)
            dimensionOffsets = offsets;
    }

    /**
     * A replacement's ID always wins. Without one, an existing ID is kept and only a missing ID is
     * generated with objectPath, so repeated calls with null never change an assigned ID.
     */
    private void updateObject(AbstractTableObject oldObject,
        AbstractTableObject newObject) {
        if (newObject != null) {
            oldObject.setID(newObject.getID());
        } else if (oldObject.getID() == null) {
            oldObject.setID(objectPath(oldObject));
        }
    }

    /**
     * Cubes are matched to the replacement schema by name, while dimensions and measures are
     * matched by position, so both schemas must list them in the same order.
     */
    private void updateSchema(TableSchema newSchema) {
        updateObject(schema, newSchema);

        updateDimensions(schema.getDimensions(),
            (newSchema == null) ? null : newSchema.getDimensions(), false);

        TableCube cube;
        TableCube newCube;
        List cubes = schema.getCubes();

        for (int i = 0; i < cubes.size(); i++) {
            cube = (TableCube)cubes.get(i);
            newCube = null;

            if (newSchema != null) {
                newCube = (TableCube)OlapUtils.findCubeByName(newSchema,
                        cube.getName());
            }

            updateObject(cube, newCube);

            updateDimensions(cube.getDimensions(),
                (newCube == null) ? null : newCube.getDimensions(), i == 0);

            updateDimension((TableDimension)cube.getMeasureDimension(),
                (newCube == null) ? null
                                  : (TableDimension)newCube.getMeasureDimension());

            List measures = cube.getMeasures();
            List newMeasures;

            for (int j = 0; j < measures.size(); j++) {
                TableMeasure newMeasure = null;

                if (newCube != null) {
                    newMeasures = newCube.getMeasures();
                    newMeasure = (TableMeasure)newMeasures.get(j);
                }

                updateMeasure((TableMeasure)measures.get(j), newMeasure, j);
            }
        }
    }

    /**
     * sets the table model to be used for this datasource. If the data
     * source is already compiled, it is recompiled with the new model.
     *
     * <p>Calling this method is equivalent to passing <code>true</code>
     * to the <code>setModel(TableModel, boolean)</code> call.
     *
     * @param model the model to set into the data source.
     */
    public void setModel(TableModel model) throws DataSourceException {
        setModel(model, true);
    }

    /**
     * sets the table model to be used for this data source. If the data
     * source is already compiled, it is recompiled with the new model.
     *
     * @param model the model to set into the data source.
     * @param newModel if <code>true</code> all cached models and values are
     * discarded before recompiling. If <code>false</code> the cached leaf
     * values are kept and reused.
     */
    public void setModel(TableModel model, boolean newModel)
        throws DataSourceException {
        if (compiled) {
            if (newModel) {
                modelCache.clear();
                rowCache.clear();
                valueCache.clear();
                leafValueCache.clear();
                resultModel = null;
            } else {
                valueCache.clear();
                valueCache = new CellMap(leafValueCache);
            }
            compiled = false;
            tableModel = model;
            compileCube((TableCube)schema.getCubes().get(0), model);
            compiled = true;
        } else
            tableModel = model;
    }

    /**
     * sets the precomputation mode used when the data source is compiled.
     * This mode is a combination of the <code>PRECOMPUTE</code>
     * fields defined in this class.
     *
     * @param mode the precomputation mode flag for the data source
     */
    public void setPrecomputeMode(int mode) {
        // Not validated; it takes effect at the next compileCube, while save takes its own mode.
        preComputeMode = mode;
    }

    ///can't be set if the model is already compiled
    public void setSchema(TableSchema schema) throws DataSourceException {
        // Once compiled, the schema is fixed, because the caches hold rows and members built from
        // its objects.
        if (compiled) {
        	 throw new DataSourceException("Error: cannot assign a schema to a compiled datasource.");
        } else {
            this.schema = schema;
        }
    }

    /**
     * sets the table formatter, which converts OLAP objects to the
     * required data form.
     *
     * @param formatter the table formatter in place
     */
    public void setTableFormatter(TableFormatter formatter) {
        tableFormatter = formatter;
    }

    /**
     * Only set-less queries are stored, mirroring getCachedValue, so a value computed for a query
     * with a set is never cached.
     */
    private void putCachedValue(TableMeasure measure, TableQuery query,
        Object value) {
        if (query.getSet() == null) {
            valueCache.putTupleAt(query.getTuple(), measure.getOrdinal(), value);
        }
    }

    /**
     * Read on every cell access by CellRow, so cells are only readable while tableModel is held.
     */
    static TableModel tableModelOf(TableDataSource owner) {
        return owner.tableModel;
    }

    private class MemberComparator implements Comparator {
        public int compare(Object o, Object o1) {
            OlapMember m1 = (OlapMember)o;
            OlapMember m2 = (OlapMember)o1;
            TreeTableRow row1 = rowFor(m1);
            TreeTableRow row2 = rowFor(m2);

            return rowComparator.compare(row1, row2);
        }
    }

    /**
     * Orders tuples first by member count, then by the tree positions of the first pair of members
     * that differ by identity. Tuples holding the same member objects compare as 0, which is what
     * lets TreeSets built with it drop duplicates. Every member must be a TableMember with a
     * cached row.
     */
    class TupleComparator implements Comparator {
        public int compare(Object o, Object o1) {
            OlapTuple t1 = (OlapTuple)o;
            OlapTuple t2 = (OlapTuple)o1;

            if (t1 == t2) {
                return 0;
            }

            List members1 = t1.getMembers();
            List members2 = t2.getMembers();

            if (members1.size() != members2.size()) {
                return members1.size() - members2.size();
            }

            for (int i = 0; i < members1.size(); i++) {
                TableMember obj1 = (TableMember)members1.get(i);
                TableMember obj2 = (TableMember)members2.get(i);

                if (obj1 != obj2) {
                    TreeTableRow row1 = rowFor(obj1);
                    TreeTableRow row2 = rowFor(obj2);

                    return rowComparator.compare(row1, row2);
                }
            }

            return 0;
        }
    }

    ///simple comparator which assigns order only based on ordinals
    private static class MemberOrderComparator implements Comparator {
        public int compare(Object o, Object o1) {
            OlapTuple t1 = (OlapTuple)o;
            OlapTuple t2 = (OlapTuple)o1;

            if (t1 == t2) {
                return 0;
            }

            List members1 = t1.getMembers();
            List members2 = t2.getMembers();

            if (members1.size() != members2.size()) {
                return members1.size() - members2.size();
            }

            for (int i = 0; i < members1.size(); i++) {
                TableMember obj1 = (TableMember)members1.get(i);
                TableMember obj2 = (TableMember)members2.get(i);

                if (obj1 != obj2) {
                    return obj1.getOrdinal() - obj2.getOrdinal();
                }
            }

            return 0;
        }
    }

    /**
     * An index-addressed view over a FieldIndexList of fact-row indices; size() and get() are
     * overridden, and the callers in this file read it only through them. get returns the same
     * CellRow cursor repositioned each time, so a row must be used or copied before the next get.
     */
    private class CellTupleList extends ArrayList {
        public CellTupleList(FieldIndexList list) {
            indexes = list;
        }

        public int size() {
            return indexes.size();
        }

        public Object get(int index) {
            //a single cursor row is reused and pointed at the requested fact row
            if (cursor == null) {
                cursor = new CellRow();
            }

            // The list position is translated into the absolute fact-row index held by the
            // FieldIndexList.
            int absIndex = indexes.get(index);
            cursor.index = absIndex;

            return cursor;
        }

        CellRow cursor;
        FieldIndexList indexes;

        /**
         * A live view of one fact row: size is the table model's column count and get reads the
         * cell at the current index, so its values change when the cursor moves or the model
         * changes.
         */
        class CellRow extends AbstractList {
            int index;

            public int size() {
                return tableModelOf(tableOf(CellTupleList.this)).getColumnCount();
            }

            public Object get(int col) {
                return tableModelOf(tableOf(CellTupleList.this)).getValueAt(index,
                    col);
            }

            public Object[] toArray() {
                Object[] arr = new Object[size()];

                for (int i = 0; i < arr.length; i++) {
                    arr[i] = get(i);
                }

                return arr;
            }
        }

        static TableDataSource tableOf(CellTupleList owner) {
            return owner.outer;
        }

        private final TableDataSource outer = TableDataSource.this;
    }

    /**
     * Maps a dimension ID and hierarchy ID pair to its tree model. findModel reuses one mutable
     * lookup key under synchronization, while putModel stores a fresh key, so stored keys are
     * never altered by later lookups.
     */
    private static class RowModelMap {
        Map models = new HashMap();
        ModelKey lookupKey = new ModelKey();

        public synchronized TreeTableModel findModel(String dimID, String hierID) {
            lookupKey.dimensionId = dimID;
            lookupKey.hierarchyId = hierID;

            return (TreeTableModel)models.get(lookupKey);
        }

        public synchronized void putModel(String dimID, String hierID,
            TreeTableModel usedModel) {
            ModelKey key = new ModelKey(dimID, hierID);
            models.put(key, usedModel);
        }

        public void clear() {
            models.clear();
        }

        private static class ModelKey implements Serializable {
            ModelKey() {
            }

            ModelKey(String dimID, String hierID) {
                dimensionId = dimID;
                hierarchyId = hierID;
            }

            String dimensionId;
            String hierarchyId;

            /**
             * dimensionId must not be null, since its hashCode is always taken; a null hierarchy
             * ID hashes as 0 and equals only another key with a null hierarchy ID.
             */
            public int hashCode() {
                return ((hierarchyId == null) ? 0 : hierarchyId.hashCode()) +
                    dimensionId.hashCode();
            }

            public boolean equals(Object obj) {
                ModelKey key = (ModelKey)obj;

                if ((hierarchyId == null) && (key.hierarchyId == null)) {
                    return key.dimensionId.equals(dimensionId);
                } else if ((hierarchyId != null) && (key.hierarchyId != null)) {
                    return key.dimensionId.equals(dimensionId) &&
                        key.hierarchyId.equals(hierarchyId);
                }

                return false;
            }
        }
    }

    /**
     * Orders two rows of the same tree by position. At the first depth where their paths differ,
     * the sibling indices under the shared parent are subtracted; when one path is a prefix of the
     * other, the shorter one sorts first, so a parent precedes its descendants. Example: [root, A,
     * C] against [root, B], with A at index 0 and B at 2, gives -2.
     */
    private static class TreeRowComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            TreeTableRow row1 = (TreeTableRow)obj1;
            TreeTableRow row2 = (TreeTableRow)obj2;

            if (row1 == row2) {
                return 0;
            }

            TreeNode[] path1 = row1.getPath();
            TreeNode[] path2 = row2.getPath();

            int min_value = Math.min(path1.length, path2.length);
            int index1;
            int index2;

            for (int i = 0; i < min_value; i++) {
                if (path1[i] != path2[i]) {
                    index1 = -1;
                    index2 = -1;

                    TreeNode parent = path1[i].getParent();

                    for (int j = 0; j < parent.getChildCount(); j++) {
                        if (parent.getChildAt(j) == path1[i]) {
                            index1 = j;
                        } else if (parent.getChildAt(j) == path2[i]) {
                            index2 = j;
                        }

                        if ((index1 != -1) && (index2 != -1)) {
                            break;
                        }
                    }

                    return index1 - index2;
                }
            }

            return path1.length - path2.length;
        }
    }

    /**
     * A two-level cache: a dimension ID and hierarchy ID pair maps to a map from member ID to row,
     * and each root row is stored there under rootKey. putRow reuses the shared lookup key for the
     * search and allocates a new RowKey only when the inner map is created.
     */
    private static class RowCache {
        Map rows = new HashMap();
        RowKey lookupKey = new RowKey();

        /**
         * Returns null when either the hierarchy has no map yet or the member ID is not in it.
         */
        public TreeTableRow getRow(String dimID, String hierID, String memberID) {
            Map rowMap = getRowMap(dimID, hierID);

            return (rowMap == null) ? null
                                    : (TreeTableRow)rowMap.get(memberID);
        }

        public synchronized Map getRowMap(String dimID, String hierID) {
            lookupKey.dimensionId = dimID;
            lookupKey.hierarchyId = hierID;

            return (Map)rows.get(lookupKey);
        }

        public synchronized void putRow(String dimID, String hierID,
            String memberID, TreeTableRow row) {
            lookupKey.dimensionId = dimID;
            lookupKey.hierarchyId = hierID;

            Map rowMap = (Map)rows.get(lookupKey);

            if (rowMap == null) {
                rowMap = new HashMap();

                RowKey key = new RowKey(dimID, hierID);
                rows.put(key, rowMap);
            }

            rowMap.put(memberID, row);
        }

        public void clear() {
            rows.clear();
        }

        private static class RowKey implements Serializable {
            RowKey() {
            }

            RowKey(String dimID, String hierID) {
                dimensionId = dimID;
                hierarchyId = hierID;
            }

            String dimensionId;
            String hierarchyId;

            public int hashCode() {
                return ((hierarchyId == null) ? 0 : hierarchyId.hashCode()) +
                    dimensionId.hashCode();
            }

            /**
             * Same rules as ModelKey: both hierarchy IDs null compares only dimension IDs, and one
             * null against one non-null is never equal.
             */
            public boolean equals(Object obj) {
                RowKey key = (RowKey)obj;

                if ((hierarchyId == null) && (key.hierarchyId == null)) {
                    return key.dimensionId.equals(dimensionId);
                } else if ((hierarchyId != null) && (key.hierarchyId != null)) {
                    return key.dimensionId.equals(dimensionId) &&
                        key.hierarchyId.equals(hierarchyId);
                }

                return false;
            }
        }
    }

    /**
     * A stateless marker for cached nulls; code tests it with instanceof, so any instance, not
     * only NULL_VALUE, is read as a cached null.
     */
    private static class NullSentinel implements Serializable {
        private static final long VERSION = 1L;
    }
}
