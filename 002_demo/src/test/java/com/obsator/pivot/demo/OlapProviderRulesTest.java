/*
 * Drives DefaultOlapProvider's rules directly, without a window. A DefaultPivotTableModel over an
 * OlapDataModel exposes the row tree and the cells. Each test calls provider setters and then
 * reads the row tree's labels or cell values, comparing them with Report's sums. The data source
 * is static and built once, while the cube lookup, the Net Sales measure, the provider from
 * Report.demoProvider and the table model are rebuilt before every test.
 */
package com.obsator.pivot.demo;

import static com.obsator.pivot.demo.Report.demoProvider;
import static com.obsator.pivot.demo.Report.labels;
import static com.obsator.pivot.demo.Report.path;
import static com.obsator.pivot.demo.Report.sum;
import static org.junit.Assert.assertEquals;

import com.obsator.pivot.DefaultPivotTableModel;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDataModel;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapFilter;
import com.obsator.pivot.olap.OlapRowAdapter;
import com.obsator.pivot.olap.OlapTableModel;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.set.MembersSetSelection;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;

import org.junit.Before;
import org.junit.Test;

/**
 * The provider rules under OlapAssistant's commands: ranking by a measure, top and bottom counts,
 * member filters with and without visual totals, and hiding empty rows below a nested member.
 */
public class OlapProviderRulesTest {
	/**
	 * Static, so only the first test builds the data source; the provider and model are rebuilt
	 * per test, so no rule carries over.
	 */
	private static DataSource ds;
	private DefaultOlapProvider provider;
	private OlapCube cube;
	private OlapMeasure netSales;
	private DefaultPivotTableModel table;

	@Before
	public void layout() throws Exception {
		if (ds == null)
			ds = OlapTableDemo.getTableDataSource();
		cube = (OlapCube) ds.getSchema().getCubes().get(0);
		netSales = OlapUtils.findMeasureByName(cube, "Net Sales");
		provider = demoProvider(ds);
		table = new DefaultPivotTableModel(new OlapDataModel(provider));
	}

	private OlapLevel level(String hierarchy, String level) {
		return OlapUtils.findLevelByName(OlapUtils.findHierarchyByName(cube, hierarchy), level);
	}

	private JTree customers() {
		return table.getRowAdapter().getTree();
	}

	/**
	 * Finds the last label equal to subtotal in the row tree, then walks the table counting only
	 * the rows with a non-null value in column 0, and takes the one whose count matches that tree
	 * index. Its last column is read as a Number. If the label is missing, lastIndexOf gives -1,
	 * no row matches, and an AssertionError names the label.
	 */
	private double total(String subtotal) {
		JTree tree = customers();
		int row = labels(tree).lastIndexOf(subtotal);
		int column = table.getColumnCount() - 1;
		for (int r = 0, seen = -1; r < table.getRowCount(); r++)
			if (table.getValueAt(r, 0) != null && ++seen == row)
				return ((Number) ((OlapCell) table.getValueAt(r, column)).getValue()).doubleValue();
		throw new AssertionError(subtotal);
	}

	@Test
	public void aMeasureRanksTheLevel() {
		// Ranks the countries by Net Sales; the other arguments are passed through as they stand.
		provider.setSort(level("Customer", "Customer Country"), 2, netSales, null);
		List<String> ranked = new ArrayList<String>(List.of("France", "Germany", "UK", "USA"));
		// The comparator compares b's sum with a's, so the country with the most sales comes
		// first.
		ranked.sort((a, b) -> Double.compare(sum(r -> r[3].equals(b)), sum(r -> r[3].equals(a))));
		// Each country fills two of the first eight labels, so dropping repeats leaves the ranked
		// order.
		assertEquals(ranked, labels(customers()).subList(0, 8).stream().distinct().toList());
	}

