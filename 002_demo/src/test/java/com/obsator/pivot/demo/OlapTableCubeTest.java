/*
 * Queries the report.txt cube through the data source's own selection classes and checks the
 * results against aggregates worked out straight from Report.ROWS. Each query places one measure
 * on axis 0 and one level's members on axis 1, then gathers the cell values into a map keyed by
 * member name. Two tests build their own small data from tab-separated text read by
 * OlapTableReader: one checks the date contexts and one checks the reader's per-column
 * conversions. The shared data source and cube are built once in compileCube.
 */
package com.obsator.pivot.demo;

import static com.obsator.pivot.demo.Report.ROWS;
import static com.obsator.pivot.demo.Report.sales;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.axis.DefaultAxisSelection;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.OlapCellSet;
import com.obsator.pivot.olap.data.ValueCursor;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.query.DefaultQuerySelection;
import com.obsator.pivot.olap.set.MembersSetSelection;
import com.obsator.pivot.olap.set.SelfSetSelection;
import com.obsator.pivot.table.TableCube;
import com.obsator.pivot.table.TableDataSource;
import com.obsator.pivot.table.TableDimension;
import com.obsator.pivot.table.TableHierarchy;
import com.obsator.pivot.table.TableSchema;
import com.obsator.pivot.table.aggregator.Aggregators;
import com.obsator.pivot.table.context.DateColumnContext;
import com.obsator.pivot.table.context.DayContext;
import com.obsator.pivot.table.context.MonthContext;
import com.obsator.pivot.table.context.QuarterContext;
import com.obsator.pivot.table.context.SingleGroupContext;
import com.obsator.table.DefaultListTableModel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report.txt cube of OlapTableDemo, queried through the data source's own selection classes,
 * against sums computed straight from the file.
 */
public class OlapTableCubeTest {
	private static DataSource ds;
	private static OlapCube cube;

	@BeforeClass
	public static void compileCube() throws Exception {
		ds = OlapTableDemo.getTableDataSource();
		cube = (OlapCube) ds.getSchema().getCubes().get(0);
	}

	/** Measure values per member of a level, keyed by member name. */
	private static Map<String, Object> query(String measure, String hierarchy, String level) throws Exception {
		return query(ds, cube, measure, hierarchy, level);
	}

	/**
	 * Resolves the cell set over a new connection and walks its value cursor. From each tuple only
	 * the member on the named level supplies the key. If two members on that level share a name,
	 * the later value overwrites the earlier.
	 */
	private static Map<String, Object> query(DataSource ds, OlapCube cube, String measure, String hierarchy,
			String level) throws Exception {
		OlapHierarchy h = OlapUtils.findHierarchyByName(cube, hierarchy);
		List axes = new ArrayList();
		// Axis 0 holds the one measure, as a set made of that single member.
		axes.add(new DefaultAxisSelection(new SelfSetSelection(
				new DefaultOlapSet((OlapMember) OlapUtils.findMeasureByName(cube, measure))), 0));
		axes.add(new DefaultAxisSelection(new MembersSetSelection(OlapUtils.findLevelByName(h, level)), 1));
		Connection c = ds.createConnection();
		// The nulls leave the query's other arguments unset.
		OlapCellSet set = new DefaultQuerySelection(null, axes, cube, null).resolveCellSet(c);
		Map<String, Object> result = new HashMap<String, Object>();
		for (ValueCursor v = set.getValueCursor(); v.next();) {
			for (Object m : v.getCurrentTuple().getMembers())
				if (((OlapMember) m).getLevel().getName().equals(level))
					result.put(((OlapMember) m).getName(), v.getCurrentValue().getValue());
		}
		return result;
	}

	private static void assertNear(double expected, Object actual) {
		// The tolerance is relative plus a fixed 0.01; an expected 1000 allows 1000 × 1e-6 + 0.01
		// = 0.011.
		assertEquals(expected, ((Number) actual).doubleValue(), Math.abs(expected) * 1e-6 + 0.01);
	}

	@Test
	public void maxAndOrderCountPerCustomerCountry() throws Exception {
		Map<String, Double> max = new HashMap<String, Double>();
		Map<String, Integer> count = new HashMap<String, Integer>();
		for (String[] row : ROWS) {
			// Largest sale and row count per country, using the same row fields the cube groups
			// on.
			max.merge(row[3], sales(row), Math::max);
			count.merge(row[3], 1, Integer::sum);
		}
		Map<String, Object> maxCells = query("Max Sales", "Customer", "Customer Country");
		Map<String, Object> countCells = query("# of Orders", "Customer", "Customer Country");
		// Only countries present in the rows are checked; extra members in the cube would pass
		// unnoticed.
		for (String country : max.keySet()) {
			assertNear(max.get(country), maxCells.get(country));
			assertEquals(count.get(country).intValue(), ((Number) countCells.get(country)).intValue());
		}
	}

