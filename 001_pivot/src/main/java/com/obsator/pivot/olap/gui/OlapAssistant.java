/*
 * Adds OLAP interaction to a PivotTable whose data comes from a DefaultOlapProvider: a right-click
 * popup menu, hover handling in the column header, and per-hierarchy filter dialogs, each turned
 * into provider calls such as drill, sort, top/bottom, subtotal, filter or axis moves. Mouse
 * listeners on the table and its header store the click through updateClickState and
 * updateSelection as a row or column adapter plus a tree path. showPopup then asks
 * getMenuItemState for each command's visible, enabled and checked flags, and handleAction runs
 * the chosen command against that same stored selection. Filter check states are kept per
 * hierarchy ID in stateMap, rebuilt into the shared treeTable shown by FilterDialog, and turned
 * into a SelectionOlapFilter by applyFilter. Header cells render through wrapper renderers that
 * delegate to per-level handlers and cache the drawn components, which handleHeaderDrag later uses
 * to translate mouse events.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.component.CheckBoxTree;
import com.obsator.component.CheckBoxTreeSelectionModel;
import com.obsator.filter.CustomPopupFilterHeaderModel;
import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.PivotConstants;
import com.obsator.pivot.PivotResourceManager;
import com.obsator.pivot.PivotRowAdapter;
import com.obsator.pivot.PivotTable;
import com.obsator.pivot.PivotTableHeader;
import com.obsator.pivot.PivotTableModel;
import com.obsator.pivot.PivotUtils;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.DefaultOlapTableModel;
import com.obsator.pivot.olap.OlapColumnAdapter;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapFilter;
import com.obsator.pivot.olap.OlapProviderListener;
import com.obsator.pivot.olap.OlapRowAdapter;
import com.obsator.pivot.olap.OlapSort;
import com.obsator.pivot.olap.OlapTableModel;
import com.obsator.pivot.olap.OlapTopBottom;
import com.obsator.pivot.olap.axis.DefaultAxisSelection;
import com.obsator.pivot.olap.data.Connection;
import com.obsator.pivot.olap.data.DefaultOlapTuple;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.data.OlapTuple;
import com.obsator.pivot.olap.data.TabularCursor;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapLevel;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.pivot.olap.query.DefaultQuerySelection;
import com.obsator.pivot.olap.set.TupleSetSelection;
import com.obsator.pivot.olap.tab.DrillThroughSelection;
import com.obsator.pivot.olap.tuple.TupleSelection;
import com.obsator.pivot.olap.tuple.UnionTupleSelection;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.renderers.TableCellRendererWrapperFactory;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.DefaultListTableModel;
import com.obsator.table.FilterTableModel;
import com.obsator.table.SortTableModel;
import com.obsator.table.group.TreeTableColumnModel;
import com.obsator.table.group.TreeTableColumnModelAdapter;
import com.obsator.table.span.CellSpan;
import com.obsator.text.NumberUtils;
import com.obsator.treetable.NodeTreeTableModelMap;
import com.obsator.treetable.TreeTable;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelAdapter;
import com.obsator.treetable.TreeTableModelMap;
import com.obsator.treetable.TreeTableModelMask;
import com.obsator.util.PointUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A help class that enables mouse listeners on an <code>PivotTable</code>. To
 * enable the listeners an instance of this class must be created with a
 * PivotTable that has a DefaultOlapProvider as its PivotProvider.
 */
public class OlapAssistant {

	/**
	 * Replaced only through setTable and setOlapProvider, which also move the listeners from the
	 * old object to the new one; most methods below use both fields without a null check.
	 */
	protected PivotTable pivotTable;
	protected DefaultOlapProvider provider;

	/**
	 * State of the press that opened the popup: clearState nulls all of it, updateClickState fills
	 * eventSource, clickPoint and mousePoint, and updateSelection sets at most one of the two
	 * adapters together with selectedPath and selectedParentPath. Both handleAction and
	 * getMenuItemState read it later, so it must still describe that press when a menu command
	 * fires.
	 */
	private Component eventSource;
	private Point clickPoint;
	private OlapColumnAdapter selectedColumnAdapter;
	private OlapRowAdapter selectedRowAdapter;
	private TreePath selectedParentPath;
	private TreePath selectedPath;

	/**
	 * Non-null only while handleHeaderDrag runs a header handler; updateClickState adds it to
	 * header-event points, undoing the translation applied to the event so a click handled during
	 * that call maps back to header coordinates.
	 */
	private Point pointOffset;
	/**
	 * Raw event point, unlike clickPoint, whose X may have been converted back through an
	 * AdvancedJScrollPane; row and column lookups on the table use this one.
	 */
	private Point mousePoint;

	/**
	 * Header cell under the pointer as kept by updateHeaderSelection; -1 and null mean no cell,
	 * and headerPath and headerAdapter are recomputed only when the column or level changes.
	 */
	private int headerColumn = -1;
	private int headerLevel = -1;
	private TreePath headerPath = null;
	private TreeTableColumnModelAdapter headerAdapter = null;

	/**
	 * Built lazily by getPopupMenu on the first popup and reused, so item visibility and checks
	 * are reset from getMenuItemState before each showing.
	 */
	private JPopupMenu popupMenu = null;
	/**
	 * priorityLimit is both the priority reported by PivotRendererWrapper and the highest priority
	 * findInnerWrapper will walk past; headerPriority is what HeaderRendererWrapper reports.
	 */
	private int priorityLimit = 3;
	private int headerPriority = 3;

	/**
	 * Draws body cells for HeaderRendererWrapper and receives every table mouse event through
	 * handleHeaderMove.
	 */
	private PivotCellRenderer cellMouseHandler;

	/**
	 * Both caches are indexed by header level and emptied by clearRenderers when the column model
	 * or table changes.
	 */
	private HandlerCache handlerCache;
	private ComponentCache componentCache;
	/**
	 * One tree table shared by every filter dialog; rebuildRowFilter and rebuildRowFilterNodes
	 * replace its model and check-box selection model each time a dialog opens.
	 */
	private TreeTable treeTable;
	/**
	 * Maps a hierarchy ID to its TreeState; row and column hierarchies share this key space, so a
	 * hierarchy keeps its checks after being moved to the other axis.
	 */
	private Map stateMap;
	private FilterDialog dialog;

	/**
	 * The listeners are created once so setTable can remove exactly the instances it added.
	 */
	private ActionListener actionListener = new ActionForwarder();
	private MouseInputAdapter tableMouseListener = new TableMouseListener();
	private MouseInputAdapter headerMouseListener = new HeaderMouseListener();
	private PropertyChangeListener propertyListener = new PropertyListener();
	private OlapProviderListener providerListener = new ProviderListener();
	private TableModelListener modelListener = new TableChangeListener();
	private TableCellRendererWrapperFactory wrapperFactory = new RendererWrapperFactory();
	/**
	 * Written as a side effect of countLeadingColumns; -1 means no separator column among the
	 * leading columns.
	 */
	private int separatorColumn;

