/*
 * Covers, with one cube compiled for the class, the pieces the default demo window does not show.
 * These are the designer panel opening and closing a pivot tab through popup menus, the raw-data
 * table of a demo started with other constructor arguments, a TableDataSource round trip through
 * Java serialization, and a provider driven by an initial query. Popups are opened by dispatching
 * a button-3 event and read back from MenuSelectionManager's selected path, which each test clears
 * after use so no menu stays selected. Rows are compared as lists of OlapCell values.
 */
package com.obsator.pivot.demo;

import static com.obsator.pivot.demo.Report.demoProvider;
import static com.obsator.pivot.demo.Report.find;
import static com.obsator.pivot.demo.Report.labels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obsator.pivot.DefaultPivotTableModel;
import com.obsator.pivot.PivotResourceManager;
import com.obsator.pivot.PivotTable;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDataModel;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapPivotTable;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.axis.DefaultAxisSelection;
import com.obsator.pivot.olap.data.DataSource;
import com.obsator.pivot.olap.data.DefaultOlapSet;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.data.ValueCursor;
import com.obsator.pivot.olap.gui.HeaderDndSupport;
import com.obsator.pivot.olap.gui.OlapCubePanel;
import com.obsator.pivot.olap.gui.OlapDesignerPanel;
import com.obsator.pivot.olap.gui.OlapFilterPanel;
import com.obsator.pivot.olap.metadata.OlapCube;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.query.DefaultQuerySelection;
import com.obsator.pivot.olap.remote.RemoteOlapModel;
import com.obsator.pivot.olap.remote.RemoteOlapPanel;
import com.obsator.pivot.olap.set.CrossSetSelection;
import com.obsator.pivot.olap.set.MembersSetSelection;
import com.obsator.pivot.olap.set.SelfSetSelection;
import com.obsator.pivot.table.TableDataSource;
import com.obsator.table.AdvancedJTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parts no demo window reaches: the designer panel, the raw-data panel, saved cubes and the
 * initial query.
 */
public class RemainingPartsTest {
	private static DataSource ds;
	private static OlapCube cube;

	@BeforeClass
	public static void compileCube() {
		// Compiled once and shared by every test in the class.
		ds = OlapTableDemo.getTableDataSource();
		cube = (OlapCube) ds.getSchema().getCubes().get(0);
	}

