/*
 * Drives OlapAssistant's popup commands and inline header clicks on an OlapPivotTable built over
 * OlapTableDemo's data source, then checks the axis labels and cell values that result. Every
 * Swing step runs on the event thread through invokeAndWait. Each test gets a new provider, table,
 * assistant and frame from open(), and close() disposes the frame. A right click dispatched on the
 * table or its header opens the popup, and the helpers pick an item by its action command and
 * click it. When a command opens a modal dialog, later() schedules a one-shot Timer that works the
 * dialog from inside its nested event loop and then hides it, which lets the blocked click return.
 */
package com.obsator.pivot.demo;

import static com.obsator.pivot.demo.Report.ROWS;
import static com.obsator.pivot.demo.Report.path;
import static com.obsator.pivot.demo.Report.sum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsator.component.CheckBoxTree;
import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.PivotResourceManager;
import com.obsator.pivot.PivotTableHeader;
import com.obsator.pivot.PivotUtils;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapPivotTable;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.gui.OlapAssistant;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.AdvancedJTable;
import com.obsator.treetable.TreeTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.DebugGraphics;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * OlapAssistant's popup commands and inline clicks on OlapTableDemo's cube and layout, driven as
 * the mouse does: a right click on the table or its header opens the popup, then an item is
 * clicked. Values are checked against sums of report.txt's rows.
 */
public class OlapAssistantTest {
	/**
	 * Static, so only the first test builds the data source and the later tests reuse it; the
	 * provider, table and frame are rebuilt for every test.
	 */
	private static DataSource ds;
	private DefaultOlapProvider provider;
	private OlapPivotTable table;
	private JFrame frame;

	@Before
	public void open() throws Exception {
		// Built lazily here rather than in a static initializer, and off the event thread, before
		// any Swing work starts.
		if (ds == null)
			ds = OlapTableDemo.getTableDataSource();
		edt(() -> {
			// The provider always uses the schema's first cube.
			provider = new DefaultOlapProvider(ds, (OlapCube) ds.getSchema().getCubes().get(0));
			table = new OlapPivotTable(provider);
			new OlapTableDemo().customizeTable(table, provider);
			// Grand totals are on, so the row labels end with "All Customers", as the assertions
			// below expect.
			provider.setShowGrandTotals(true);
			table.setShowRowHeader(true);
			// The assistant is not kept in a field; the tests reach it only through the popups and
			// clicks it answers on table.
			new OlapAssistant(table, provider);
			frame = new JFrame();
			frame.getContentPane().add(new AdvancedJScrollPane(table));
			frame.setSize(1300, 700);
			frame.setVisible(true);
		});
		// Two empty round trips let the events queued by showing the frame run before the test
		// starts.
		edt(() -> {});
		edt(() -> {});
	}

