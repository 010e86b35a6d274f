/*
 * Builds the demo's pivot table, filter list, cube tree and header drag support in a visible
 * frame. It then fires synthetic text drops through each component's own DropTarget and checks the
 * provider's layout and the model's values. Every Swing step runs on the event dispatch thread
 * through edt, which waits for and returns the result, so each assertion sees the state after the
 * drop. The data source is loaded once and shared by all tests through a static field. Each test
 * gets a fresh provider, table and frame from showDemoLayout, and close disposes that frame
 * afterwards.
 */
package com.obsator.pivot.demo;

import static com.obsator.pivot.demo.Report.ROWS;
import static com.obsator.pivot.demo.Report.find;
import static com.obsator.pivot.demo.Report.labels;
import static com.obsator.pivot.demo.Report.sales;
import static com.obsator.pivot.demo.Report.sum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsator.pivot.DefaultPivotTableModel;
import com.obsator.pivot.PivotResourceManager;
import com.obsator.pivot.PivotTableHeader;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapPivotTable;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.gui.HeaderDndSupport;
import com.obsator.pivot.olap.gui.OlapCubePanel;
import com.obsator.pivot.olap.gui.OlapFilterPanel;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.treetable.TreeTable;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The demo's drag and drop targets (header, cube tree, Filters list) given a dropped StringSelection
 * of hierarchy or measure IDs, and the Filters list's dialog. Needs a display.
 */
public class DragAndDropTest {
	/**
	 * Static so it outlives the per-test instance; it stays null until the first setup.
	 */
	private static DataSource ds;
	private DefaultOlapProvider provider;
	private OlapCube cube;
	private OlapPivotTable table;
	private JTree tree;
	/**
	 * The filter panel's first JList. Its element 0 shows either the empty-filter text or the
	 * default member of the slicer hierarchy.
	 */
	private JList list;
	private JFrame frame;

	/** A drop of text, as the DropTarget hands it to its listener. */
	private static class Drop extends DropTargetDropEvent {
		/**
		 * Set once at construction. Every flavor query below answers from it, so the listener
		 * reads the ids as it would from a real drag.
		 */
		final Transferable data;
		boolean completed;

		Drop(Component target, Point p, String ids) {
			// The target must already have a DropTarget, or getDropTarget() is null and this
			// throws. The dropped action is move, within copy-or-move source actions.
			super(target.getDropTarget().getDropTargetContext(), p, DnDConstants.ACTION_MOVE,
					DnDConstants.ACTION_COPY_OR_MOVE);
			data = new StringSelection(ids);
		}

		public Transferable getTransferable() {
			return data;
		}

		public boolean isDataFlavorSupported(DataFlavor f) {
			return data.isDataFlavorSupported(f);
		}

		public DataFlavor[] getCurrentDataFlavors() {
			return data.getTransferDataFlavors();
		}

		/**
		 * No-ops, because no native drag session stands behind this event.
		 */
		public void acceptDrop(int action) {
		}

		public void rejectDrop() {
		}

		/**
		 * drop() reports only this flag, and it stays false unless the listener calls this method
		 * with true.
		 */
		public void dropComplete(boolean success) {
			completed = success;
		}
	}

	/**
	 * Runs c on the event dispatch thread and blocks until it ends. task.get() rethrows a failure
	 * of c wrapped in an ExecutionException, so an exception inside c fails the test. It must not
	 * be called from the event thread, because invokeAndWait throws there.
	 */
	private static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	@Before
	public void showDemoLayout() throws Exception {
		if (ds == null)
			ds = OlapTableDemo.getTableDataSource();
		edt(() -> {
			cube = (OlapCube) ds.getSchema().getCubes().get(0);
			provider = new DefaultOlapProvider(ds, cube);
			table = new OlapPivotTable(provider);
			new OlapTableDemo().customizeTable(table, provider);
			// grandTotal reads the model's bottom-right cell as the total, which relies on grand
			// totals being on.
			provider.setShowGrandTotals(true);
			table.setShowRowHeader(true);
			OlapFilterPanel filters = new OlapFilterPanel(provider);
			OlapCubePanel cubePanel = new OlapCubePanel(provider);
			JPanel side = new JPanel(new java.awt.GridLayout(2, 1));
			side.add(filters);
			side.add(cubePanel);
			// Constructed only for what it attaches to the header; no reference is kept.
			new HeaderDndSupport(table.getPivotTableHeader(), provider);
			frame = new JFrame();
			frame.add(new AdvancedJScrollPane(table));
			frame.add(side, java.awt.BorderLayout.EAST);
			frame.setSize(1200, 700);
			// The frame is shown at this size so the components are laid out before any drop point
			// is computed.
			frame.setVisible(true);
			tree = cubePanel.getTree();
			list = find(filters, JList.class).get(0);
			return null;
		});
	}

