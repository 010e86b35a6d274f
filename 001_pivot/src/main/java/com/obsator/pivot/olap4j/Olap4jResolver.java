/*
 * Runs MDX selections against an olap4j connection and turns the olap4j results into this
 * library's own cell sets, named sets and drill-through tables. executeMdx parses, validates and
 * executes a query. convertCellSet maps each axis position and slicer member onto local cube
 * members, and the caller closes the statement in a finally block once conversion is done. Named
 * sets are kept per provider connection in a registry: convertToMDX uses it to expand named
 * references, and executeSet uses it to create, drop and resolve sets. setDataSource must be
 * called before any query, because the olap4j connection and the metadata builder both come from
 * that data source.
 */
package com.obsator.pivot.olap4j;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.data.DefaultAxisOlapSet;
import com.obsator.pivot.olap.data.DefaultCellSet;
import com.obsator.pivot.olap.data.DefaultOlapCell;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.DefaultOlapTuple;
import com.obsator.pivot.olap.data.DefaultTabularSet;
import com.obsator.pivot.olap.data.OlapCellSet;
import com.obsator.pivot.olap.data.OlapSelection;
import com.obsator.pivot.olap.data.OlapSet;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.data.TabularSet;
import com.obsator.pivot.olap.data.ValueCursor;
import com.obsator.pivot.olap.mdx.MDXDataSource;
import com.obsator.pivot.olap.mdx.MDXResolver;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.metadata.impl.OlapCubeImpl;
import com.obsator.pivot.olap.metadata.impl.OlapDimensionImpl;
import com.obsator.pivot.olap.metadata.impl.OlapLevelImpl;
import com.obsator.pivot.olap.metadata.impl.OlapMemberImpl;
import com.obsator.pivot.olap.query.DefaultQuerySelection;
import com.obsator.pivot.olap.query.QuerySelection;
import com.obsator.pivot.olap.set.CreateSetSelection;
import com.obsator.pivot.olap.set.DropSetSelection;
import com.obsator.pivot.olap.set.NamedRefSetSelection;
import com.obsator.pivot.olap.set.SetSelection;
import com.obsator.pivot.olap.tab.DrillThroughSelection;
import com.obsator.pivot.olap.tab.TabularSelection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.OlapStatement;
import org.olap4j.Position;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.parser.MdxParserFactory;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.MetadataElement;

public class Olap4jResolver extends MDXResolver {
    /**
     * Holds the named sets created through executeSet, grouped by provider connection; each
     * resolver has its own registry.
     */
    private NamedSetRegistry setRegistry;
    /**
     * Converted members by level and unique name. The provider matches slicers by identity
     * (resolvedSlicers.indexOf), so one olap4j member must always give the same local member.
     */
    private Map members = new HashMap();
    /**
     * Supplies the olap4j connection used by executeMdx and the metadata builder used for
     * measures, captions and descriptions; it stays null until setDataSource is called.
     */
    private Olap4jDataSource dataSource;

    public Olap4jResolver() {
        EvaluationVersion.startEvaluation();

        // The registry starts empty; sets only enter it through executeSet with a
        // CreateSetSelection.
        setRegistry = new NamedSetRegistry();
    }

    /**
     * A named-set reference is replaced by the set expression registered under that name for this
     * connection before the parent class builds the MDX text; every other selection goes straight
     * to the parent. When no set of that name is registered, getSelection returns null and the
     * parent receives that null.
     */
    public String convertToMDX(OlapSelection sel, Connection providerConnection, MDXDataSource ds) throws DataSourceException {
        if (sel instanceof NamedRefSetSelection) {
            String s = ((NamedRefSetSelection) sel).getName();
            SetSelection set = setRegistry.getSelection(providerConnection, s);
            return super.convertToMDX(set, providerConnection, ds);
        }
        else {
            return super.convertToMDX(sel, providerConnection, ds);
        }
    }