	@After
	public void close() throws Exception {
		// Disposal runs on the event thread, like the rest of the frame's life.
		edt(() -> frame.dispose());
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * The labels of the row tree or the column tree, one per tree row, in display order.
	 */
	private List<String> labels(boolean rowAxis) {
		return Report.labels(rowAxis ? table.getPivotTableModel().getDataModel().getPivotRowAdapter().getTree()
				: table.getPivotTableModel().getDataModel().getPivotColumnAdapter().getTree());
	}

	private int row(String member, String... time) {
		return Report.row(table, member, time);
	}

	/**
	 * Data columns follow the row header columns, so the index is the total column count minus the
	 * number of data columns plus the label's position; with 7 columns and 5 labels, the fifth
	 * label maps to 7 - 5 + 4 = 6. An unknown label gives indexOf -1, which lands one column
	 * before the first data column.
	 */
	private int column(String label) {
		List<String> columns = labels(false);
		return table.getColumnCount() - columns.size() + columns.indexOf(label);
	}

	/**
	 * Assumes the cell is an OlapCell holding a Number; any other value fails with a
	 * ClassCastException or NullPointerException.
	 */
	private double value(int row, int column) {
		return ((Number) ((OlapCell) table.getValueAt(row, column)).getValue()).doubleValue();
	}

	/**
	 * The centre of the cell, used as the point for dispatched mouse events.
	 */
	private Point at(int row, int column) {
		Rectangle r = table.getCellRect(row, column, false);
		return new Point(r.x + r.width / 2, r.y + r.height / 2);
	}

	/** The first showing component of the type in the container or, if none is given, in any window. */
	private static <T extends Component> T find(Class<T> type, Container... in) {
		// With no container given, every window is searched, which is how a popup or a dialog's
		// contents are found. The first match that is showing wins.
		for (Container c : in.length > 0 ? in : Window.getWindows())
			for (T found : Report.find(c, type))
				if (found.isShowing())
					return found;
		return null;
	}

	private static JMenuItem item(Container menu, String command) {
		// A JMenu keeps its items in its popup, so getMenuComponents is read instead of
		// getComponents. Submenus are searched depth first.
		for (Component c : menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents()) {
			if (c instanceof JMenu && item((JMenu) c, command) != null)
				return item((JMenu) c, command);
			// Items are matched by action command, not by their visible text.
			if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand()))
				return (JMenuItem) c;
		}
		return null;
	}

	/**
	 * Matched by exact button text, so "OK" finds the dialog's confirm button.
	 */
	private static AbstractButton button(Container in, String text) {
		for (AbstractButton b : Report.find(in, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	/** Right-clicks p on c, the table or its header, and returns the popup's item for command. */
	private JMenuItem item(Component c, Point p, String command) throws Exception {
		// A one-slot array carries the result out of the lambda.
		JMenuItem[] found = new JMenuItem[1];
		edt(() -> {
			// The right click is dispatched directly to c with BUTTON3. It is handled at once on
			// this thread, so the popup is already showing when it is searched for.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON3));
			JPopupMenu popup = find(JPopupMenu.class);
			found[0] = item(popup, command);
			// The popup is hidden again; the item it returned is still clicked later through
			// doClick.
			popup.setVisible(false);
		});
		return found[0];
	}

	/**
	 * Runs action on the newest dialog once it shows; the dialog is then hidden if still shown.
	 * The latch opens when that is done.
	 */
	private static CountDownLatch later(Consumer<Window> action) {
		// The latch lets a caller off the event thread wait until the dialog work is done; callers
		// on the event thread ignore it.
		CountDownLatch done = new CountDownLatch(1);
		// The 300 ms delay gives the dialog time to show. The Timer fires on the event thread
		// inside the modal dialog's nested loop. The last visible Dialog in Window.getWindows()
		// order is taken as the newest, and action receives null if none is showing.
		Timer timer = new Timer(300, e -> {
			Window dialog = null;
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isVisible())
					dialog = w;
			try {
				action.accept(dialog);
			} finally {
				// The dialog is hidden in finally, even when action throws, so the modal call that
				// opened it returns. The latch opens after that.
				if (dialog != null && dialog.isVisible())
					dialog.setVisible(false);
				done.countDown();
			}
		});
		// One shot only.
		timer.setRepeats(false);
		timer.start();
		return done;
	}

	/** Clicks the item; modal, if given, runs on the dialog that the click opens. */
	private void click(JMenuItem item, Consumer<Window> modal) throws Exception {
		edt(() -> {
			// Scheduled before the click, because doClick blocks until a modal dialog it opens is
			// closed.
			if (modal != null)
				later(modal);
			// doClick(0) fires the item without the visual press delay.
			item.doClick(0);
		});
		// Two empty round trips let the events queued by the command, such as model rebuilds and
		// repaints, run before the assertions.
		edt(() -> {});
		edt(() -> {});
	}

	private void choose(Component c, Point p, String command) throws Exception {
		click(item(c, p, command), null);
	}

	/** Moves the mouse to p on c, the table or its header, with c painted, then left-clicks it. */
	private void leftClick(JComponent c, Point p, Consumer<Window> modal) throws Exception {
		// The click is a sequence of two moves, then a click with BUTTON1. c is painted
		// synchronously before each event, and the queue is drained after each one.
		CountDownLatch[] done = new CountDownLatch[1];
		for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_CLICKED }) {
			edt(() -> {
				c.paintImmediately(0, 0, c.getWidth(), c.getHeight());
				// The dialog handler is armed only for the final click, the event that can open a
				// dialog.
				if (id == MouseEvent.MOUSE_CLICKED && modal != null)
					done[0] = later(modal);
				c.dispatchEvent(new MouseEvent(c, id, 0, id == MouseEvent.MOUSE_CLICKED ? InputEvent.BUTTON1_DOWN_MASK : 0,
						p.x, p.y, 1, false, id == MouseEvent.MOUSE_CLICKED ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON));
			});
			edt(() -> {});
		}
		// Waits at most ten seconds for the dialog handler. The await result is not checked, so a
		// timeout falls through to the assertions.
		if (done[0] != null)
			done[0].await(10, TimeUnit.SECONDS);
		edt(() -> {});
	}

	/**
	 * Takes pairs of hierarchy name and axis. "row" maps to axis 0 and any other word to axis 1,
	 * and the measure hierarchy is then put on axis 2. So layout("Customer", "row", "Time",
	 * "column") leaves Customer on rows and Time on columns. An odd argument count overruns the
	 * array.
	 */
	private void layout(String... rowsThenColumns) throws Exception {
		edt(() -> {
			try {
				OlapDefinition def = provider.getCompiledOlapDefinition();
				// Cleared first, so hierarchies left out of the arguments drop off every axis.
				def.clearHierarchies();
				for (int i = 0; i < rowsThenColumns.length; i += 2)
					def.setHierarchy(hierarchy(rowsThenColumns[i]), rowsThenColumns[i + 1].equals("row") ? 0 : 1,
							OlapDefinition.ADD_TO_END);
				def.setHierarchy(def.getMeasureHierarchy(), 2);
				provider.setOlapDefinition(def);
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait
				// then reports them to the test.
				throw new RuntimeException(e);
			}
		});
	}

	private OlapHierarchy hierarchy(String name) {
		return OlapUtils.findHierarchyByName(provider.getCube(), name);
	}

	@Test
	public void filterHidesUncheckedMembersAndRefusesAnEmptyChoice() throws Exception {
		String[] message = new String[1];
		// The filter dialog opened from France's row cell is worked while it is modal, and the
		// test waits until the click returns.
		click(item(table, at(row("France"), 0), "filter"), d -> {
			CheckBoxTree tree = (CheckBoxTree) find(TreeTable.class, d).getTree();
			// Unchecking tree row 0, the root, leaves nothing checked.
			tree.getCheckBoxSelectionModel().removeSelectionPath(tree.getPathForRow(0));
			// Armed before OK, because OK opens a modal error message. The Timer reads that
			// message inside the message's own loop and then hides it.
			later(m -> message[0] = String.valueOf(find(JOptionPane.class, m).getMessage()));
			button(d, "OK").doClick();
			// The root is checked again, and only Germany is unchecked before the dialog is
			// confirmed.
			tree.getCheckBoxSelectionModel().addSelectionPath(tree.getPathForRow(0));
			tree.getCheckBoxSelectionModel().removeSelectionPath(path(tree, "Germany"));
			button(d, "OK").doClick();
		});
		assertEquals(PivotResourceManager.getString("OLAP_FILTER_DIALOG_EMPTY_ERROR"), message[0]);
		// Germany is gone from the row tree. Each remaining country still shows two labels, and
		// the grand total stays.
		assertEquals(List.of("France", "France", "UK", "UK", "USA", "USA", "All Customers"), labels(true));
	}

	@Test
	public void filterTreeRepaintsEachCheckWithWholeLabels() throws Exception {
		// One log per pass: a full repaint first, then the repaint after each of two clicks on
		// France's check box.
		ByteArrayOutputStream[] drawn = { new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream() };
		boolean[] checked = new boolean[1];
		click(item(table, at(row("France"), 0), "filter"), d -> {
			TreeTable treeTable = find(TreeTable.class, d);
			CheckBoxTree tree = (CheckBoxTree) treeTable.getTree();
			Rectangle france = treeTable.getCellRect(1, 0, false);
			// Moves the x coordinate to France's tree indentation plus 5 px, so the clicks land on
			// its check box rather than on its text.
			france.x += tree.getPathBounds(tree.getPathForRow(1)).x + 5;
			// LOG_OPTION makes DebugGraphics log each drawing call, including the quoted strings
			// drawn, into the current log stream.
			treeTable.setDebugGraphicsOptions(DebugGraphics.LOG_OPTION);
			// the strings drawn by a full repaint, then by what each click on France's box repaints
			for (int i = 0; i < drawn.length; i++) {
				DebugGraphics.setLogStream(new PrintStream(drawn[i]));
				if (i == 0)
					treeTable.repaint();
				else
					for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
						treeTable.dispatchEvent(new MouseEvent(treeTable, id, 0, InputEvent.BUTTON1_DOWN_MASK,
								france.x, france.y + 8, 1, false, MouseEvent.BUTTON1));
				// Dirty regions are painted now, so the repaint a click triggers is logged into
				// this pass's stream before the next pass changes it.
				RepaintManager.currentManager(treeTable).paintDirtyRegions();
			}
			treeTable.setDebugGraphicsOptions(DebugGraphics.NONE_OPTION);
			// After the uncheck and the recheck, the root on row 0 should be checked again.
			checked[0] = tree.getCheckBoxSelectionModel().isPathSelected(tree.getPathForRow(0));
		});
		assertTrue(checked[0]);
		assertTrue(drawn[0].toString().contains("\"France\""));
		// No label in the full repaint may be cut short with an ellipsis.
		assertFalse(drawn[0].toString().contains("..."));
		// the second click checks France and with it All Customers again
		assertTrue(drawn[2].toString().contains("\"France\""));
		assertTrue(drawn[2].toString().contains("\"All Customers\""));
	}

	@Test
	public void hideItemRemovesTheMemberButNotItsShareOfTheTotal() throws Exception {
		// Hides 2003, the year member in column 1 of France's first row.
		choose(table, at(row("France", "2003"), 1), "hideItem");
		// The first year shown under UK is now 2004, so the hidden member is gone under other
		// countries too.
		assertEquals("2004", String.valueOf(table.getModel().getValueAt(row("UK"), 1)));
		assertEquals(sum(r -> r[3].equals("UK") && r[2].endsWith("2004")), value(row("UK", "2004"), column("All Products")), 0.01);
		// The grand total still equals the sum over every row, hidden year included.
		assertEquals(sum(r -> true), value(row("All Customers"), column("All Products")), 0.01);
	}

	@Test
	public void subtotalTurnsOffAndOnForTheLevel() throws Exception {
		JMenuItem subtotal = item(table, at(row("France"), 0), "subtotal");
		// Subtotals start switched on for the country level.
		assertTrue(subtotal.isSelected());
		click(subtotal, null);
		// With subtotals off, each country keeps only its one label.
		assertEquals(List.of("France", "Germany", "UK", "USA", "All Customers"), labels(true));
		choose(table, at(row("France"), 0), "subtotal");
		assertEquals(9, labels(true).size());
	}

	/**
	 * Builds a nested layout with both empty rows and empty columns in it.
	 */
	@Test
	public void emptyRowsColumnsOrBothAreHiddenAndShownAgain() throws Exception {
		layout("Customer", "row", "Time", "column");
		// Drills the rows from the USA down through Seattle to its customers.
		for (String member : List.of("USA", "Seattle"))
			choose(table, at(row(member), 0), "drilldown");
		for (String member : List.of("2003", "Q1-03")) {
			// y = 8 falls in the top header row, where the year and then quarter cells sit.
			Rectangle r = headerCell(member, 8);
			choose(table.getTableHeader(), new Point(r.x + r.width / 2, 8), "drilldown");
		}
		assertEquals(List.of("Jan-03", "Feb-03", "Mar-03"), labels(false).subList(0, 3));
		// Cross-checks one cell of the drilled grid against Report.sum.
		assertEquals(sum(r -> r[5].startsWith("Lonesome") && r[2].endsWith("01/2003")),
				value(row("Lonesome Pine Restaurant"), column("Jan-03")), 0.01);
		// Hides empty rows only: White Clover Markets goes and Lonesome Pine Restaurant stays.
		choose(table, at(row("Lonesome Pine Restaurant"), 0), "showRowEmpty");
		assertFalse(labels(true).contains("White Clover Markets"));
		assertTrue(labels(true).contains("Lonesome Pine Restaurant"));
		choose(table, at(row("Lonesome Pine Restaurant"), 0), "showColumnEmpty");
		// Hiding empty columns as well drops Feb-03.
		assertEquals(List.of("Jan-03", "Mar-03"), labels(false).subList(0, 2));
		// The "showEmpty" command brings back both the empty rows and the empty columns.
		choose(table, at(row("Lonesome Pine Restaurant"), 0), "showEmpty");
		assertTrue(labels(true).contains("White Clover Markets"));
		assertTrue(labels(false).contains("Feb-03"));
	}

	@Test
	public void sortByMemberNameAndUncheckingEndsIt() throws Exception {
		JMenuItem descending = item(table, at(row("France"), 0), "sortdesc");
		// Descending sort starts unchecked.
		assertFalse(descending.isSelected());
		click(descending, null);
		assertEquals(List.of("USA", "USA", "UK", "UK", "Germany", "Germany", "France", "France", "All Customers"), labels(true));
		descending = item(table, at(row("USA"), 0), "sortdesc");
		// The item is checked on the popup of any member of the sorted level, here USA's row.
		assertTrue(descending.isSelected());
		click(descending, null);
		// Clicking the checked item again ends the sort, and France is back first.
		assertEquals("France", labels(true).get(0));
	}

	@Test
	public void sortFromADataCellOrdersByItsMeasureAndColumn() throws Exception {
		// Sorts ascending by the Beverages cell under France's 2003 row.
		choose(table, at(row("France", "2003"), column("Beverages")), "sortasc");
		for (String country : List.of("France", "Germany", "UK", "USA")) {
			String first = String.valueOf(table.getModel().getValueAt(row(country), 1));
			// Each country has two years, so the second one is whichever year is not shown first.
			String second = first.equals("2003") ? "2004" : "2003";
			// Within every country the year shown first must have strictly lower Beverages sales;
			// two equal totals would fail this check.
			assertTrue(country, sum(r -> r[3].equals(country) && r[2].endsWith(first) && r[0].equals("Beverages"))
					< sum(r -> r[3].equals(country) && r[2].endsWith(second) && r[0].equals("Beverages")));
		}
	}

	@Test
	public void aSortFromACellUnderAMeasureColumnIsCheckedInItsMenu() throws Exception {
		edt(() -> {
			try {
				OlapDefinition def = provider.getCompiledOlapDefinition();
				// Moves the measure hierarchy to the first position of axis 1, so measure names
				// such as Max Sales become column labels.
				def.setHierarchy(def.getMeasureHierarchy(), 1, 0);
				provider.setOlapDefinition(def);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Point maxSales = at(row("France", "2003"), column("Max Sales"));
		choose(table, maxSales, "sortasc");
		// The popup opened on the same cell shows the ascending sort as checked.
		assertTrue(item(table, maxSales, "sortasc").isSelected());
	}

	@Test
	public void drillThroughShowsTheCellsSourceRowsSortableAndFilterable() throws Exception {
		// The source rows behind the UK, 2003, Beverages cell.
		Predicate<String[]> cell = r -> r[3].equals("UK") && r[2].endsWith("2003") && r[0].equals("Beverages");
		List<Object> seen = new ArrayList<Object>();
		click(item(table, at(row("UK", "2003"), column("Beverages")), "drillthrough"), d -> {
			AdvancedJTable grid = find(AdvancedJTable.class, d);
			// The dialog's columns are looked up by identifier, so "Net Sales" must be the
			// column's identifier.
			int net = grid.getColumnModel().getColumnIndex("Net Sales");
			double total = 0;
			for (int r = 0; r < grid.getRowCount(); r++)
				total += ((Number) grid.getValueAt(r, net)).doubleValue();
			// The title, the row count and the Net Sales total are kept for assertions outside the
			// dialog.
			seen.addAll(List.of(((Dialog) d).getTitle(), grid.getRowCount(), total));
			JTableHeader header = grid.getTableHeader();
			Rectangle r = header.getHeaderRect(net);
			// A left click on the Net Sales header sorts the grid; only the first two rows are
			// compared, so one ascending step is what is checked.
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK,
					r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
			seen.add(((Number) grid.getValueAt(0, net)).doubleValue() <= ((Number) grid.getValueAt(1, net)).doubleValue());
			r = header.getHeaderRect(grid.getColumnModel().getColumnIndex("Customer"));
			// A right press on the Customer header, with popupTrigger true, opens a popup listing
			// that column's values.
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
					r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
			JPopupMenu values = find(JPopupMenu.class);
			// Clicking Piccadilly Stores leaves that customer's rows out, as the expected count
			// below shows.
			button(values, "Piccadilly Stores").doClick();
			values.setVisible(false);
			seen.add(grid.getRowCount());
		});
		assertEquals("Drill to [UK, 2003, Beverages, Net Sales]", seen.get(0));
		assertEquals((int) ROWS.stream().filter(cell).count(), seen.get(1));
		assertEquals(sum(cell), (Double) seen.get(2), 0.01);
		assertEquals(true, seen.get(3));
		// Counts the cell's source rows minus Piccadilly Stores' rows.
		assertEquals((int) ROWS.stream().filter(cell.and(r -> !r[5].equals("Piccadilly Stores"))).count(), seen.get(4));
	}

	@Test
	public void topAndBottomCountsKeepThatManyMembers() throws Exception {
		choose(table, at(row("France"), 0), "top2");
		// A top count of 2 keeps France and UK, each with two labels, plus the grand total.
		assertEquals(List.of("France", "France", "UK", "UK", "All Customers"), labels(true));
		// The item is checked on any member of the level, not only on the member it was chosen
		// from.
		assertTrue(item(table, at(row("UK"), 0), "top2").isSelected());
		// Choosing the checked item again restores all nine labels.
		choose(table, at(row("UK"), 0), "top2");
		assertEquals(9, labels(true).size());
		// The bottom-1 rule chosen from a data cell acts on the Time level nested under each
		// country.
		choose(table, at(row("France", "2003"), column("Beverages")), "bot1");
		// The lower of the two years across all rows; on a tie 2004 is expected.
		String lowYear = sum(r -> r[2].endsWith("2003")) < sum(r -> r[2].endsWith("2004")) ? "2003" : "2004";
		assertEquals(lowYear, String.valueOf(table.getModel().getValueAt(row("Germany"), 1)));
		// The kept year is followed directly by the All Years subtotal, so only one year remains.
		assertEquals("All Years", String.valueOf(table.getModel().getValueAt(row("Germany") + 1, 1)));
	}

	@Test
	public void expandCollapseDrillDownAndDrillUp() throws Exception {
		Point france = at(row("France"), 0);
		// Drill up is disabled at the top level of the hierarchy.
		assertFalse(item(table, france, "drillup").isEnabled());
		choose(table, france, "expand");
		// Expand shows the cities under France, each with its own two labels, and France's
		// subtotal label stays.
		assertEquals(List.of("France", "Lyon", "Lyon", "Paris", "Paris", "France"), labels(true).subList(0, 6));
		choose(table, france, "collapse");
		assertEquals(9, labels(true).size());
		choose(table, france, "drilldown");
		// Drill down replaces the countries with France's cities; the countries' own labels go,
		// and France's subtotal and the grand total remain.
		assertEquals(List.of("Lyon", "Lyon", "Paris", "Paris", "France", "All Customers"), labels(true));
		assertEquals(sum(r -> r[4].equals("Paris") && r[2].endsWith("2004") && r[0].equals("Beverages")),
				value(row("Paris", "2004"), column("Beverages")), 0.01);
		JMenuItem up = item(table, at(row("Lyon"), 0), "drillup");
		// Drill up is enabled again one level down.
		assertTrue(up.isEnabled());
		click(up, null);
		assertEquals(9, labels(true).size());
	}

	@Test
	public void moveToColumnRowAndFilterAndSwapAxes() throws Exception {
		// movetocol places Customer on the column axis after Products.
		choose(table, at(row("France"), 0), "movetocol");
		assertEquals(List.of("Time"), names(provider.getCompiledOlapDefinition().getRowHierarchies()));
		assertEquals(List.of("Products", "Customer"), names(provider.getCompiledOlapDefinition().getColumnHierarchies()));
		// y = 35 falls in the second header row, on France's cell under Beverages.
		Rectangle france = headerCell("Beverages/France", 35);
		choose(table.getTableHeader(), new Point(france.x + france.width / 2, 35), "movetorow");
		assertEquals(List.of("Time", "Customer"), names(provider.getCompiledOlapDefinition().getRowHierarchies()));
		// Cell (0, 0) now belongs to Time, so Time is moved to the filter axis.
		choose(table, at(0, 0), "movetopage");
		assertEquals(List.of("Customer"), names(provider.getCompiledOlapDefinition().getRowHierarchies()));
		assertTrue(names(provider.getCompiledOlapDefinition().getFilterHierarchies()).contains("Time"));
		// Swapping axes puts Products on rows and Customer on columns, and the values follow.
		choose(table, at(row("France"), column("Beverages")), "swap");
		assertEquals(List.of("Products"), names(provider.getCompiledOlapDefinition().getRowHierarchies()));
		assertEquals(sum(r -> r[3].equals("France") && r[0].equals("Dairy Products")),
				value(row("Dairy Products"), column("France")), 0.01);
	}

	@Test
	public void moveToFiltersPrintsNoTrace() throws Exception {
		// System.err is swapped for a buffer and restored in finally, even if the command fails.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			choose(table, at(row("France"), 0), "movetopage");
		} finally {
			System.setErr(err);
		}
		// Moving to the filter axis must print nothing to System.err.
		assertEquals("", printed.toString());
	}

	@Test
	public void allItemsTotalsCountOnlyTheVisibleMembers() throws Exception {
		choose(table, at(row("Germany"), 0), "hideItem");
		// The "visuals" command switches on visual totals, so Germany, hidden just before, is left
		// out of the grand total.
		choose(table, at(row("France", "2003"), column("Beverages")), "visuals");
		assertEquals(sum(r -> !r[3].equals("Germany")), value(row("All Customers"), column("All Products")), 0.01);
	}

	@Test
	public void rowAndColumnGrandTotalsTurnOff() throws Exception {
		// "showrow" and "showcolumn" switch off the row and column grand totals.
		choose(table, at(row("France", "2003"), column("Beverages")), "showrow");
		assertFalse(labels(true).contains("All Customers"));
		choose(table, at(row("France", "2003"), column("Beverages")), "showcolumn");
		assertFalse(labels(false).contains("All Products"));
		// With no All Products column, four column labels are left.
		assertEquals(4, labels(false).size());
	}

	@Test
	public void rowHeaderClicksDrillDownAndUpAndOpenTheFilter() throws Exception {
		Rectangle france = table.getCellRect(row("France"), 0, false);
		// A click 50 px into France's row header cell drills down.
		leftClick(table, new Point(france.x + 50, france.y + 8), null);
		assertEquals(List.of("Lyon", "Lyon", "Paris", "Paris", "France", "All Customers"), labels(true));
		Rectangle lyon = table.getCellRect(row("Lyon"), 0, false);
		// A click 8 px into Lyon's cell drills back up.
		leftClick(table, new Point(lyon.x + 8, lyon.y + 8), null);
		assertEquals(9, labels(true).size());
		List<String> filtered = new ArrayList<String>();
		// A click 8 px from the right edge of France's cell opens the filter dialog; its root
		// label is recorded.
		leftClick(table, new Point(france.x + france.width - 8, france.y + 8), d -> filtered.add(
				String.valueOf(find(TreeTable.class, d).getTree().getPathForRow(0).getLastPathComponent())));
		assertEquals(List.of("All Customers"), filtered);
	}

	@Test
	public void columnHeaderClicksDrillDownAndUpAndOpenTheFilter() throws Exception {
		// Customer is put on rows, with Products outer and Time inner on columns.
		layout("Customer", "row", "Products", "column", "Time", "column");
		Rectangle year = headerCell("Beverages/2003", 35);
		// A click just left of the centre of the 2003 header cell at y = 35 drills it into
		// quarters.
		leftClick(table.getTableHeader(), new Point(year.x + year.width / 2 - 1, 35), null);
		assertEquals(List.of("Beverages/Q1-03", "Beverages/Q2-03"), columnPaths().subList(0, 2));
		Rectangle quarter = headerCell("Beverages/Q1-03", 35);
		// A click 5 px into Q1-03's cell drills back up to the year.
		leftClick(table.getTableHeader(), new Point(quarter.x + 5, 35), null);
		assertEquals("Beverages/2003", columnPaths().get(0));
		List<String> filtered = new ArrayList<String>();
		// A click 8 px from the 2003 cell's right edge opens the filter on Time.
		leftClick(table.getTableHeader(), new Point(year.x + year.width - 8, 35), d -> filtered.add(
				String.valueOf(find(TreeTable.class, d).getTree().getPathForRow(0).getLastPathComponent())));
		assertEquals(List.of("All Years"), filtered);
	}

	/** Bounds of the header cell at height y over the data column with the given member labels. */
	private Rectangle headerCell(String column, int y) throws Exception {
		// The one-slot array carries the bounds out of the event-thread lambda.
		Rectangle[] r = new Rectangle[1];
		edt(() -> {
			JTableHeader header = table.getTableHeader();
			// The header is painted synchronously first, so the lookup below uses its current
			// layout.
			header.paintImmediately(0, 0, header.getWidth(), header.getHeight());
			// The same offset as column(): data columns sit after the row header columns.
			Rectangle c = header.getHeaderRect(columnPaths().indexOf(column) + table.getColumnCount() - columnPaths().size());
			// The component under the column's centre at height y is the header cell of that row,
			// so y picks the nesting level.
			r[0] = ((PivotTableHeader) header).getComponentAtPoint(new Point(c.x + c.width / 2, y)).getBounds();
		});
		return r[0];
	}

	/** The data columns as "outer/inner" member labels. */
	private List<String> columnPaths() {
		PivotColumnAdapter columns = table.getPivotTableModel().getDataModel().getPivotColumnAdapter();
		List<String> r = new ArrayList<String>();
		for (int c = 0; c < columns.getColumnCount(); c++) {
			// Starts empty so the first member gets no leading slash.
			String label = "";
			for (TreePath p : PivotUtils.getPathsForColumn(c, columns))
				label += (label.isEmpty() ? "" : "/") + p.getLastPathComponent();
			r.add(label);
		}
		return r;
	}

	/**
	 * Reads each element of the raw list as an OlapHierarchy and keeps its name, in list order.
	 */
	private static List<String> names(List hierarchies) {
		List<String> r = new ArrayList<String>();
		for (Object h : hierarchies)
			r.add(((OlapHierarchy) h).getName());
		return r;
	}
}
