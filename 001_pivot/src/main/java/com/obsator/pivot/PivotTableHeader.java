/*
 * Builds and maintains a multi-level group-column header over a pivot column model, a
 * PivotColumnAdapter whose JTree nodes may own nested child adapters. columnsChanged and
 * buildGroupColumns walk each adapter's tree recursively. Nodes that own a child adapter become
 * WrappedGroupColumns, and every resulting column gets a ColumnInfo (adapter, path, expanded) in
 * columnInfo. Expanding or collapsing a registered tree reaches expandGroup or ungroupPath through
 * TreeExpansionHandler; these regroup the columns and call rebuildLevelHeights, which recounts
 * header rows per level and clears the height caches. getPreferredSize then runs a measuring pass
 * in which getPreferredHeight records the smallest renderer height per level and group depth;
 * later non-measuring calls derive cell heights from those records and cache them. WrapperRenderer
 * resolves each header cell's ColumnInfo and paints it through one shared
 * PivotColumnHeaderRenderer.
 */
package com.obsator.pivot;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.common.gui.DndSupport;
import com.obsator.ui.HeaderRendererFactory;
import com.obsator.event.GroupTableColumnModelEvent;
import com.obsator.config.FeatureFlags;
import com.obsator.renderers.TableCellRendererFactory;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.renderers.TableCellRendererWrapperFactory;
import com.obsator.table.GroupTableColumn;
import com.obsator.table.GroupTableColumnModel;
import com.obsator.table.group.TreeTableColumnModel;
import com.obsator.table.group.TreeTableHeader;
import com.obsator.table.group.TreeTableHeaderRenderer;
import com.obsator.table.group.TreeTableHeaderRendererFactory;
import com.obsator.treetable.TreeTableModel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * setColumnModel rejects any column model that is not a PivotColumnAdapter, so the many casts of
 * columnModel in this class rely on that check.
 */
public class PivotTableHeader extends TreeTableHeader {

	/**
	 * Drag-and-drop support bound to this component by setHeaderDnd; null when none is set.
	 */
	protected DndSupport headerDnd;

	/**
	 * One listener instance shared by every tree in treeAdapters. It is transient and created
	 * lazily by initMaps.
	 */
	private transient TreeExpansionHandler expansionHandler;
	/**
	 * Lets the shared expansion handler turn the tree that fired an event back into its adapter.
	 * Every key carries expansionHandler until setColumnModel removes it.
	 */
	private HashMap treeAdapters; //Associates JTree->PivotColumnAdapter
	private transient TreeModelHandler modelHandler;
	/**
	 * Every key carries modelHandler until setColumnModel detaches it; TreeModelHandler looks up
	 * the adapter here by event source.
	 */
	private HashMap modelAdapters; //Associates TreeModel->PivotColumnAdapter
	/**
	 * Filled lazily by getDefaultHeaderRenderer when FeatureFlags.useColumnHeaderRenderer() is on.
	 */
	private TableCellRenderer headerRenderer;

	/**
	 * Maps each header column, plain or group, to its ColumnInfo. It is created on first
	 * registration; until then, and for columns never registered, getColumnLevel answers -1 and
	 * WrapperRenderer falls back to the plain renderer.
	 */
	private Map columnInfo;

	//Temporary Runtime Data
	private int[] levelRowCounts;

	/**
	 * Reused output of locateCell for getPreferredHeight and rebuildLevelHeights, so calls must
	 * not overlap. Each caller reads it immediately and clears its adapter reference.
	 */
	private final transient HeaderCellState scratchState = new HeaderCellState();

	private boolean ready = true;

	//For fast preferred height calculations
	private Map heightCache;
	/**
	 * Keys are Integer levels; values are maps from Integer group depth to the smallest preferred
	 * height measured for that pair. Filled only while measuring is true.
	 */
	private Map levelHeightMaps; //Per level: group depth -> row height

	/**
	 * True during the getPreferredSize pass and from rebuildLevelHeights until that pass ends. In
	 * this mode getPreferredHeight records heights instead of deriving them.
	 */
	private boolean measuring = false;

	/**
	 * The renderer the look and feel installs, captured by updateUI so it can be restored before
	 * the next super.updateUI.
	 */
	TableCellRenderer uiRenderer;

	/**
	 * Created once by updateUI and put back as the header renderer after every super.updateUI
	 * call.
	 */
	private TableCellRenderer defaultRenderer;

	public PivotTableHeader() {
		// Passes a null adapter on to the superclass constructor.
		this(null);
	}

	public PivotTableHeader(PivotColumnAdapter tableModel) {
		// Fields with initializers and the two maps below are set only after super returns. This
		// is why setColumnModel, which the superclass constructor may call, builds its own maps
		// through initMaps.
		super(tableModel);
		EvaluationVersion.startEvaluation();
		heightCache = new HashMap();
		levelHeightMaps = new HashMap();

		initRendererFactory();
	}

	/**
	 * HashMap.put returns the previous value, so the expansion listener is added only the first
	 * time a tree is seen and the model listener only the first time a model is seen. The
	 * remove-then-add pair keeps a model from holding modelHandler twice. Re-setting the same
	 * model makes JTree reload it after the new registration.
	 */
	private void registerAdapter(PivotColumnAdapter a) {
		JTree tree = a.getTree();

		if (treeAdapters.put(tree, a) == null) {
			tree.addTreeExpansionListener(expansionHandler);
			tree.updateUI();
		}

		if (modelAdapters.put(tree.getModel(), a) == null) {
			tree.getModel().removeTreeModelListener(modelHandler);
			tree.getModel().addTreeModelListener(modelHandler);
			tree.updateUI();
			tree.setModel(tree.getModel());
		}
	}

	/**
	 * Refuses every move, so header columns cannot be dragged to new positions.
	 */
	protected boolean canMove(int oldX, int newX) {
		return false;
	}

