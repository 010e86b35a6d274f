/*
 * Checks the demo window, opened once for the class in its default non-freezing mode, against a
 * plain OlapDataModel built over the same data source. The static demo and frame are shared by
 * every test, so state carries over between them: the option tests click each check box twice so
 * it ends as it began, and the column test collapses what it expanded, but the row expanded in the
 * first test stays expanded. Waits poll Report.waitFor until pending() finds no RemotePendingValue
 * left in the view's model. Values are compared through assertSameValues, which unwraps OlapCell.
 * Changes and the reads that must see them together run inside one invokeAndWait task on the event
 * thread.
 */
package com.obsator.pivot.demo;

import static com.obsator.pivot.demo.Report.demoProvider;
import static com.obsator.pivot.demo.Report.find;
import static com.obsator.pivot.demo.Report.labels;
import static com.obsator.pivot.demo.Report.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsator.pivot.DefaultPivotTableModel;
import com.obsator.pivot.PivotResourceManager;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDataModel;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.remote.RemoteOlapEvent;
import com.obsator.pivot.olap.remote.RemoteOlapModel;
import com.obsator.pivot.olap.remote.RemoteOlapPanel;
import com.obsator.pivot.olap.remote.RemotePendingValue;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.locked.LockedTableModel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OlapTableDemo's window, started as its main method does, in its default non-freezing mode.
 */
public class OlapTableDemoTest {
	/**
	 * Shared by all tests; set once in start and never replaced.
	 */
	private static OlapTableDemo demo;
	/**
	 * Held as a Container, so close casts it to Window to dispose it.
	 */
	private static Container frame;

	/** One window for the class, as one program start opens one. */
	@BeforeClass
	public static void start() throws Exception {
		demo = new OlapTableDemo();
		demo.show();
		// The table must already be inside a window here, so show has to come first.
		frame = SwingUtilities.getWindowAncestor(demo.pivotTable);
		// Tests start only once every visible cell holds a loaded value rather than a placeholder.
		waitFor(() -> !pending(demo.pivotTable.getModel()));
	}

