package com.obsator.pivot.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obsator.pivot.DefaultPivotTableModel;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDataModel;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.stubs.SampleData;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * MondrianDemo(false): the direct Mondrian driver with its URL unchanged
 * (jdbc:mondrian:Jdbc=jdbc:odbc:MondrianFoodMart;Catalog=c:\FoodMart.xml;), served by the stand-ins
 * for the ODBC data source and the c: drive.
 */
public class MondrianDemoConnectionTest {
    @Test
    public void directMondrianConnectionServesFoodMart() throws Exception {
        MondrianDemo demo = new MondrianDemo(false);
        OlapCube cube = demo.getDataSource().getSchema().getCubes().getCube(0);
        assertEquals("Sales", cube.getName());
        assertNotNull(OlapUtils.findHierarchyByName(cube, "Time"));

        // The demo's layout, Time on rows and the measures on columns, read as the pivot reads it.
        DefaultOlapProvider provider = new DefaultOlapProvider(demo.getDataSource(), cube);
        demo.customizeTable(null, provider);
        provider.setShowGrandTotals(true);
        DefaultPivotTableModel table = new DefaultPivotTableModel(new OlapDataModel(provider));
        // The grand total row's first measure, Unit Sales, after the Time and separator columns.
        OlapCell total = (OlapCell) table.getValueAt(table.getRowCount() - 1, 2);
        try (Connection db = SampleData.open(SampleData.FOODMART);
                ResultSet sum = db.createStatement().executeQuery("select sum(UNIT_SALES) from SALES_FACT")) {
            sum.next();
            assertEquals(sum.getDouble(1), ((Number) total.getValue()).doubleValue(), 0);
        }
    }
}