	/**
	 * Adds the named groups for the leading row-header columns and for the COLUMN_NAMES_SEP column
	 * by appending them with addGroupColumn. It then builds groups for the pivot column model and
	 * replays expansions that already exist in the trees. updateGroupColumns does the same setup
	 * but inserts at the front.
	 */
	protected void columnsChanged() {
		PivotTable pt = getPivotTable();
		if (pt != null) {
			if (pt.getShowColumnHierarchyNames()) {
				// find where to add the names.  (After Row headers)
				for (int i = 0; i < columnModel.getColumnCount(); i++) {
					TableColumn c = columnModel.getColumn(i);
					Object identifier = c.getIdentifier();
					if (identifier == "COLUMN_NAMES_SEP") {
						GroupTableColumn parent = null;

						PivotColumnAdapter pivotColumnAdapter = pt.getPivotTableModel().getDataModel()
								.getPivotColumnAdapter();
						if (pivotColumnAdapter != null) {
							// PivotUtils returns the adapters for column 0. Each one with columns
							// adds one level to the nested name chain built below.
							PivotColumnAdapter adapters[] = PivotUtils.getAdaptersForColumn(0, pivotColumnAdapter);

							// Each adapter adds a NamedGroupColumn titled with its column name 0
							// plus two spaces, nested inside the previous one. The first adapter
							// whose first column is the separator ends the chain. With levels
							// named Year and Region, the result is "Year  " holding "Region  "
							// holding the separator column.
							for (int j = 0; j < adapters.length; j++) {
								TreeTableColumnModel ttcm = adapters[j].getTreeTableColumnModel();
								Object columnModelRoot = ttcm.getRoot();
								if (ttcm.getChildCount(columnModelRoot) > 0) {
									TableColumn column = ttcm.getColumn(ttcm.getChild(columnModelRoot, 0));
									column.getHeaderValue();
									if (column.getIdentifier() == "COLUMN_NAMES_SEP") {
										break;
									}

									String g_val = "";
									if (ttcm instanceof TreeTableModel) {
										TreeTableModel m = (TreeTableModel) ttcm;
										g_val = m.getColumnName(0) + "  ";
									}
									GroupTableColumn g = new NamedGroupColumn(g_val);
									if (parent == null) {
										parent = g;
									} else {
										parent.addColumn(g);
										parent = g;
									}
								}
							}
							// The separator column becomes the innermost child. After the climb,
							// only the outermost group of the chain is added, because it carries
							// the whole chain.
							if (parent != null) {
								parent.addColumn(c);
								// walk up to the top of the group chain
								while (parent.getParent() != null) {
									parent = parent.getParent();
								}
	
								addGroupColumn(parent);
							}
						}
						break;
					} else {
						if (c.getModelIndex() != 10000
							|| identifier != "ROW_HEADER_SEP") {
							break;
						}
					}
				}
			}
			// Each leading row-header column gets its own NamedGroupColumn, titled with the row
			// adapter's column name at the same index i.
			if (pt.getShowRowHierarchyNames()) {
				for (int i = 0; i < columnModel.getColumnCount(); i++) {
					TableColumn c = columnModel.getColumn(i);
					Object identifier = c.getIdentifier();
					if (c.getModelIndex() != 10000 
							|| identifier != "ROW_HEADER_SEP" 
							|| identifier == "COLUMN_NAMES_SEP") {
						break;
					}

					String name_val = pt.getPivotTableModel().getRowAdapter().getColumnName(i);
					GroupTableColumn g = new NamedGroupColumn(name_val);
					g.addColumn(c);
					addGroupColumn(g);
				}
			} else {
				// Without hierarchy names, all leading row-header columns share one untitled
				// group. It is added even when no column qualifies.
				GroupTableColumn g = new NamedGroupColumn("");
				for (int i = 0; i < columnModel.getColumnCount(); i++) {
					TableColumn c = columnModel.getColumn(i);
					Object identifier = c.getIdentifier();
					if (c.getModelIndex() != 10000 
							|| identifier != "ROW_HEADER_SEP") {
							break;
					}
					g.addColumn(c);
				}
				addGroupColumn(g);
			}
		}

		//Now let's grab the pivot column model (columnModel)
		PivotColumnAdapter pivotColumnAdapter = getPivotColumnModel();
		TreeTableColumnModel ttcm = pivotColumnAdapter.getTreeTableColumnModel();
		// A null group makes every top-level node of the pivot model a direct child of the root
		// group.
		buildGroupColumns(pivotColumnAdapter, null, new TreePath(ttcm.getRoot()));

		// Runs after the groups exist, so expandGroup can find the groups of nodes that are
		// already expanded in the trees.
		updateChildAdapters(pivotColumnAdapter, new TreePath(ttcm.getRoot()));
	}

	/**
	 * For each child of the node at path: a node without a child adapter maps to one table column,
	 * found through its visible tree row. That column joins group, or stays at root level when
	 * group is null. A node with a child adapter becomes a WrappedGroupColumn at this adapter's
	 * relative depth, and the recursion from the child adapter's root fills it. Registration
	 * happens before the recursion, and the wrapper is attached to its parent only after it is
	 * filled.
	 */
	private void buildGroupColumns(PivotColumnAdapter adapter, GroupTableColumn group, TreePath path) {
		JTree jtree = adapter.getTree();
		TreeTableColumnModel treeModel = adapter.getTreeTableColumnModel();
		Object node = path.getLastPathComponent();

		int kidsCount = treeModel.getChildCount(node);
		for (int i = 0; i < kidsCount; i++) {
			Object child = treeModel.getChild(node, i);
			TreePath childPath = path.pathByAddingChild(child);

			PivotColumnAdapter childAdapter = adapter.getAdapter(childPath);
			TableColumn childColumn;
			if (childAdapter == null) {
				int rowofTree = jtree.getRowForPath(childPath);
				TableColumn column = adapter.getColumn(PivotUtils.expandColumnIndex(rowofTree, adapter));
				if (group != null) {
					group.addColumn(column);
				}
				registerColumnInfo(column, adapter, childPath, treeModel.isLeaf(child));
			} //TableColumn
			else {
				childColumn = treeModel.getColumn(child);
				WrappedGroupColumn g = new WrappedGroupColumn(childColumn, getRelativeDepth(adapter));
				registerAdapter(childAdapter);
				registerColumnInfo(g, adapter, childPath, treeModel.isLeaf(child));
				buildGroupColumns(childAdapter, g, new TreePath(childAdapter.getTreeTableColumnModel().getRoot()));
				if (group == null) {
					addGroupColumn(g);
				} //Add to root
				else {
					group.addColumn(g);
				}
			}
		}
	}

	/**
	 * Runs the body of one buildGroupColumns iteration for a single child node. nodesInserted uses
	 * it to add newly inserted nodes without rebuilding the siblings.
	 */
	private void addChildColumn(PivotColumnAdapter adapter, GroupTableColumn rootGroup, TreePath parent, Object childNode) {
		JTree jtree = adapter.getTree();
		TreeTableColumnModel treeModel = adapter.getTreeTableColumnModel();

		Object node = parent.getLastPathComponent();

		TreePath childPath = parent.pathByAddingChild(childNode);
		PivotColumnAdapter childAdapter = adapter.getAdapter(childPath);
		TableColumn childColumn;
		if (childAdapter == null) {
			int rowofTree = jtree.getRowForPath(childPath);
			TableColumn column = adapter.getColumn(PivotUtils.expandColumnIndex(rowofTree, adapter));
			if (rootGroup != null) {
				rootGroup.addColumn(column);
			}
			registerColumnInfo(column, adapter, childPath, treeModel.isLeaf(childNode));
		} //TableColumn
		else {
			childColumn = treeModel.getColumn(childNode);
			WrappedGroupColumn g = new WrappedGroupColumn(childColumn, getRelativeDepth(adapter));
			registerAdapter(childAdapter);
			registerColumnInfo(g, adapter, childPath, treeModel.isLeaf(childNode));
			buildGroupColumns(childAdapter, g, new TreePath(childAdapter.getTreeTableColumnModel().getRoot()));
			if (rootGroup == null) {
				addGroupColumn(g);
			} //Add to root
			else {
				rootGroup.addColumn(g);
			}
		}
	}

