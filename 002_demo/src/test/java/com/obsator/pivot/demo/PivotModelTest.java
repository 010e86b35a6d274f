package com.obsator.pivot.demo;

import static com.obsator.pivot.demo.Report.demoProvider;
import static com.obsator.pivot.demo.Report.labels;
import static com.obsator.pivot.demo.Report.sum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsator.pivot.DefaultPivotTableModel;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDataModel;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.OlapCell;

import java.util.List;

import javax.swing.JTree;

import org.junit.Before;
import org.junit.Test;

/**
 * OlapTableDemo's layout (Customer and Time on rows, Products on columns, Net Sales) through
 * DefaultOlapProvider, OlapDataModel and DefaultPivotTableModel.
 */
public class PivotModelTest {
	private static DataSource ds;
	private DefaultOlapProvider provider;
	private DefaultPivotTableModel table;

	@Before
	public void layout() throws Exception {
		if (ds == null)
			ds = OlapTableDemo.getTableDataSource();
		provider = demoProvider(ds);
		table = new DefaultPivotTableModel(new OlapDataModel(provider));
	}

	private int row(String rowLabel, String timeLabel) {
		String last = null;
		for (int r = 0; r < table.getRowCount(); r++) {
			if (table.getValueAt(r, 0) != null)
				last = table.getValueAt(r, 0).toString();
			if (rowLabel.equals(last) && timeLabel.equals(String.valueOf(table.getValueAt(r, 1))))
				return r;
		}
		throw new AssertionError(rowLabel + "/" + timeLabel + " not shown");
	}

	private int column(String label) {
		JTree tree = table.getColumnAdapter().getTree();
		for (int c = 0; c < table.getColumnCount(); c++)
			if (label.equals(String.valueOf(tree.getPathForRow(c).getLastPathComponent())))
				return c;
		throw new AssertionError(label + " not shown");
	}

	private double value(int row, int column) {
		return ((Number) ((OlapCell) table.getValueAt(row, column)).getValue()).doubleValue();
	}

	@Test
	public void cellsAndGrandTotalsEqualTheFileSums() {
		assertEquals(List.of("France", "France", "Germany", "Germany", "UK", "UK", "USA", "USA", "All Customers"),
				labels(table.getRowAdapter().getTree()));
		assertTrue(labels(table.getColumnAdapter().getTree()).containsAll(
				List.of("Beverages", "Condiments", "Confections", "Dairy Products", "All Products")));
		int beverages = column("Beverages");
		assertEquals(sum(r -> r[3].equals("France") && r[2].endsWith("2003") && r[0].equals("Beverages")),
				value(row("France", "2003"), beverages), 0.01);
		assertEquals(sum(r -> r[3].equals("France") && r[2].endsWith("2003")),
				value(row("France", "2003"), column("All Products")), 0.01);
		assertEquals(sum(r -> r[0].equals("Beverages")), value(row("All Customers", "All Years"), beverages), 0.01);
		assertEquals(sum(r -> true), value(row("All Customers", "All Years"), column("All Products")), 0.01);
	}
}