    /**
     * Parses the query with the connection's own MDX parser, validates the parse tree and executes
     * it. The cell set is returned with its statement still open so cells can be read; the con and
     * ds arguments are not used, since the connection always comes from the data source.
     */
    private CellSet executeMdx(String query, Connection con, MDXDataSource ds) throws DataSourceException {
        try {
            OlapConnection olapCon = dataSource.getOlap4jConnection();
            OlapStatement os = olapCon.createStatement();
            // The flag makes the finally block close the statement only when parsing, validation
            // or execution threw; on success the caller owns the statement and must close it, as
            // executeMDXImpl and executeTabular do through closeStatement.
            boolean executed = false;
            try {
                MdxParserFactory factory = olapCon.getParserFactory();
                SelectNode selectNode = factory.createMdxParser(olapCon).parseSelect(query);
                SelectNode validatedSelectNode =
                    factory.createMdxValidator(olapCon).validateSelect(selectNode);
                CellSet olap4jSet = os.executeOlapQuery(validatedSelectNode);
                executed = true;
                return olap4jSet;
            }
            finally {
                if (!executed) {
                    os.close();
                }
            }
        }
        catch (SQLException e) {
            // OlapException extends SQLException in olap4j, so parser, validator and execution
            // errors are all wrapped here into one DataSourceException.
            throw new DataSourceException(e);
        }
    }

    /**
     * Closes the statement behind the cell set, which closes the cell set too. A failed close
     * does not change the result, so its error is dropped.
     */
    private void closeStatement(CellSet cs) {
        try {
            cs.getStatement().close();
        }
        catch (SQLException e) {
        }
    }

    public OlapCellSet executeMDXImpl(String query, OlapSelection sel, Connection cacheConnection, MDXDataSource ds) throws DataSourceException {
        // Conversion reads every cell while the statement is still open, so the close must stay in
        // the finally block after convertCellSet returns or throws.
        CellSet olap4jSet = executeMdx(query, cacheConnection, ds);
        try {
            return convertCellSet(olap4jSet, cacheConnection, ds);
        }
        finally {
            closeStatement(olap4jSet);
        }
    }

    /**
     * Handles named-set commands locally. Create registers the set for this connection and
     * evaluates it at once only when asked; drop removes it; a reference evaluates the stored set,
     * which is cached after its first use. Create without resolve and drop both return null, and
     * any other set selection is evaluated by the parent class.
     */
    public OlapSet executeSet(SetSelection set, Connection con, MDXDataSource ds) throws DataSourceException {
        if (set instanceof CreateSetSelection) {
            CreateSetSelection createSet = (CreateSetSelection) set;
            // addSet throws when the name is already registered for this connection, so a set must
            // be dropped before it can be defined again.
            NamedSet namedSet = setRegistry.addSet(createSet.getName(), createSet.getSet(), con);

            if (createSet.getResolve()) {
                return namedSet.resolve(con, ds);
            }
            else {
                return null;
            }
        }
        else if (set instanceof DropSetSelection) {
            DropSetSelection dropSet = (DropSetSelection) set;
            setRegistry.removeSet(dropSet.getName(), con);
            return null;
        }
        else if (set instanceof NamedRefSetSelection) {
            String name = ((NamedRefSetSelection) set).getName();
            OlapSet rSet = setRegistry.resolveSet(con, ds, name);

            // resolveSet returns null when no set with this name is registered for the connection.
            if (rSet == null) {
                throw new DataSourceException(name + " set not found.");
            }
            return rSet;
        }
        else {
            return super.executeSet(set, con, ds);
        }
    }