	/**
	 * Same setup as columnsChanged, but the named groups go to the front of the existing root
	 * group through insertColumnInto, and the pivot model is walked with addRowGroupColumns.
	 * Expansions are not replayed.
	 */
	void updateGroupColumns() {
		PivotTable pt = getPivotTable();
		if (pt != null) {
			if (pt.getShowColumnHierarchyNames()) {
				// find where to add the names.  (After Row headers)
				for (int i = 0; i < columnModel.getColumnCount(); i++) {
					TableColumn c = columnModel.getColumn(i);
					Object identifier = c.getIdentifier();
					if (identifier == "COLUMN_NAMES_SEP") {
						GroupTableColumn parent = null;

						PivotColumnAdapter pivotColumnAdapter = pt.getPivotTableModel().getDataModel()
								.getPivotColumnAdapter();
						if (pivotColumnAdapter != null) {
							PivotColumnAdapter adapters[] = PivotUtils.getAdaptersForColumn(0, pivotColumnAdapter);

							for (int j = 0; j < adapters.length; j++) {
								TreeTableColumnModel ttcm = adapters[j].getTreeTableColumnModel();
								Object columnModelRoot = ttcm.getRoot();
								if (ttcm.getChildCount(columnModelRoot) > 0) {
									TableColumn column = ttcm.getColumn(ttcm.getChild(columnModelRoot, 0));
									column.getHeaderValue();
									if (column.getIdentifier() == "COLUMN_NAMES_SEP") {
										break;
									}

									String g_val = "";
									if (ttcm instanceof TreeTableModel) {
										TreeTableModel m = (TreeTableModel) ttcm;
										g_val = m.getColumnName(0) + "  ";
									}
									GroupTableColumn g = new NamedGroupColumn(g_val);
									if (parent == null) {
										parent = g;
									} else {
										parent.addColumn(g);
										parent = g;
									}
								}
							}
							if (parent != null) {
								parent.addColumn(c);
								// walk up to the top of the group chain
								while (parent.getParent() != null) {
									parent = parent.getParent();
								}
	
								groupTableColumnModel.insertColumnInto(parent, groupTableColumnModel.getRootGroupColumn(), 0);
							}
						}
						break;
					} else {
						if (c.getModelIndex() != 10000
							|| identifier != "ROW_HEADER_SEP") {
							break;
						}
					}
				}
			}
			if (pt.getShowRowHierarchyNames()) {
				// Keeps the named row groups in their original order: the first is inserted at 0,
				// the second at 1, and so on.
				int offset = 0;
				for (int i = 0; i < columnModel.getColumnCount(); i++) {
					TableColumn c = columnModel.getColumn(i);
					Object identifier = c.getIdentifier();
					if (c.getModelIndex() != 10000
						|| identifier != "ROW_HEADER_SEP"
						|| identifier == "COLUMN_NAMES_SEP") {
						break;
					}

					String name_val = pt.getPivotTableModel().getRowAdapter().getColumnName(i);
					GroupTableColumn g = new NamedGroupColumn(name_val);
					g.addColumn(c);
					groupTableColumnModel.insertColumnInto(g, groupTableColumnModel.getRootGroupColumn(), offset++);
				}
			} else {
				GroupTableColumn g = new NamedGroupColumn("");
				for (int i = 0; i < columnModel.getColumnCount(); i++) {
					TableColumn c = columnModel.getColumn(i);
					Object identifier = c.getIdentifier();
					if (c.getModelIndex() != 10000 
							|| identifier != "ROW_HEADER_SEP") {
							break;
					}
					g.addColumn(c);
				}
				groupTableColumnModel.insertColumnInto(g, groupTableColumnModel.getRootGroupColumn(), 0);
			}
		}

		//Now let's grab the pivot column model (columnModel)
		PivotColumnAdapter pivotColumnAdapter = getPivotColumnModel();
		TreeTableColumnModel ttcm = pivotColumnAdapter.getTreeTableColumnModel();
		addRowGroupColumns(pivotColumnAdapter, null, new TreePath(ttcm.getRoot()));
	}

	/**
	 * Plain columns are handled as in buildGroupColumns. Child-adapter nodes are wrapped and
	 * recursed into only when their column has identifier ROW_COLUMN_SEP.
	 */
	private void addRowGroupColumns(PivotColumnAdapter adapter, GroupTableColumn group, TreePath path) {
		JTree jtree = adapter.getTree();
		TreeTableColumnModel treeModel = adapter.getTreeTableColumnModel();
		Object node = path.getLastPathComponent();

		int kidsCount = treeModel.getChildCount(node);
		for (int i = 0; i < kidsCount; i++) {
			Object child = treeModel.getChild(node, i);
			TreePath childPath = path.pathByAddingChild(child);

			PivotColumnAdapter childAdapter = adapter.getAdapter(childPath);
			TableColumn childColumn;
			if (childAdapter == null) {
				int rowofTree = jtree.getRowForPath(childPath);
				TableColumn column = adapter.getColumn(PivotUtils.expandColumnIndex(rowofTree, adapter));
				if (group != null) {
					group.addColumn(column);
				}
				registerColumnInfo(column, adapter, childPath, treeModel.isLeaf(child));
			} //TableColumn
			else {
				childColumn = treeModel.getColumn(child);
				if (childColumn.getModelIndex() != 10000) {
					// Returning here also skips every remaining sibling, so the walk stops at the
					// first child-adapter node whose model index is not 10000.
					return;
				}

				if (childColumn.getIdentifier() == "ROW_COLUMN_SEP") {
					WrappedGroupColumn g = new WrappedGroupColumn(childColumn, getRelativeDepth(adapter));
					registerAdapter(childAdapter);
					registerColumnInfo(g, adapter, childPath, treeModel.isLeaf(child));
					addRowGroupColumns(childAdapter, g, new TreePath(childAdapter.getTreeTableColumnModel().getRoot()));
					if (group == null) {
						addGroupColumn(g);
					} //Add to root
					else {
						group.addColumn(g);
					}
				}
			}
		}
	}

	/**
	 * Finds the adapter and tree row of the header cell at column position columnModelX, header
	 * row y and adapter level level. Resetting first ensures a failed search leaves adapter null
	 * and rowIndex -1 instead of stale values. A y of -1 asks only for the owning adapter and row,
	 * with no climb to a header row.
	 */
	private void locateCell(HeaderCellState state, int y, int columnModelX, int level) {
		state.adapter = null;
		state.columnIndex = -1;
		state.rowIndex = -1;
		state.clipped = false;

		this.locateCellRecursive(state, y, columnModelX, level, getPivotColumnModel(), 0);
	}

	/**
	 * graphDepth counts the header rows already taken by enclosing adapters. A depth-0 adapter
	 * maps tree rows to columns one to one, so its row is columnModelX itself.
	 */
	private void locateCellRecursive(HeaderCellState state, int y, int columnModelX, int level, PivotColumnAdapter adapter, int graphDepth) {
		if (adapter.getAdapterDepth() == 0) {

			state.adapter = adapter;
			state.columnIndex = this.getRelativeDepth(adapter);
			state.rowIndex = columnModelX;

			// The cell's depth is its path count minus 2 plus graphDepth. If that is below y, the
			// header row lies under the node, which is then drawn clipped. Otherwise the walk
			// climbs depth - y parents. Example: path count 4, graphDepth 0, y 1 gives depth 2, no
			// clipping, and a climb to the parent. With y 3 there is no climb and clipped is true.
			if (level == state.columnIndex && y != -1) {
				int row = columnModelX;
				TreePath path = adapter.getTree().getPathForRow(row);
				int depth = path.getPathCount() - 2;
				depth += graphDepth;
				state.clipped = (depth < y);
				depth -= y;
				while (depth-- > 0) {
					path = path.getParentPath();
				}
				state.rowIndex = adapter.getTree().getRowForPath(path);
			}
		}

		// Walks the visible rows, adding the width of each: 1 for a plain node, or the child
		// adapter's column count. With widths 1, 3, 1 and columnModelX 2, the totals are 1 and 4,
		// so row 1 matches and the recursion gets position 2 - 1 = 1 inside that child adapter.
		int totalColumns = 0;
		int processed = 0;
		int localCountWidth = 0;
		JTree tree = adapter.getTree();
		int rows = tree.getRowCount();
		TreePath treePath = null;
		int row;
		for (row = 0; row < rows; row++) {
			treePath = tree.getPathForRow(row);
			PivotColumnAdapter childAdapter = adapter.getAdapter(treePath);
			localCountWidth = (childAdapter == null) ? 1 : childAdapter.getColumnCount();

			totalColumns += localCountWidth;
			if (columnModelX < totalColumns) {
				if (childAdapter != null) {
					// An expanded node takes one more header row above its child adapter's cells,
					// so the child starts deeper in the header.
					int depth = treePath.getPathCount() - 1;
					if (tree.isExpanded(treePath)) {
						depth++;
					}
					locateCellRecursive(state, y, columnModelX - processed, level, childAdapter, graphDepth + depth);
				}
				break;
			}
			processed = totalColumns;
		}

		// This overwrites anything a deeper call stored when the requested level is this adapter's
		// level. If no row matched, row equals the row count and treePath is the last visible
		// row's path.
		int adapterLevel = getRelativeDepth(adapter);
		if (level == adapterLevel) {
			state.rowIndex = row;
			state.adapter = adapter;
			state.columnIndex = adapterLevel;
			if(y != -1) {
				int depth = treePath.getPathCount() - 2;
				depth += graphDepth;
				state.clipped = (depth < y);
				depth -= y;
				while (depth-- > 0) {
					treePath = treePath.getParentPath();
				}

				state.rowIndex = tree.getRowForPath(treePath);
			}
		}
	}

