package com.obsator.pivot.demo;

import static org.junit.Assert.assertEquals;

import com.obsator.pivot.DefaultPivotTableModel;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDataModel;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.axis.DefaultAxisSelection;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.data.TabularCursor;
import com.obsator.pivot.olap.data.DefaultOlapTuple;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.query.DefaultQuerySelection;
import com.obsator.pivot.olap.set.TupleSetSelection;
import com.obsator.pivot.olap.tab.DrillThroughSelection;
import com.obsator.pivot.stubs.SampleData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;

import org.junit.Test;

/**
 * MondrianDemo(false): the direct Mondrian driver with its URL unchanged
 * (jdbc:mondrian:Jdbc=jdbc:odbc:MondrianFoodMart;Catalog=c:\FoodMart.xml;), served by the stand-ins
 * for the ODBC data source and the c: drive.
 */
public class MondrianDemoConnectionTest {
    @Test
    public void directMondrianConnectionServesFoodMart() throws Exception {
        // The demo's layout, Time on rows and the measures on columns, read as the pivot reads it.
        DefaultOlapProvider provider = demoProvider();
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

    /** A provider over MondrianDemo(false)'s data source, laid out as the demo lays it out. */
    private static DefaultOlapProvider demoProvider() throws Exception {
        MondrianDemo demo = new MondrianDemo(false);
        DataSource ds = demo.getDataSource();
        DefaultOlapProvider provider = new DefaultOlapProvider(ds, ds.getSchema().getCubes().getCube(0));
        demo.customizeTable(null, provider);
        return provider;
    }

    /**
     * The drill-through of the cell 1998 / Unit Sales, built as OlapAssistant's drillthrough command
     * builds it, lists the fact rows of that cell: their Unit Sales sum to the cell (the sum of the
     * 1998 fact rows in SampleData).
     */
    @Test
    public void drillThroughListsTheFactRowsOfTheCell() throws Exception {
        DefaultOlapProvider provider = demoProvider();
        OlapCube cube = provider.getCube();
        DefaultOlapTuple t = new DefaultOlapTuple();
        t.addMember(OlapUtils.retrieveMember(new String[] { "Time", "1998" }, provider.getConnection()));
        t.addMember(OlapUtils.findMeasureByName(cube, "Unit Sales"));
        List axes = new ArrayList();
        axes.add(new DefaultAxisSelection(new TupleSetSelection(t), 0));
        DrillThroughSelection drill = new DrillThroughSelection(new DefaultQuerySelection(null, axes, cube,
                provider.getSlicingMembers()));
        TabularCursor rows = drill.resolveTabular(provider.getConnection()).getTabularCursor();
        int column = 0;
        while (!rows.getColumnName(column).equals("UNIT_SALES"))
            column++;
        double total = 0;
        while (rows.next())
            total += ((Number) rows.getValue(column)).doubleValue();
        try (Connection db = SampleData.open(SampleData.FOODMART); PreparedStatement sum = db.prepareStatement(
                "select sum(f.UNIT_SALES) from SALES_FACT f join TIME_BY_DAY t on t.TIME_ID = f.TIME_ID where t.THE_YEAR = ?")) {
            sum.setInt(1, 1998);
            ResultSet rs = sum.executeQuery();
            rs.next();
            assertEquals(rs.getDouble(1), total, 0);
        }
    }

    /**
     * With visual totals on and Food in the Filters, hiding empty rows hides the quarters of 1997
     * without Food sales (Q2 and Q3 in SampleData).
     */
    @Test
    public void visualTotalsHideTheRowsEmptyUnderTheSlicer() throws Exception {
        DefaultOlapProvider provider = demoProvider();
        provider.setUseVisualTotals(true);
        OlapHierarchy product = OlapUtils.findHierarchyByName(provider.getCube(), "Product");
        OlapDefinition def = provider.getCompiledOlapDefinition();
        def.setFilterHierarchy(product);
        provider.setOlapDefinition(def);
        for (Object m : OlapUtils.getChildrenMembers(product.getDefaultMember(), provider.getConnection()))
            if (((OlapMember) m).getName().equals("Food"))
                provider.assignSlicingMember((OlapMember) m);
        provider.setShowEmptyRowCells(false);
        JTree rows = new DefaultPivotTableModel(new OlapDataModel(provider)).getRowAdapter().getTree();
        rows.expandRow(0);
        List labels = new ArrayList();
        for (int i = 0; i < rows.getRowCount(); i++)
            labels.add(rows.getPathForRow(i).getLastPathComponent().toString());
        assertEquals(List.of("1997", "Q1", "Q4", "1998"), labels);
    }
}
