package com.obsator.pivot.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.stubs.SampleData;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;
import org.olap4j.CellSet;
import org.olap4j.OlapConnection;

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

        OlapConnection connection = demo.getConnection();
        CellSet cells = connection.createStatement().executeOlapQuery("select {[Measures].[Unit Sales]} on 0 from [Sales]");
        try (Connection db = SampleData.open(SampleData.FOODMART);
                ResultSet sum = db.createStatement().executeQuery("select sum(UNIT_SALES) from SALES_FACT")) {
            sum.next();
            assertEquals(sum.getDouble(1), ((Number) cells.getCell(0).getValue()).doubleValue(), 0);
        }
        connection.close();
    }
}