	/**
	 * The superclass gets a DefaultPivotColumnAdapter, the only kind of model setColumnModel
	 * accepts.
	 */
	protected TableColumnModel createDefaultColumnModel() {
		return new DefaultPivotColumnAdapter();
	}

	protected GroupTableColumnModel createDefaultGroupColumnModel() {
		return super.createDefaultGroupColumnModel();
	}

	/**
	 * Single factory both for getHeaderControl and for the tree header factory, so overriding it
	 * changes both.
	 */
	protected PivotColumnHeaderRenderer createDefaultPivotColumnRenderer() {
		return new DefaultPivotColumnHeaderRenderer();
	}

	/**
	 * Each createTreeRenderer call returns a new renderer from createDefaultPivotColumnRenderer.
	 */
	protected TreeTableHeaderRendererFactory createDefaultTreeHeaderFactory() {
		return new TreeTableHeaderRendererFactory() {
			public TreeTableHeaderRenderer createTreeRenderer() {
				return PivotTableHeader.this.createDefaultPivotColumnRenderer();
			}

		};
	}

	/**
	 * These four fields have no initializers, so values set here while the superclass constructor
	 * runs are not reset afterwards. The null checks make repeated calls keep the existing maps.
	 */
	private void initMaps() {
		if (expansionHandler == null)
			expansionHandler = new TreeExpansionHandler();
		if (modelHandler == null)
			modelHandler = new TreeModelHandler();
		if (treeAdapters == null)
			treeAdapters = new HashMap();
		if (modelAdapters == null)
			modelAdapters = new HashMap();
	}

	/**
	 * Each wrapper this factory returns is a WrapperRenderer bound to this header.
	 */
	protected TableCellRendererWrapperFactory createWrapperFactory() {
		return new RendererWrapperFactory();
	}

	private PivotColumnAdapter getPivotColumnModel() {
		// Throws ClassCastException only if columnModel bypassed the check in setColumnModel.
		return (PivotColumnAdapter) columnModel;
	}

	/**
	 * Treats columns with model index 10000 as levelless (-1); otherwise the level comes from the
	 * column's registered adapter.
	 */
	public int getAdapterLevel(TableColumn column) {
		return this.getColumnLevel(column, true);
	}

	/**
	 * One renderer, made on first use, draws every column header cell.
	 */
	private PivotColumnHeaderRenderer headerControl;

	/**
	 * Created lazily and kept, so every cell shares one renderer instance.
	 */
	private PivotColumnHeaderRenderer getHeaderControl() {
		if (headerControl == null)
			headerControl = createDefaultPivotColumnRenderer();
		return headerControl;
	}

	/**
	 * When the flag is on, the header renderer of a fresh TableColumn is cached in headerRenderer;
	 * otherwise HeaderRendererFactory supplies the renderer for this header on every call.
	 */
	private TableCellRenderer getDefaultHeaderRenderer() {
		if (FeatureFlags.useColumnHeaderRenderer()) {
			if (this.headerRenderer == null) {
				headerRenderer = new TableColumn().getHeaderRenderer();
			}
			return this.headerRenderer;
		} else {
			return HeaderRendererFactory.getRenderer(this);
		}
	}

	/**
	 * Counts the enclosing groups that sit at the same adapter level as the column, stopping at
	 * the root group or at the first group of another level. Example: a column inside two
	 * same-level groups inside an outer-level group gives 2. The count is the group-depth key in
	 * levelHeightMaps.
	 */
	private int getGroupDepth(TableColumn column) {
		int columnLevel = this.getColumnLevel(column, false);
		int result = 0;

		GroupTableColumn g;
		if (column instanceof GroupTableColumn) {
			g = ((GroupTableColumn) column).getParent();
		} else {
			g = groupTableColumnModel.getGroupColumn(column);
		}
		while (g != null) {
			if (g == groupTableColumnModel.getRootGroupColumn())
				break;
			if (getColumnLevel(g, false) != columnLevel)
				break;

			result++;
			g = g.getParent();
		}

		return result;
	}

	public DndSupport getHeaderDnd() {
		return this.headerDnd;
	}

	/**
	 * Outermost adapter gives 0; each nested adapter gives one more. Example: a top model of depth
	 * 2 and a depth-0 adapter give level 2.
	 */
	private int getRelativeDepth(PivotColumnAdapter adapter) {
		return getPivotColumnModel().getAdapterDepth() - adapter.getAdapterDepth();
	}

	/**
	 * A null column yields the top model's depth, the level of its deepest adapters.
	 */
	private int getColumnLevel(TableColumn column, boolean decorateSeparators) {
		if (column == null) {
			return ((PivotColumnAdapter) this.columnModel).getAdapterDepth();
		}
		else {
			if (column.getModelIndex() == 10000 && decorateSeparators) {
				return -1; //Separators belong to no adapter level
			} else {
				ColumnInfo inf = (ColumnInfo) columnInfo.get(column);
				return (inf == null) ? -1 : this.getRelativeDepth(inf.adapter);
			}
		}
	}

	private PivotTable getPivotTable() {
		return (PivotTable) table;
	}