	@Test
	public void timeContextsGroupTheOrderDate() throws Exception {
		Map<String, Double> years = new HashMap<String, Double>();
		Map<String, Double> months = new HashMap<String, Double>();
		for (String[] row : ROWS) {
			// The date is split on "/" with the year in the third field and the month in the
			// second, so "15/01/2003" adds to year 2003 and to month "01/2003".
			String[] dmy = row[2].split("/");
			years.merge(dmy[2], sales(row), Double::sum);
			months.merge(dmy[1] + "/" + dmy[2], sales(row), Double::sum);
		}
		Map<String, Object> yearCells = query("Net Sales", "Time", "Year");
		assertEquals(years.size(), yearCells.size());
		// Year values are matched by amount, not by name, because the cube's member names are
		// never compared with the file's year strings.
		for (Object v : yearCells.values())
			assertTrue(years.values().stream().anyMatch(s -> Math.abs(s - ((Number) v).doubleValue()) < 0.01));
		// Every year in the data has four quarter members.
		assertEquals(years.size() * 4, query("Net Sales", "Time", "Quarter").size());
		Map<String, Object> monthCells = query("Net Sales", "Time", "Month");
		assertEquals(months.size(), monthCells.size());
		double total = 0;
		for (Object v : monthCells.values())
			total += ((Number) v).doubleValue();
		// All the months together add up to the total of all the years.
		assertNear(years.values().stream().mapToDouble(Double::doubleValue).sum(), total);
	}

	/** A date level of its own keeps the same quarter, month or day of two years apart. */
	@Test
	public void dateLevelsWithNothingAboveThemKeepTheYearsApart() throws Exception {
		// Three rows: Jan 2003 at $1, and Jan and Feb 2004 at $2 and $4.
		String text = "Order Date\tNet Sales\n15/01/2003\t$1\n15/01/2004\t$2\n15/02/2004\t$4\n";
		DefaultListTableModel m = new OlapTableReader().read(new ByteArrayInputStream(text.getBytes()));
		TableSchema schema = new TableSchema("Dates");
		DateColumnContext[] contexts = { new QuarterContext(0), new MonthContext(0), new DayContext(0) };
		String[] levels = { "Quarter", "Month", "Day" };
		TableCube dates = schema.createCube("sales");
		// Each date level gets its own dimension and hierarchy with an "All" level above it, so no
		// Year level sits over the quarter, month or day.
		for (int i = 0; i < levels.length; i++) {
			TableDimension d = schema.createDimension(levels[i]);
			TableHierarchy h = d.createHierarchy(levels[i]);
			h.createLevel("All", new SingleGroupContext("All"));
			h.createLevel(levels[i], contexts[i]);
			dates.addDimension(d);
		}
		// Net Sales is summed from column 1 of the text.
		dates.createMeasure("Net Sales", Double.class, 1, Aggregators.getSum());
		TableDataSource tds = new TableDataSource(schema, m);
		tds.compile();
		OlapCube c = (OlapCube) tds.getSchema().getCubes().get(0);
		// Quarter: Q1 2003 holds 1 and Q1 2004 holds 2 + 4 = 6. Month and day keep all three rows
		// apart, giving 1, 2 and 4, even though both January rows fall on day 15.
		Double[][] expected = { { 1.0, 6.0 }, { 1.0, 2.0, 4.0 }, { 1.0, 2.0, 4.0 } };
		for (int i = 0; i < levels.length; i++) {
			HashSet<Double> sums = new HashSet<Double>();
			for (Object v : query(tds, c, "Net Sales", levels[i], levels[i]).values())
				sums.add(((Number) v).doubleValue());
			// Compared as sets, so order is not checked and equal sums would collapse into one.
			assertEquals(levels[i], new HashSet<Double>(Arrays.asList(expected[i])), sums);
		}
	}

	@Test
	public void salesRankOrdersTheYearsByNetSales() throws Exception {
		// Net Sales and Sales Rank are read for the same years.
		Map<String, Object> sales = query("Net Sales", "Time", "Year");
		Map<String, Object> ranks = query("Sales Rank", "Time", "Year");
		for (String year : sales.keySet()) {
			int higher = 0;
			for (Object other : sales.values())
				if (((Number) other).doubleValue() > ((Number) sales.get(year)).doubleValue())
					higher++;
			// Rank is one plus the number of years with strictly higher sales; with sales of 20
			// and 10, the ranks are 1 and 2, and tied years share a rank.
			assertEquals(higher + 1, ((Number) ranks.get(year)).intValue());
		}
	}

	@Test
	public void readerConvertsByColumnAndKeepsUnparseableDatesAsNull() {
		String text = "Order Date\tQuantity\tNet Sales\tDiscount\tCustomer\n"
				+ "05/03/2004\t7\t$12.50\t0.1\tAnn\n"
				+ "not a date\t1\t$1\t0\tBob\n";
		DefaultListTableModel m = new OlapTableReader().read(new ByteArrayInputStream(text.getBytes()));
		// The row with an unreadable date is still kept.
		assertEquals(2, m.getRowCount());
		assertEquals(Integer.valueOf(7), m.getValueAt(0, 1));
		// "$12.50" in the Net Sales column is read as a Float.
		assertEquals(Float.valueOf(12.5f), m.getValueAt(0, 2));
		assertEquals(Double.valueOf(0.1), m.getValueAt(0, 3));
		assertEquals("Ann", m.getValueAt(0, 4));
		assertTrue(m.getValueAt(0, 0) instanceof java.util.Date);
		// An unparseable date becomes null instead of failing the read.
		assertNull(m.getValueAt(1, 0));
	}
}