	@After
	public void close() throws Exception {
		edt(() -> {
			// Disposed on the event thread, so each test starts with only its own frame.
			frame.dispose();
			return null;
		});
	}

	private OlapHierarchy hierarchy(String name) {
		return OlapUtils.findHierarchyByName(cube, name);
	}

	private OlapDefinition layout() {
		return provider.getOlapDefinition();
	}

	private double grandTotal() throws Exception {
		return edt(() -> {
			DefaultPivotTableModel m = (DefaultPivotTableModel) table.getPivotTableModel();
			// The bottom-right cell is read as the grand total. A cast fails there if that cell is
			// not an OlapCell holding a Number.
			OlapCell cell = (OlapCell) m.getValueAt(m.getRowCount() - 1, m.getColumnCount() - 1);
			return ((Number) cell.getValue()).doubleValue();
		});
	}

	/** Drops ids on c at p through c's DropTarget; returns whether the drop completed. */
	private boolean drop(Component c, Supplier<Point> p, String ids) throws Exception {
		// Calls DropTarget.drop directly, so the listener runs synchronously here. p is evaluated
		// on the event thread at drop time, after any earlier drop has rebuilt the header.
		return edt(() -> {
			Drop d = new Drop(c, p.get(), ids);
			c.getDropTarget().drop(d);
			return d.completed;
		});
	}

	/** A point just inside the left edge of the header cell of the given row hierarchy. */
	private Point rowFront(int position) {
		Rectangle r = table.getPivotTableHeader().getHeaderRect(position);
		// x+3 lands just inside the left edge and height/2 at mid-height; for example, a rect at
		// x=0 with height 40 gives (3, 20).
		return new Point(r.x + 3, r.height / 2);
	}

	/** A point in the top strip of the header's last column, before the first column hierarchy. */
	private Point columnTop() {
		PivotTableHeader h = table.getPivotTableHeader();
		Rectangle r = h.getHeaderRect(h.getColumnModel().getColumnCount() - 1);
		// y=3 puts the point in the top strip, and x+5 puts it just inside the left edge of the
		// last column.
		return new Point(r.x + 5, 3);
	}

	@Test
	public void headerMovesAHierarchyWithinAnAxisAndBetweenAxes() throws Exception {
		// Taken before any move: moving hierarchies between axes must leave the grand total
		// unchanged, as checked at the end.
		double total = grandTotal();
		assertTrue(drop(table.getPivotTableHeader(), () -> rowFront(0), hierarchy("Time").getID()));
		assertEquals(List.of(hierarchy("Time"), hierarchy("Customer")), layout().getRowHierarchies());
		// columnTop inserts before the first column hierarchy, so Customer leaves the rows and
		// precedes Products.
		assertTrue(drop(table.getPivotTableHeader(), this::columnTop, hierarchy("Customer").getID()));
		assertEquals(List.of(hierarchy("Time")), layout().getRowHierarchies());
		assertEquals(List.of(hierarchy("Customer"), hierarchy("Products")), layout().getColumnHierarchies());
		assertEquals(List.of("2003", "2004", "All Years"), rowLabels());
		// The same front-of-row drop moves a hierarchy from the columns back to the rows.
		assertTrue(drop(table.getPivotTableHeader(), () -> rowFront(0), hierarchy("Products").getID()));
		assertEquals(List.of(hierarchy("Products"), hierarchy("Time")), layout().getRowHierarchies());
		assertEquals(total, grandTotal(), 0.01);
	}

	@Test
	public void treeHierarchyDroppedOnTheHeaderIsPlacedAndHeaderHierarchyDroppedOnTheTreeLeaves() throws Exception {
		// A drop on the cube tree takes Time off every axis, leaving the customers as the only
		// rows.
		assertTrue(drop(tree, () -> new Point(5, 5), hierarchy("Time").getID()));
		assertEquals(OlapDefinition.UNDEF_TYPE, layout().getHierarchyType(hierarchy("Time")));
		assertEquals(List.of("France", "Germany", "UK", "USA", "All Customers"), rowLabels());
		assertTrue(drop(table.getPivotTableHeader(), this::columnTop, hierarchy("Time").getID()));
		assertEquals(List.of(hierarchy("Time"), hierarchy("Products")), layout().getColumnHierarchies());
	}

	private List<String> rowLabels() throws Exception {
		// Read on the event thread, since drops rebuild the model there.
		return edt(() -> labels(((DefaultPivotTableModel) table.getPivotTableModel()).getRowAdapter().getTree()));
	}