	/**
	 * Two modes. While measuring, the method records each cell's renderer height per level and
	 * group depth and returns that height. Otherwise it builds the cell's height from the recorded
	 * minimums and the number of header rows the cell spans, and caches it per column. A cache hit
	 * returns at once.
	 */
	protected int getPreferredHeight(Component rendererComp, TableColumn column, int headerLevel, int columnIndex) {
		Object result = heightCache.get(column);
		if (result != null)
			return ((Integer) result).intValue();

		// Dummy columns count once only: they measure only while no height has been recorded yet,
		// and otherwise report 0.
		if (PivotTable.isDummyColumn(column)) {
			if (!measuring)
				return 0; //Size of dummy columns always zero if not measuring
			else if (levelHeightMaps.size() != 0) {
				return 0;
			}
		}

		// columnIndex is the column position and headerLevel the header row (the local level below
		// is the adapter's level instead). They are passed on as columnModelX and y to locateCell
		// below, and getColumn(columnIndex) reads the table column at that position.
		if ((column instanceof NamedGroupColumn) || (columnIndex < this.getPivotTable().headerColumnCount)) {
			if (!measuring) {
				Map m;
				Iterator iter;
				Map.Entry entries;
				int height = 0;
				//The separator column takes the measured heights of its own level, any other
				//header column the heights of all levels minus the separator row.
				boolean b = this.table.getColumnModel().getColumn(columnIndex).getIdentifier()
						== "COLUMN_NAMES_SEP";
				if (b) {
					Integer i = new Integer(headerLevel);
					m = (Map) levelHeightMaps.get(i);
					if (m != null) {
						for (iter = m.entrySet().iterator(); iter.hasNext();) {
							entries = (Map.Entry) iter.next();
							Integer key = (Integer) entries.getKey();
							Integer val = (Integer) entries.getValue();
							height += val.intValue();
						}
					}
				} else {
					for (int j = 0; j < levelRowCounts.length; j++) {
						Integer i = new Integer(j);
						m = (Map) levelHeightMaps.get(i);
						if (m != null) {
							for (iter = m.entrySet().iterator(); iter.hasNext();) {
								entries = (Map.Entry) iter.next();
								Integer key = (Integer) entries.getKey();
								Integer val = (Integer) entries.getValue();
								height += val.intValue();
							}
						}
					}
					// Example: levels {0:{0:20}} and {1:{0:18, 1:22}} sum to 60, and the result is
					// 50.
					height -= 10; //Subtract the sep row height
				}
				heightCache.put(column, new Integer(height));
				return height;
			} else {
				// While measuring, leading and named group columns return 0 unless the column is
				// not a group, exactly one pivot column lies at or after firstDataColumn, and the
				// last column is a dummy.
				if ((column instanceof GroupTableColumn)
					|| (this.getPivotColumnModel().getColumnCount() - this.getPivotTable().firstDataColumn != 1)
					|| !(this.getPivotTable().isDummyColumn(columnModel.getColumnCount() - 1))) {
					return 0;
				}
			}
		}

		int columnLevel = this.getColumnLevel(column, false);

		HeaderCellState s = this.scratchState;
		// headerLevel is the row to reach and columnIndex the column position; columnLevel picks
		// the adapter level that should answer.
		this.locateCell(s, headerLevel, columnIndex, columnLevel);

		PivotColumnAdapter adapter = s.adapter;
		TreeTableColumnModel ttcm = adapter.getTreeTableColumnModel();
		JTree tree = adapter.getTree();

		int level = s.columnIndex;
		int pathRow = s.rowIndex;
		boolean clipped = s.clipped;
		s.clearAdapter();

		if (pathRow == -1) { //There is not a cell for this rowIndex
			return 0;
		}

		TreePath path = tree.getPathForRow(pathRow);
		boolean expanded = tree.isExpanded(path);
		Object node = path.getLastPathComponent();
		// A clipped cell sits above rows its node does not reach, so it is sized like a leaf
		// covering the rest of its level.
		boolean leaf = ttcm.isLeaf(node) | clipped;

		int rows = this.levelRowCounts[level];
		int height = 0;

		//Number of header rows this cell spans: expanded inner nodes take one row,
		//collapsed nodes take the remaining rows of the level.
		rows -= path.getPathCount();
		// Example: a level of 3 rows and a path count of 2 give 2. An expanded inner node then
		// takes 1 row and a collapsed node 3, while an expanded leaf keeps 2.
		rows++;
		if (expanded) {
			if (!leaf) {
				rows = 1;
			}
		} else {
			rows++;
		}

		PivotTable pt = getPivotTable();
		// When a separator column sits before the first data column, the column just left of
		// firstDataColumn measures as 0 and is never sized as a single row.
		boolean sepRows = pt.firstDataColumn != pt.headerColumnCount;
		boolean isSepCol = false;
		// Guards the lookup, since columnIndex may be past the table's own column count.
		if (pt.getColumnModel().getColumnCount() > columnIndex) {
			TableColumn indexColumn = pt.getColumnModel().getColumn(columnIndex);
			Object ident = indexColumn.getIdentifier();
			isSepCol = ident == "ROW_HEADER_SEP"
					|| ident == "COLUMN_HEADER_SEP";
		}

		if (!measuring) {
			int cellType = adapter.getPivotType(path);
			// Subtotal and grand total cells reach down through every deeper level, so their
			// height also adds all heights of those levels.
			boolean pivot = cellType == PivotConstants.SUBTOTAL_TYPE
					|| cellType == PivotConstants.GRAND_TOTAL_TYPE;
			Map m = (Map) levelHeightMaps.get(new Integer(level));
			if (pivot) {
				if (m == null)
					return 0;
				height = 0;
				// Sums the recorded heights of the last rows group depths of this level, then
				// every height of the deeper levels. With {0:20, 1:18, 2:22} and rows 2,
				// firstSummedDepth is 1 and this level adds 40. This relies on the depth keys
				// running from 0 without gaps.
				int firstSummedDepth = m.size() - rows;
				for (Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entries = (Map.Entry) iter.next();
					int i = ((Integer) entries.getKey()).intValue();
					int j = ((Integer) entries.getValue()).intValue();

					if (i >= firstSummedDepth)
						height += j;
				}
				// A separator column stops one level early, leaving out the last level's heights.
				int endloop = (isSepCol) ? levelHeightMaps.size() - 1 : levelHeightMaps.size();
				for (int i = level + 1; i < endloop; i++) {
					Map map = (Map) levelHeightMaps.get(new Integer(i));
					for (Iterator iter = map.values().iterator(); iter.hasNext();) {
						Integer val = (Integer) iter.next();
						height += val.intValue();
					}
				}
				// The nested first-child groups get 0 because height already holds the heights of
				// the deeper levels.
				if (column instanceof GroupTableColumn) { //Add a 0 cache entry for all columns grouped with this one.
					GroupTableColumn parentColumn = (GroupTableColumn) column;
					while (parentColumn.getTableColumnCount() > 0) {
						TableColumn child = parentColumn.getTableColumnAt(0);
						if (child instanceof GroupTableColumn) {
							parentColumn = (GroupTableColumn) child;
							heightCache.put(child, new Integer(0));
						} else {
							break;
						}
					}
				}
			} else {
				// A level with no records, or a single-row cell outside that special column, uses
				// its own renderer height. Otherwise the last rows depths of the level are summed:
				// with {0:20, 1:18} and rows 2, the height is 38.
				if (m == null) {
					height = rendererComp.getPreferredSize().height;
				} else if (rows == 1 && (!(columnIndex == getPivotTable().firstDataColumn - 1 && sepRows))) {
					height = rendererComp.getPreferredSize().height;
				} else {
					height = 0;
					int firstSummedDepth = m.size() - rows;
					for (Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
						Map.Entry entries = (Map.Entry) iter.next();
						int i = ((Integer) entries.getKey()).intValue();
						int j = ((Integer) entries.getValue()).intValue();

						if (i >= firstSummedDepth)
							height += j;
					}
				}
			}
			heightCache.put(column, new Integer(height));
		} else {
			// Keeps the smallest height seen per level and group depth: 24 then 20 for the same
			// key leaves 20. The special column before firstDataColumn returns 0 before recording,
			// though the level map is still created.
			int depth2 = this.getGroupDepth(column);

			Map m = (Map) levelHeightMaps.get(new Integer(level));
			if (m == null) {
				m = new HashMap();
				levelHeightMaps.put(new Integer(level), m);
			}
			Integer i = new Integer(depth2);
			Integer i2 = (Integer) m.get(i);
			column.getIdentifier();
			if (columnIndex == getPivotTable().firstDataColumn - 1) {
				if (sepRows) {
					return 0;
				}
			}
			height = rendererComp.getPreferredSize().height;
			if (i2 == null)
				i2 = new Integer(height);
			else
				i2 = new Integer(Math.min(height, i2.intValue()));
			m.put(i, i2);
		}

		return height;
	}

	/**
	 * Computes the size only while prefSize is null. Any getPreferredHeight calls made inside
	 * super.getPreferredSize run in measuring mode with empty maps. The height is the sum of every
	 * recorded minimum, at least 10, or 20 when nothing was recorded. Clearing measuring
	 * afterwards makes later calls derive and cache cell heights.
	 */
	public Dimension getPreferredSize() {
		if (prefSize == null) {
			measuring = true;
			levelHeightMaps.clear();
			heightCache.clear();
			Dimension d = super.getPreferredSize();

			if (levelHeightMaps.size() > 0) {
				int result = 0;
				for (int j = 0; j < levelRowCounts.length; j++) {
					Integer i = new Integer(j);
					Map m = (Map) levelHeightMaps.get(i);
					if (m == null)
						continue;

					for (Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
						Map.Entry entries = (Map.Entry) iter.next();
						Integer key = (Integer) entries.getKey();
						Integer val = (Integer) entries.getValue();
						result += val.intValue();
					}
				}
				d.height = Math.max(result, 10);
				prefSize = d;
			} else {
				d.height = 20;
				prefSize = d;
			}

			measuring = false;
		}

		return prefSize;
	}

	/**
	 * Follows child adapters downward, taking row 0 of each nested tree, and returns the first
	 * plain column under the node. Callers use it to reach the node's group through
	 * getGroupColumn.
	 */
	private TableColumn findLeafColumn(TreePath path, PivotColumnAdapter adapter) {
		PivotColumnAdapter currentAdapter = adapter, result = adapter;
		TreePath currentPath = path;

		while ((result = currentAdapter.getAdapter(currentPath)) != null) {
			currentAdapter = result;
			currentPath = currentAdapter.getTree().getPathForRow(0);
		}

		return currentAdapter.getColumn(currentAdapter.getTree().getRowForPath(currentPath));
	}