    public TabularSet executeTabular(TabularSelection sel, Connection providerConnection, MDXDataSource ds) throws DataSourceException {
        // A drill-through runs the wrapped query and requires exactly one cell. The rows of
        // olap4j's drill-through result are then copied into a DefaultTabularSet whose header is
        // the column names. No cell gives null and more than one cell gives an error.
        if (sel instanceof DrillThroughSelection) {
            QuerySelection q = ((DrillThroughSelection) sel).getQuery();
            if (q instanceof DefaultQuerySelection) {
                String mdx = convertToMDX(q, providerConnection, ds);
                CellSet olap4jSet = executeMdx(mdx, providerConnection, ds);
                try {
                    OlapCellSet set = convertCellSet(olap4jSet, providerConnection, ds);

                    // Each cursor position is one cell, as convertCellSet shows by fetching one
                    // olap4j cell per position.
                    int count = set.getValueCursor().getPositionCount();
                    if (count == 0) {
                        return null;
                    }
                    else if (count > 1) {
                        throw new DataSourceException("drill through operation returned more than one cell.");
                    }
                    else {
                        // The cursor must be advanced once before getPosition yields the single
                        // cell's coordinates, which then pick the same cell in the olap4j result.
                        set.getValueCursor().next();
                        Cell c = olap4jSet.getCell(set.getValueCursor().getPosition());
                        try {
                            ResultSet result = c.drillThrough();
                            try {
                                java.sql.ResultSetMetaData rmd = result.getMetaData();
                                int columnCount = rmd.getColumnCount();
                                List header = new ArrayList();
                                // JDBC columns are numbered from 1, so the loop runs from 1
                                // through columnCount inclusive; a result with 3 columns reads
                                // indexes 1, 2 and 3.
                                for (int i = 1; i <= columnCount; i++) {
                                    header.add(rmd.getColumnName(i));
                                }
                                List data = new ArrayList();
                                while (result.next()) {
                                    List row = new ArrayList();
                                    for (int i = 1; i <= columnCount; i++) {
                                        row.add(result.getObject(i));
                                    }
                                    data.add(row);
                                }
                                return new DefaultTabularSet(data, header);
                            }
                            finally {
                                // The result set is closed here, before the outer finally block
                                // closes the statement behind the cell set.
                                result.close();
                            }
                        }
                        catch (SQLException e) {
                            throw new DataSourceException(e);
                        }
                    }
                }
                finally {
                    closeStatement(olap4jSet);
                }
            }
            else {
                throw new UnsupportedOperationException("drill through with a query other than DefaultQuerySelection is not supported.");
            }
        }
        else {
            return super.executeTabular(sel, providerConnection, ds);
        }
    }

    /**
     * Returns the first non-null member of the tuple that belongs to the measure dimension, or
     * null when there is none. Null members are skipped because convertMember returns null for
     * members that the local cube lacks.
     */
    private OlapMeasure findMeasure(OlapTuple t) {
        List members = t.getMembers();

        // find selected measure
        for (int i=0; i < members.size(); i++) {
            OlapMember m = (OlapMember) members.get(i);
            if (m != null && m.getLevel().getHierarchy().getDimension().isMeasureDimension()) {
                return (OlapMeasure) m;
            }
        }
        return null;
    }

    private String getCaption(MetadataElement e) {
        return dataSource.getMetadataBuilder().getCaption(e);
    }

    private String getDescription(MetadataElement e) {
        return dataSource.getMetadataBuilder().getDescription(e);
    }

    /**
     * Maps an olap4j member onto the local cube's metadata. A measure is built by the metadata
     * builder on every call. Any other member is located by the unique names of its dimension and
     * hierarchy and by its level's position, and is then taken from the members cache or added to
     * it. Returns null when the local cube lacks the dimension or hierarchy.
     */
    private OlapMember convertMember(Member m, OlapCubeImpl cube, MDXDataSource ds) throws OlapException {
        if (m instanceof Measure ||
            m.getDimension().getDimensionType() == Dimension.Type.MEASURE) {
            OlapDimensionImpl dim = (OlapDimensionImpl) OlapUtils.findDimensionByID(cube, m.getDimension().getUniqueName());
            return dataSource.getMetadataBuilder().buildMeasure(m, dim);
        }
        else {
            // The level is matched by index, not by name, so the local hierarchy must list its
            // levels in the same order as olap4j; a member on olap4j level 2 maps to local level
            // 2.
            int levelIndex = m.getHierarchy().getLevels().indexOf(m.getLevel());
            OlapDimensionImpl d = (OlapDimensionImpl) OlapUtils.findDimensionByID(cube, m.getDimension().getUniqueName());
            if (d == null) {
                return null;
            }
            OlapHierarchy h = OlapUtils.findHierarchyByID(d, m.getHierarchy().getUniqueName());
            if (h == null) {
                return null;
            }
            OlapLevelImpl l = (OlapLevelImpl) h.getLevels().get(levelIndex);
            // The key pairs the local level with the unique name. Lists from Arrays.asList compare
            // and hash by their elements, so equal pairs find the same cache entry.
            List key = java.util.Arrays.asList(l, m.getUniqueName());
            OlapMemberImpl newMember = (OlapMemberImpl) members.get(key);
            if (newMember == null) {
                newMember = new OlapMemberImpl(m.getName(), m.getUniqueName(), getCaption(m), getDescription(m), l);
                members.put(key, newMember);
            }
            // The child count is refreshed on cached members too, so it always reflects the latest
            // olap4j member.
            newMember.setMemberCount(m.getChildMemberCount());
            return newMember;
        }
    }