	@Test
	public void measureDroppedOnTheHeaderIsTheShownMeasure() throws Exception {
		// Captured before the drop, for comparison with the front column slot afterwards.
		OlapHierarchy measures = layout().getMeasureHierarchy();
		assertTrue(drop(table.getPivotTableHeader(), this::columnTop, OlapUtils.findMeasureByName(cube, "Max Sales").getID()));
		assertEquals(List.of(measures, hierarchy("Products")), layout().getColumnHierarchies());
		// The expected value is computed from Report.ROWS, independently of the table.
		double max = 0;
		for (String[] row : ROWS)
			max = Math.max(max, sales(row));
		// The largest Max Sales of the categories, in the All Customers row.
		assertEquals(max, edt(() -> {
			DefaultPivotTableModel m = (DefaultPivotTableModel) table.getPivotTableModel();
			double shown = 0;
			// Scans the last row, skips cells that are not OlapCell, and keeps the largest value.
			for (int c = 0; c < m.getColumnCount(); c++)
				if (m.getValueAt(m.getRowCount() - 1, c) instanceof OlapCell)
					shown = Math.max(shown, ((Number) ((OlapCell) m.getValueAt(m.getRowCount() - 1, c)).getValue()).doubleValue());
			return shown;
		}), 0.01);
	}

	@Test
	public void filterListTakesAHierarchyAsSlicerAndGivesItBackToTheHeader() throws Exception {
		// Setup: the measure hierarchy goes back to the cube tree, and the list shows its
		// empty-state text.
		assertTrue(drop(tree, () -> new Point(5, 5), layout().getMeasureHierarchy().getID()));
		assertEquals(PivotResourceManager.getString("OLAP_FILTER_EMPTY_DESC"), list.getModel().getElementAt(0));
		// A measure, dragged from the cube tree, is no hierarchy and becomes no filter.
		assertTrue(drop(list, () -> new Point(5, 5), OlapUtils.findMeasureByName(cube, "Max Sales").getID()));
		assertEquals(List.of(), layout().getFilterHierarchies());
		// A real hierarchy dropped on the list becomes the only filter, and the list then shows
		// its default member.
		assertTrue(drop(list, () -> new Point(5, 5), hierarchy("Time").getID()));
		assertEquals(List.of(hierarchy("Time")), layout().getFilterHierarchies());
		assertEquals(hierarchy("Time").getDefaultMember(), list.getModel().getElementAt(0));
		// Moving the slicer to the header also takes it out of the filters, with no separate
		// removal step.
		assertTrue(drop(table.getPivotTableHeader(), () -> rowFront(0), hierarchy("Time").getID()));
		assertEquals(List.of(hierarchy("Time"), hierarchy("Customer")), layout().getRowHierarchies());
		assertEquals(PivotResourceManager.getString("OLAP_FILTER_EMPTY_DESC"), list.getModel().getElementAt(0));
	}

	/** Opens the dialog by a double click on the list's last row, picks a row, presses the button. */
	private void pick(int row, String button) throws Exception {
		// Posted without waiting: if the dialog opened by this click is modal, the event would not
		// return until the dialog closed, and an invokeAndWait here would hang.
		SwingUtilities.invokeLater(() -> {
			int last = list.getModel().getSize() - 1;
			Rectangle r = list.getCellBounds(last, last);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 2, false));
		});
		String title = PivotResourceManager.getString("OLAP_FILTER_DIALOG_TITLE");
		JDialog dialog = null;
		// Polls the open windows up to 100 times at 50 ms, about five seconds, for a showing
		// JDialog with the filter dialog's title. If none appears, dialog stays null.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals(title))
					dialog = (JDialog) w;
		}
		// Effectively final copy for the lambda below.
		JDialog d = dialog;
		edt(() -> {
			find(d, TreeTable.class).get(0).getSelectionModel().setSelectionInterval(row, row);
			// get() throws if no button has exactly the given text.
			find(d, JButton.class).stream().filter(b -> b.getText().equals(button)).findFirst().get().doClick();
			return null;
		});
		// Pressing the button must close the dialog.
		assertTrue(!edt(() -> d.isShowing()));
	}

	@Test
	public void filterDialogOkSlicesByTheMemberAndCancelChangesNothing() throws Exception {
		assertTrue(drop(list, () -> new Point(5, 5), hierarchy("Time").getID()));
		// Rows: All Years, 2003, 2004.
		String ok = UIManager.getString("ColorChooser.okText");
		// Row 1 is 2003. After OK, the total equals the sum of the source rows whose third field
		// ends in 2003.
		pick(1, ok);
		assertEquals(sum(r -> r[2].endsWith("2003")), grandTotal(), 0.01);
		// Cancel after selecting row 2, 2004, keeps the 2003 slice.
		pick(2, UIManager.getString("ColorChooser.cancelText"));
		assertEquals(sum(r -> r[2].endsWith("2003")), grandTotal(), 0.01);
		// Row 0, All Years, lifts the slice, so the total is the sum over all rows.
		pick(0, ok);
		assertEquals(sum(r -> true), grandTotal(), 0.01);
	}
}