	//Drop the column info of the removed columns and of all columns grouped below them.
	public void groupColumnsRemoved(GroupTableColumnModelEvent evt) {
		// Entries of removed groups and all their descendants are dropped before the superclass
		// handles the event.
		TableColumn affectedColumns[] = evt.getChildren();
		if (affectedColumns != null) {
			for (int i = 0; i < affectedColumns.length; i++) {
				TableColumn affectedColumn = affectedColumns[i];
				this.removeGroupEntries(affectedColumn);
			}
		}

		super.groupColumnsRemoved(evt);
	}

	/**
	 * Reverses expandGroup for the node at path. A root path recurses into each child. Otherwise
	 * the group that wraps the node is replaced in its parent by the node's own column or inner
	 * group. When that group sits directly under the root group and the node is a plain column,
	 * the group is simply removed. Level heights are rebuilt from this adapter's level on.
	 */
	private void ungroupPath(PivotColumnAdapter adapter, TreePath path) {
		GroupTableColumn root;
		TableColumn affectedColumn, prevAffectedColumn;
		int level;
		boolean topLevel;

		Object value = path.getLastPathComponent();
		TreeTableColumnModel ttcm = adapter.getTreeTableColumnModel();
		if (value == ttcm.getRoot()) {
			int children = ttcm.getChildCount(ttcm.getRoot());
			for (int i = 0; i < children; i++) {
				Object child = ttcm.getChild(ttcm.getRoot(), i);
				TreePath p = path.pathByAddingChild(child);
				ungroupPath(adapter, p);
			}
			return;
		}

		int d = adapter.getAdapterDepth();
		topLevel = (d == 0);

		// A depth-0 adapter's node is a plain column found by tree row; a nested node's column
		// comes from the tree column model, and its group is found through its first leaf column.
		if (topLevel) {
			affectedColumn = adapter.getColumn(adapter.getTree().getRowForPath(path));
			root = this.getGroupColumn(affectedColumn);
			prevAffectedColumn = affectedColumn;
		} else {
			affectedColumn = ttcm.getColumn(value);
			root = this.getGroupColumn(findLeafColumn(path, adapter));
			if (root == null)
				return; //Not there?  Do nothing.
			prevAffectedColumn = affectedColumn;
		}

		// Climbs from the leaf's group to the group whose header value is the very object of the
		// node's column header, then steps to that group's parent.
		if (!topLevel) { // find the group column of this node and its parent
			while (root.getHeaderValue() != affectedColumn.getHeaderValue()) {
				root = root.getParent();
			}
			prevAffectedColumn = root;
			root = root.getParent();
		}

		// Header values are compared by reference; the group must wrap the same header object as
		// the column it replaces.
		if (root == null || root.getHeaderValue() != prevAffectedColumn.getHeaderValue())
			return; //No root to work with - bail.

		level = this.getRelativeDepth(adapter);
		GroupTableColumn root2 = root.getParent();

		//Can't just  use root2.indexOfColumn(affectedColumn) because the column there
		//may be named the same as the column we're looking for.
		int index = root2.indexOfColumn(root);

		boolean dontroot = root2 == groupTableColumnModel.getRootGroupColumn()
				&& !(prevAffectedColumn instanceof GroupTableColumn);
		if (dontroot) {
			groupTableColumnModel.removeColumnFromParent(root);
			this.registerColumnInfo(prevAffectedColumn, adapter, path, false);
		} else {
			root2.removeColumn(index);

			groupTableColumnModel.insertColumnInto(prevAffectedColumn, root2, index);
			this.registerColumnInfo(prevAffectedColumn, adapter, path, false);

			// Moves root into a throwaway group and drops its first child before detaching it from
			// the group model.
			GroupTableColumn e = new GroupTableColumn(null);
			e.addColumn(root);
			root.removeColumn(0);
			groupTableColumnModel.removeColumnFromParent(root);

				// A group moved up one level takes root2 as its parent so later upward walks reach
				// the right group.
				if(prevAffectedColumn instanceof GroupTableColumn){
				((GroupTableColumn)prevAffectedColumn).setParent(root2);
				}
		}
		this.rebuildLevelHeights(level);
	}

	/**
	 * Collapse events from the header itself always act on the top pivot model.
	 */
	protected void nodeCollapsed(TreePath path) {
		PivotColumnAdapter columnAdapter = this.getPivotColumnModel();
		this.ungroupPath(columnAdapter, path);
	}

	/**
	 * Turns the node at path into a group: a new WrappedGroupColumn holds the node's own column
	 * first, then the node's children built by buildGroupColumns, and takes the node's former
	 * slot. Example: node N with children A and B becomes group(N: N, A, B). Leaves are collapsed
	 * again at once, and a node whose group cannot be found is left alone.
	 */
	private void expandGroup(PivotColumnAdapter columnAdapter, TreePath path, boolean expandChildren) {
		GroupTableColumn root, groupColumn;
		int level;
		TableColumn affectedColumn, prevAffectedColumn;
		boolean topLevel;

		Object value = path.getLastPathComponent();

		TreeTableColumnModel ttcm = columnAdapter.getTreeTableColumnModel();
		if (value == ttcm.getRoot()) {
			return;
		}

		//Leaves are never expanded
		if (ttcm.isLeaf(value)) {
			JTree levelTree = columnAdapter.getTree();
			levelTree.collapsePath(path);
			repaint();
			return;
		}

		int d = columnAdapter.getAdapterDepth();
		topLevel = (d == 0);

		if (topLevel) {
			affectedColumn = columnAdapter.getColumn(columnAdapter.getTree().getRowForPath(path));
			groupColumn = this.getGroupColumn(affectedColumn);
		} else {
			affectedColumn = ttcm.getColumn(value);
			groupColumn = this.getGroupColumn(findLeafColumn(path, columnAdapter));
		}
		root = groupColumn;
		prevAffectedColumn = affectedColumn;

		if (!topLevel) { // find the group column of this node and its parent
			if (root == null) {
				return;
			}
			while (root.getHeaderValue() != affectedColumn.getHeaderValue()) {
				root = root.getParent();
			}
			prevAffectedColumn = root;
			root = root.getParent();
		}

		level = this.getRelativeDepth(columnAdapter);
		WrappedGroupColumn newGroup = new WrappedGroupColumn(prevAffectedColumn, this.getRelativeDepth(columnAdapter));

		// The new group is registered as not expanded, while the node's own column is registered
		// as expanded after it moves inside the group.
		this.registerColumnInfo(newGroup, columnAdapter, path, false);
		this.buildGroupColumns(columnAdapter, newGroup, path);
		if (groupColumn != null) {
			int index = root.indexOfColumn(prevAffectedColumn);
			root.removeColumn(index);
			newGroup.insertColumn(prevAffectedColumn, 0);

			groupTableColumnModel.insertColumnInto(newGroup, root, index);
		} else {
			newGroup.insertColumn(prevAffectedColumn, 0);
			this.addGroupColumn(newGroup);
		}
		this.registerColumnInfo(prevAffectedColumn, columnAdapter, path, true);

		// With expandChildren set, descendant nodes already expanded in the tree are grouped too,
		// recursively.
		if (expandChildren) {
			this.updateChildAdapters(columnAdapter, path);
		}
		this.rebuildLevelHeights(level);
	}

	/**
	 * Expansion events from the header itself always act on the top pivot model.
	 */
	protected void nodeExpanded(TreePath path, boolean expand) {
		PivotColumnAdapter columnAdapter = this.getPivotColumnModel();
		this.expandGroup(columnAdapter, path, expand);
	}

	protected void nodesChanged(TreeModelEvent evt) {
		this.repaintOnChange(evt, this.getPivotColumnModel());
	}

	/**
	 * Repaints the whole header for any change; evt and columnAdapter are not read.
	 */
	private void repaintOnChange(TreeModelEvent evt, PivotColumnAdapter columnAdapter) {
		this.repaint();
	}