    /**
     * Uses the cube set on the connection, or the schema's first cube when none is set.
     */
    private OlapCube resolveCube(Connection con) {
        OlapCube cube = con.getCube();
        if (cube == null) {
            cube = (OlapCube) con.getSchema().getCubes().get(0);
        }
        return cube;
    }

    /**
     * Axis i is wrapped with ordinal i. All slicer members are flattened into a single filter
     * tuple. A cell's measure comes from the filter first, then from the cell's tuple, then from
     * the cube's default measure.
     */
    private OlapCellSet convertCellSet(CellSet olap4jSet, Connection con, MDXDataSource ds) throws DataSourceException {
        try {
            OlapCubeImpl cube = (OlapCubeImpl) resolveCube(con);

            List axes = new ArrayList();
            List olap4jAxes = olap4jSet.getAxes();
            DefaultOlapSet axisSet = null;
            DefaultOlapTuple tuple = null;
            DefaultOlapTuple filterTuple = null;

            for (int i=0; i < olap4jAxes.size(); i++) {
                axisSet = new DefaultOlapSet();
                CellSetAxis axis = (CellSetAxis) olap4jAxes.get(i);
                List positions = axis.getPositions();

                for (int ii = 0; ii < positions.size(); ii ++) {
                    Position position = (Position) positions.get(ii);
                    List members = position.getMembers();
                    // One local tuple is built per position, with members in the same order as in
                    // olap4j; a null from convertMember is still added, so the tuple keeps the
                    // position's width.
                    tuple = new DefaultOlapTuple();
                    for (int j=0; j < members.size(); j++) {
                        OlapMember m = null;
                        m = convertMember((Member) members.get(j), cube, ds);
                        tuple.addMember(m);
                    }
                    axisSet.addTuple(tuple);
                }
                axes.add(new DefaultAxisOlapSet(i, axisSet));
            }

            CellSetAxis filterAxis = olap4jSet.getFilterAxis();
            List posList = filterAxis.getPositions();
            List filterMembers = new ArrayList();
            for (int i = 0; i < posList.size(); i++) {
                Position p = (Position) posList.get(i);
                List members = p.getMembers();
                for (int j=0; j < members.size(); j++) {
                    OlapMember m = null;
                    m = convertMember((Member) members.get(j), cube, ds);
                    filterMembers.add(m);
                }
            }

            OlapMeasure measure = null;
            // With no slicer members the filter tuple stays null, and the measure is looked up for
            // each cell instead.
            if (filterMembers.size() != 0) {
                filterTuple = new DefaultOlapTuple(filterMembers);
                measure = findMeasure(filterTuple);
            }

            OlapCellSet olapSet = new DefaultCellSet(filterTuple, axes);
            ValueCursor valueCursor = olapSet.getValueCursor();
            try {
                // The local cursor's positions are passed directly as olap4j cell coordinates, so
                // the local cell set must enumerate its axes and tuples in the same order as
                // olap4j.
                while (valueCursor.next()) {
                    Cell cell = olap4jSet.getCell(valueCursor.getPosition());
                    Object value = cell.getValue();
                    OlapTuple te = valueCursor.getCurrentTuple();
                    OlapMeasure m = measure;

                    if (m == null) {
                        m = findMeasure(te);
                    }
                    if (m == null) {
                        // no measure in the filter or the tuple: use the default measure of the cube
                        m = (OlapMeasure) cube.getMeasureDimension().getDefaultHierarchy().getDefaultMember();
                    }
                    String formatted = cell.getFormattedValue();
                    valueCursor.setCurrentValue(new DefaultOlapCell(value, formatted, m));
                }
                // The cursor is reset after filling, so readers of the returned set start at the
                // first cell.
                valueCursor.reset();
                return olapSet;
            }
            catch (DataSourceException e) {
                // Turning this into an SQLException lets the single outer catch wrap both kinds of
                // error into a DataSourceException.
                throw new SQLException(e.getMessage());
            }
        }
        catch (SQLException e) {
            throw new DataSourceException(e);
        }
    }

