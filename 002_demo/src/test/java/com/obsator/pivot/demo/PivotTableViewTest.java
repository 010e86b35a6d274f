/*
 * Opens, before each test, a fresh OlapPivotTable on the demo cube in its own frame and disposes
 * the frame after. The table is set up with the demo's customizeTable, the demo style model, grand
 * totals, a row header and an OlapAssistant. Tests find rows through Report.row and columns
 * through the column adapter's tree. They check cell values against Report.sum over the raw rows,
 * painted colours, span geometry, and what dispatched mouse events expand or collapse. The data
 * source is compiled only on the first open and kept in a static field for later tests.
 */
package com.obsator.pivot.demo;

import static com.obsator.pivot.demo.Report.labels;
import static com.obsator.pivot.demo.Report.sum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapPivotTable;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.gui.OlapAssistant;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.span.CellSpan;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An OlapPivotTable on OlapTableDemo's cube and layout, in a frame, with the demo style.
 */
public class PivotTableViewTest {
	private static DataSource ds;
	private OlapPivotTable table;
	private JFrame frame;

	@Before
	public void open() throws Exception {
		if (ds == null)
			ds = OlapTableDemo.getTableDataSource();
		// The whole table and frame are built and shown on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			OlapCube cube = (OlapCube) ds.getSchema().getCubes().get(0);
			DefaultOlapProvider provider = new DefaultOlapProvider(ds, cube);
			table = new OlapPivotTable(provider);
			// A demo instance is created only to apply its customizeTable to this table and
			// provider.
			new OlapTableDemo().customizeTable(table, provider);
			table.setPivotStyleModel(new OlapDemoStyleModel());
			provider.setShowGrandTotals(true);
			table.setShowRowHeader(true);
			new OlapAssistant(table, provider);
			frame = new JFrame();
			frame.getContentPane().add(new AdvancedJScrollPane(table));
			frame.setSize(1000, 600);
			frame.setVisible(true);
		});
		// The table fills and sizes its columns in events after the ones that show it.
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private int row(String member, String time) {
		return Report.row(table, member, time);
	}

	private int column(String label) {
		JTree tree = table.getPivotTableModel().getColumnAdapter().getTree();
		// Maps a column tree row onto the table by taking the tree's visible rows as the last
		// table columns. With 12 table columns and a 10-row tree, tree row 0 is table column 2.
		// The first exact label match wins.
		for (int i = 0; i < tree.getRowCount(); i++)
			if (label.equals(tree.getPathForRow(i).getLastPathComponent().toString()))
				return table.getColumnCount() - tree.getRowCount() + i;
		throw new AssertionError(label + " not shown");
	}

	/** The Net Sales shown in the row and the labelled column. */
	private double value(int row, String column) {
		// Fails with a ClassCastException if the cell is not an OlapCell holding a Number.
		return ((Number) ((OlapCell) table.getValueAt(row, column(column))).getValue()).doubleValue();
	}

	@Test
	public void showsMembersValuesSubtotalsAndGrandTotals() throws Exception {
		assertEquals(List.of("France", "France", "Germany", "Germany", "UK", "UK", "USA", "USA", "All Customers"),
				labels(table.getPivotTableModel().getRowAdapter().getTree()));
		assertTrue(labels(table.getPivotTableModel().getColumnAdapter().getTree()).containsAll(
				List.of("Beverages", "Condiments", "Confections", "Dairy Products", "All Products")));
		int france = row("France", "2003");
		assertEquals("France", table.getValueAt(row("France", "All Years"), 0).toString());
		int all = row("All Customers", "All Years");
		// Report.sum adds the raw rows that match: here column 3 is matched to the country, the
		// end of column 2 to the year, and column 0 to the category, within 0.01.
		assertEquals(sum(r -> r[3].equals("France") && r[2].endsWith("2003") && r[0].equals("Beverages")),
				value(france, "Beverages"), 0.01);
		assertEquals(sum(r -> r[3].equals("France") && r[2].endsWith("2003")), value(france, "All Products"), 0.01);
		assertEquals(sum(r -> r[0].equals("Beverages")), value(all, "Beverages"), 0.01);
		// With every row matching, the sum is the grand total of the whole file.
		assertEquals(sum(r -> true), value(all, "All Products"), 0.01);
		int totals = column("All Products");
		SwingUtilities.invokeAndWait(() -> {
			// The header is painted into an image, and a pixel 3 in from the All Products cell's
			// left edge and 3 from the top must be magenta.
			BufferedImage header = new BufferedImage(table.getTableHeader().getWidth(),
					table.getTableHeader().getHeight(), BufferedImage.TYPE_INT_RGB);
			table.getTableHeader().paint(header.getGraphics());
			Rectangle r = table.getTableHeader().getHeaderRect(totals);
			assertEquals(Color.magenta, new Color(header.getRGB(r.x + 3, 3)));
		});
	}

	@Test
	public void aClickOnAMembersExpandControlExpandsIt() throws Exception {
		int germany = row("Germany", "2003");
		JTree tree = table.getPivotTableModel().getRowAdapter().getTree();
		// Tree row 2 is Germany, the third label of the row tree.
		assertFalse(tree.isExpanded(tree.getPathForRow(2)));
		Rectangle r = table.getCellRect(germany, 0, false);
		// Only a press is dispatched, at 28 by 8 pixels into Germany's first cell; the check that
		// follows requires the expansion to happen on that press.
		SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, r.x + 28, r.y + 8, 1, false, MouseEvent.BUTTON1)));
		assertTrue(tree.isExpanded(tree.getPathForRow(2)));
		assertEquals("Berlin", table.getValueAt(germany + 2, 0).toString());
	}

	/**
	 * A whole left click, as a mouse gives it, at the left end of the column's top header cell,
	 * where its tree icon is.
	 */
	private void clickIcon(String label) throws Exception {
		JTableHeader header = table.getTableHeader();
		// A one-element array carries the rectangle out of the lambda.
		Rectangle[] r = new Rectangle[1];
		SwingUtilities.invokeAndWait(() -> r[0] = header.getHeaderRect(column(label)));
		// Move, press, release and click are sent in order; only the press carries the button-down
		// mask, and the move carries no button.
		int[] ids = {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED};
		for (int id : ids) {
			SwingUtilities.invokeAndWait(() -> header.dispatchEvent(new MouseEvent(header, id, System.currentTimeMillis(),
					id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, r[0].x + 5, r[0].y + 8, 1, false,
					id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1)));
			// Lets the work queued by each event run before the next event is sent.
			SwingUtilities.invokeAndWait(() -> {});
		}
	}

	@Test
	public void aClickOnAColumnsExpandIconExpandsAndCollapsesIt() throws Exception {
		JTree tree = table.getPivotTableModel().getColumnAdapter().getTree();
		// The first click expands Condiments.
		clickIcon("Condiments");
		assertTrue(tree.isExpanded(Report.path(tree, "Condiments")));
		// The expanded node's icon heads the group of its columns; a click on it does not drill.
		clickIcon("Condiments");
		assertFalse(tree.isExpanded(Report.path(tree, "Condiments")));
		// After collapsing, the sibling categories are still listed.
		assertTrue(labels(tree).containsAll(List.of("Beverages", "Condiments", "Dairy Products")));
	}

	@Test
	public void aMemberCellSpansItsTimeRows() throws Exception {
		int france = row("France", "2003");
		SwingUtilities.invokeAndWait(() -> {
			// The cell below France's first row belongs to a span that starts at France's row.
			CellSpan span = table.getSpanDrawer().getSpanModel().getCellSpanAt(france + 1, 0);
			assertEquals(france, span.getSpannedRow());
			// The span counts the rows it adds below its first one.
			assertEquals(1, span.getRowSpan());
			Rectangle first = table.getCellRect(france, 0, false);
			// For a cell inside a span, the span drawer returns the rectangle of the whole span,
			// here the union of both rows' cells.
			assertEquals(first.union(table.getCellRect(france + 1, 0, false)),
					table.getSpanDrawer().getCellRect(france + 1, 0, false));
		});
	}
}
