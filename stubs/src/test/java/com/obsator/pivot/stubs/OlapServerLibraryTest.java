/*
 * Checks the pivot library over olap4j's XMLA driver against both catalogs that OlapServer serves
 * in-process, started once for the class and stopped after it. Each test connects by a jdbc:xmla:
 * URL on the bound port, wraps the olap4j connection in an Olap4jDataSource and checks schema
 * names. It then compares table() with sums(). table() lays one hierarchy on rows and the measures
 * on columns with grand totals and an optional slicer, and reads cells by matching column labels.
 * sums() runs SQL on the same in-memory database and appends the grand total last under the given
 * label. assertSameValues needs the same labels in the same order, so the SQL's order by must
 * match the pivot's row order, and values must agree within 0.005.
 */
package com.obsator.pivot.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obsator.pivot.DefaultPivotTableModel;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDataModel;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.metadata.OlapObject;
import com.obsator.pivot.olap4j.Olap4jDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTree;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.olap4j.OlapConnection;
import org.olap4j.OlapWrapper;

/**
 * The library over olap4j's XMLA driver against both catalogs of OlapServer, started in-process on
 * free ports: schema, and cell values equal to sums of the served rows.
 */
public class OlapServerLibraryTest {
    private static OlapServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new OlapServer(0, 0);
        Class.forName("org.olap4j.driver.xmla.XmlaOlap4jDriver");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static Olap4jDataSource connect(String url) throws Exception {
        return new Olap4jDataSource(((OlapWrapper) DriverManager.getConnection(url)).unwrap(OlapConnection.class));
    }

    private static List<String> names(List<?> objects) {
        List<String> r = new ArrayList<String>();
        for (Object o : objects)
            r.add(((OlapObject) o).getName());
        return r;
    }

    /**
     * Row label to the values of the given columns, grand total included, with the hierarchy on rows,
     * the measures on columns and, unless slice is null, the cube sliced by a child of the slice
     * hierarchy's All member.
     */
    private static Map<String, double[]> table(Olap4jDataSource ds, String rowHierarchy, String sliceHierarchy, String slice,
            String... measures) throws Exception {
        OlapCube cube = ds.getSchema().getCubes().getCube(0);
        DefaultOlapProvider provider = new DefaultOlapProvider(ds, cube);
        OlapDefinition def = provider.getOlapDefinition();
        def.setHierarchy(OlapUtils.findHierarchyByName(cube, rowHierarchy), 0);
        def.setHierarchy(def.getMeasureHierarchy(), 1);
        provider.setOlapDefinition(def);
        provider.setShowGrandTotals(true);
        if (slice != null) {
            OlapHierarchy h = OlapUtils.findHierarchyByName(cube, sliceHierarchy);
            def = provider.getCompiledOlapDefinition();
            def.setFilterHierarchy(h);
            provider.setOlapDefinition(def);
            for (Object m : OlapUtils.getChildrenMembers(h.getDefaultMember(), provider.getConnection()))
                if (((OlapMember) m).getName().equals(slice))
                    provider.assignSlicingMember((OlapMember) m);
        }
        DefaultPivotTableModel table = new DefaultPivotTableModel(new OlapDataModel(provider));
        JTree columns = table.getColumnAdapter().getTree();
        Map<String, double[]> r = new LinkedHashMap<String, double[]>();
        for (int row = 0; row < table.getRowCount(); row++) {
            double[] v = new double[measures.length];
            for (int m = 0; m < measures.length; m++)
                for (int c = 0; c < columns.getRowCount(); c++)
                    if (measures[m].equals(columns.getPathForRow(c).getLastPathComponent().toString()))
                        v[m] = ((Number) ((OlapCell) table.getValueAt(row, c)).getValue()).doubleValue();
            r.put(String.valueOf(table.getValueAt(row, 0)), v);
        }
        return r;
    }

    /** label to sums, from SQL over the served database, plus the grand total under the given label. */
    private static Map<String, double[]> sums(String db, String sql, String total, Object... params) throws Exception {
        Map<String, double[]> r = new LinkedHashMap<String, double[]>();
        double[] all = new double[2];
        try (Connection c = SampleData.open(db); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                double[] v = { rs.getDouble(2), rs.getDouble(3) };
                r.put(rs.getString(1), v);
                all[0] += v[0];
                all[1] += v[1];
            }
        }
        r.put(total, all);
        return r;
    }

    private static void assertSameValues(Map<String, double[]> expected, Map<String, double[]> actual) {
        assertEquals(new ArrayList<String>(expected.keySet()), new ArrayList<String>(actual.keySet()));
        for (String k : expected.keySet())
            for (int i = 0; i < 2; i++)
                assertEquals(k, expected.get(k)[i], actual.get(k)[i], 0.005);
    }

    @Test
    public void foodMartSchemaAndValues() throws Exception {
        Olap4jDataSource ds = connect("jdbc:xmla:Server=http://localhost:" + server.getFoodMartPort() + "/mondrian/xmla;Catalog=FoodMart;");
        OlapCube cube = ds.getSchema().getCubes().getCube(0);
        assertEquals(List.of("Sales"), names(ds.getSchema().getCubes()));
        assertEquals(List.of("Time", "Product", "Store"), names(cube.getDimensions()));
        assertTrue(cube.getMeasureDimension().isMeasureDimension());
        assertEquals(List.of("Unit Sales", "Store Sales"), names(cube.getMeasures()));
        OlapHierarchy time = OlapUtils.findHierarchyByName(cube, "Time");
        assertNotNull(time);
        assertEquals(List.of("(All)", "Year", "Quarter", "Month"), names(time.getLevels()));

        String byYear = "select t.THE_YEAR, sum(f.UNIT_SALES), sum(f.STORE_SALES) from SALES_FACT f"
                + " join TIME_BY_DAY t on t.TIME_ID = f.TIME_ID join STORE s on s.STORE_ID = f.STORE_ID"
                + " where s.STORE_COUNTRY like ? group by t.THE_YEAR order by 1";
        assertSameValues(sums(SampleData.FOODMART, byYear, "All Times", "%"),
                table(ds, "Time", null, null, "Unit Sales", "Store Sales"));
        assertSameValues(sums(SampleData.FOODMART, byYear, "All Times", "USA"),
                table(ds, "Time", "Store", "USA", "Unit Sales", "Store Sales"));
    }

    @Test
    public void adventureWorksSchemaAndValues() throws Exception {
        Olap4jDataSource ds = connect("jdbc:xmla:Server=http://localhost:" + server.getSsasPort() + "/olap/msmdpump.dll;");
        OlapCube cube = ds.getSchema().getCubes().getCube(0);
        assertEquals("Adventure Works", cube.getName());
        // A hierarchy named apart from its dimension; the lists are read as FoodMart's are.
        assertEquals("Customer", OlapUtils.findHierarchyByName(cube, "Customer Geography").getDimension().getName());

        assertSameValues(sums(SampleData.ADVENTURE_WORKS, "select c.COUNTRY, sum(f.SALES_AMOUNT), sum(f.ORDER_QUANTITY)"
                + " from FACT_INTERNET_SALES f join DIM_CUSTOMER c on c.CUSTOMER_KEY = f.CUSTOMER_KEY group by c.COUNTRY order by 1",
                "All Customers"), table(ds, "Customer Geography", null, null, "Internet Sales Amount", "Internet Order Quantity"));
    }
}