	/**
	 * Creates a new instance of OlapAssistant. The given
	 * <code>PivotTable</code> must either be empty or else contain an
	 * <code>DefaultOlapProvider</code> as its
	 * <code>PivotProvider</code>.
	 * 
	 * @param table
	 *            the PivotTable where mouse interaction is to be enabled
	 * @param provider
	 *            The PivotProvider that executes queries for the table
	 */
	public OlapAssistant(PivotTable table, DefaultOlapProvider provider) {
		EvaluationVersion.startEvaluation();

		// initialize dialog
		stateMap = new HashMap();
		// The first listener turns the dialog's check boxes into a provider filter; the second
		// only hides the dialog, leaving stored filter state unchanged.
		dialog = new FilterDialog(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				applyFilter();
			}
		}, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				hideDialog();
			}
		});
		// The caches, tree table and cell handler must exist before setTable, because setTable
		// wraps column renderers and repaints, and those wrappers call into them while rendering.
		handlerCache = new HandlerCache();
		componentCache = new ComponentCache();
		treeTable = new TreeTable();
		cellMouseHandler = new PivotCellRenderer();

		setOlapProvider(provider);
		setTable(table);
	}

	/**
	 * Dispatches on the popup command string. Check-box commands read the item's selected state,
	 * which Swing has already toggled before the action fires, so that state is the new on/off
	 * value. Commands tied to a node use selectedRowAdapter or selectedColumnAdapter and
	 * selectedPath from the press that opened the menu; body-cell variants recompute the cell from
	 * mousePoint.
	 */
	private void handleAction(ActionEvent e) {

		Object sourceModel = e.getSource();
		String action = e.getActionCommand();
		JCheckBoxMenuItem item;

		// Opens the filter dialog rooted at the parent of the pressed node, so its siblings are
		// listed with it.
		if (action.equals("filter")) {
			Object rootNode = selectedParentPath.getLastPathComponent();
			showFilterMenu(rootNode);

		} else if (action.equals("drillthrough")) {

			// Drill-through is offered only for a body cell: no header node selected and the press
			// did not come from the table header.
			if (selectedRowAdapter == null && selectedColumnAdapter == null
					&& eventSource != pivotTable.getTableHeader()
					&& mousePoint != null) {
				int row = pivotTable.rowAtPoint(mousePoint);
				int column = pivotTable.columnAtPoint(mousePoint);

				if (row >= 0 && column >= 0) {
					// The tuple gathers one member per nested row level, then one per nested
					// column level, and finally the cell's measure.
					DefaultOlapTuple t = new DefaultOlapTuple();

					OlapRowAdapter pivotRowAdapter = (OlapRowAdapter) pivotTable
							.getPivotTableModel().getDataModel()
							.getPivotRowAdapter();

					// Each path names the member on one nesting level; getOlapAdapter(paths[i])
					// steps into the adapter for the next level, so with Product nested in Region
					// the tuple receives Region then Product. The last level does not step
					// further.
					if (pivotRowAdapter != null) {
						TreePath[] paths = PivotUtils.getPathsForRow(row,
								pivotRowAdapter);

						for (int i = 0; i < paths.length; i++) {
							t.addMember(pivotRowAdapter.getOlapModel()
									.getOlapMember(paths[i].getLastPathComponent()));

							if (i < paths.length - 1) {
								pivotRowAdapter = pivotRowAdapter
										.getOlapAdapter(paths[i]);
							}
						}
					}

					OlapColumnAdapter pivotColumnAdapter = (OlapColumnAdapter) pivotTable
							.getPivotTableModel().getDataModel()
							.getPivotColumnAdapter();

					if (pivotColumnAdapter != null) {
						// Table columns include the leading columns, so they are subtracted: with
						// three leading columns, table column 7 is data column 4.
						TreePath[] paths = PivotUtils.getPathsForColumn(
								column
										- countLeadingColumns(pivotTable
												.getTableHeader()),
								pivotColumnAdapter);

						for (int i = 0; i < paths.length; i++) {
							t.addMember(pivotColumnAdapter.getOlapModel()
									.getOlapMember(paths[i].getLastPathComponent()));

							if (i < paths.length - 1) {
								pivotColumnAdapter = pivotColumnAdapter
										.getOlapAdapter(paths[i]);
							}
						}
					}

					// A member from the default measure's hierarchy, found by hierarchy ID, is
					// dropped from the axis members; the measure added afterwards comes from the
					// clicked cell itself, so the tuple ends with exactly that cell's measure.
					OlapMember member = findSameHierarchyMember(t.getMembers(),
							provider.getDefaultMeasure());
					if (member != null)
						t.getMembers().remove(member);

					String memberIds = "";
					for (int n = 0; n < t.getMembers().size(); n++) {
						OlapMember dim = ((OlapMember) t.getMembers().get(n));
						memberIds += dim.getID() + ",";
					}
					if (memberIds.length() > 0)
						memberIds.substring(0, memberIds.length() - 1);

					// The cell value must be an OlapCell; its measure becomes the tuple's last
					// member.
					t.addMember(((OlapCell) pivotTable.getPivotTableModel()
							.getValueAt(row, column)).getMeasure());

					Connection connection = provider.getConnection();

					// The query has one axis, index 0, holding just this tuple, with the
					// provider's current slicing members as the slicer.
					List axes = new ArrayList();
					axes.add(new DefaultAxisSelection(new TupleSetSelection(t), 0));

					DefaultQuerySelection selection = new DefaultQuerySelection(
							null, axes, connection.getCube(), provider
									.getSlicingMembers());
					DrillThroughSelection select = new DrillThroughSelection(
							selection);
					String titleText = "Drill to " + t;

					try {
						// Every cursor row is copied into a Vector of column values, and column
						// names are read separately, to feed DefaultListTableModel.
						TabularCursor cursor = select.resolveTabular(connection)
								.getTabularCursor();
						cursor.getPositionCount();

						int columnCount = cursor.getColumnCount();

						Vector rows = new Vector();

						while (cursor.next()) {
							Vector row2 = new Vector();
							for (int i = 0; i < columnCount; i++) {
								row2.add(cursor.getValue(i));
							}
							rows.add(row2);
						}
						Vector colNames = new Vector();
						for (int i = 0; i < columnCount; i++) {
							colNames.add(cursor.getColumnName(i));
						}

						// Rows flow list model, then filter model, then sort model, then the
						// table; the sort model is given the header so header clicks can drive
						// sorting.
						DefaultListTableModel listModel = new DefaultListTableModel(
								rows, colNames);
						FilterTableModel filterTableModel = new FilterTableModel(
								listModel);
						SortTableModel model = new SortTableModel(
								filterTableModel);
						AdvancedJTable newTable = new AdvancedJTable(model);
						newTable.setOddColor(new Color(194, 194, 194));
						model.setHeader(newTable.getTableHeader());

						new CustomPopupFilterHeaderModel().attachToTable(newTable);

						AdvancedJScrollPane newContentPane = new AdvancedJScrollPane(
								newTable);

						// The modal dialog blocks here until closed; it is placed at the owning
						// frame's screen position only when a frame is found.
						Frame frame = JOptionPane
								.getFrameForComponent(pivotTable);

						JDialog aDialog = new JDialog(frame, "Drill to " + t);
						aDialog.setModal(true);
						aDialog.getContentPane().add(newContentPane);
						aDialog.pack();
						if (frame != null)
							aDialog.setLocation(frame.getLocationOnScreen());
						aDialog.setVisible(true);
					} catch (Exception ex) {
						// A missing message, or one mentioning UnsupportedOperationException, is
						// reported to the user as unsupported. Any other error is printed and its
						// message shown to the user.
						String message = ex.getMessage();
						if (message != null
								&& message
										.indexOf("UnsupportedOperationException") == -1) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(JOptionPane
									.getFrameForComponent(pivotTable), message,
									titleText, JOptionPane.ERROR_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(JOptionPane
									.getFrameForComponent(pivotTable),
									"Drillthrough operation not supported by this Datasource.",
									titleText,
									JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		}

		else if (action.equals("expand")) {
			if (selectedRowAdapter != null) {
				// Expand and collapse only change the tree's visible nodes; drill up and drill
				// down go to the provider, whose third argument is true for up and false for down.
				selectedRowAdapter.getTree().expandPath(selectedPath);
			} else if (selectedColumnAdapter != null) {
				selectedColumnAdapter.getTree().expandPath(selectedPath);
			}

		} else if (action.equals("collapse")) {
			if (selectedRowAdapter != null) {
				selectedRowAdapter.getTree().collapsePath(selectedPath);
			} else if (selectedColumnAdapter != null) {
				selectedColumnAdapter.getTree().collapsePath(selectedPath);
			}

		} else if (action.equals("drillup")) {
			if (selectedRowAdapter != null) {
				provider.drill(selectedRowAdapter.getOlapModel(),
						selectedPath, true);
			} else if (selectedColumnAdapter != null) {
				provider.drill(selectedColumnAdapter.getOlapModel(),
						selectedPath, true);
			}

		} else if (action.equals("drilldown")) {
			if (selectedRowAdapter != null) {
				provider.drill(selectedRowAdapter.getOlapModel(),
						selectedPath, false);
			} else if (selectedColumnAdapter != null) {
				provider.drill(selectedColumnAdapter.getOlapModel(),
						selectedPath, false);
			}

		} else if (action.equals("sortasc") || action.equals("sortdesc")) {

			item = (JCheckBoxMenuItem) sourceModel;
			// 1 = ascending, 2 = descending, 0 = unsorted
			int order1 = action.equals("sortasc") ? 1 : 2;
			// Unchecking an already checked sort item yields order 0, which the provider receives
			// as unsorted.
			int order = item.isSelected() ? order1 : 0;
			// For a header node the sort uses only the member and its type, with no measure and no
			// tuple.
			if (selectedRowAdapter != null) {
				OlapTableModel model = selectedRowAdapter.getOlapModel();
				Object node = selectedPath.getLastPathComponent();
				setSortOrder(order, null, model.getOlapMember(node),
						model.getOlapType(node), null, null);

			} else if (selectedColumnAdapter != null) {
				OlapTableModel model = selectedColumnAdapter.getOlapModel();
				Object node = selectedPath.getLastPathComponent();
				setSortOrder(order, null, model.getOlapMember(node),
						model.getOlapType(node), null, null);
			} else if (mousePoint != null) {

				int row = pivotTable.rowAtPoint(mousePoint);
				if (row < 0)
					return;

				OlapMeasure measure = null;
				OlapMember member = null;
				int olapType = -1;
				DefaultOlapTuple tuple = null;
				TupleSelection tupSelect = null;

				OlapRowAdapter pivotRowAdapter = (OlapRowAdapter) pivotTable
						.getPivotTableModel().getDataModel()
						.getPivotRowAdapter();

				if (pivotRowAdapter != null) {
					TreePath[] paths = PivotUtils.getPathsForRow(row,
							pivotRowAdapter);
					List tupleSelList = new ArrayList();
					// valueIndex is the first level whose olap type is not NORMAL_TYPE, or the last level
					// when none is. That level's member and type drive the sort.
					int valueIndex = -1;
					DefaultOlapTuple rowTuple = new DefaultOlapTuple();
					for (int i = 0; i < paths.length; i++) {
						OlapMember pathMember = pivotRowAdapter.getOlapModel()
								.getOlapMember(paths[i].getLastPathComponent());
						// A measure met on the column axis overwrites one from the row axis,
						// because the column loop runs second.
						if (pathMember instanceof OlapMeasure)
							measure = (OlapMeasure) pathMember;

						if (pivotRowAdapter.getOlapModel().getOlapType(
								paths[i].getLastPathComponent()) != PivotConstants.NORMAL_TYPE
								&& valueIndex == -1)
							valueIndex = i;

						rowTuple.addMember(pathMember);
						if (i < paths.length - 1)
							pivotRowAdapter = pivotRowAdapter
									.getOlapAdapter(paths[i]);
					}
					tuple = rowTuple;
					// When every level is NORMAL_TYPE the innermost level is used; with three
					// levels typed normal, subtotal, normal, valueIndex is 1.
					if (valueIndex == -1)
						valueIndex = paths.length - 1;

					member = pivotRowAdapter.getOlapModel().getOlapMember(
							paths[valueIndex].getLastPathComponent());
					olapType = pivotRowAdapter.getOlapModel().getOlapType(
							paths[valueIndex].getLastPathComponent());

					if (tupleSelList.size() == 0)
						tupSelect = null;
					else if (tupleSelList.size() == 1)
						tupSelect = (TupleSelection) tupleSelList.get(0);
					else
						tupSelect = new UnionTupleSelection(tupleSelList);
				}

				int column = pivotTable.columnAtPoint(mousePoint);
				// A dummy column carries no data, so no sort is set.
				if (column < 0 || pivotTable.isDummyColumn(column))
					return;

				OlapMember columnMember = null;
				int columnType = -1;
				DefaultOlapTuple columnTuple = null;
				TupleSelection columnSelect = null;

				OlapColumnAdapter pivotColumnAdapter = (OlapColumnAdapter) pivotTable
						.getPivotTableModel().getDataModel()
						.getPivotColumnAdapter();

				if (pivotColumnAdapter != null) {
					TreePath[] paths = PivotUtils.getPathsForColumn(column
							- countLeadingColumns(pivotTable.getTableHeader()),
							pivotColumnAdapter);
					List tupleSelList = new ArrayList();
					int valueIndex = -1;
					DefaultOlapTuple colTuple = new DefaultOlapTuple();
					for (int i = 0; i < paths.length; i++) {
						OlapMember pathMember = pivotColumnAdapter.getOlapModel()
								.getOlapMember(paths[i].getLastPathComponent());
						if (pathMember instanceof OlapMeasure)
							measure = (OlapMeasure) pathMember;

						if (pivotColumnAdapter.getOlapModel().getOlapType(
								paths[i].getLastPathComponent()) != PivotConstants.NORMAL_TYPE
								&& valueIndex == -1)
							valueIndex = i;

						colTuple.addMember(pathMember);
						if (i < paths.length - 1)
							pivotColumnAdapter = pivotColumnAdapter
									.getOlapAdapter(paths[i]);
					}
					columnTuple = colTuple;
					if (valueIndex == -1)
						valueIndex = paths.length - 1;

					columnMember = pivotColumnAdapter.getOlapModel()
							.getOlapMember(paths[valueIndex].getLastPathComponent());
					columnType = pivotColumnAdapter.getOlapModel().getOlapType(
							paths[valueIndex].getLastPathComponent());

					if (tupleSelList.size() == 0)
						columnSelect = null;
					else if (tupleSelList.size() == 1)
						columnSelect = (TupleSelection) tupleSelList.get(0);
					else
						columnSelect = new UnionTupleSelection(tupleSelList);
				}

				// With no measure on either axis the provider's default measure is used.
				if (measure == null)
					measure = provider.getDefaultMeasure();

				// the row member wins; the tuple of the other axis is used
				OlapMember sortMember = member == null ? columnMember : member;
				int sortType = member == null ? columnType : olapType;
				DefaultOlapTuple sortTuple = member == null ? tuple : columnTuple;
				TupleSelection sortSelect = member == null ? tupSelect
						: columnSelect;

				// No member on either axis, for example when neither axis has an adapter, so
				// nothing can be sorted.
				if (sortMember == null)
					return;

				setSortOrder(order, measure, sortMember, sortType, sortTuple,
						sortSelect);
			}
		} else if (action.equals("visuals")) {

			item = (JCheckBoxMenuItem) sourceModel;
			// These toggles pass the check box's new state straight to the provider;
			// getMenuItemState reads the same provider properties back to set the check marks.
			provider.setUseVisualTotals(item.isSelected());

		} else if (action.equals("showEmpty")) {

			item = (JCheckBoxMenuItem) sourceModel;
			provider.setShowEmptyCells(item.isSelected());

		} else if (action.equals("showRowEmpty")) {

			item = (JCheckBoxMenuItem) sourceModel;
			provider.setShowEmptyRowCells(item.isSelected());

		} else if (action.equals("showColumnEmpty")) {

			item = (JCheckBoxMenuItem) sourceModel;
			provider.setShowEmptyColumnCells(item.isSelected());

		} else if (action.equals("subtotal")) {
			// Subtotals are switched per level: the level of the pressed member, not the single
			// member.
			if (selectedRowAdapter != null) {
				item = (JCheckBoxMenuItem) sourceModel;
				OlapMember member = selectedRowAdapter.getOlapModel()
						.getOlapMember(selectedPath.getLastPathComponent());
				provider.setShowSubTotal(member.getLevel(), item
						.isSelected());

			} else if (selectedColumnAdapter != null) {
				item = (JCheckBoxMenuItem) sourceModel;
				OlapMember member = selectedColumnAdapter.getOlapModel()
						.getOlapMember(selectedPath.getLastPathComponent());
				provider.setShowSubTotal(member.getLevel(), item
						.isSelected());
			}

		} else if (action.equals("movetocol")) {
			// Move commands edit the provider's compiled definition and apply it again; an
			// exception is printed to the standard error stream and not shown to the user.
			if (selectedRowAdapter != null) {
				OlapDefinition definition = provider
						.getCompiledOlapDefinition();
				definition.setColumnHierarchy(selectedRowAdapter.getOlapModel()
						.getOlapHierarchy());
				try {
					provider.setOlapDefinition(definition);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} else if (action.equals("movetorow")) {
			if (selectedColumnAdapter != null) {
				OlapDefinition definition = provider
						.getCompiledOlapDefinition();
				definition.setRowHierarchy(selectedColumnAdapter
						.getOlapModel().getOlapHierarchy());
				try {
					provider.setOlapDefinition(definition);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} else if (action.equals("movetopage")) {
			// When both were set the column adapter would win, but updateSelection sets at most
			// one of them.
			if (selectedColumnAdapter != null) {
				OlapDefinition definition = provider
						.getCompiledOlapDefinition();
				definition.setFilterHierarchy(selectedColumnAdapter
						.getOlapModel().getOlapHierarchy());
				try {
					provider.setOlapDefinition(definition);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (selectedRowAdapter != null) {
				OlapDefinition definition = provider
						.getCompiledOlapDefinition();
				definition.setFilterHierarchy(selectedRowAdapter.getOlapModel()
						.getOlapHierarchy());
				try {
					provider.setOlapDefinition(definition);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} else if (action.equals("swap")) {
			provider.swapAxes();
		} else if (action.equals("showrow")) {
			item = (JCheckBoxMenuItem) sourceModel;
			provider.setShowRowGrandTotal(item.isSelected());
		} else if (action.equals("showcolumn")) {
			item = (JCheckBoxMenuItem) sourceModel;
			provider.setShowColumnGrandTotal(item.isSelected());
		} else if (action.equals("hideItem")) {
			if (selectedRowAdapter != null) {
				// Nodes of pivot type SUBTOTAL_TYPE or GRAND_TOTAL_TYPE are never hidden. getMenuItemState also hides the
				// item unless the olap type is NORMAL_TYPE.
				int olapType = selectedRowAdapter.getPivotType(selectedPath);
				if (olapType == PivotConstants.GRAND_TOTAL_TYPE || olapType == PivotConstants.SUBTOTAL_TYPE)
					return;
				// Hiding rebuilds the filter view rooted at the parent with the pressed node
				// unchecked, then applies it, so hiding is the same as unchecking that node in the
				// filter dialog.
				rebuildRowFilterNodes(selectedParentPath
						.getLastPathComponent(), selectedPath
						.getLastPathComponent());
				applyFilter();
			} else if (selectedColumnAdapter != null) {
				int olapType = selectedColumnAdapter
						.getPivotType(selectedPath);
				if (olapType == PivotConstants.GRAND_TOTAL_TYPE || olapType == PivotConstants.SUBTOTAL_TYPE)
					return;
				// rebuildRowFilter reads getColumnState for selectedColumnAdapter, so it is the
				// column counterpart of rebuildRowFilterNodes.
				rebuildRowFilter(selectedParentPath.getLastPathComponent(),
						selectedPath.getLastPathComponent());
				applyFilter();
			}

		} else if (action.equals("summaries")) {
			// summaries have no action
		} else if (action.startsWith("top") || action.startsWith("bot")) {
			// The count follows the three-letter prefix: "top5" gives 5 and "bot10" gives 10. The
			// submenu itself carries "top" or "bot" with no digits and does nothing here.
			String num = action.substring(3);
			if (num.length() == 0)
				return;
			int count = NumberUtils.parseStringToInt(num);

			if (count == -1)
				return;
			item = (JCheckBoxMenuItem) sourceModel;
			boolean active = item.isSelected();
			boolean top = action.startsWith("top");
			if (selectedRowAdapter != null) {
				OlapTableModel model = selectedRowAdapter.getOlapModel();
				// Header presses pass the member as the row or column argument by axis and no
				// measure; setTopBottomFilter chooses the row member when both are present.
				setTopBottomFilter(active, top, count, null, model
						.getOlapMember(selectedPath.getLastPathComponent()),
						model.getOlapType(selectedPath.getLastPathComponent()),
						null, -1);
			} else if (selectedColumnAdapter != null) {
				OlapTableModel model = selectedColumnAdapter.getOlapModel();

				setTopBottomFilter(active, top, count, null, null, -1,
						model.getOlapMember(selectedPath
								.getLastPathComponent()), model
								.getOlapType(selectedPath.getLastPathComponent()));
			} else {

				// Body-cell case: the loop stops one past the first non-NORMAL_TYPE level, so n is
				// that level or the last one. With levels normal, subtotal, normal the break
				// leaves i at 2 and n at 1; with all normal, i ends at 3 and n at 2. The path
				// array must not be empty, or n would be -1.
				OlapMember member = null;
				int olapType = -1;
				int row = pivotTable.rowAtPoint(mousePoint);
				if (row < 0)
					return;

				OlapRowAdapter pivotRowAdapter = (OlapRowAdapter) pivotTable
						.getPivotTableModel().getDataModel()
						.getPivotRowAdapter();

				if (pivotRowAdapter != null) {
					TreePath[] paths = PivotUtils.getPathsForRow(row,
							pivotRowAdapter);
					OlapRowAdapter[] rowAdapters = new OlapRowAdapter[paths.length];
					int i;
					for (i = 0; i < paths.length; i++) {
						rowAdapters[i] = pivotRowAdapter;
						pivotRowAdapter.getOlapModel().getOlapMember(
								paths[i].getLastPathComponent());
						if (pivotRowAdapter.getOlapModel().getOlapType(
								paths[i].getLastPathComponent()) != PivotConstants.NORMAL_TYPE) {
							i++;
							break;
						}
						if (i < paths.length - 1)
							pivotRowAdapter = pivotRowAdapter
									.getOlapAdapter(paths[i]);
					}

					int n = i - 1;
					member = pivotRowAdapter.getOlapModel().getOlapMember(
							paths[n].getLastPathComponent());
					olapType = pivotRowAdapter.getOlapModel().getOlapType(
							paths[n].getLastPathComponent());
				}

				OlapMember columnMember = null;
				int columnType = -1;
				int column = pivotTable.columnAtPoint(mousePoint);
				if (column < 0 || pivotTable.isDummyColumn(column))
					return;

				OlapColumnAdapter pivotColumnAdapter = (OlapColumnAdapter) pivotTable
						.getPivotTableModel().getDataModel()
						.getPivotColumnAdapter();

				if (pivotColumnAdapter != null) {
					TreePath[] paths = PivotUtils.getPathsForColumn(column
							- countLeadingColumns(pivotTable.getTableHeader()),
							pivotColumnAdapter);
					OlapColumnAdapter[] colAdapters = new OlapColumnAdapter[paths.length];
					int i;
					for (i = 0; i < paths.length; i++) {
						colAdapters[i] = pivotColumnAdapter;
						pivotColumnAdapter.getOlapModel().getOlapMember(
								paths[i].getLastPathComponent());
						if (pivotColumnAdapter.getOlapModel().getOlapType(
								paths[i].getLastPathComponent()) != PivotConstants.NORMAL_TYPE) {
							i++;
							break;
						}
						if (i < paths.length - 1)
							pivotColumnAdapter = pivotColumnAdapter
									.getOlapAdapter(paths[i]);
					}

					int n = i - 1;
					columnMember = pivotColumnAdapter.getOlapModel()
							.getOlapMember(paths[n].getLastPathComponent());
					columnType = pivotColumnAdapter.getOlapModel().getOlapType(
							paths[n].getLastPathComponent());
				}

				// Body cells rank by the provider's default measure, unlike header presses, which
				// pass none.
				setTopBottomFilter(active, top, count, provider
						.getDefaultMeasure(), member, olapType, columnMember,
						columnType);
			}
		}
	}

	private void hideDialog() {
		// Only hides the dialog; checks already made stay in the dialog tree but are not copied to
		// stored state until applyFilter.
		dialog.getDialog(pivotTable).setVisible(false);
	}

	/**
	 * The x argument is the possibly scroll-converted X from updateClickState; the Y comes
	 * straight from the event. A JMenu is itself a JMenuItem, so the top and bot submenus are
	 * asked for state with a command lacking digits, get the default all-true result, and are then
	 * shown or hidden by their children.
	 */
	private void showPopup(MouseEvent e, int x) {
		MenuElement[] items = getPopupMenu().getSubElements();

		int visibleCount = 0;

		for (int i = 0; i < items.length; i++) {
			Component item = items[i].getComponent();
			if (item instanceof JMenuItem) {
				JMenuItem jitem = (JMenuItem) item;
				boolean[] state = getMenuItemState(jitem.getActionCommand());
				jitem.setVisible(state[0]);

				if (state[0]) {
					visibleCount++;
				}
				jitem.setEnabled(state[1]);
				if (item instanceof JCheckBoxMenuItem) {
					((JCheckBoxMenuItem) item).setSelected(state[2]);
				}

				if (item instanceof JMenu) {
					JMenu subMenu = (JMenu) item;
					MenuElement[] subItems = subMenu.getPopupMenu()
							.getSubElements();
					boolean hidden = true;
					for (int j = 0; j < subItems.length; j++) {
						Component subItem = subItems[j].getComponent();
						if (subItem instanceof JMenuItem) {
							JMenuItem subJItem = (JMenuItem) subItem;
							boolean[] subState = getMenuItemState(subJItem
									.getActionCommand());
							if (subState[0])
								hidden = false;
							subJItem.setVisible(subState[0]);
							subJItem.setEnabled(subState[1]);
							if (subItem instanceof JCheckBoxMenuItem) {
								((JCheckBoxMenuItem) subItem)
										.setSelected(subState[2]);
							}
						}
					}
					subMenu.setVisible(!hidden);
				}
			}
		}
		// A separator stays visible only when at least one visible item sits between it and the
		// previous separator; e.g. if filter, hide, subtotal and summaries are all hidden, the
		// first separator is hidden. The popup is not shown at all when no top-level item is
		// visible.
		if (visibleCount > 0) {
			int count = getPopupMenu().getComponentCount();
			int visibleCountAboveSeparator = 0;
			for (int i = 0; i < count; i++) {
				Component item = getPopupMenu().getComponent(i);
				if (item instanceof JSeparator) {
					item.setVisible(visibleCountAboveSeparator > 0);
					visibleCountAboveSeparator = 0;
				} else if (item.isVisible()) {
					visibleCountAboveSeparator++;
				}
			}
			getPopupMenu().show((Component) e.getSource(), x, e.getY());
		}
	}

	/**
	 * Compares members position by position by ID, so order matters: [A, B] and [B, A] differ, and
	 * tuples of different length never match.
	 */
	private boolean sameTuple(OlapTuple tuple, OlapTuple currentTuple) {
		int size = tuple.getMembers().size();
		if (size != currentTuple.getMembers().size())
			return false;
		for (int i = 0; i < size; i++) {
			OlapMember at = (OlapMember) tuple.getMembers().get(i);
			OlapMember cTuple = (OlapMember) currentTuple.getMembers().get(i);
			if (!at.getID().equals(cTuple.getID()))
				return false;
		}
		return true;
	}

	private JMenuItem createCheckItem(String name, String actionCommand) {
		// Each item forwards to handleAction through the shared listener; the action command
		// string is the only link between the item and its behaviour.
		JMenuItem item = new JCheckBoxMenuItem(name);
		item.setActionCommand(actionCommand);
		item.addActionListener(actionListener);
		return item;
	}

	/**
	 * The level is not read; every level gets a fresh PivotHeaderRenderer.
	 */
	private PivotHeaderRenderer newHandler(int level) {
		return new PivotHeaderRenderer();
	}

	private JMenuItem createMenuItem(String name, String actionCommand) {
		JMenuItem item = new JMenuItem(name);
		item.setActionCommand(actionCommand);
		item.addActionListener(actionListener);
		return item;
	}

	/**
	 * The command strings set here must match those tested in handleAction and getMenuItemState.
	 * Separators split the menu into groups that showPopup hides once a group has no visible
	 * items.
	 */
	private JPopupMenu createPopupMenu() {
		JPopupMenu popupMenu = new JPopupMenu();

		// filter
		popupMenu.add(createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_FILTER"), "filter"));
		popupMenu.add(createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_HIDE"), "hideItem"));

		// subtotal
		popupMenu.add(createCheckItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_SUBTOTAL"), "subtotal"));
		// The label is a literal rather than a resource string; getMenuItemState hides this item
		// in every case.
		popupMenu.add(createMenuItem("Summaries...", "summaries"));

		popupMenu.addSeparator();

		// empties
		popupMenu.add(createCheckItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_SHOW_ROW_EMPTY_CELLS"),
				"showRowEmpty"));
		popupMenu.add(createCheckItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_SHOW_COLUMN_EMPTY_CELLS"),
				"showColumnEmpty"));
		popupMenu.add(createCheckItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_SHOW_EMPTY_CELLS"), "showEmpty"));

		popupMenu.addSeparator();

		// sorting
		popupMenu.add(createCheckItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_SORT_ASC"), "sortasc"));
		popupMenu.add(createCheckItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_SORT_DESC"), "sortdesc"));

		popupMenu.addSeparator();

		// drillthrough
		JMenuItem item = createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_DRILL_THROUGH"), "drillthrough");
		popupMenu.add(item);

		popupMenu.addSeparator();

		// number filtering top/bottom
		popupMenu.add(createSubMenu(PivotResourceManager
				.getString("OLAP_ASSISTANT_SHOW_TOP"), "top", new String[] {
				"1", "2", "5", "10" }, new String[] { "top1", "top2", "top5",
				"top10" }));
		popupMenu.add(createSubMenu(PivotResourceManager
				.getString("OLAP_ASSISTANT_SHOW_BOTTOM"), "bot", new String[] {
				"1", "2", "5", "10" }, new String[] { "bot1", "bot2", "bot5",
				"bot10" }));

		popupMenu.addSeparator();

		// drill
		popupMenu.add(createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_EXPAND"), "expand"));
		popupMenu.add(createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_COLLAPSE"), "collapse"));
		popupMenu.add(createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_DRILL_UP"), "drillup"));
		popupMenu.add(createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_DRILL_DOWN"), "drilldown"));

		popupMenu.addSeparator();

		// move
		popupMenu.add(createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_MOVE_TO_COLUMN"), "movetocol"));
		popupMenu.add(createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_MOVE_TO_ROW"), "movetorow"));
		popupMenu.add(createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_MOVE_TO_FILTER"), "movetopage"));

		popupMenu.addSeparator();

		// general
		popupMenu.add(createCheckItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_ALL_ITEMS"), "visuals"));
		popupMenu.add(createMenuItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_SWAP_AXES"), "swap"));

		popupMenu.addSeparator();

		// totals
		popupMenu.add(createCheckItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_SHOW_ROW_TOTALS"), "showrow"));
		popupMenu.add(createCheckItem(PivotResourceManager
				.getString("OLAP_ASSISTANT_SHOW_COLUMN_TOTALS"), "showcolumn"));

		return popupMenu;
	}

	private JMenuItem createSubMenu(String name, String actionCommand,
			String[] items, String[] actionCommands) {
		JMenu menu = new JMenu(name);
		// The submenu's own command is the bare prefix, which getMenuItemState treats as having no
		// count.
		menu.setActionCommand(actionCommand);

		for (int i = 0; i < items.length; i++) {
			menu.add(createCheckItem(items[i], actionCommands[i]));
		}
		return menu;
	}

	/**
	 * Deferred with invokeLater so the header reset runs after the current event and the
	 * provider's change handling have finished.
	 */
	private void updateLater() {
		if (pivotTable == null)
			return;
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				resetHeader();
			}
		});
	}

	private void resetHeader() {
		// Passing a null event skips the event-type filter in updateHeaderSelection, so the hover
		// cell is always cleared.
		updateHeaderSelection(null, (PivotTableHeader) pivotTable
				.getTableHeader(), -1, -1);
	}

	/**
	 * Returns the first list member whose hierarchy ID equals that of srcMember, comparing IDs
	 * rather than object identity; null when none matches.
	 */
	private OlapMember findSameHierarchyMember(List list, OlapMember srcMember) {
		for (int i = 0; i < list.size(); i++) {
			OlapMember member = (OlapMember) list.get(i);
			if (member.getLevel().getHierarchy().getID().equals(
					srcMember.getLevel().getHierarchy().getID()))
				return member;
		}
		return null;
	}

	/**
	 * Entry point for header handlers: records the click as a header event and opens the filter
	 * dialog. The click must hit a selectable node, since selectedParentPath is used without a
	 * null check.
	 */
	void handleClick(MouseEvent e) {
		updateClickState(e, true);
		Object rootNode = selectedParentPath.getLastPathComponent();
		showFilterMenu(rootNode);
	}

	private JPopupMenu getPopupMenu() {
		if (popupMenu == null)
			popupMenu = createPopupMenu();
		return popupMenu;
	}

	private PivotHeaderRenderer handlerAt(int level) {
		// Grows the cache on demand, creating handlers for any missing levels up to this one.
		return handlerCache.getHandler(level);
	}

	/**
	 * Maps a point to a header node. Leading columns below rowDepth, or the separator column,
	 * select a row hierarchy node; for header events, column groups beyond the leading columns
	 * select a column hierarchy node. rowDepth is the row adapter's depth plus one, so a depth of
	 * 1 makes columns 0 and 1 row-header columns.
	 */
	private void updateSelection(Point point, boolean headerEvent) {
		if (this.provider == null)
			return;

		PivotTableHeader header = (PivotTableHeader) pivotTable
				.getTableHeader();
		int columnCount = countLeadingColumns(header);
		OlapRowAdapter rowAdapter = (OlapRowAdapter) pivotTable
				.getPivotTableModel().getDataModel().getPivotRowAdapter();
		OlapColumnAdapter columnAdapter = (OlapColumnAdapter) pivotTable
				.getPivotTableModel().getDataModel().getPivotColumnAdapter();
		int rowDepth = (rowAdapter == null) ? 0 : rowAdapter.getAdapterDepth() + 1;
		int columnDepth = (columnAdapter == null) ? 0 : columnAdapter.getAdapterDepth() + 1;
		int column = header.columnAtPoint(point);

		if (column < columnCount) {
			if (rowDepth > column || column == separatorColumn) {
				// A header event has no body row, so row 0 stands for the first row header cell.
				int row = headerEvent ? 0 : pivotTable.rowAtPoint(point);

				CellSpan span = pivotTable.getSpanDrawer().getSpanModel()
						.getCellSpanAt(row, column);
				// Merged row header cells report their anchor column so the node of the whole span
				// is selected.
				if (span != null) {
					column = span.getSpannedColumn();
				}

				selectedRowAdapter = (OlapRowAdapter) PivotUtils
						.getRowAdapterAt(row, column, pivotTable
								.getPivotTableModel().getDataModel()
								.getPivotRowAdapter());

				selectedPath = PivotUtils.getPathForRow(row, column, pivotTable
						.getPivotTableModel().getRowAdapter());
				selectedParentPath = selectedPath.getParentPath();
			}
		} else if (headerEvent) {
			TableColumn group = header.groupColumnAtPoint(point);
			int level = header.getAdapterLevel(group);

			// Levels at or beyond columnDepth, or -1 for no group, select nothing.
			if (level != -1 && level < columnDepth) {
				// Column paths are indexed from the first data column, so the leading columns are
				// removed first.
				column -= columnCount;
				int groupLevel = header.groupLevelAtPoint(point);
				selectedColumnAdapter = (OlapColumnAdapter) PivotUtils
						.getColumnAdapterAt(column, groupLevel, pivotTable
								.getPivotTableModel().getDataModel()
								.getPivotColumnAdapter());

				selectedPath = PivotUtils.getPathForColumn(column, groupLevel,
						pivotTable.getPivotTableModel().getDataModel()
								.getPivotColumnAdapter());

				selectedParentPath = selectedPath.getParentPath();
			}
		}
	}

	/**
	 * First call per hierarchy builds a check-box tree over the unwrapped OLAP model with the root
	 * checked, which means everything is selected. For a measure hierarchy with a stored filter,
	 * top-level measures the filter rejects are unchecked. Later calls reuse the stored state and
	 * only resync those measure checks from the provider's filter, leaving other checks as last
	 * applied.
	 */
	private TreeState getColumnState(OlapColumnAdapter columnAdapter) {

		Object stateKey = getColumnStateKey(columnAdapter);
		TreeState filterState = (TreeState) stateMap.get(stateKey);
		if (filterState == null) {
			CheckBoxTree filterTree = new CheckBoxTree();
			// Partial selection lets a parent show a mixed state when only some children are
			// checked.
			filterTree.setPartialSelection(true);
			TreeTableModel filterModel = toTreeModel(columnAdapter
					.getTreeTableColumnModel());
			NodeTreeTableModelMap modelMap = new NodeTreeTableModelMap(
					filterModel, filterModel.getRoot());
			// setShowChildren(true) on the map; the map starts rooted at the model root, and the
			// rebuild methods later move it to the filtered node.
			modelMap.setShowChildren(true);
			TreeTableModelAdapter filterPanelAdapter = new TreeTableModelAdapter(
					modelMap, filterTree);

			TreePath rootPath = new TreePath(filterModel.getRoot());

			CheckBoxTreeSelectionModel selectionModel = filterTree
					.getCheckBoxSelectionModel();
			selectionModel.addSelectionPath(rootPath);

			filterState = new TreeState();
			filterState.adapter = filterPanelAdapter;
			filterState.selectionModel = selectionModel;
			filterState.rootNode = filterModel.getRoot();

			OlapFilter filter = this.provider.getFilter(columnAdapter
					.getOlapModel().getOlapHierarchy());
			if (filter != null && filterModel instanceof OlapTableModel) {
				OlapTableModel model = (OlapTableModel) filterModel;
				if (model.getOlapHierarchy().getDimension()
						.isMeasureDimension()
						&& filter.hasFilterDescendants(model, model.getRoot())) {
					TreePath modelRootPath = new TreePath(model.getRoot());
					for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
						Object child = model.getChild(model.getRoot(), i);
						if (!filter.accept(model, model.getRoot(), child))
							selectionModel.removeSelectionPath(modelRootPath
									.pathByAddingChild(child));
					}
				}
			}

			// The key is recomputed from the same adapter and equals stateKey.
			stateMap.put(getColumnStateKey(columnAdapter), filterState);
		} else {
			TreeTableModel filterModel = toTreeModel(columnAdapter
					.getTreeTableColumnModel());
			OlapFilter filter = this.provider.getFilter(columnAdapter
					.getOlapModel().getOlapHierarchy());

			CheckBoxTreeSelectionModel selectionModel = filterState.selectionModel;

			if (filter != null && filterModel instanceof OlapTableModel) {
				OlapTableModel model = (OlapTableModel) filterModel;
				if (model.getOlapHierarchy().getDimension()
						.isMeasureDimension()
						&& filter.hasFilterDescendants(model, model.getRoot())) {
					TreePath rootPath = new TreePath(model.getRoot());
					for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
						Object child = model.getChild(model.getRoot(), i);
						boolean accept = filter.accept(model, model.getRoot(),
								child);
						TreePath tempPath = rootPath.pathByAddingChild(child);
						if (accept)
							selectionModel.addSelectionPath(tempPath);
						else
							selectionModel.removeSelectionPath(tempPath);
					}
				}
			}
		}

		return filterState;
	}

	/**
	 * Row counterpart of getColumnState: it unwraps getTreeTableModel instead of the column model,
	 * with the same first-call build and later measure resync.
	 */
	private TreeState getRowState(OlapRowAdapter rowAdapter) {

		Object stateKey = getRowStateKey(rowAdapter);
		TreeState filterState = (TreeState) stateMap.get(stateKey);
		if (filterState == null) {
			CheckBoxTree filterTree = new CheckBoxTree();
			filterTree.setPartialSelection(true);
			TreeTableModel filterModel = unwrapModel(rowAdapter
					.getTreeTableModel());
			NodeTreeTableModelMap modelMap = new NodeTreeTableModelMap(
					filterModel, filterModel.getRoot());
			modelMap.setShowChildren(true);
			TreeTableModelAdapter filterPanelAdapter = new TreeTableModelAdapter(
					modelMap, filterTree);

			TreePath rootPath = new TreePath(filterModel.getRoot());

			CheckBoxTreeSelectionModel selectionModel = filterTree
					.getCheckBoxSelectionModel();
			selectionModel.addSelectionPath(rootPath);

			filterState = new TreeState();
			filterState.adapter = filterPanelAdapter;
			filterState.selectionModel = selectionModel;
			filterState.rootNode = filterModel.getRoot();

			OlapFilter filter = this.provider.getFilter(rowAdapter
					.getOlapModel().getOlapHierarchy());
			if (filter != null && filterModel instanceof OlapTableModel) {
				OlapTableModel model = (OlapTableModel) filterModel;
				if (model.getOlapHierarchy().getDimension()
						.isMeasureDimension()
						&& filter.hasFilterDescendants(model, model.getRoot())) {
					TreePath modelRootPath = new TreePath(model.getRoot());
					for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
						Object child = model.getChild(model.getRoot(), i);
						if (!filter.accept(model, model.getRoot(), child))
							selectionModel.removeSelectionPath(modelRootPath
									.pathByAddingChild(child));
					}
				}
			}

			stateMap.put(getRowStateKey(rowAdapter), filterState);
		} else {
			TreeTableModel filterModel = unwrapModel(rowAdapter
					.getTreeTableModel());
			OlapFilter filter = this.provider.getFilter(rowAdapter
					.getOlapModel().getOlapHierarchy());

			CheckBoxTreeSelectionModel selectionModel = filterState.selectionModel;

			if (filter != null && filterModel instanceof OlapTableModel) {
				OlapTableModel model = (OlapTableModel) filterModel;
				if (model.getOlapHierarchy().getDimension()
						.isMeasureDimension()
						&& filter.hasFilterDescendants(model, model.getRoot())) {
					TreePath rootPath = new TreePath(model.getRoot());
					for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
						Object child = model.getChild(model.getRoot(), i);
						boolean accept = filter.accept(model, model.getRoot(),
								child);
						TreePath tempPath = rootPath.pathByAddingChild(child);
						if (accept)
							selectionModel.addSelectionPath(tempPath);
						else
							selectionModel.removeSelectionPath(tempPath);
					}
				}
			}
		}

		return filterState;
	}

	private Object getColumnStateKey(OlapColumnAdapter columnAdapter) {
		// Keyed by hierarchy ID, so two adapters on the same hierarchy share one filter state.
		return columnAdapter.getOlapModel().getOlapHierarchy().getID();
	}

	private Object getRowStateKey(OlapRowAdapter rowAdapter) {
		return rowAdapter.getOlapModel().getOlapHierarchy().getID();
	}

	private TreeTableModel toTreeModel(TreeTableColumnModel model) {
		return unwrapModel((TreeTableModel) model);
	}

	/**
	 * Peels TreeTableModelMap and TreeTableModelMask layers until a DefaultOlapTableModel or a
	 * non-wrapper is reached; e.g. Mask(Map(DefaultOlapTableModel)) yields the
	 * DefaultOlapTableModel.
	 */
	private TreeTableModel unwrapModel(TreeTableModel model) {
		if (model instanceof TreeTableModelMap) {
			TreeTableModelMap map = (TreeTableModelMap) model;
			if (map.getTreeTableModel() instanceof DefaultOlapTableModel)
				return map.getTreeTableModel();
			else
				return unwrapModel(map.getTreeTableModel());
		} else if (model instanceof TreeTableModelMask) {
			TreeTableModelMask mask = (TreeTableModelMask) model;
			if (mask.getTreeTableModel() instanceof DefaultOlapTableModel)
				return mask.getTreeTableModel();
			else
				return unwrapModel(mask.getTreeTableModel());
		} else {
			return model;
		}
	}

	public DefaultOlapProvider getOlapProvider() {
		return provider;
	}

	// counts the leading (row header) columns and remembers the separator
	// column
	private int countLeadingColumns(JTableHeader header) {
		// Resetting to -1 first means a header without a separator leaves separatorColumn at -1,
		// so updateSelection's separator test matches no real column.
		separatorColumn = -1;
		int i;
		for (i = 0; i < header.getColumnModel().getColumnCount(); i++) {
			TableColumn col = header.getColumnModel().getColumn(i);
			if (col.getModelIndex() != 10000)
				break;
			// Identifiers are compared by reference, so they match only the same String instance,
			// such as this interned literal. Example: model indices 10000, 10000 (separator),
			// 10000, 3 give a return of 3 and a separatorColumn of 1.
			if (col.getIdentifier() == "COLUMN_NAMES_SEP")
				separatorColumn = i;
		}
		return i;
	}

	// counts the leading columns up to and including the separator column
	private int countColumnsToSeparator(JTableHeader header) {
		int i;
		for (i = 0; i < header.getColumnModel().getColumnCount(); i++) {
			TableColumn col = header.getColumnModel().getColumn(i);
			Object identifier = col.getIdentifier();
			if (col.getModelIndex() != 10000)
				break;
			// Example: leading columns 10000, 10000 (separator), 10000 return 2, counting the
			// separator but not the column after it.
			if (identifier == "COLUMN_NAMES_SEP") {
				i++;
				break;
			}
		}
		return i;
	}

	TreeTableColumnModelAdapter getHeaderAdapter() {
		return headerAdapter;
	}

	int getHeaderColumn() {
		return headerColumn;
	}

	int getHeaderLevel() {
		return headerLevel;
	}

	TreePath getHeaderPath() {
		return headerPath;
	}

	/**
	 * Finds the sort stored for the member's level, or the next level for GRAND_TOTAL_TYPE, and
	 * reports true only when mode, measure ID and tuple all match it. A null measure or tuple
	 * matches only a stored null: header presses pass a null measure, so a stored ascending sort
	 * by Sales does not check their ascending item.
	 */
	private boolean isSortActive(int mode, OlapMeasure measure,
			OlapMember member, int olapType, OlapTuple tuple,
			TupleSelection tupleSelection) {

		boolean result;
		int index = member.getLevel().getHierarchy().getLevels().indexOf(
				member.getLevel());
		if (olapType == PivotConstants.GRAND_TOTAL_TYPE)
			index++;
		OlapLevel parentLevel = (OlapLevel) member.getLevel().getHierarchy()
				.getLevels().get(index);
		OlapSort sort = provider.getSort(parentLevel);
		if (sort == null)
			result = false;
		else {
			int currentMode = sort.getMode();
			OlapMeasure currentMeasure = sort.getMeasure();
			OlapTuple currentTuple = sort.getTuple();

			if (measure == null)
				result = currentMeasure == null;
			else {
				if (currentMeasure == null)
					result = false;
				else {
					result = currentMeasure.getID().equals(measure.getID());
				}
			}

			if (result) {
				if (tuple == null)
					result = currentTuple == null;
				else {
					if (currentTuple == null)
						result = false;
					else {
						result = sameTuple(tuple, currentTuple);
					}
				}
			}

			// A different mode clears any earlier match; the same mode keeps it.
			if (mode == currentMode) {
				result &= true;
			} else {
				result &= false;
			}
		}
		return result;
	}

	// returns {visible, enabled, selected} for the menu item with the command
	private boolean[] getMenuItemState(String command) {
		// Defaults are visible, enabled and checked; each branch changes only the flags its
		// command needs.
		boolean[] state = new boolean[] { true, true, true };
		if (command.equals("filter")) {
			state[0] = selectedRowAdapter != null
					|| selectedColumnAdapter != null;
		} else if (command.equals("drillthrough")) {
			// Drill-through is hidden unless the press was on a non-dummy body cell at or after
			// the first data column.
			state[0] = false;
			if (selectedRowAdapter == null && selectedColumnAdapter == null
					&& eventSource != pivotTable.getTableHeader()) {
				int row = pivotTable.rowAtPoint(mousePoint);
				int column = pivotTable.columnAtPoint(mousePoint);
				int offset = column
						- countLeadingColumns(pivotTable.getTableHeader());

				if (row >= 0 && offset >= 0
						&& !pivotTable.isDummyColumn(column)) {
					state[0] = true;
				} else {
					state[2] = false;
					state[0] = false;
				}
			}
		} else if (command.equals("expand")) {
			// Row-node expand is hidden for presses coming from the table header; it is enabled
			// only when the node has children and is not yet expanded.
			if (selectedRowAdapter != null) {
				if (eventSource == pivotTable.getTableHeader())
					state[0] = false;
				else
					state[1] = selectedRowAdapter.getTreeTableModel()
							.getChildCount(selectedPath.getLastPathComponent()) > 0
							&& !selectedRowAdapter.getTree().isExpanded(
									selectedPath);
			} else if (selectedColumnAdapter != null) {
				state[1] = selectedColumnAdapter.getTreeTableColumnModel()
						.getChildCount(selectedPath.getLastPathComponent()) > 0
						&& !selectedColumnAdapter.getTree().isExpanded(
								selectedPath);
			} else
				state[0] = false;
		} else if (command.equals("collapse")) {
			if (selectedRowAdapter != null) {
				if (eventSource == pivotTable.getTableHeader())
					state[0] = false;
				else
					state[1] = !selectedRowAdapter.getTree().isCollapsed(
							selectedPath);
			} else if (selectedColumnAdapter != null) {
				state[1] = !selectedColumnAdapter.getTree().isCollapsed(
						selectedPath);
			} else
				state[0] = false;
		} else if (command.equals("drillup")) {
			// Drill-up is enabled only when the provider reports a drill for that model and path.
			if (selectedRowAdapter != null) {
				if (eventSource == pivotTable.getTableHeader())
					state[0] = false;
				else
					state[1] = provider.hasDrill(selectedRowAdapter
							.getOlapModel(), selectedPath);
			} else if (selectedColumnAdapter != null) {
				state[1] = provider.hasDrill(selectedColumnAdapter
						.getOlapModel(), selectedPath);
			} else
				state[0] = false;
		} else if (command.equals("drilldown")) {
			// Drill-down is enabled whenever the node has children in the displayed model.
			if (selectedRowAdapter != null) {
				if (eventSource == pivotTable.getTableHeader())
					state[0] = false;
				else
					state[1] = selectedRowAdapter.getTreeTableModel()
							.getChildCount(selectedPath.getLastPathComponent()) > 0;
			} else if (selectedColumnAdapter != null) {
				state[1] = selectedColumnAdapter.getTreeTableColumnModel()
						.getChildCount(selectedPath.getLastPathComponent()) > 0;
			} else
				state[0] = false;
		} else if (command.equals("sortasc") || command.equals("sortdesc")) {
			// Mode 1 is ascending and 2 descending, matching the order values handleAction passes
			// to setSortOrder.
			int mode = command.equals("sortasc") ? 1 : 2;
			if (selectedRowAdapter != null) {
				if (eventSource == pivotTable.getTableHeader())
					state[0] = false;
				else {
					OlapTableModel model = selectedRowAdapter.getOlapModel();
					state[2] = isSortActive(mode, null, model
							.getOlapMember(selectedPath.getLastPathComponent()),
							model.getOlapType(selectedPath
									.getLastPathComponent()), null, null);
				}
			} else if (selectedColumnAdapter != null) {
				OlapTableModel model = selectedColumnAdapter.getOlapModel();
				state[2] = isSortActive(mode, null, model
						.getOlapMember(selectedPath.getLastPathComponent()),
						model.getOlapType(selectedPath.getLastPathComponent()),
						null, null);
			} else if (eventSource == pivotTable.getTableHeader())
				state[0] = false;
			else {
				// Repeats handleAction's body-cell derivation so the check mark reflects the sort
				// a click would set; the tuple selection is always passed as null here.
				int row = pivotTable.rowAtPoint(mousePoint);
				int column = pivotTable.columnAtPoint(mousePoint);
				int offset = column
						- countLeadingColumns(pivotTable.getTableHeader());

				if (row >= 0 && offset >= 0
						&& !pivotTable.isDummyColumn(column)) {
					OlapRowAdapter rowAdapter = (OlapRowAdapter) pivotTable
							.getPivotTableModel().getDataModel()
							.getPivotRowAdapter();
					OlapColumnAdapter colAdapter = (OlapColumnAdapter) pivotTable
							.getPivotTableModel().getDataModel()
							.getPivotColumnAdapter();

					OlapMember member = null;
					int olapType = -1;
					DefaultOlapTuple tuple = null;
					OlapMeasure measure = null;

					if (rowAdapter != null) {
						TreePath[] paths = PivotUtils.getPathsForRow(row,
								rowAdapter);
						int valueIndex = -1;
						DefaultOlapTuple rowTuple = new DefaultOlapTuple();
						for (int i = 0; i < paths.length; i++) {
							OlapMember pathMember = rowAdapter.getOlapModel()
									.getOlapMember(paths[i].getLastPathComponent());
							if (pathMember instanceof OlapMeasure)
								measure = (OlapMeasure) pathMember;
							if (rowAdapter.getOlapModel().getOlapType(
									paths[i].getLastPathComponent()) != PivotConstants.NORMAL_TYPE
									&& valueIndex == -1)
								valueIndex = i;
							rowTuple.addMember(pathMember);
							if (i < paths.length - 1)
								rowAdapter = rowAdapter.getOlapAdapter(paths[i]);
						}
						tuple = rowTuple;
						if (valueIndex == -1)
							valueIndex = paths.length - 1;
						member = rowAdapter.getOlapModel().getOlapMember(
								paths[valueIndex].getLastPathComponent());
						olapType = rowAdapter.getOlapModel().getOlapType(
								paths[valueIndex].getLastPathComponent());
					}

					OlapMember columnMember = null;
					int columnType = -1;
					DefaultOlapTuple columnTuple = null;

					if (colAdapter != null) {
						TreePath[] paths = PivotUtils.getPathsForColumn(offset,
								colAdapter);
						int valueIndex = -1;
						DefaultOlapTuple colTuple = new DefaultOlapTuple();
						for (int i = 0; i < paths.length; i++) {
							// A column without a path at some level hides the sort items.
							if (paths[i] == null) {
								state[0] = false;
								return state;
							}
							OlapMember pathMember = colAdapter.getOlapModel()
									.getOlapMember(paths[i].getLastPathComponent());
							if (pathMember instanceof OlapMeasure)
								measure = (OlapMeasure) pathMember;
							if (colAdapter.getOlapModel().getOlapType(
									paths[i].getLastPathComponent()) != PivotConstants.NORMAL_TYPE
									&& valueIndex == -1)
								valueIndex = i;
							colTuple.addMember(pathMember);
							if (i < paths.length - 1)
								colAdapter = colAdapter.getOlapAdapter(paths[i]);
						}
						columnTuple = colTuple;
						if (valueIndex == -1)
							valueIndex = paths.length - 1;
						columnMember = colAdapter.getOlapModel().getOlapMember(
								paths[valueIndex].getLastPathComponent());
						columnType = colAdapter.getOlapModel().getOlapType(
								paths[valueIndex].getLastPathComponent());
					}

					if (measure == null)
						measure = provider.getDefaultMeasure();
					OlapMember sortMember = member == null ? columnMember
							: member;
					int sortType = member == null ? columnType : olapType;
					DefaultOlapTuple sortTuple = member == null ? tuple
							: columnTuple;

					if (sortMember == null) {
						state[2] = false;
					} else {
						state[2] = isSortActive(mode, measure, sortMember,
								sortType, sortTuple, null);
					}
				} else {
					state[2] = false;
					state[0] = false;
				}
			}
		} else if (command.equals("visuals")) {
			// These check marks mirror the provider's current settings.
			state[2] = provider.getUseVisualTotals();
		} else if (command.equals("showEmpty")) {
			state[2] = provider.getShowEmptyCells();
		} else if (command.equals("showRowEmpty")) {
			state[2] = provider.getShowEmptyRowCells();
		} else if (command.equals("showColumnEmpty")) {
			state[2] = provider.getShowEmptyColumnCells();
		} else if (command.equals("subtotal")) {
			// Subtotal needs a header node; its check shows whether that node's level currently
			// shows subtotals.
			state[0] = selectedRowAdapter != null
					|| selectedColumnAdapter != null;
			if (!state[0])
				return state;

			if (selectedRowAdapter != null) {
				OlapMember member = selectedRowAdapter.getOlapModel()
						.getOlapMember(selectedPath.getLastPathComponent());
				state[2] = provider.getShowSubTotal(member.getLevel());
			} else if (selectedColumnAdapter != null) {
				OlapMember member = selectedColumnAdapter.getOlapModel()
						.getOlapMember(selectedPath.getLastPathComponent());
				state[2] = provider.getShowSubTotal(member.getLevel());
			}
		} else if (command.equals("movetocol")) {
			// A row node can move to columns and a column node to rows; either can move to the
			// filter area.
			state[0] = selectedRowAdapter != null;
		} else if (command.equals("movetorow")) {
			state[0] = selectedColumnAdapter != null;
		} else if (command.equals("movetopage")) {
			state[0] = selectedRowAdapter != null
					|| selectedColumnAdapter != null;
		} else if (command.equals("swap")) {
			// always available
		} else if (command.equals("showrow")) {
			state[2] = provider.getShowRowGrandTotal();
		} else if (command.equals("showcolumn")) {
			state[2] = provider.getShowColumnGrandTotal();
		} else if (command.equals("hideItem")) {
			int olapType;
			if (selectedRowAdapter != null) {
				if (eventSource == pivotTable.getTableHeader())
					state[0] = false;
				olapType = selectedRowAdapter.getOlapModel().getOlapType(
						selectedPath.getLastPathComponent());
			} else if (selectedColumnAdapter != null) {
				olapType = selectedColumnAdapter.getOlapModel().getOlapType(
						selectedPath.getLastPathComponent());
			} else
				olapType = -1;
			// &= keeps the earlier hiding for header presses; only olap type NORMAL_TYPE nodes can be
			// hidden.
			state[0] &= olapType == PivotConstants.NORMAL_TYPE;
		} else if (command.equals("summaries")) {
			// Summaries is always hidden; handleAction also does nothing for it.
			state[0] = false;
		} else if (command.startsWith("top") || command.startsWith("bot")) {
			String num = command.substring(3);
			// The bare "top" or "bot" submenu command keeps the default all-true state.
			if (num.length() == 0)
				return state;
			int count = NumberUtils.parseStringToInt(num);
			boolean top = command.startsWith("top");
			if (selectedRowAdapter != null) {
				if (eventSource == pivotTable.getTableHeader()) {
					state[0] = false;
				} else {
					OlapTableModel model = selectedRowAdapter.getOlapModel();
					state[2] = isTopBottomActive(top, count, null, model
							.getOlapMember(selectedPath.getLastPathComponent()),
							model.getOlapType(selectedPath
									.getLastPathComponent()), null, -1);
				}
			} else if (selectedColumnAdapter != null) {
				OlapTableModel model = selectedColumnAdapter.getOlapModel();

				state[2] = isTopBottomActive(top, count, null, null, -1,
						model.getOlapMember(selectedPath
								.getLastPathComponent()), model
								.getOlapType(selectedPath.getLastPathComponent()));
			} else if (eventSource == pivotTable.getTableHeader()) {
				state[0] = false;
			} else {
				// Same body-cell level search as handleAction's top/bottom branch, with the
				// default measure, so the check matches what a click would store.
				int row = pivotTable.rowAtPoint(mousePoint);
				int column = pivotTable.columnAtPoint(mousePoint);
				int offset = column
						- countLeadingColumns(pivotTable.getTableHeader());

				if (row >= 0 && offset >= 0
						&& !pivotTable.isDummyColumn(column)) {
					OlapRowAdapter rowAdapter = (OlapRowAdapter) pivotTable
							.getPivotTableModel().getDataModel()
							.getPivotRowAdapter();
					OlapColumnAdapter colAdapter = (OlapColumnAdapter) pivotTable
							.getPivotTableModel().getDataModel()
							.getPivotColumnAdapter();

					OlapMember member = null;
					int olapType = -1;

					if (rowAdapter != null) {
						TreePath[] paths = PivotUtils.getPathsForRow(row,
								rowAdapter);
						OlapRowAdapter[] rowAdapters = new OlapRowAdapter[paths.length];
						int i;
						for (i = 0; i < paths.length; i++) {
							rowAdapters[i] = rowAdapter;
							rowAdapter.getOlapModel().getOlapMember(
									paths[i].getLastPathComponent());
							if (rowAdapter.getOlapModel().getOlapType(
									paths[i].getLastPathComponent()) != PivotConstants.NORMAL_TYPE) {
								i++;
								break;
							}
							if (i < paths.length - 1)
								rowAdapter = rowAdapter.getOlapAdapter(paths[i]);
						}

						int n = i - 1;
						member = rowAdapter.getOlapModel().getOlapMember(
								paths[n].getLastPathComponent());
						olapType = rowAdapter.getOlapModel().getOlapType(
								paths[n].getLastPathComponent());
					}

					OlapMember columnMember = null;
					int columnType = -1;

					if (colAdapter != null) {
						TreePath[] paths = PivotUtils.getPathsForColumn(offset,
								colAdapter);
						int i;
						for (i = 0; i < paths.length; i++) {
							if (paths[i] == null) {
								state[0] = false;
								return state;
							}
							colAdapter.getOlapModel().getOlapMember(
									paths[i].getLastPathComponent());
							if (colAdapter.getOlapModel().getOlapType(
									paths[i].getLastPathComponent()) != PivotConstants.NORMAL_TYPE) {
								i++;
								break;
							}
							if (i < paths.length - 1)
								colAdapter = colAdapter.getOlapAdapter(paths[i]);
						}

						int n = i - 1;
						columnMember = colAdapter.getOlapModel().getOlapMember(
								paths[n].getLastPathComponent());
						columnType = colAdapter.getOlapModel().getOlapType(
								paths[n].getLastPathComponent());
					}

					state[2] = isTopBottomActive(top, count, provider
							.getDefaultMeasure(), member, olapType,
							columnMember, columnType);
				} else {
					state[2] = false;
					state[0] = false;
				}
			}
		}
		return state;
	}

	public PivotTable getTable() {
		return pivotTable;
	}

	/**
	 * The row member wins; with neither member the result is false. A stored TOP with count 5 and
	 * measure Sales checks top5 for Sales but not bot5 or top2.
	 */
	private boolean isTopBottomActive(boolean top, int count,
			OlapMeasure measure, OlapMember realRowValue, int rowType,
			OlapMember realColumnValue, int colType) {

		OlapMember realValue = realRowValue;
		int type = rowType;
		if (realRowValue == null) {
			realValue = realColumnValue;
			type = colType;
		}
		if (realValue == null)
			return false;
		int index = realValue.getLevel().getHierarchy().getLevels().indexOf(
				realValue.getLevel());
		if (type == PivotConstants.GRAND_TOTAL_TYPE)
			index++;
		OlapLevel parentLevel = (OlapLevel) realValue.getLevel().getHierarchy()
				.getLevels().get(index);
		OlapTopBottom topBottom = provider.getTopBottom(parentLevel);
		boolean result;
		if (topBottom == null || topBottom.getMode() == OlapTopBottom.NO_TOP_BOTTOM)
			result = false;
		else {
			int currentCount = topBottom.getCount();
			OlapMeasure currentMeasure = topBottom.getMeasure();
			// mode TOP is top, -1 as count matches any count not offered in the
			// menu
			result = (top == (topBottom.getMode() == OlapTopBottom.TOP))
					&& (currentCount == count || (count == -1
							&& currentCount != 1 && currentCount != 2
							&& currentCount != 5 && currentCount != 10));
			if (result) {
				if (measure == null)
					result = currentMeasure == null;
				else {
					if (currentMeasure == null)
						result = false;
					else {
						result = currentMeasure.getID()
								.equals(measure.getID());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Walks a chain of renderer wrappers from the outermost. A PivotRendererWrapper is returned at
	 * once; otherwise the walk stops at the first wrapper whose priority exceeds priorityLimit and
	 * returns the deepest wrapper passed. The result is null when the first renderer is not a
	 * wrapper or is already above the limit.
	 */
	private TableCellRendererWrapper findInnerWrapper(TableCellRenderer renderer) {
		TableCellRendererWrapper wrapper = null;
		TableCellRendererWrapper current;
		for (TableCellRenderer next = renderer; next instanceof TableCellRendererWrapper; next = current
				.getRenderer()) {
			current = (TableCellRendererWrapper) next;
			if (current instanceof PivotRendererWrapper) {
				wrapper = current;
				break;
			}
			if (current.getPriority() > priorityLimit)
				break;
			wrapper = current;
		}
		return wrapper;
	}

	/**
	 * The target comes from headerColumn and headerLevel, the hover cell recorded by
	 * updateHeaderSelection, so this must run while the pointer is over that header cell.
	 */
	void drillColumn(TreeTableColumnModelAdapter columnAdapter,
			TreePath treePath, boolean drillDown) {

		int column = headerColumn
				- countLeadingColumns(pivotTable.getTableHeader());
		int level = headerLevel;

		PivotColumnAdapter rootColumnAdapter = pivotTable.getPivotTableModel()
				.getDataModel().getPivotColumnAdapter();

		OlapColumnAdapter olapAdapter = (OlapColumnAdapter) PivotUtils
				.getColumnAdapterAt(column, level, rootColumnAdapter);
		TreePath columnPath = PivotUtils.getPathForColumn(column, level,
				rootColumnAdapter);

		provider.drill(olapAdapter.getOlapModel(), columnPath, drillDown);
	}

	/**
	 * Resolves the row header cell under the event point; the column passed to PivotUtils is the
	 * table column, not a data column.
	 */
	void drillRow(MouseEvent e, PivotTable pivotTable, boolean drillDown) {

		Point point = e.getPoint();
		int row = pivotTable.rowAtPoint(point);
		int column = pivotTable.columnAtPoint(point);

		PivotRowAdapter rootRowAdapter = pivotTable.getPivotTableModel()
				.getDataModel().getPivotRowAdapter();
		OlapRowAdapter olapAdapter = (OlapRowAdapter) PivotUtils
				.getRowAdapterAt(row, column, rootRowAdapter);
		TreePath rowPath = PivotUtils.getPathForRow(row, column, rootRowAdapter);

		provider.drill(olapAdapter.getOlapModel(), rowPath, drillDown);
	}

	boolean canDrillRow(OlapRowAdapter adapter, TreePath treePath) {
		return provider.hasDrill(adapter.getOlapModel(), treePath);
	}

	/**
	 * True only when the provider has a drill for the node and its path has exactly two elements,
	 * i.e. the node is a direct child of the root. The column argument is a table column and is
	 * shifted by the leading columns first.
	 */
	boolean canDrillColumn(TreeTableColumnModelAdapter columnAdapter,
			TreePath treePath, int column, int level) {

		column -= countLeadingColumns(pivotTable.getTableHeader());

		PivotColumnAdapter rootColumnAdapter = pivotTable.getPivotTableModel()
				.getDataModel().getPivotColumnAdapter();
		if (rootColumnAdapter == null)
			return false;

		OlapColumnAdapter olapAdapter = (OlapColumnAdapter) PivotUtils
				.getColumnAdapterAt(column, level, rootColumnAdapter);
		if (olapAdapter == null)
			return false;

		TreePath columnPath = PivotUtils.getPathForColumn(column, level,
				rootColumnAdapter);

		return provider.hasDrill(olapAdapter.getOlapModel(), columnPath)
				& columnPath.getPathCount() == 2;
	}

	boolean acceptCell(int row, int column) {
		return true;
	}

	/**
	 * Returns the X to show the popup at, or -1 when the press is outside every column, in which
	 * case mousePoint stays null. updateSelection gets the point before the scroll-pane X
	 * conversion, while clickPoint stores the converted one used to place the filter dialog.
	 */
	private int updateClickState(MouseEvent e, boolean headerEvent) {

		clearState();

		Point point = e.getPoint();
		if (pointOffset != null && headerEvent) {
			point.translate(pointOffset.x, pointOffset.y);
		}

		if (pivotTable.columnAtPoint(point) < 0)
			return -1;

		pivotTable.getPivotTableModel().getRowAdapter().getColumnCount();

		updateSelection(point, e.getSource() instanceof JTableHeader);

		int mouseX = e.getX();
		Component parent = pivotTable.getTableHeader().getParent();

		// Only for table events inside an AdvancedJScrollPane is the X converted back; header
		// events keep their own X.
		if (parent != null && !(e.getSource() instanceof JTableHeader)) {
			Container parent2 = parent.getParent();
			if (parent2 != null && parent2 instanceof AdvancedJScrollPane) {
				AdvancedJScrollPane scrollPane = (AdvancedJScrollPane) parent2;
				mouseX = scrollPane.convertBackX(mouseX);
				point.x = mouseX;
			}
		}

		clickPoint = point;
		eventSource = (Component) e.getSource();
		mousePoint = e.getPoint();

		return mouseX;
	}

	/**
	 * Runs after the current event so the header has painted; componentCache then holds the
	 * component last rendered for the level. The event point is shifted by the offset of the
	 * component found at the point from that one (none when they are the same renderer), so the
	 * handler gets header coordinates; it is shifted back in finally, even if the handler throws.
	 */
	private void handleHeaderDrag(final MouseEvent e) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				PivotTableHeader header = (PivotTableHeader) pivotTable
						.getTableHeader();

				// Leaving the header clears the hover cell.
				if (e.getID() == MouseEvent.MOUSE_EXITED) {
					updateHeaderSelection(e, header, -1, -1);
					return;
				}
				Point point = e.getPoint();
				int level = header.groupLevelAtPoint(point);
				// Points outside any group level are treated as level 0.
				if (level < 0)
					level = 0;
				int column = header.columnAtPoint(point);

				PivotColumnAdapter adapter = PivotUtils.getColumnAdapterAt(
						column, level, pivotTable.getPivotTableModel()
								.getColumnAdapter());

				// An adapter of depth 0 has no nested header levels to interact with, so the hover
				// is cleared.
				if (adapter != null && adapter.getAdapterDepth() != 0) {
					updateHeaderSelection(e, header, column, level);
					PivotHeaderRenderer handler = handlerAt(level);
					Component component = componentCache.getComponent2(level);

					Component temp = header.getComponentAtPoint(point);
					if (temp == null) {
						updateHeaderSelection(e, header, -1, -1);
						return;
					}
					// temp is the component found at the point; the offset maps its origin into
					// the cached component's space.
					Point offset = PointUtils.convertPoint(new Point(), temp,
							component);
					pointOffset = offset;
					boolean handled;
					try {
						e.translatePoint(-offset.x, -offset.y);
						handled = handler.handleMouse(e, header,
								OlapAssistant.this, column, level);
					} finally {
						pointOffset = null;
						e.translatePoint(offset.x, offset.y);
					}

					// A handled event may have changed the header, so the hover state is reset and
					// a synthetic move at the same position is dispatched to recompute it.
					if (handled) {
						headerColumn = -1;
						headerLevel = -1;
						headerAdapter = null;
						headerPath = null;
						MouseEvent moveEvent = new MouseEvent(e
								.getComponent(), MouseEvent.MOUSE_MOVED, e
								.getWhen(), e.getModifiers(), e.getX(), e
								.getY(), e.getClickCount(), e
								.isPopupTrigger());
						header.dispatchEvent(moveEvent);
					}
					return;
				}
				updateHeaderSelection(e, header, -1, -1);
			}
		});
	}

	/**
	 * createRowHeader is true when the pointer column plus one reaches the leading-column count:
	 * with three leading columns, column 2 gives true and column 1 false.
	 */
	private void handleHeaderMove(MouseEvent e) {
		boolean createRowHeader = pivotTable.columnAtPoint(e.getPoint()) + 1 >= countLeadingColumns(pivotTable.getTableHeader());
		cellMouseHandler.handleMouseEvent(e, pivotTable, this, createRowHeader);
	}

	/**
	 * Copies the dialog's checks into the hierarchy's stored state, then installs a
	 * SelectionOlapFilter over it. Dialog paths start at the displayed root; when rootPath is set
	 * they are prefixed with it, so with rootPath [All], displayed root Europe and a checked path
	 * [Europe, France], the stored path is [All, Europe, France]. With nothing checked an error is
	 * shown and the dialog stays open.
	 */
	private void applyFilter() {

		Object stateKey;
		if (selectedRowAdapter == null)
			stateKey = getColumnStateKey(selectedColumnAdapter);
		else
			stateKey = getRowStateKey(selectedRowAdapter);
		TreeState state = (TreeState) stateMap.get(stateKey);

		TreeTableModelAdapter filterPanelAdapter = state.adapter;

		TreePath[] paths = ((CheckBoxTree) filterPanelAdapter.getTree())
				.getCheckBoxSelectionModel().getSelectionPaths();
		state.selectionModel.getSelectionPaths();

		if (paths == null || paths.length == 0) {
			String message = PivotResourceManager
					.getString("OLAP_FILTER_DIALOG_EMPTY_ERROR");
			JOptionPane.showMessageDialog(dialog.getDialog(pivotTable), message);
		} else {
			if (state.rootPath == null) {
				// rootPath null means the dialog shows the full tree, so its checks replace the
				// stored selection wholesale.
				state.selectionModel.clearSelection();
				for (int i = 0; i < paths.length; i++) {
					state.selectionModel.addSelectionPath(paths[i]);
				}
			} else {
				Object rootNode = filterPanelAdapter.getTreeTableModel()
						.getRoot();
				TreePath tempPath = state.rootPath.pathByAddingChild(rootNode);
				// The path to the displayed root is removed before its checked descendants are
				// added, so the subtree's stored checks are rebuilt from the dialog only.
				state.selectionModel.removeSelectionPath(tempPath);
				state.selectionModel.removeSelectionPath(tempPath);

				for (int i = 0; i < paths.length; i++) {
					TreePath aPath = paths[i];

					Object[] rootPaths = state.rootPath.getPath();
					Object[] childPaths = aPath.getPath();

					Object[] aggregatePaths = new Object[rootPaths.length
							+ childPaths.length];

					System.arraycopy(rootPaths, 0, aggregatePaths, 0,
							rootPaths.length);

					System.arraycopy(childPaths, 0, aggregatePaths,
							rootPaths.length, childPaths.length);

					aPath = new TreePath(aggregatePaths);
					state.selectionModel.addSelectionPath(aPath);
				}
			}

			CheckBoxTreeSelectionModel selectionModel = state.selectionModel;

			// The hierarchy is taken from whichever adapter the press selected.
			if (selectedColumnAdapter == null) {
				setHierarchyFilter(selectionModel, selectedRowAdapter
						.getOlapModel().getOlapHierarchy());
			} else {
				setHierarchyFilter(selectionModel, selectedColumnAdapter
						.getOlapModel().getOlapHierarchy());
			}
			dialog.getDialog(pivotTable).setVisible(false);
		}
	}

	private void showFilterMenu(Object treeNode) {
		// With no row node selected, the column side is used; the press must have selected one of
		// the two.
		if (this.selectedRowAdapter == null)
			showColumnFilter(treeNode);
		else
			showRowFilter(treeNode);
	}

	/**
	 * Keeps the tree table's row selection across setTreeTable and opens the dialog at the click
	 * point in screen coordinates.
	 */
	private void showColumnFilter(Object treeNode) {
		rebuildRowFilter(treeNode, null);
		int selection = treeTable.getSelectedRow();

		dialog.setTreeTable(treeTable);

		if (selection != -1) {
			treeTable.getSelectionModel().setSelectionInterval(selection,
					selection);
		}

		Point p = new Point(clickPoint);
		SwingUtilities.convertPointToScreen(p, eventSource);

		dialog.showAt(eventSource, p.x, p.y);
	}

	/**
	 * Row counterpart of showColumnFilter, building the view through rebuildRowFilterNodes from
	 * getRowState.
	 */
	private void showRowFilter(Object treeNode) {
		rebuildRowFilterNodes(treeNode, null);
		int selection = treeTable.getSelectedRow();
		dialog.setTreeTable(treeTable);

		if (selection != -1) {
			treeTable.getSelectionModel().setSelectionInterval(selection,
					selection);
		}

		Point p = new Point(clickPoint);
		SwingUtilities.convertPointToScreen(p, eventSource);

		dialog.showAt(eventSource, p.x, p.y);
	}

	private void onFiltersChanged() {
	}

	/**
	 * Shows a column hierarchy's filter rooted at filterTableNode. The node is mapped through
	 * model masks, the full-tree path to it is found, and rootPath keeps everything above it.
	 * Stored checked paths on that line are rebased to start at the node, and others are dropped:
	 * with the node Europe, [All, Asia] is dropped, while [All] becomes [Europe], so a fully
	 * checked tree shows Europe fully checked.
	 */
	private void rebuildRowFilter(Object filterTableNode, Object theOmittedNode) {
		TreeState state = getColumnState(selectedColumnAdapter);
		TreeTableModelAdapter filterPanelAdapter = state.adapter;
		treeTable.setModel(filterPanelAdapter);
		NodeTreeTableModelMap filterPanelModel = (NodeTreeTableModelMap) filterPanelAdapter
				.getTreeTableModel();

		Object omittedNode = theOmittedNode;
		Object adjustedFilterNode = filterTableNode;
		TreeTableModel currentModel = (TreeTableModel) selectedColumnAdapter
				.getTreeTableColumnModel();
		// Every mask layer translates both nodes, until the DefaultOlapTableModel or a non-wrapper
		// is reached.
		while (true) {
			if (currentModel instanceof TreeTableModelMask) {
				TreeTableModelMask mask = (TreeTableModelMask) currentModel;
				adjustedFilterNode = mask
						.getMaskedNode(adjustedFilterNode);
				if (omittedNode != null)
					omittedNode = mask.getMaskedNode(omittedNode);
				currentModel = mask.getTreeTableModel();
				if (currentModel instanceof DefaultOlapTableModel)
					break;
			} else if (currentModel instanceof TreeTableModelMap) {
				TreeTableModelMap map = (TreeTableModelMap) currentModel;
				currentModel = map.getTreeTableModel();
				if (currentModel instanceof DefaultOlapTableModel)
					break;
			} else
				break;
		}

		TreePath[] paths = state.selectionModel.getSelectionPaths();
		// Compared by identity: the displayed root changes only when a different node is opened.
		boolean rootChanged = filterPanelModel.getRoot() != adjustedFilterNode;

		TreePath tempRootPath;
		if (rootChanged) {
			// The map is briefly rooted at the full-tree root so getPathToRoot returns the
			// complete path; with [All, Europe], rootPath becomes [All], and a top-level node
			// gives a null rootPath.
			filterPanelModel.setRoot(state.rootNode);
			tempRootPath = new TreePath(filterPanelModel
					.getPathToRoot((TreeNode) adjustedFilterNode));
			if (tempRootPath.getPathCount() > 1) {
				Object[] rootPaths = tempRootPath.getPath();
				Object[] newRootPaths = new Object[rootPaths.length - 1];
				System
						.arraycopy(rootPaths, 0, newRootPaths, 0,
								newRootPaths.length);
				state.rootPath = new TreePath(newRootPaths);
			} else
				state.rootPath = null;
		} else {
			if (state.rootPath == null)
				tempRootPath = new TreePath(adjustedFilterNode);
			else
				tempRootPath = state.rootPath
						.pathByAddingChild(adjustedFilterNode);
		}

		List newPaths = new ArrayList();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				TreePath aPath = paths[i];
				if (aPath.isDescendant(tempRootPath)
						|| tempRootPath.isDescendant(aPath)) {
					Object[] objectPath = aPath.getPath();

					// rebase the selected path onto the new filter root
					ArrayList newObjectPaths = new ArrayList();
					boolean write = false;
					newObjectPaths.add(adjustedFilterNode);
					for (int n = 0; n < objectPath.length; n++) {
						if (write) {
							newObjectPaths.add(objectPath[n]);
						}

						if (objectPath[n] == adjustedFilterNode) {
							write = true;
						}
					}

					TreePath treePath = new TreePath(newObjectPaths.toArray());
					newPaths.add(treePath);
				}
			}
		}

		// A fresh selection model each time, so dialog checks stay apart from the stored state
		// until applyFilter copies them.
		CheckBoxTreeSelectionModel tSelectionModel = new CheckBoxTreeSelectionModel(
				filterPanelModel);
		tSelectionModel.setPartialSelection(true);

		((CheckBoxTree) treeTable.getTree()).setCheckBoxSelectionModel(tSelectionModel);
		// The root is switched before the rebased paths are added, since those paths begin at the
		// filter node.
		if (rootChanged) {
			filterPanelModel.setRoot(adjustedFilterNode);
		}
		for (int i = 0; i < newPaths.size(); i++) {
			tSelectionModel.addSelectionPath((TreePath) newPaths.get(i));
		}

		// Used by hideItem: unchecks the omitted node as a direct child of the displayed root.
		if (omittedNode != null) {
			tSelectionModel.removeSelectionPath(new TreePath(
					new Object[] { adjustedFilterNode, omittedNode }));
		}

		// A single row means only the root is visible, so it is expanded to list its children.
		if (treeTable.getRowCount() == 1) {
			state.adapter.getTree().expandRow(0);
		}
	}

	/**
	 * Writes the translated root into nodes[0] and the omitted node into nodes[1]. Map layers are
	 * skipped by recursion; only the first mask met translates the nodes, and a null root there
	 * defaults to the mask's own root. With no mask both nodes return unchanged.
	 */
	private void resolveMaskedNodes(TreeTableModel model, Object root,
			Object omitted, Object[] nodes) {
		Object actualOmitted = omitted;
		Object actualRoot;
		if (model instanceof TreeTableModelMask) {
			TreeTableModelMask mask = (TreeTableModelMask) model;
			Object maskRoot = mask.getRoot();
			if (root != null) {
				maskRoot = root;
			}
			if (omitted != null) {
				actualOmitted = mask.getMaskedNode(omitted);
			}
			actualRoot = mask.getMaskedNode(maskRoot);
		} else {
			if (model instanceof TreeTableModelMap) {
				resolveMaskedNodes(((TreeTableModelMap) model)
						.getTreeTableModel(), root, actualOmitted, nodes);
				return;
			}
			actualRoot = root;
		}
		nodes[0] = actualRoot;
		nodes[1] = actualOmitted;
	}

	/**
	 * Row counterpart of rebuildRowFilter: same rebasing and root switching, using getRowState and
	 * resolveMaskedNodes for the node mapping.
	 */
	private void rebuildRowFilterNodes(Object filterTableNode,
			Object theOmittedNode) {
		TreeState state = getRowState(selectedRowAdapter);
		TreeTableModelAdapter filterPanelAdapter = state.adapter;
		treeTable.setModel(filterPanelAdapter);
		NodeTreeTableModelMap filterPanelModel = (NodeTreeTableModelMap) filterPanelAdapter
				.getTreeTableModel();

		TreeTableModel currentModel = selectedRowAdapter.getTreeTableModel();
		Object[] nodes = new Object[2];
		resolveMaskedNodes(currentModel, filterTableNode, theOmittedNode, nodes);
		filterTableNode = nodes[0];
		theOmittedNode = nodes[1];

		TreePath[] paths = state.selectionModel.getSelectionPaths();
		boolean rootChanged = filterPanelModel.getRoot() != filterTableNode;

		TreePath tempRootPath;
		if (rootChanged) {
			filterPanelModel.setRoot(state.rootNode);
			tempRootPath = new TreePath(filterPanelModel
					.getPathToRoot((TreeNode) filterTableNode));
			if (tempRootPath.getPathCount() > 1) {
				Object[] rootPaths = tempRootPath.getPath();
				Object[] newRootPaths = new Object[rootPaths.length - 1];
				System
						.arraycopy(rootPaths, 0, newRootPaths, 0,
								newRootPaths.length);

				state.rootPath = new TreePath(newRootPaths);
			} else
				state.rootPath = null;
		} else {
			if (state.rootPath == null)
				tempRootPath = new TreePath(filterTableNode);
			else
				tempRootPath = state.rootPath
						.pathByAddingChild(filterTableNode);
		}

		List newPaths = new ArrayList();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				TreePath aPath = paths[i];
				if (aPath.isDescendant(tempRootPath)
						|| tempRootPath.isDescendant(aPath)) {
					Object[] objectPath = aPath.getPath();

					// rebase the selected path onto the new filter root
					ArrayList newObjectPaths = new ArrayList();
					boolean write = false;
					newObjectPaths.add(filterTableNode);
					for (int n = 0; n < objectPath.length; n++) {
						if (write) {
							newObjectPaths.add(objectPath[n]);
						}

						if (objectPath[n] == filterTableNode) {
							write = true;
						}
					}

					TreePath treePath = new TreePath(newObjectPaths.toArray());
					newPaths.add(treePath);
				}
			}
		}

		CheckBoxTreeSelectionModel tSelectionModel = new CheckBoxTreeSelectionModel(
				filterPanelModel);
		tSelectionModel.setPartialSelection(true);

		((CheckBoxTree) treeTable.getTree()).setCheckBoxSelectionModel(tSelectionModel);
		if (rootChanged) {
			filterPanelModel.setRoot(filterTableNode);
		}
		for (int i = 0; i < newPaths.size(); i++) {
			tSelectionModel.addSelectionPath((TreePath) newPaths.get(i));
		}

		if (theOmittedNode != null)
			tSelectionModel.removeSelectionPath(new TreePath(new Object[] {
					filterTableNode, theOmittedNode }));

		if (treeTable.getRowCount() == 1) {
			state.adapter.getTree().expandRow(0);
		}
	}

	private void setHierarchyFilter(CheckBoxTreeSelectionModel selectionModel,
			OlapHierarchy hierarchy) {
		SelectionOlapFilter filter = new SelectionOlapFilter(
				selectionModel);
		// The filter is built over the stored selection model of the hierarchy's TreeState.
		provider.setFilter(filter, hierarchy);
	}

	/**
	 * The column model is only checked for null; both caches are emptied so handlers and
	 * components are created again at the next render.
	 */
	private void clearRenderers(TableColumnModel model) {
		if (model == null)
			return;
		if (componentCache != null)
			componentCache.clear();
		if (handlerCache != null)
			handlerCache.clear();
	}

	/**
	 * Restores the inner renderer and detaches it from the wrapper.
	 */
	private void unwrapRenderer(TableColumn col) {
		TableCellRenderer renderer = col.getCellRenderer();

		if (renderer instanceof HeaderRendererWrapper) {
			HeaderRendererWrapper wrapper = (HeaderRendererWrapper) renderer;
			col.setCellRenderer(wrapper.getRenderer());
			wrapper.setRenderer(null);
		}
	}

	/**
	 * Unwraps the leading columns, stopping at the first column without model index 10000 or at
	 * the ROW_COLUMN_SEP column.
	 */
	private void unwrapColumnRenderers(OlapColumnAdapter adapter) {
		for (int i = 0; i < adapter.getColumnCount(); i++) {
			TableColumn col = adapter.getColumn(i);
			if (col.getModelIndex() != 10000
					|| col.getIdentifier() == "ROW_COLUMN_SEP")
				break;
			unwrapRenderer(col);
		}
	}

	/**
	 * Resets every field read by the popup, so a press that resolves to nothing leaves no stale
	 * selection.
	 */
	private void clearState() {
		eventSource = null;
		clickPoint = null;
		selectedColumnAdapter = null;
		selectedRowAdapter = null;
		selectedParentPath = null;
		selectedPath = null;
		mousePoint = null;
	}

	public void setOlapProvider(DefaultOlapProvider provider) {
		// Re-setting the same provider is a no-op, so the listener is never added twice.
		if (provider == this.provider)
			return;
		if (this.provider != null)
			this.provider.removeOlapProviderListener(providerListener);
		this.provider = provider;
		if (provider != null)
			provider.addOlapProviderListener(providerListener);
	}

	/**
	 * Detaches listeners, the wrapper factory, cached renderers and column wrappers from the old
	 * table, then attaches them to the new one. pivotTable is assigned before wrapColumnRenderers,
	 * which reads that field; both tables are repainted so the change in renderers shows.
	 */
	public void setTable(PivotTable table) {
		PivotTable oldTable = pivotTable;

		if (oldTable == table)
			return;

		if (oldTable != null) {
			oldTable.removeMouseListener(tableMouseListener);
			oldTable.removeMouseMotionListener(tableMouseListener);
			oldTable.removePropertyChangeListener(propertyListener);
			oldTable.getModel().removeTableModelListener(modelListener);
			JTableHeader header = oldTable.getTableHeader();
			header.removeMouseListener(headerMouseListener);
			header.removeMouseMotionListener(headerMouseListener);

			PivotTableHeader pivotHeader = (PivotTableHeader) header;
			pivotHeader.removeWrapperFactory(wrapperFactory);

			clearRenderers(pivotHeader.getColumnModel());
			unwrapColumnRenderers(((OlapColumnAdapter) pivotHeader
					.getColumnModel()));
		}
		if (table != null) {
			table.addMouseListener(tableMouseListener);
			table.addMouseMotionListener(tableMouseListener);
			table.addPropertyChangeListener(propertyListener);
			table.getModel().addTableModelListener(modelListener);
			PivotTableHeader header = (PivotTableHeader) table
					.getTableHeader();
			header.addWrapperFactory(wrapperFactory);
			header.addMouseListener(headerMouseListener);
			header.addMouseMotionListener(headerMouseListener);
		}

		this.pivotTable = table;
		wrapColumnRenderers();
		if (oldTable != null) {
			oldTable.repaint();
			oldTable.getTableHeader().repaint();
		}
		if (table != null) {
			table.repaint();
			table.getTableHeader().repaint();
		}
	}

	private void wrapRenderer(TableColumn col) {
		TableCellRenderer renderer = col.getCellRenderer();
		// Skips columns already wrapped, so repeated calls after model changes never nest
		// wrappers.
		if (!(renderer instanceof HeaderRendererWrapper)) {
			HeaderRendererWrapper wrapper = new HeaderRendererWrapper(renderer);
			col.setCellRenderer(wrapper);
		}
	}

	/**
	 * Wraps the leading columns until the first column without model index 10000 or a separator
	 * column; runs after every model change and on setTable.
	 */
	private void wrapColumnRenderers() {
		if (pivotTable == null)
			return;
		PivotColumnAdapter columnAdapter = ((PivotTableModel) pivotTable
				.getModel()).getColumnAdapter();

		for (int i = 0; i < columnAdapter.getColumnCount(); i++) {
			TableColumn col = columnAdapter.getColumn(i);
			Object identifier = col.getIdentifier();
			if (col.getModelIndex() != 10000
					|| identifier == "ROW_COLUMN_SEP"
					|| identifier == "COLUMN_NAMES_SEP")
				break;
			wrapRenderer(col);
		}
	}

	/**
	 * Left clicks are ignored here; other buttons record the click and open the popup.
	 */
	private void handlePressed(MouseEvent e) {

		clearState();

		if (SwingUtilities.isLeftMouseButton(e))
			return;

		int x = updateClickState(e, false);
		// A press outside every column leaves no point to resolve.
		if (mousePoint == null)
			return;

		// For a body cell with no header node selected, the cell becomes the table selection so
		// the user can see which cell the menu acts on.
		if (selectedPath == null
				&& eventSource != pivotTable.getTableHeader()) {
			Point point = e.getPoint();

			int row = pivotTable.rowAtPoint(point);
			int column = pivotTable.columnAtPoint(point);

			if (row >= 0
					&& column - countLeadingColumns(pivotTable.getTableHeader()) >= 0) {
				pivotTable.setRowSelectionInterval(row, row);
				pivotTable.setColumnSelectionInterval(column, column);
			}
		}

		showPopup(e, x);
	}

	/**
	 * The sort is stored per level: the member's own level, or the level below it when olapType is
	 * GRAND_TOTAL_TYPE. For example, a GRAND_TOTAL_TYPE member on level index 1 sorts level index 2, so that next level
	 * must exist.
	 */
	private void setSortOrder(int mode, OlapMeasure measure, OlapMember realValue,
			int olapType, OlapTuple tuple, TupleSelection tupSelect) {
		int index = realValue.getLevel().getHierarchy().getLevels().indexOf(
				realValue.getLevel());
		if (olapType == PivotConstants.GRAND_TOTAL_TYPE)
			index++;
		OlapLevel parentLevel = (OlapLevel) realValue.getLevel().getHierarchy()
				.getLevels().get(index);
		provider.setSort(parentLevel, mode, measure, tuple);
	}

	/**
	 * Does nothing when neither member is given. The target level is the member's own level, or
	 * the next one for GRAND_TOTAL_TYPE.
	 */
	private void setTopBottomFilter(boolean active, boolean top, int count,
			OlapMeasure measure, OlapMember realRowValue, int rowType,
			OlapMember realColumnValue, int colType) {

		OlapMember realValue = realRowValue;
		int type = rowType;
		if (realRowValue == null) {
			realValue = realColumnValue;
			type = colType;
		}
		if (realValue == null)
			return;
		int index = realValue.getLevel().getHierarchy().getLevels().indexOf(
				realValue.getLevel());
		if (type == PivotConstants.GRAND_TOTAL_TYPE)
			index++;
		OlapLevel parentLevel = (OlapLevel) realValue.getLevel().getHierarchy()
				.getLevels().get(index);
		// 1 = top, 2 = bottom, 0 = none
		provider.setTopBottom(parentLevel, active ? (top ? OlapTopBottom.TOP : OlapTopBottom.BOTTOM) : OlapTopBottom.NO_TOP_BOTTOM,
				measure, count);
	}

	/**
	 * Events other than move, enter and exit are ignored, and exit forces the column to -1; a null
	 * event always applies. The path and adapter are recomputed only when the column or level
	 * changes, and the cursor is reset unless a resize cursor is showing.
	 */
	private void updateHeaderSelection(MouseEvent e, PivotTableHeader header,
			int column, int level) {
		if (e != null) {
			int id = e.getID();
			if (id != MouseEvent.MOUSE_MOVED && id != MouseEvent.MOUSE_ENTERED
					&& id != MouseEvent.MOUSE_EXITED)
				return;
			if (e.getID() == MouseEvent.MOUSE_EXITED)
				column = -1;
		}
		boolean columnChanged = column != headerColumn;
		if (columnChanged)
			headerColumn = column;
		boolean levelChanged = level != headerLevel;
		if (levelChanged)
			headerLevel = level;
		if (columnChanged || levelChanged) {
			if (level != -1 && column != -1) {
				headerPath = PivotUtils.getPathForColumn(column, level,
						(PivotColumnAdapter) header.getTreeTableColumnModelAdapter());
				headerAdapter = PivotUtils.getColumnAdapterAt(column, level,
						(PivotColumnAdapter) header.getTreeTableColumnModelAdapter());
			} else {
				headerPath = null;
				headerAdapter = null;
				if (header.getCursor().getType() != Cursor.E_RESIZE_CURSOR)
					header.setCursor(header.getDefaultHeaderCursor());
			}
			header.repaint();
		}
	}

	/**
	 * Supplies the wrapper the PivotTableHeader adds to its renderers; it is created with no inner
	 * renderer, so setRenderer must be called before it renders.
	 */
	private class RendererWrapperFactory implements
			TableCellRendererWrapperFactory {

		public TableCellRendererWrapper createRendererWrapper() {
			return new PivotRendererWrapper(null);
		}

	}

	/**
	 * Per-level record of the component each header level last rendered, read by handleHeaderDrag
	 * to compute event offsets.
	 */
	private class ComponentCache {
		Component[] components;

		ComponentCache() {
			components = new Component[0];
		}

		/**
		 * Grows the array to level + 1 with null slots, so a level never rendered returns null.
		 */
		Component getComponent2(int level) {
			if (level >= components.length) {
				Component[] temp = new Component[level + 1];
				System.arraycopy(components, 0, temp, 0, components.length);
				for (int i = components.length; i <= level; i++)
					temp[i] = null;
				components = temp;
			}
			return components[level];
		}

		void setComponent(Component component, int level) {
			if (level >= components.length) {
				Component[] temp = new Component[level + 1];
				System.arraycopy(components, 0, temp, 0, components.length);
				for (int i = components.length; i < level; i++)
					temp[i] = null;
				components = temp;
			}
			components[level] = component;
		}

		void clear() {
			if (components != null) {
				for (int i = 0; i < components.length; i++)
					components[i] = null;
				components = new Component[0];
			}
		}

	}

	/**
	 * Per-level header handlers. getHandler fills every new slot with a fresh handler: on an empty
	 * cache, getHandler(2) creates handlers for levels 0, 1 and 2. setHandler fills slots below
	 * the level and then stores the given handler at it.
	 */
	private class HandlerCache {
		PivotHeaderRenderer[] handlers;

		HandlerCache() {
			handlers = new PivotHeaderRenderer[0];
		}

		PivotHeaderRenderer getHandler(int level) {
			if (level >= handlers.length) {
				PivotHeaderRenderer[] temp = new PivotHeaderRenderer[level + 1];
				System.arraycopy(handlers, 0, temp, 0, handlers.length);
				for (int i = handlers.length; i <= level; i++)
					temp[i] = newHandler(i);
				handlers = temp;
			}
			return handlers[level];
		}

		void setHandler(PivotHeaderRenderer handler, int level) {
			if (level >= handlers.length) {
				PivotHeaderRenderer[] temp = new PivotHeaderRenderer[level + 1];
				System.arraycopy(handlers, 0, temp, 0, handlers.length);
				for (int i = handlers.length; i < level; i++)
					temp[i] = newHandler(i);
				handlers = temp;
			}
			handlers[level] = handler;
		}

		void clear() {
			if (handlers != null) {
				for (int i = 0; i < handlers.length; i++)
					handlers[i] = null;
				handlers = new PivotHeaderRenderer[0];
			}
		}

	}

	private class PivotRendererWrapper implements TableCellRendererWrapper {
		TableCellRenderer renderer;

		public PivotRendererWrapper(TableCellRenderer renderer) {
			setRenderer(renderer);
		}

		public TableCellRenderer getRenderer() {
			return renderer;
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Leading columns pass straight through to the inner renderer; other columns are drawn
			// by the handler of their header level.
			if (column < countLeadingColumns(table.getTableHeader())) {
				return renderer.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
			}
			// Row -1 is mapped to level 0; otherwise the header row index is the level.
			int level = row == -1 ? 0 : row;
			Component component = handlerAt(level).getHeaderRendererComponent(
					OlapAssistant.this, (PivotTable) table, value,
					isSelected, hasFocus, row, column, renderer, level);
			// The component is cached so handleHeaderDrag can translate events into it later.
			componentCache.setComponent(component, level);
			return component;
		}

		public void setRenderer(TableCellRenderer renderer) {
			this.renderer = renderer;
		}

		public int getPriority() {
			return priorityLimit;
		}

	}

	private class HeaderRendererWrapper implements TableCellRendererWrapper {
		TableCellRenderer renderer;

		public HeaderRendererWrapper(TableCellRenderer renderer) {
			setRenderer(renderer);
		}

		public TableCellRenderer getRenderer() {
			return renderer;
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Every cell of a wrapped column is drawn by cellMouseHandler, which also receives the
			// inner renderer.
			return cellMouseHandler.renderCell(OlapAssistant.this, table,
					value, isSelected, hasFocus, row, column, renderer);
		}

		public void setRenderer(TableCellRenderer renderer) {
			this.renderer = renderer;
		}

		public int getPriority() {
			return headerPriority;
		}

	}

	private class TableChangeListener implements TableModelListener {
		public void tableChanged(TableModelEvent e) {
			// Any model change can add columns, so wrapping runs again; wrapped columns are
			// skipped.
			wrapColumnRenderers();
		}
	}

	/**
	 * adapter and selectionModel hold the full-tree checks for one hierarchy; rootNode is the full
	 * model root; rootPath is the path above the node shown in the dialog, or null when the dialog
	 * shows the full root.
	 */
	private class TreeState {
		TreeTableModelAdapter adapter;
		Object rootNode;
		CheckBoxTreeSelectionModel selectionModel;
		TreePath rootPath;
	}

	/**
	 * Forwards every popup item action to handleAction.
	 */
	private class ActionForwarder implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			handleAction(e);
		}
	}

	private class HeaderMouseListener extends MouseInputAdapter {

		/**
		 * A click both offers the popup, for non-left buttons, and passes to the header handlers;
		 * move, enter and exit only update the hover cell.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			handlePressed(e);
			handleHeaderDrag(e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			handleHeaderDrag(e);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			handleHeaderDrag(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			handleHeaderDrag(e);
		}
	}

	private class TableMouseListener extends MouseInputAdapter {

		/**
		 * Table clicks open the popup for non-left buttons and, like every other table mouse
		 * event, reach cellMouseHandler.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			handlePressed(e);
			handleHeaderMove(e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			handleHeaderMove(e);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			handleHeaderMove(e);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			handleHeaderMove(e);
		}

	}

	private class PropertyListener implements PropertyChangeListener {

		/**
		 * A new look and feel refreshes the tree table and, when enabled, the dialog title; a new
		 * column model clears the caches tied to the old one; a new table model gets the change
		 * listener moved and its columns wrapped.
		 */
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("UI")) {
				treeTable.updateUI();
				if (PivotResourceManager.getUpdateComponents()) {
					dialog.getDialog((Component) treeTable).setTitle(
							PivotResourceManager
									.getString("OLAP_FILTER_DIALOG_TITLE"));
				}
			} else if (e.getPropertyName().equals("columnModel")) {
				clearRenderers((TableColumnModel) e.getOldValue());
			} else if (e.getPropertyName().equals("model")) {
				TableModel oldModel = (TableModel) e.getOldValue();
				TableModel newModel = (TableModel) e.getNewValue();
				if (oldModel != null)
					oldModel.removeTableModelListener(modelListener);
				if (newModel != null)
					newModel.addTableModelListener(modelListener);
				wrapColumnRenderers();
			}
		}
	}

	private class ProviderListener implements OlapProviderListener {

		/**
		 * An edge change resets the header hover state after the current event finishes.
		 */
		public void pivotEdgesChanged(ChangeEvent e) {
			updateLater();
		}

		public void pivotFiltersChanged(ChangeEvent e) {
			onFiltersChanged();
		}

	}

}