	/** Clicks (or presses) button 3 in the middle of r and returns the popup menu it opened. */
	private static JPopupMenu rightClick(Component c, Rectangle r, int id) {
		// The caller picks the event id because some components open their popup on press and
		// others on click; the event is flagged as a popup trigger.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
				(int) r.getCenterX(), (int) r.getCenterY(), 1, true, MouseEvent.BUTTON3));
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		// Returns null when nothing is selected. A non-popup first element would throw
		// ClassCastException.
		return path.length > 0 ? (JPopupMenu) path[0] : null;
	}

	private static JMenuItem item(JPopupMenu menu, String text) {
		// Only direct children are searched, by exact text; a missing item fails with its text.
		for (Component c : menu.getComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		throw new AssertionError(text);
	}

	private static List<Object> cellValues(TableModel t, int row) {
		List<Object> r = new ArrayList<Object>();
		// Only OlapCell entries are kept, in column order, so member labels drop out and rows
		// compare on values alone.
		for (int c = 0; c < t.getColumnCount(); c++)
			if (t.getValueAt(row, c) instanceof OlapCell)
				r.add(((OlapCell) t.getValueAt(row, c)).getValue());
		return r;
	}

	@Test
	public void designerOpensAndClosesAPivotFromTheSchemaTree() throws Exception {
		JFrame frame = new JFrame();
		OlapDesignerPanel designer = new OlapDesignerPanel(ds);
		SwingUtilities.invokeAndWait(() -> {
			frame.add(designer);
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
		try {
			SwingUtilities.invokeAndWait(() -> {
				JTree schema = find(designer, JTree.class).get(0);
				assertEquals(List.of("My Schema", "sales"), labels(schema));
				// Schema tree row 1 is the sales cube; its popup offers the create-pivot item.
				item(rightClick(schema, schema.getRowBounds(1), MouseEvent.MOUSE_CLICKED),
						PivotResourceManager.getString("OLAP_DESIGNER_CREATE_PIVOT")).doClick();
				MenuSelectionManager.defaultManager().clearSelectedPath();
			});
			JTabbedPane tabs = find(designer, JTabbedPane.class).get(0);
			SwingUtilities.invokeAndWait(() -> {
				// One tab opens, titled with the cube's name, holding exactly one filter panel,
				// one cube panel and one remote panel.
				assertEquals(1, tabs.getTabCount());
				assertEquals("sales", tabs.getTitleAt(0));
				Container tab = (Container) tabs.getComponentAt(0);
				assertEquals(1, find(tab, OlapFilterPanel.class).size());
				assertEquals(1, find(tab, OlapCubePanel.class).size());
				assertEquals(1, find(tab, RemoteOlapPanel.class).size());
				OlapPivotTable pivot = find(tab, OlapPivotTable.class).get(0);
				assertTrue(pivot.getPivotTableModel().getDataModel() instanceof RemoteOlapModel);
				assertTrue(pivot.getPivotTableHeader().getHeaderDnd() instanceof HeaderDndSupport);
				// A right click on the pivot's first cell opens the assistant's menu.
				JPopupMenu assistant = rightClick(pivot, pivot.getCellRect(0, 0, true), MouseEvent.MOUSE_CLICKED);
				assertNotNull(item(assistant, PivotResourceManager.getString("OLAP_ASSISTANT_SWAP_AXES")));
				MenuSelectionManager.defaultManager().clearSelectedPath();
				// The tab's popup offers close; after it runs, no tabs are left.
				item(rightClick(tabs, tabs.getBoundsAt(0), MouseEvent.MOUSE_CLICKED),
						PivotResourceManager.getString("OLAP_DESIGNER_CLOSE_PIVOT")).doClick();
				MenuSelectionManager.defaultManager().clearSelectedPath();
				assertEquals(0, tabs.getTabCount());
			});
		} finally {
			// The frame is disposed even when an assertion fails.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void rawDataPanelShowsTheFileRowsWithMediumDates() throws Exception {
		// The test expects this window to hold an AdvancedJTable that is not a PivotTable.
		OlapTableDemo demo = new OlapTableDemo(true, false);
		demo.show();
		Window frame = SwingUtilities.getWindowAncestor(demo.pivotTable);
		try {
			SwingUtilities.invokeAndWait(() -> {
				AdvancedJTable table = null;
				// If more than one such table is found, the last one wins.
				for (AdvancedJTable t : find(frame, AdvancedJTable.class))
					if (!(t instanceof PivotTable))
						table = t;
				// The table's scroll pane sits in a JPanel whose titled border reads Data model.
				JPanel panel = (JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, (JScrollPane)
						SwingUtilities.getAncestorOfClass(JScrollPane.class, table));
				assertEquals("Data model", ((TitledBorder) panel.getBorder()).getTitle());
				assertEquals(400, table.getRowCount());
				int date = table.getColumnModel().getColumnIndex("Order Date");
				// The renderer for row 0's date cell must show the date in the default locale's
				// medium format.
				JLabel cell = (JLabel) table.prepareRenderer(table.getCellRenderer(0, date), 0, date);
				assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format((Date) table.getValueAt(0, date)),
						cell.getText());
				// The header popup opens on press here.
				JPopupMenu menu = rightClick(table.getTableHeader(), table.getTableHeader().getHeaderRect(0),
						MouseEvent.MOUSE_PRESSED);
				// The table shows 9 columns while the header menu holds 5 check box items.
				assertEquals(9, table.getColumnCount());
				assertEquals(5, find(menu, JCheckBoxMenuItem.class).size());
				MenuSelectionManager.defaultManager().clearSelectedPath();
			});
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/** OlapTableDemo's layout over a data source, with grand totals and France expanded. */
	private static DefaultPivotTableModel demoLayout(DataSource source) throws Exception {
		DefaultPivotTableModel t = new DefaultPivotTableModel(new OlapDataModel(demoProvider(source)));
		// Row 0 of the row tree is France.
		t.getRowAdapter().getTree().expandRow(0);
		return t;
	}

	@Test
	public void savedAndLoadedCubeAnswersTheSameCells() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes it, so toByteArray below holds the whole saved source.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			((TableDataSource) ds).save(out, TableDataSource.PRECOMPUTE_ALL);
		}
		TableDataSource loaded = new TableDataSource();
		loaded.load(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		DefaultPivotTableModel expected = demoLayout(ds);
		// The same layout is built over the original and the reloaded source, and the labels, row
		// count and cell values of each row must match.
		DefaultPivotTableModel actual = demoLayout(loaded);
		assertEquals(labels(expected.getRowAdapter().getTree()), labels(actual.getRowAdapter().getTree()));
		assertEquals(labels(expected.getColumnAdapter().getTree()), labels(actual.getColumnAdapter().getTree()));
		assertEquals(expected.getRowCount(), actual.getRowCount());
		for (int r = 0; r < expected.getRowCount(); r++)
			assertEquals(cellValues(expected, r), cellValues(actual, r));
	}

	@Test
	public void initialQueryGivesTheLayoutAndOnlyItsMembers() throws Exception {
		OlapHierarchy customer = OlapUtils.findHierarchyByName(cube, "Customer");
		// Country members in level order; with the demo data, index 0 and index 2 become the
		// France and UK rows checked below.
		List countries = OlapUtils.extractMembers(
				new MembersSetSelection(OlapUtils.findLevelByName(customer, "Customer Country")), ds.createConnection());
		DefaultOlapSet franceAndUk = new DefaultOlapSet();
		franceAndUk.addMember((OlapMember) countries.get(0));
		franceAndUk.addMember((OlapMember) countries.get(2));
		List axes = new ArrayList();
		// Axis 0 crosses the Max Sales measure with the product categories, and axis 1 holds the
		// two countries.
		axes.add(new DefaultAxisSelection(new CrossSetSelection(
				new SelfSetSelection(new DefaultOlapSet((OlapMember) OlapUtils.findMeasureByName(cube, "Max Sales"))),
				new MembersSetSelection(OlapUtils.findLevelByName(
						OlapUtils.findHierarchyByName(cube, "Products"), "Categories"))), 0));
		axes.add(new DefaultAxisSelection(new SelfSetSelection(franceAndUk), 1));
		DefaultQuerySelection query = new DefaultQuerySelection(null, axes, cube, null);

		DefaultOlapProvider p = new DefaultOlapProvider(ds, cube);
		// The query is set before the definition is read, so the definition shows Customer on rows
		// and the measures then Products on columns.
		p.setInitialQuery(query);
		OlapDefinition def = p.getOlapDefinition();
		assertEquals(List.of(customer), def.getRowHierarchies());
		assertEquals(List.of(def.getMeasureHierarchy(), OlapUtils.findHierarchyByName(cube, "Products")),
				def.getColumnHierarchies());
		DefaultPivotTableModel table = new DefaultPivotTableModel(new OlapDataModel(p));
		assertEquals(List.of("France", "UK"), labels(table.getRowAdapter().getTree()));
		// The query's cells, per country in the query's column order.
		Map<String, List<Object>> cells = new LinkedHashMap<String, List<Object>>();
		// Each cell's value is grouped under the name of its tuple's last member, the country
		// here, and the LinkedHashMap keeps cells in the order the cursor gives them.
		for (ValueCursor v = query.resolveCellSet(ds.createConnection()).getValueCursor(); v.next();) {
			List members = v.getCurrentTuple().getMembers();
			cells.computeIfAbsent(members.get(members.size() - 1).toString(), k -> new ArrayList<Object>())
					.add(v.getCurrentValue().getValue());
		}
		// Row 0 is France and row 1 is UK, so each row's cells must equal that country's query
		// cells.
		assertEquals(cells.get("France"), cellValues(table, 0));
		assertEquals(cells.get("UK"), cellValues(table, 1));
	}
}