	@AfterClass
	public static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> ((java.awt.Window) frame).dispose());
	}

	/**
	 * Matches the check box text exactly and fails with the missing label in the message, so a
	 * renamed option names itself in the failure.
	 */
	private static JCheckBox option(String text) {
		for (JCheckBox box : find(frame, JCheckBox.class))
			if (box.getText().equals(text))
				return box;
		throw new AssertionError(text);
	}

	/**
	 * Returns true on the first placeholder found; an empty model gives false. Every cell is read,
	 * so the cost grows with rows times columns.
	 */
	private static boolean pending(TableModel m) {
		for (int r = 0; r < m.getRowCount(); r++)
			for (int c = 0; c < m.getColumnCount(); c++)
				if (m.getValueAt(r, c) instanceof RemotePendingValue)
					return true;
		return false;
	}

	/** The same layout as the demo's, through the plain model. */
	private static DefaultPivotTableModel plainModel() {
		// A new model each call, so it has the default layout; callers expand it themselves to
		// match the view.
		return new DefaultPivotTableModel(new OlapDataModel(demoProvider(demo.getDataSource())));
	}

	private static void assertSameValues(TableModel expected, TableModel actual) {
		// The counts are compared first, so the loop below never indexes past the actual model.
		assertEquals(expected.getRowCount(), actual.getRowCount());
		assertEquals(expected.getColumnCount(), actual.getColumnCount());
		for (int r = 0; r < expected.getRowCount(); r++)
			for (int c = 0; c < expected.getColumnCount(); c++) {
				Object e = expected.getValueAt(r, c);
				Object a = actual.getValueAt(r, c);
				// Cells are compared by their values, and other entries such as member labels are
				// compared directly with equals.
				assertEquals(e instanceof OlapCell ? ((OlapCell) e).getValue() : e,
						a instanceof OlapCell ? ((OlapCell) a).getValue() : a);
			}
	}

	@Test
	public void theWindowOpensFilledAndExpandsInTheBackground() throws Exception {
		assertTrue(demo.pivotTable.getPivotTableModel().getDataModel() instanceof RemoteOlapModel);
		assertEquals(1, find(frame, RemoteOlapPanel.class).size());
		// The first list found in the frame is expected to hold exactly one entry.
		JList filters = find(frame, JList.class).get(0);
		assertEquals(1, filters.getModel().getSize());
		JTree cube = find(frame, JTree.class).get(0);
		assertEquals(List.of("Measures", "Customer", "Products", "Time"), labels(cube));
		assertTrue(option("show style").isSelected() && option("fix grand totals").isSelected()
				&& option("non-freezing").isSelected());
		// A cell not in the cache answers pending at once, and its value once loaded.
		DefaultOlapProvider provider = (DefaultOlapProvider) demo.remoteModel.getOlapDataModel().getOlapProvider();
		// Clearing and reading in one task checks that an uncached cell answers with a placeholder
		// at once instead of blocking for its value.
		SwingUtilities.invokeAndWait(() -> {
			provider.clearCache();
			assertTrue(pending(demo.pivotTable.getModel()));
		});
		waitFor(() -> !pending(demo.pivotTable.getModel()));
		assertSameValues(plainModel(), demo.pivotTable.getModel());

		List<Integer> events = new ArrayList<Integer>();
		// Records each remote event type so the test can check that a load both started and
		// stopped.
		demo.remoteModel.addRemoteListener(e -> events.add(e.getType()));
		// The status text is the first label inside the remote panel.
		JLabel status = find(find(frame, RemoteOlapPanel.class).get(0), JLabel.class).get(0);
		JTree rows = demo.pivotTable.getPivotTableModel().getRowAdapter().getTree();
		int before = demo.pivotTable.getRowCount();
		// The row count is read in the same task as the expansion; it must be unchanged, which
		// shows the new rows arrive later from the background load.
		SwingUtilities.invokeAndWait(() -> {
			rows.expandRow(0);
			assertEquals(before, demo.pivotTable.getRowCount());
		});
		String idle = PivotResourceManager.getString("REMOTE_OLAP_IDLE_TEXT");
		// Waiting for the idle text as well as the row count makes sure the load has fully
		// finished before the events are checked.
		waitFor(() -> demo.pivotTable.getRowCount() > before && !pending(demo.pivotTable.getModel())
				&& idle.equals(status.getText()));
		assertTrue(events.contains(RemoteOlapEvent.STARTED) && events.contains(RemoteOlapEvent.STOPPED));
		DefaultPivotTableModel plain = plainModel();
		// The plain model gets the same expansion, so both should have the same rows and cells.
		plain.getRowAdapter().getTree().expandRow(0);
		assertSameValues(plain, demo.pivotTable.getModel());
	}

	@Test
	public void anExpandedColumnKeepsItsHeaderAndCellsAcrossNonFreezingToggles() throws Exception {
		// The same model object is read throughout, including after each toggle swaps the data
		// model behind it.
		TableModel m = demo.pivotTable.getModel();
		int before = m.getColumnCount();
		SwingUtilities.invokeAndWait(() -> demo.pivotTable.getPivotTableModel().getColumnAdapter().getTree().expandRow(3));
		waitFor(() -> m.getColumnCount() > before && !pending(m));
		// The values and column names shown after the expansion are copied on the event thread, so
		// they act as the reference for both toggles.
		DefaultTableModel shown = new DefaultTableModel(m.getRowCount(), m.getColumnCount());
		List<String> names = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			for (int c = 0; c < m.getColumnCount(); c++) {
				for (int r = 0; r < m.getRowCount(); r++)
					shown.setValueAt(m.getValueAt(r, c), r, c);
				names.add(m.getColumnName(c));
			}
		});
		JTree base = ((DefaultOlapProvider) demo.remoteModel.getOlapDataModel().getOlapProvider()).getColumnAdapter().getTree();
		// Counts LOADING listeners on the provider's own column tree before toggling; after one
		// round trip the count must be back to this value.
		int loading = base.getPropertyChangeListeners("LOADING").length;
		// Off and on again, each time with the other data model and as it was shown.
		for (int i = 0; i < 2; i++) {
			SwingUtilities.invokeAndWait(() -> option("non-freezing").doClick());
			// On pass 0 the click turns non-freezing off, giving OlapDataModel, and on pass 1 it
			// turns it back on, giving RemoteOlapModel; getClass must match exactly.
			assertEquals(i == 0 ? OlapDataModel.class : RemoteOlapModel.class,
					demo.pivotTable.getPivotTableModel().getDataModel().getClass());
			waitFor(() -> !pending(m));
			assertSameValues(shown, m);
			for (int c = 0; c < m.getColumnCount(); c++)
				assertEquals(names.get(c), m.getColumnName(c));
		}
		// The column adapter the plain model was shown with no longer listens to the provider's tree.
		assertEquals(loading, base.getPropertyChangeListeners("LOADING").length);
		// Collapsing again restores the original column count for the tests that follow.
		SwingUtilities.invokeAndWait(() -> demo.pivotTable.getPivotTableModel().getColumnAdapter().getTree().collapseRow(3));
		waitFor(() -> m.getColumnCount() == before && !pending(m));
	}

	/** The colour inside the cell's lower left corner, painted into an image. */
	private static Color colourAt(int row, int column) throws Exception {
		// A one-element array carries the colour out of the lambda.
		Color[] c = new Color[1];
		SwingUtilities.invokeAndWait(() -> {
			// The whole table is painted into an off-screen image the size of the table, so the
			// test reads real painted pixels.
			BufferedImage img = new BufferedImage(demo.pivotTable.getWidth(), demo.pivotTable.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			demo.pivotTable.paint(img.getGraphics());
			Rectangle r = demo.pivotTable.getCellRect(row, column, false);
			// Samples 2 pixels in from the left and 3 up from the bottom, inside the cell and off
			// its edges.
			c[0] = new Color(img.getRGB(r.x + 2, r.y + r.height - 3));
		});
		return c[0];
	}

	@Test
	public void demoStyleColoursTurnOnAndOff() throws Exception {
		// Row 0 is France's (with France expanded, Lyon's) 2003 row: Beverages over 10000, All Products last.
		int total = demo.pivotTable.getColumnCount() - 1;
		// Show style starts selected, so the first click turns it off and the second on; on is the
		// state expected after each click.
		for (boolean on : new boolean[] { false, true }) {
			SwingUtilities.invokeAndWait(() -> option("show style").doClick());
			assertEquals(on, Color.green.equals(colourAt(0, total - 4)));
			assertEquals(on, Color.magenta.equals(colourAt(0, total)));
		}
	}

	@Test
	public void fixedGrandTotalsLockTheTotalRowAndColumn() throws Exception {
		LockedTableModel locked = ((AdvancedJScrollPane) SwingUtilities.getAncestorOfClass(AdvancedJScrollPane.class,
				demo.pivotTable)).getLockedModel();
		// The option starts on, so click one leaves 0 locked trailing rows and columns, and click
		// two leaves 1 of each.
		for (int n = 0; n < 2; n++) {
			SwingUtilities.invokeAndWait(() -> option("fix grand totals").doClick());
			assertEquals(n, locked.getLockedRows(LockedTableModel.TRAILING_ROWS));
			assertEquals(n, locked.getLockedColumns(LockedTableModel.TRAILING_COLUMNS));
		}
	}
}