	/**
	 * A collapsed root is expanded first. Each inserted child is then added at root level of the
	 * group model through addChildColumn with a null group.
	 */
	protected void nodesInserted(TreeModelEvent evt) {
		TreePath path = evt.getTreePath();
		TreeTableColumnModel ttcm = this.getTreeTableColumnModel();
		JTree jtree = this.getPivotColumnModel().getTree();

		if (!jtree.isExpanded(path)) {
			Object value = path.getLastPathComponent(); //if root and not expanded, expand
			if (value == ttcm.getRoot())
				jtree.expandPath(path);
		}

		Object children[];
		children = evt.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				this.addChildColumn(this.getPivotColumnModel(), null, path, children[i]);
			}
		}
	}

	/**
	 * Depth first: each child adapter is replayed before its parent node is checked. An expanded
	 * non-leaf node is grouped through expandGroup, which calls back here for its own path, so
	 * nested expansions are rebuilt level by level.
	 */
	private void updateChildAdapters(PivotColumnAdapter columnAdapter, TreePath parent) {

		TreeTableColumnModel ttcm = columnAdapter.getTreeTableColumnModel();
		Object node = parent.getLastPathComponent();

		int kidscount = ttcm.getChildCount(node);
		for (int i = 0; i < kidscount; i++) {
			Object child = ttcm.getChild(node, i);
			TreePath p = parent.pathByAddingChild(child);
			PivotColumnAdapter child_adapter = columnAdapter.getAdapter(p);
			if (child_adapter != null) {
				updateChildAdapters(child_adapter, new TreePath(child_adapter.getTreeTableColumnModel().getRoot()));
			}

			if (!ttcm.isLeaf(child)) {
				JTree tree = columnAdapter.getTree();
				TreePath current_path = parent.pathByAddingChild(child);
				if (tree.isExpanded(current_path)) {
					this.expandGroup(columnAdapter, current_path, true);
				}
			}
		}
	}

	/**
	 * Removes entries bottom-up, so every descendant of a group loses its ColumnInfo along with
	 * the group.
	 */
	private void removeGroupEntries(TableColumn column) {
		if (column instanceof GroupTableColumn) {
			GroupTableColumn group = (GroupTableColumn) column;
			int count = group.getTableColumnCount();

			for (int i = 0; i < count; i++) {
				TableColumn tc = group.getTableColumnAt(i);
				this.removeGroupEntries(tc);
			}
		}
		this.removeFromInfo(column);
	}

	/**
	 * columnInfo is created lazily and may not exist yet.
	 */
	private void removeFromInfo(TableColumn column) {
		if (columnInfo != null) {
			columnInfo.remove(column);
		}
	}

	public void revalidate() {
		super.revalidate();
	}

	public void setColumnModel(TableColumnModel tcm) {
		// Every model this header had tracked is detached before the switch, so events from old
		// trees or models no longer reach it.
		initMaps(); //Our data structures may not be set up yet when called from the super constructor
		if (!(tcm instanceof PivotColumnAdapter)) {
			throw new IllegalArgumentException("model must be an instance of MTableColumnModelAdapter!");
		}

		// Get rid of the group columns and their associated references.
		PivotColumnAdapter oldModel = (PivotColumnAdapter) this.columnModel;
		for (Iterator it = treeAdapters.keySet().iterator(); it.hasNext();) {
			((JTree) it.next()).removeTreeExpansionListener(expansionHandler);
		}
		for (Iterator it = modelAdapters.keySet().iterator(); it.hasNext();) {
			((TreeModel) it.next()).removeTreeModelListener(modelHandler);
		}
		treeAdapters.clear();
		modelAdapters.clear();

		if (oldModel != null) {

			// Walks the root group from its last child down. Each child is cast to
			// GroupTableColumn, so every top-level header column is expected to be a group here.
			GroupTableColumn groupRoot = groupTableColumnModel.getRootGroupColumn();
			int count = groupRoot.getTableColumnCount();

			while (count-- > 0) {
				GroupTableColumn gtc = (GroupTableColumn) groupRoot.getTableColumnAt(count);
				this.removeGroupEntries(gtc);
			}

			// Strip the columns off from the original model
			int colCount = oldModel.getColumnCount();
			// Removing from the end keeps the lower indices valid while columns are taken out.
			while (colCount-- > 0) {
				TableColumn col = oldModel.getColumn(colCount);
				oldModel.removeColumn(col);
			}
		}

		super.setColumnModel(tcm);
		// One row count per adapter level, each starting at 1; an adapter depth of 2 gives {1, 1,
		// 1}.
		levelRowCounts = new int[this.getPivotColumnModel().getAdapterDepth() + 1];
		Arrays.fill(this.levelRowCounts, 1);
	}

	/**
	 * Unbinds the previous support from this component before binding the new one; null just
	 * unbinds.
	 */
	public void setHeaderDnd(DndSupport dnd) {
		if (this.headerDnd != null) {
			this.headerDnd.setComponent(null);
		}
		this.headerDnd = dnd;
		if (this.headerDnd != null) {
			this.headerDnd.setComponent(this);
		}
	}

	/**
	 * The values passed in are stored again on the new entry, replacing any earlier entry for the
	 * same column.
	 */
	private void registerColumnInfo(TableColumn column, PivotColumnAdapter adapter, TreePath path, boolean isExpanded) {
		ColumnInfo c = this.createColumnInfo(column, adapter, path, isExpanded);
		if (c != null) {
			c.expanded = isExpanded;
			c.path = path;
			c.adapter = adapter;
		}
	}

	private ColumnInfo createColumnInfo(TableColumn column, PivotColumnAdapter adapter, TreePath path, boolean isExpanded) {
		if (columnInfo == null) {
			columnInfo = new HashMap();
		}
		ColumnInfo in = new ColumnInfo(adapter, path, isExpanded, null);
		columnInfo.put(column, in);
		return in;
	}

	/**
	 * For each level from startLevel on, the row count is the longest expanded path, by path
	 * count, in any adapter owning a column at that level, with a minimum of 1. Expanded paths
	 * root and root/A give 2. Levels below startLevel keep their counts. Clearing the caches and
	 * setting measuring makes the next height queries record fresh values.
	 */
	private void rebuildLevelHeights(int startLevel) {

		int columnCount = columnModel.getColumnCount();
		int localCountHeight;

		for (int i = startLevel; i < levelRowCounts.length; i++) {
			localCountHeight = 1;
			for (int j = 0; j < columnCount; j++) {
				// The deepest expanded path of the adapter owning this column at this level
				// gives the number of header rows of the level.
				HeaderCellState s = this.scratchState;
				this.locateCell(s, -1, j, i);
				PivotColumnAdapter columnAdapter = s.adapter;
				s.clearAdapter();

				if (columnAdapter != null) {
					JTree tree = columnAdapter.getTree();
					Object root = tree.getModel().getRoot();
					// JTree returns null when the root itself is not expanded, hence the check.
					Enumeration enum2 = tree.getExpandedDescendants(new TreePath(root));
					if (enum2 != null) {
						while (enum2.hasMoreElements()) {
							TreePath path = (TreePath) enum2.nextElement();
							localCountHeight = Math.max(path.getPathCount(), localCountHeight);
						}
					}
				}
			}
			levelRowCounts[i] = localCountHeight;
		}
		heightCache.clear();
		levelHeightMaps.clear();
		measuring = true;
	}

	/**
	 * Replaces the group model with a fresh one and rebuilds every group through columnsChanged,
	 * either at once or later on the event dispatch thread.
	 */
	private void rebuildGroupModel(boolean asynch) {
		if(asynch) {
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						PivotTableHeader.this.setGroupColumnModel(PivotTableHeader.this.createDefaultGroupColumnModel());
						PivotTableHeader.this.columnsChanged();
					}
				}
			);
		} else {
			setGroupColumnModel(createDefaultGroupColumnModel());
			columnsChanged();
		}
	}

	/**
	 * A structure change rebuilds the whole group model synchronously.
	 */
	protected void structureChanged(final TreeModelEvent evt) {
		this.rebuildGroupModel(false);
	}

	public void validate() {
		super.validate();
	}

	private void initRendererFactory() {
		// Cell renderers come from PivotRendererFactory with false; updateUI asks it for the
		// default renderer with true.
		setFactory(new TableCellRendererFactory() {
			public TableCellRenderer createRenderer() {
				return PivotRendererFactory.createHeaderCellRenderer(false);
			}
		});

		if (FeatureFlags.useLegacyHeaderFactory()) {
		}
	}

	/**
	 * Swaps renderers so super.updateUI always acts on the look and feel's renderer, which is
	 * captured into uiRenderer, while defaultRenderer stays installed afterwards. On the first
	 * call the look and feel installs its renderer; on later calls the captured one is put back
	 * first so it gets updated.
	 */
	public void updateUI() {

		if (this.defaultRenderer == null) {
			this.defaultRenderer = PivotRendererFactory.createHeaderCellRenderer(true);
		}

		HeaderRendererFactory.getRenderer(this);

		if (uiRenderer == null) {
			super.updateUI();
			uiRenderer = HeaderRendererFactory.getRenderer(this);
			HeaderRendererFactory.setRenderer(this, defaultRenderer);
		} else {
			HeaderRendererFactory.setRenderer(this, uiRenderer);
			super.updateUI();
			uiRenderer = HeaderRendererFactory.getRenderer(this);
			HeaderRendererFactory.setRenderer(this, defaultRenderer);
		}
	}

	/**
	 * Margin changes only repaint, without revalidating.
	 */
	public void columnMarginChanged(ChangeEvent e) {
		this.repaint();
	}

	/**
	 * Events are handled only while the flag is true, and the flag is cleared for the duration.
	 * Expansion changes made while handling one, such as expandGroup collapsing a leaf, are
	 * therefore ignored. The finally block restores the flag even if regrouping throws.
	 */
	private class TreeExpansionHandler implements TreeExpansionListener {

		private boolean inProgress = true;

		public void treeExpanded(TreeExpansionEvent event) {
			if (inProgress) {
				inProgress = false;
				try {
					//Find the columnAdapter based on the source
					Object node = event.getSource();
					// The firing tree is the key; a tree never registered yields a null adapter.
					PivotColumnAdapter columnAdapter = (PivotColumnAdapter) treeAdapters.get(node);
					PivotTableHeader.this.expandGroup(columnAdapter, event.getPath(), true);
				} finally {
					inProgress = true;
				}
			}
		}

		public void treeCollapsed(TreeExpansionEvent event) {
			if (inProgress) {
				inProgress = false;
				try {
					//Get adapter, ungroup it...
					Object node = event.getSource();
					PivotColumnAdapter columnAdapter = (PivotColumnAdapter) treeAdapters.get(node);
					PivotTableHeader.this.ungroupPath(columnAdapter, event.getPath());
				} finally {
					inProgress = true;
				}
			}
		}
	}

	private class TreeModelHandler implements TreeModelListener {
		public void treeNodesChanged(TreeModelEvent e) {
			//Find the columnAdapter based on the source
			Object node = e.getSource();
			PivotColumnAdapter columnAdapter = (PivotColumnAdapter) modelAdapters.get(node);
			PivotTableHeader.this.repaintOnChange(e, columnAdapter);
		}

		public void treeNodesInserted(TreeModelEvent e) {
		}

		public void treeNodesRemoved(TreeModelEvent e) {
		}

		public void treeStructureChanged(TreeModelEvent e) {
			// A structure change of any registered model triggers a full rebuild of the group
			// model.
			PivotTableHeader.this.structureChanged(e);
		}
	}

	/**
	 * Output of locateCell: columnIndex holds the adapter level of the cell rather than a column
	 * position, and rowIndex the tree row, or -1 when no cell exists.
	 */
	private class HeaderCellState {
		public PivotColumnAdapter adapter;
		public int columnIndex, rowIndex;
		public boolean clipped;

		/**
		 * Drops only the adapter reference; the numbers stay until the next locateCell resets
		 * them.
		 */
		public void clearAdapter() {
			this.adapter = null;
		}
	}

	private class RendererWrapperFactory implements TableCellRendererWrapperFactory {

		public TableCellRendererWrapper createRendererWrapper() {
			return new WrapperRenderer();
		}
	}

	/**
	 * The wrapped renderer is set by its caller and may be null, in which case a renderer is
	 * chosen per cell.
	 */
	private class WrapperRenderer implements TableCellRendererWrapper {

		protected TableCellRenderer renderer;
		public TableCellRenderer getRenderer() {
			return this.renderer;
		}
		public void setRenderer(TableCellRenderer renderer) {
			this.renderer = renderer;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// row is the header row; negative values are treated as row 0 when picking the group.
			int level = row >= 0 ? row : 0;

			TableColumn tc = PivotTableHeader.this.getColumnModel().getColumn(column);
			Object identifier = tc.getIdentifier();

			// Columns with model index 10000 skip all group lookup and are drawn by the wrapped
			// renderer as is.
			if (tc.getModelIndex() == 10000) {
				return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}

			TableColumn grouping = tc;
			// The group at index level of the column's path to the root decides the cell's adapter
			// and path; a shorter path keeps the column itself.
			GroupTableColumn gtc[] = PivotTableHeader.this.getPathToRoot(tc);
			if (gtc != null) {
				if (gtc.length > level) {
					grouping = gtc[level];
				}
			}

			ColumnInfo headerInfo = (ColumnInfo) columnInfo.get(grouping);
			if (headerInfo == null) {
				return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			PivotColumnAdapter adapter = headerInfo.adapter;
			TreePath path = headerInfo.path;
			boolean isExpanded = headerInfo.expanded;
			boolean isNodeExpanded = adapter.getTree().isExpanded(path);

			TableCellRenderer renderer;
			renderer = this.renderer;
			// With no wrapped renderer: row -1 takes the header renderer, a nested adapter or an
			// expanded node takes the group renderer of this level, and anything else takes the
			// header renderer.
			if (renderer == null) {
				if (row < 0) {
					renderer = PivotTableHeader.this.getDefaultHeaderRenderer();
				} else {
					if ((adapter.getAdapterDepth() != 0) || (adapter.getTree().isExpanded(path))) {
						renderer = PivotTableHeader.this.getDefaultGroupRenderer(level);
					} else {
						renderer = PivotTableHeader.this.getDefaultHeaderRenderer();
					}
				}
			}

			return PivotTableHeader.this.getHeaderControl().getTreeTableCellRendererComponent(table, value, isSelected, hasFocus, row, column,
					isExpanded, isNodeExpanded, adapter, path, renderer, level);
		}

		public int getPriority() {
			return 10;
		}
	}

	/**
	 * Reads the header value from the wrapped column on every call, so ungroupPath and expandGroup
	 * can match it by reference against that column's own value.
	 */
	private static class WrappedGroupColumn extends GroupTableColumn {
		TableColumn column;
		int level;

		WrappedGroupColumn(TableColumn column, int level) {
			super(column.getHeaderValue());
			this.level = level;
			this.column = column;
		}

		public Object getHeaderValue() {
			return column.getHeaderValue();
		}
	}

	/**
	 * One entry per header column: the adapter and tree path that produced it and whether it was
	 * registered as expanded.
	 */
	private class ColumnInfo {
		PivotColumnAdapter adapter;
		TreePath path;
		boolean expanded;
		TableCellRenderer renderer;

		ColumnInfo(PivotColumnAdapter adapter, TreePath path, boolean expanded, TableCellRenderer renderer) {
			this.adapter = adapter;
			this.path = path;
			this.expanded = expanded;
			this.renderer = renderer;
		}
	}
  
	/**
	 * Group with a fixed title; getPreferredHeight sizes every column of this type as a leading
	 * header column.
	 */
	private class NamedGroupColumn extends GroupTableColumn {

		NamedGroupColumn(String name) {
			super(name);
		}

	}
  
}