    /**
     * Must be called before any query, since executeMdx, convertMember, getCaption and
     * getDescription all read the data source.
     */
    void setDataSource(Olap4jDataSource ds) {
        this.dataSource = ds;
    }

    /**
     * This class represents the registry of named sets.
     */
    private static class NamedSetRegistry {
        /**
         * Maps each provider connection to its list of NamedSet entries in creation order; a name
         * is unique within one connection's list but may repeat across connections.
         */
        Map sets = new HashMap();

        private NamedSetRegistry() {
        }

        public List getSets(Connection con) {
            return (List) sets.get(con);
        }

        /**
         * Searches linearly by name and resolves the first match, which evaluates the set on its
         * first use and returns the cached result afterwards.
         */
        public OlapSet resolveSet(Connection con, MDXDataSource ds, String name) throws DataSourceException {
            List lst = (List) sets.get(con);
            if (lst != null) {
                for (int i = 0; i < lst.size(); i++) {
                    NamedSet as = (NamedSet) lst.get(i);
                    if (as.getName().equals(name)) {
                        return as.resolve(con, ds);
                    }
                }
            }
            return null;
        }

        public SetSelection getSelection(Connection con, String name) throws DataSourceException {
            List lst = (List) sets.get(con);
            if (lst != null) {
                for (int i = 0; i < lst.size(); i++) {
                    NamedSet as = (NamedSet) lst.get(i);
                    if (as.getName().equals(name)) {
                        return as.getSelection();
                    }
                }
            }
            return null;
        }

        /**
         * The connection's list is created on first use. A duplicate name throws before anything
         * is added, so a failed add leaves the list unchanged.
         */
        public NamedSet addSet(String name, SetSelection expression, Connection con) throws DataSourceException {
            List lst = (List) sets.get(con);
            if (lst == null) {
                lst = new ArrayList();
                sets.put(con, lst);
            }

            for (int i = 0; i < lst.size(); i++) {
                if (((NamedSet) lst.get(i)).getName().equals(name)) {
                    throw new DataSourceException("set with name "+name+" already exists.");
                }
            }

            NamedSet ns = new NamedSet(name, expression);
            lst.add(ns);
            return ns;
        }

        public void removeSet(String name, Connection con) throws DataSourceException {
            List lst = (List) sets.get(con);
            boolean removed = false;
            if (lst != null) {
                // Removal relies on NamedSet.equals comparing names only, so a probe built with a
                // null selection matches the stored entry.
                removed = lst.remove(new NamedSet(name, null));
            }
            if (!removed) {
                throw new DataSourceException("no set with name "+name+" exists.");
            }
        }

        /**
         * Drops every named set registered for the connection in one step.
         */
        public void removeConnection(Connection con) {
            sets.remove(con);
        }
    }

    /**
     * Keeps a set expression under a name and stores the evaluated set after the first resolve;
     * cachedSet is only assigned in resolve, so later calls return that first result.
     */
    private static class NamedSet {
        String name;
        OlapSet cachedSet;
        SetSelection selection;

        NamedSet(String name, SetSelection selection) {
            this.name = name;
            this.selection = selection;
        }

        public String getName() {
            return name;
        }

        public OlapSet resolve(Connection con, MDXDataSource ds) throws DataSourceException {
            if (cachedSet == null) {
                cachedSet = (OlapSet) ds.executeSelection(selection, con);
            }

            return cachedSet;
        }

        public SetSelection getSelection() {
            return selection;
        }

        /**
         * Equality is by name alone, which removeSet needs to find an entry with a probe object.
         */
        public boolean equals(Object o) {
            NamedSet ns = (NamedSet) o;
            return name.equals(ns.name);
        }
    }
}