	@Test
	public void visualTotalsLeaveAFilteredMemberOutOfItsParentsSubtotal() {
		// The filter rejects only Munich, and reports that every member may have filtered
		// descendants.
		provider.setFilter(new OlapFilter() {
			public boolean accept(OlapTableModel model, Object parent, Object member) {
				return !model.getOlapMember(member).getName().equals("Munich");
			}

			public boolean hasFilterDescendants(OlapTableModel model, Object member) {
				return true;
			}
		}, OlapUtils.findHierarchyByName(cube, "Customer"));
		// Germany is expanded so its cities, Munich among them, are in the tree.
		customers().expandPath(path(customers(), "Germany"));
		// Without visual totals, Germany's subtotal still includes the filtered Munich rows.
		assertEquals(sum(r -> r[3].equals("Germany")), total("Germany"), 0.01);
		provider.setUseVisualTotals(true);
		// Germany is expanded again after the switch, before its subtotal is read.
		customers().expandPath(path(customers(), "Germany"));
		// With visual totals on, the subtotal equals Berlin alone.
		assertEquals(sum(r -> r[4].equals("Berlin")), total("Germany"), 0.01);
	}

	@Test
	public void emptyRowsBelowANestedMemberAreHidden() {
		// Drills the rows down from the USA to Seattle's customers.
		provider.drill(((OlapRowAdapter) table.getRowAdapter()).getOlapModel(), path(customers(), "USA"), false);
		provider.drill(((OlapRowAdapter) table.getRowAdapter()).getOlapModel(), path(customers(), "Seattle"), false);
		OlapRowAdapter customers = (OlapRowAdapter) table.getRowAdapter();
		// Each customer has its own nested Time adapter, and its tree holds the years.
		JTree years = customers.getOlapAdapter(path(customers(), "White Clover Markets")).getTree();
		years.expandPath(path(years, "2003"));
		// With empty rows shown, all four quarters of 2003 are listed.
		assertEquals(List.of("2003", "Q1-03", "Q2-03", "Q3-03", "Q4-03"), labels(years).subList(0, 5));
		provider.setShowEmptyRowCells(false);
		years = customers.getOlapAdapter(path(customers(), "White Clover Markets")).getTree();
		years.expandPath(path(years, "2003"));
		// With empty rows hidden, only Q3-03 remains under 2003 for this customer.
		assertEquals(List.of("2003", "Q3-03", "2004"), labels(years).subList(0, 3));
	}

	@Test
	public void aSlicedCubeKeepsItsNonEmptyRowsAndRanksThem() throws Exception {
		OlapDefinition def = provider.getCompiledOlapDefinition();
		// Time becomes the filter hierarchy, so its member slices the cube instead of forming
		// rows.
		def.setFilterHierarchy(OlapUtils.findHierarchyByName(cube, "Time"));
		provider.setOlapDefinition(def);
		// Reads the Year level's members over a new connection and slices by the one named 2003.
		for (Object m : OlapUtils.extractMembers(new MembersSetSelection(level("Time", "Year")), ds.createConnection()))
			if (((OlapMember) m).getName().equals("2003"))
				provider.assignSlicingMember((OlapMember) m);
		provider.setShowEmptyRowCells(false);
		// All four countries have 2003 sales, so none is hidden as empty.
		assertEquals(List.of("France", "Germany", "UK", "USA", "All Customers"), labels(customers()));
		// Keeps the top country by Net Sales; the other arguments are passed through as they
		// stand.
		provider.setTopBottom(level("Customer", "Customer Country"), 1, netSales, 1);
		List<String> countries = new ArrayList<String>(List.of("France", "Germany", "UK", "USA"));
		// Countries sorted by 2003 sales, largest first.
		countries.sort((a, b) -> Double.compare(sum(r -> r[3].equals(b) && r[2].endsWith("2003")),
				sum(r -> r[3].equals(a) && r[2].endsWith("2003"))));
		assertEquals(List.of(countries.get(0), "All Customers"), labels(customers()));
	}
}
