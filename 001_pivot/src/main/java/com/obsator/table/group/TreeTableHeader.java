package com.obsator.table.group;

import com.obsator.event.GroupTableColumnModelEvent;
import com.obsator.renderers.TableCellRendererFactory;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.renderers.TableCellRendererWrapperFactory;
import com.obsator.table.GroupTableColumn;
import com.obsator.table.GroupTableColumnModel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

/**
 * Header of a TreeTableColumnModelAdapter with header groups. Each column is drawn at the bottom
 * under its groups (getPathToRoot): header row k of a column holds its k-th group, counted from
 * the top, and each group cell spans the columns it holds. A cell is as high as
 * getPreferredHeight says; a column cell fills the height left under its groups. Cells are drawn
 * by a chain of renderer wrappers, one per registered wrapper factory, lower priorities outside,
 * around the column's own header renderer, else the default renderer (for a group, the default
 * group renderer).
 * Subclasses build the groups in columnsChanged and regroup in the node hooks, which follow the
 * adapter's tree: expansions are handed on at once, after the tree and the adapter have taken
 * them; column tree model events are handed on at the next paint, size or lookup, when every
 * other listener has taken them.
 * The JTableHeader constructor calls setColumnModel before this class's fields are initialized,
 * so the fields have no initializers.
 */
public class TreeTableHeader extends JTableHeader {
	private final static long serialVersionUID = 1L;

	/**
	 * Kinds of pending column tree model events.
	 */
	private static final int CHANGED = 0, INSERTED = 1, STRUCTURE = 2;

	/**
	 * The header's groups; replaced by setGroupColumnModel.
	 */
	protected GroupTableColumnModel groupTableColumnModel;
	/**
	 * Cached preferred size; null when it must be measured again.
	 */
	protected Dimension prefSize;

	private Handler handler;
	/**
	 * The tree and column tree model listened to.
	 */
	private JTree listenedTree;
	private TreeTableColumnModel listenedModel;
	/**
	 * Whether the groups must be rebuilt (setGroupColumnModel and columnsChanged) before use.
	 */
	private boolean groupsStale;
	/**
	 * Column tree model events not yet handed on: {Integer kind, TreeModelEvent}.
	 */
	private List pendingEvents;
	/**
	 * Set while a hook runs: expansion events it causes are not handed on.
	 */
	private boolean inHook;
	private List wrapperFactories;
	/**
	 * The wrapper chain, outermost first; null when it must be made again.
	 */
	private TableCellRendererWrapper[] wrappers;
	private TableCellRendererFactory groupRendererFactory;
	private List groupRenderers;
	private TreeTableHeaderRenderer treeRenderer;
	private CellRendererPane rendererPane;
	/**
	 * While cells are walked: the groups of each column, for getPathToRoot.
	 */
	private Map walkPaths;
	/**
	 * Where the mouse was pressed, for canMove.
	 */
	private int pressX;
	/**
	 * Whether the last press toggled a node: the click that ends it goes to no listener, as the
	 * header under the mouse has changed since.
	 */
	private boolean pressToggled;

	/**
	 * @param model the columns, null for createDefaultColumnModel()
	 */
	public TreeTableHeader(TreeTableColumnModelAdapter model) {
		super(model);
		TableCellRendererWrapperFactory factory = createWrapperFactory();
		if (factory != null)
			addWrapperFactory(factory);
	}

	/**
	 * Registers factory: a wrapper it makes joins the chain around every cell's renderer.
	 */
	public void addWrapperFactory(TableCellRendererWrapperFactory factory) {
		if (wrapperFactories == null)
			wrapperFactories = new ArrayList();
		wrapperFactories.add(factory);
		wrappers = null;
		layoutChanged();
	}//addWrapperFactory

	/**
	 * Appends group under the root group.
	 */
	public void addGroupColumn(GroupTableColumn group) {
		validateGroups();
		GroupTableColumn root = groupTableColumnModel.getRootGroupColumn();
		groupTableColumnModel.insertColumnInto(group, root, root.getTableColumnCount());
	}//addGroupColumn

	/**
	 * Whether a column dragged from x oldX may move to where the mouse now is, x newX: here when
	 * the columns at both lie in the same group. Header drags it refuses are ignored.
	 */
	protected boolean canMove(int oldX, int newX) {
		int from = columnAtPoint(new Point(oldX, 0));
		int to = columnAtPoint(new Point(newX, 0));
		if (from < 0 || to < 0)
			return false;
		return getGroupColumn(columnModel.getColumn(from)) == getGroupColumn(columnModel.getColumn(to));
	}//canMove

	/**
	 * Hook that builds the groups, run on an empty group model after the columns changed. Makes
	 * none here.
	 */
	protected void columnsChanged() {
	}//columnsChanged

	/**
	 * @return a DefaultTreeTableColumnModelAdapter
	 */
	protected TableColumnModel createDefaultColumnModel() {
		return new DefaultTreeTableColumnModelAdapter(null);
	}//createDefaultColumnModel

	protected GroupTableColumnModel createDefaultGroupColumnModel() {
		return new GroupTableColumnModel();
	}//createDefaultGroupColumnModel

	/**
	 * @return the factory of the renderer that draws the column tree nodes (see
	 *         createWrapperFactory): DefaultTreeTableHeaderRenderers here
	 */
	protected TreeTableHeaderRendererFactory createDefaultTreeHeaderFactory() {
		return new TreeTableHeaderRendererFactory() {
			public TreeTableHeaderRenderer createTreeRenderer() {
				return new DefaultTreeTableHeaderRenderer(null);
			}
		};
	}//createDefaultTreeHeaderFactory

	/**
	 * @return the factory of the wrapper registered at construction, or null for none: here
	 *         wrappers that draw a column's node through the tree header renderer
	 */
	protected TableCellRendererWrapperFactory createWrapperFactory() {
		return new TableCellRendererWrapperFactory() {
			public TableCellRendererWrapper createRendererWrapper() {
				return new NodeWrapper();
			}
		};
	}//createWrapperFactory

	/**
	 * @return the component drawn at p, a header point, with the cell's bounds (in this
	 *         header's coordinates); null if no cell is there
	 */
	public Component getComponentAtPoint(Point p) {
		Cell cell = cellAt(p);
		if (cell == null)
			return null;
		Component c = cell.component;
		if (c.getParent() != getRendererPane())
			getRendererPane().add(c);
		c.setBounds(cell.bounds);
		c.validate();
		return c;
	}//getComponentAtPoint

	/**
	 * @return the cursor the header shows when nothing special is under the mouse
	 */
	public Cursor getDefaultHeaderCursor() {
		return Cursor.getDefaultCursor();
	}//getDefaultHeaderCursor

	/**
	 * @return the renderer of group cells in header row level that have none of their own: one
	 *         per level from the factory set with setFactory, else the default renderer
	 */
	public TableCellRenderer getDefaultGroupRenderer(int level) {
		if (groupRendererFactory == null)
			return getDefaultRenderer();
		if (groupRenderers == null)
			groupRenderers = new ArrayList();
		level = Math.max(level, 0);
		while (groupRenderers.size() <= level)
			groupRenderers.add(groupRendererFactory.createRenderer());
		return (TableCellRenderer)groupRenderers.get(level);
	}//getDefaultGroupRenderer

	/**
	 * @return the group directly holding column (the root group for a top group), or null
	 */
	public GroupTableColumn getGroupColumn(TableColumn column) {
		validateGroups();
		return groupTableColumnModel.getGroupColumn(column);
	}//getGroupColumn

	/**
	 * @return the groups above column, the top one first, without the root group; empty if
	 *         column is in no group
	 */
	public GroupTableColumn[] getPathToRoot(TableColumn column) {
		if (walkPaths != null && !(column instanceof GroupTableColumn)) {
			GroupTableColumn[] path = (GroupTableColumn[])walkPaths.get(column);
			return (path == null) ? new GroupTableColumn[0] : path;
		}
		validateGroups();
		GroupTableColumn root = groupTableColumnModel.getRootGroupColumn();
		List path = new ArrayList();
		for (GroupTableColumn g = groupTableColumnModel.getGroupColumn(column); g != null && g != root; g = g.getParent())
			path.add(0, g);
		return (GroupTableColumn[])path.toArray(new GroupTableColumn[path.size()]);
	}//getPathToRoot

	/**
	 * Layout hook: the height of one header cell.
	 * @param rendererComp the cell's rendered component
	 * @param column the group or column of the cell
	 * @param level the header row of the cell
	 * @param columnIndex the view index of the (first) column under the cell
	 * @return rendererComp's preferred height here
	 */
	protected int getPreferredHeight(Component rendererComp, TableColumn column, int level, int columnIndex) {
		return rendererComp.getPreferredSize().height;
	}//getPreferredHeight

	/**
	 * Width of all columns; height of the highest column with its groups, each cell measured
	 * by getPreferredHeight. Kept in prefSize until the columns or groups change.
	 */
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		validateGroups();
		if (prefSize == null) {
			final int[] height = new int[1];
			walk(0, Integer.MAX_VALUE, false, new CellVisitor() {
				public boolean visit(Cell cell) {
					height[0] = Math.max(height[0], cell.bounds.y + cell.bounds.height);
					return false;
				}
			});
			prefSize = new Dimension(columnModel.getTotalColumnWidth(), height[0]);
		}
		return prefSize;
	}//getPreferredSize

	/**
	 * The tooltip of the component drawn under the mouse.
	 */
	public String getToolTipText(MouseEvent e) {
		Component c = getComponentAtPoint(e.getPoint());
		if (!(c instanceof JComponent))
			return getToolTipText();
		Point p = SwingUtilities.convertPoint(this, e.getPoint(), c);
		MouseEvent inCell = new MouseEvent(c, e.getID(), e.getWhen(), e.getModifiersEx(), p.x, p.y,
				e.getClickCount(), e.isPopupTrigger(), e.getButton());
		String tip = ((JComponent)c).getToolTipText(inCell);
		return (tip == null) ? getToolTipText() : tip;
	}//getToolTipText

	/**
	 * @return the column tree model of the columns, or null
	 */
	public TreeTableColumnModel getTreeTableColumnModel() {
		TreeTableColumnModelAdapter adapter = getTreeTableColumnModelAdapter();
		return (adapter == null) ? null : adapter.getTreeTableColumnModel();
	}//getTreeTableColumnModel

	/**
	 * @return the column model, or null if it is no TreeTableColumnModelAdapter
	 */
	public TreeTableColumnModelAdapter getTreeTableColumnModelAdapter() {
		return (columnModel instanceof TreeTableColumnModelAdapter) ? (TreeTableColumnModelAdapter)columnModel : null;
	}//getTreeTableColumnModelAdapter

	/**
	 * @return the group or column drawn at p, null if no cell is there
	 */
	public TableColumn groupColumnAtPoint(Point p) {
		Cell cell = cellAt(p);
		return (cell == null) ? null : cell.column;
	}//groupColumnAtPoint

	/**
	 * Told by the group model that columns or groups were removed from a group.
	 */
	public void groupColumnsRemoved(GroupTableColumnModelEvent e) {
		layoutChanged();
	}//groupColumnsRemoved

	/**
	 * @return the header row of the cell drawn at p, -1 if no cell is there
	 */
	public int groupLevelAtPoint(Point p) {
		Cell cell = cellAt(p);
		return (cell == null) ? -1 : cell.level;
	}//groupLevelAtPoint

	/**
	 * Hook: the node at path of the adapter's tree was collapsed.
	 */
	protected void nodeCollapsed(TreePath path) {
	}//nodeCollapsed

	/**
	 * Hook: the node at path of the adapter's tree was expanded.
	 * @param expandChildren whether expanded nodes below it are to be regrouped too
	 */
	protected void nodeExpanded(TreePath path, boolean expandChildren) {
	}//nodeExpanded

	/**
	 * Hook: nodes of the column tree model changed.
	 */
	protected void nodesChanged(TreeModelEvent e) {
	}//nodesChanged

	/**
	 * Hook: nodes were inserted into the column tree model.
	 */
	protected void nodesInserted(TreeModelEvent e) {
	}//nodesInserted

	/**
	 * Paints the background, if opaque, then the cells in the clip, each group cell once.
	 */
	protected void paintComponent(final Graphics g) {
		validateGroups();
		Rectangle clip = g.getClipBounds();
		if (clip == null)
			clip = new Rectangle(0, 0, getWidth(), getHeight());
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
		}
		walk(clip.x, clip.x + clip.width - 1, true, new CellVisitor() {
			public boolean visit(Cell cell) {
				Rectangle r = cell.bounds;
				if (r.width > 0 && r.height > 0)
					getRendererPane().paintComponent(g, cell.component, TreeTableHeader.this, r.x, r.y, r.width, r.height, true);
				return false;
			}
		});
	}//paintComponent

	/**
	 * Records where a column drag starts, for canMove. A left press on the tree icon of a cell
	 * expands or collapses its node, as the tree header renderer drew it; its click is not handed
	 * on.
	 */
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_CLICKED && pressToggled)
			return;
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			pressX = e.getX();
			pressToggled = false;
			Component c = SwingUtilities.isLeftMouseButton(e) && getCursor().getType() != Cursor.E_RESIZE_CURSOR ? getComponentAtPoint(e.getPoint()) : null;
			if (c != null) {
				Point p = SwingUtilities.convertPoint(this, e.getPoint(), c);
				Component hit = SwingUtilities.getDeepestComponentAt(c, p.x, p.y);
				if (hit != null && hit.getParent() instanceof DefaultTreeTableHeaderRenderer)
					pressToggled = ((DefaultTreeTableHeaderRenderer)hit.getParent()).toggleIcon(hit);
			}
		}
		super.processMouseEvent(e);
	}//processMouseEvent

	/**
	 * A column drag that canMove refuses goes to no listener, so the column stays.
	 */
	protected void processMouseMotionEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && getDraggedColumn() != null && !canMove(pressX, e.getX()))
			return;
		super.processMouseMotionEvent(e);
	}//processMouseMotionEvent

	public void removeWrapperFactory(TableCellRendererWrapperFactory factory) {
		if (wrapperFactories != null && wrapperFactories.remove(factory)) {
			wrappers = null;
			layoutChanged();
		}
	}//removeWrapperFactory

	/**
	 * Also listens to the adapter's tree and column tree model; the groups are rebuilt before
	 * their next use.
	 */
	public void setColumnModel(TableColumnModel model) {
		if (handler == null)
			handler = new Handler();
		if (groupTableColumnModel == null)
			setGroupColumnModel(createDefaultGroupColumnModel());
		if (columnModel != null)
			columnModel.removeColumnModelListener(handler);
		TreeTableColumnModelAdapter oldAdapter = getTreeTableColumnModelAdapter();
		if (oldAdapter != null)
			oldAdapter.removePropertyChangeListener(handler);
		super.setColumnModel(model);
		columnModel.addColumnModelListener(handler);
		TreeTableColumnModelAdapter adapter = getTreeTableColumnModelAdapter();
		if (adapter != null)
			adapter.addPropertyChangeListener(handler);
		listen();
		pendingEvents = null;
		groupsStale = true;
		layoutChanged();
	}//setColumnModel

	/**
	 * Sets the factory of the group cell renderers (see getDefaultGroupRenderer).
	 */
	public void setFactory(TableCellRendererFactory factory) {
		groupRendererFactory = factory;
		groupRenderers = null;
		layoutChanged();
	}//setFactory

	/**
	 * Replaces the groups; the caller fills the new model.
	 */
	public void setGroupColumnModel(GroupTableColumnModel model) {
		if (handler == null)
			handler = new Handler();
		if (groupTableColumnModel != null)
			groupTableColumnModel.removeGroupColumnListener(handler);
		groupTableColumnModel = model;
		groupTableColumnModel.addGroupColumnListener(handler);
		groupsStale = false;
		layoutChanged();
	}//setGroupColumnModel

	/**
	 * The groups are rebuilt before their next use, e.g. with the names the table gives.
	 */
	public void setTable(JTable table) {
		super.setTable(table);
		groupsStale = true;
		layoutChanged();
	}//setTable

	/**
	 * Hook: the column tree model's structure changed, or nodes were removed from it. Rebuilds
	 * the groups here.
	 */
	protected void structureChanged(TreeModelEvent e) {
		setGroupColumnModel(createDefaultGroupColumnModel());
		columnsChanged();
	}//structureChanged

	/**
	 * @return the cell drawn at p, rendered last, or null
	 */
	private Cell cellAt(final Point p) {
		validateGroups();
		if (p == null || p.y < 0 || p.y >= getHeight())
			return null;
		final Cell[] hit = new Cell[1];
		walk(p.x, p.x, true, new CellVisitor() {
			public boolean visit(Cell cell) {
				if (cell.bounds.contains(p)) {
					hit[0] = cell;
					return true;
				}
				return false;
			}
		});
		return hit[0];
	}//cellAt

	private CellRendererPane getRendererPane() {
		if (rendererPane == null) {
			rendererPane = new CellRendererPane();
			add(rendererPane);
		}
		return rendererPane;
	}//getRendererPane

	/**
	 * @return the wrapper chain, outermost (lowest priority) first
	 */
	private TableCellRendererWrapper[] getWrappers() {
		if (wrappers == null) {
			List chain = new ArrayList();
			if (wrapperFactories != null) {
				for (int i = 0; i < wrapperFactories.size(); i++) {
					TableCellRendererWrapper w = ((TableCellRendererWrapperFactory)wrapperFactories.get(i)).createRendererWrapper();
					int at = chain.size();
					while (at > 0 && ((TableCellRendererWrapper)chain.get(at - 1)).getPriority() > w.getPriority())
						at--;
					chain.add(at, w);
				}
			}
			for (int i = 0; i + 1 < chain.size(); i++)
				((TableCellRendererWrapper)chain.get(i)).setRenderer((TableCellRendererWrapper)chain.get(i + 1));
			wrappers = (TableCellRendererWrapper[])chain.toArray(new TableCellRendererWrapper[chain.size()]);
		}
		return wrappers;
	}//getWrappers

	/**
	 * Drops the preferred size and lays the header out again.
	 */
	private void layoutChanged() {
		prefSize = null;
		revalidate();
		repaint();
	}//layoutChanged

	/**
	 * Listens to the current adapter's tree, after its other expansion listeners, which are told
	 * first, and to its column tree model.
	 */
	private void listen() {
		TreeTableColumnModelAdapter adapter = getTreeTableColumnModelAdapter();
		JTree tree = (adapter == null) ? null : adapter.getTree();
		if (listenedTree != null)
			listenedTree.removeTreeExpansionListener(handler);
		listenedTree = tree;
		if (tree != null) {
			// Listed newest first; added back oldest first, so their order is kept.
			TreeExpansionListener[] others = tree.getTreeExpansionListeners();
			for (int i = 0; i < others.length; i++)
				tree.removeTreeExpansionListener(others[i]);
			tree.addTreeExpansionListener(handler);
			for (int i = others.length - 1; i >= 0; i--)
				tree.addTreeExpansionListener(others[i]);
		}
		TreeTableColumnModel model = (adapter == null) ? null : adapter.getTreeTableColumnModel();
		if (listenedModel != null)
			listenedModel.removeTreeModelListener(handler);
		listenedModel = model;
		if (model != null)
			model.addTreeModelListener(handler);
	}//listen

	/**
	 * Hands on the pending column tree model events, oldest first.
	 */
	private void flushEvents() {
		while (pendingEvents != null && !pendingEvents.isEmpty()) {
			Object[] pending = (Object[])pendingEvents.remove(0);
			int kind = ((Integer)pending[0]).intValue();
			TreeModelEvent e = (TreeModelEvent)pending[1];
			inHook = true;
			try {
				if (kind == CHANGED)
					nodesChanged(e);
				else if (kind == INSERTED)
					nodesInserted(e);
				else
					structureChanged(e);
			} finally {
				inHook = false;
			}
			layoutChanged();
		}
	}//flushEvents

	/**
	 * Renders the cell of column (a group or a column) in header row level through the wrapper
	 * chain, around the column's header renderer, else the default (group) renderer.
	 */
	private Component render(TableColumn column, int level, int columnIndex) {
		TableCellRenderer renderer = column.getHeaderRenderer();
		if (renderer == null)
			renderer = (column instanceof GroupTableColumn) ? getDefaultGroupRenderer(level) : getDefaultRenderer();
		TableCellRendererWrapper[] chain = getWrappers();
		if (chain.length > 0) {
			chain[chain.length - 1].setRenderer(renderer);
			renderer = chain[0];
		}
		return renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, level, columnIndex);
	}//render

	/**
	 * Rebuilds stale groups, then hands on pending events; not while a hook runs or cells are
	 * walked.
	 */
	private void validateGroups() {
		if (inHook || walkPaths != null)
			return;
		if (groupsStale) {
			pendingEvents = null;
			inHook = true;
			try {
				setGroupColumnModel(createDefaultGroupColumnModel());
				columnsChanged();
			} finally {
				inHook = false;
			}
		}
		flushEvents();
	}//validateGroups

	/**
	 * Renders and visits the cells of the columns lying (partly) between x from and to, top row
	 * first for each column, each group cell once per run of adjacent columns.
	 * @param fill whether a column cell fills the height left under its groups, else it is as
	 *        high as getPreferredHeight says
	 */
	private void walk(int from, int to, boolean fill, CellVisitor visitor) {
		int n = columnModel.getColumnCount();
		int[] x = new int[n + 1];
		for (int i = 0; i < n; i++)
			x[i + 1] = x[i] + columnModel.getColumn(i).getWidth();
		Map byColumn = new IdentityHashMap();
		collectPaths(groupTableColumnModel.getRootGroupColumn(), new ArrayList(), byColumn);
		GroupTableColumn[][] paths = new GroupTableColumn[n][];
		for (int i = 0; i < n; i++) {
			paths[i] = (GroupTableColumn[])byColumn.get(columnModel.getColumn(i));
			if (paths[i] == null)
				paths[i] = new GroupTableColumn[0];
		}
		// Per group: its height and the last column of the run last visited.
		Map seen = new IdentityHashMap();
		walkPaths = byColumn;
		try {
			for (int i = 0; i < n; i++) {
				if (x[i + 1] <= from || x[i] > to)
					continue;
				int y = 0;
				GroupTableColumn[] path = paths[i];
				for (int k = 0; k < path.length; k++) {
					GroupTableColumn group = path[k];
					int[] known = (int[])seen.get(group);
					if (known == null || i > known[1]) {
						int first = i, last = i;
						while (first > 0 && paths[first - 1].length > k && paths[first - 1][k] == group)
							first--;
						while (last + 1 < n && paths[last + 1].length > k && paths[last + 1][k] == group)
							last++;
						Component c = render(group, k, first);
						int h = (known == null) ? Math.max(0, getPreferredHeight(c, group, k, first)) : known[0];
						known = new int[] {h, last};
						seen.put(group, known);
						if (visitor.visit(new Cell(group, k, c, new Rectangle(x[first], y, x[last + 1] - x[first], h))))
							return;
					}
					y += known[0];
				}
				TableColumn column = columnModel.getColumn(i);
				Component c = render(column, path.length, i);
				int h = fill ? getHeight() - y : getPreferredHeight(c, column, path.length, i);
				if (visitor.visit(new Cell(column, path.length, c, new Rectangle(x[i], y, x[i + 1] - x[i], Math.max(0, h)))))
					return;
			}
		} finally {
			walkPaths = null;
		}
	}//walk

	/**
	 * Puts the groups above each column below group (excluded) into paths.
	 */
	private static void collectPaths(GroupTableColumn group, List above, Map paths) {
		int count = group.getTableColumnCount();
		for (int i = 0; i < count; i++) {
			TableColumn child = group.getTableColumnAt(i);
			if (child instanceof GroupTableColumn) {
				above.add((GroupTableColumn)child);
				collectPaths((GroupTableColumn)child, above, paths);
				above.remove(above.size() - 1);
			} else if (!paths.containsKey(child)) {
				paths.put(child, above.toArray(new GroupTableColumn[above.size()]));
			}
		}
	}//collectPaths

	/**
	 * A header cell as drawn: its group or column, header row, component and bounds.
	 */
	private static class Cell {
		final TableColumn column;
		final int level;
		final Component component;
		final Rectangle bounds;

		Cell(TableColumn column, int level, Component component, Rectangle bounds) {
			this.column = column;
			this.level = level;
			this.component = component;
			this.bounds = bounds;
		}
	}//Cell

	private interface CellVisitor {
		/**
		 * @return true to stop the walk, with cell's component rendered last
		 */
		boolean visit(Cell cell);
	}//CellVisitor

	/**
	 * Draws a column's cell through the tree header renderer, as the node of the adapter's tree
	 * at the column's row; group cells and columns that are no such node go to the wrapped
	 * renderer alone.
	 */
	private class NodeWrapper implements TableCellRendererWrapper {
		private TableCellRenderer renderer;

		public TableCellRenderer getRenderer() {
			return renderer;
		}//getRenderer

		public void setRenderer(TableCellRenderer renderer) {
			this.renderer = renderer;
		}//setRenderer

		public int getPriority() {
			return 10;
		}//getPriority

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			TableColumn tc = columnModel.getColumn(column);
			boolean group = row < getPathToRoot(tc).length;
			TableCellRenderer r = renderer;
			TreeTableColumnModelAdapter adapter = getTreeTableColumnModelAdapter();
			TreePath path = (adapter == null || group) ? null : adapter.getTree().getPathForRow(column);
			if (path == null || adapter.getTreeTableColumnModel().getColumn(path.getLastPathComponent()) != tc)
				return r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (treeRenderer == null)
				treeRenderer = createDefaultTreeHeaderFactory().createTreeRenderer();
			JTree tree = adapter.getTree();
			return treeRenderer.getTreeTableCellRendererComponent(table, value, isSelected, hasFocus, row, column,
					tree.isExpanded(path), tree.getModel().isLeaf(path.getLastPathComponent()), adapter, path, r, row);
		}//getTableCellRendererComponent
	}//NodeWrapper

	/**
	 * Follows the columns, the groups, the adapter's tree and its column tree model.
	 */
	private class Handler implements TableColumnModelListener, GroupTableColumnModel.GroupColumnListener,
			TreeExpansionListener, TreeModelListener, PropertyChangeListener {

		public void columnAdded(TableColumnModelEvent e) {
			layoutChanged();
		}//columnAdded

		/**
		 * Only the width changes: the height is kept.
		 */
		public void columnMarginChanged(ChangeEvent e) {
			if (prefSize != null)
				prefSize = new Dimension(columnModel.getTotalColumnWidth(), prefSize.height);
			revalidate();
			repaint();
		}//columnMarginChanged

		public void columnMoved(TableColumnModelEvent e) {
			if (e.getFromIndex() != e.getToIndex())
				layoutChanged();
		}//columnMoved

		public void columnRemoved(TableColumnModelEvent e) {
			layoutChanged();
		}//columnRemoved

		public void columnSelectionChanged(ListSelectionEvent e) {
		}//columnSelectionChanged

		public void groupColumnsInserted(GroupTableColumnModelEvent e) {
			layoutChanged();
		}//groupColumnsInserted

		public void groupColumnsRemoved(GroupTableColumnModelEvent e) {
			TreeTableHeader.this.groupColumnsRemoved(e);
		}//groupColumnsRemoved

		/**
		 * A new column tree model of the adapter: listened to, and the groups rebuilt.
		 */
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getSource() == columnModel && "TreeTableColumnModel".equals(e.getPropertyName())) {
				listen();
				pendingEvents = null;
				groupsStale = true;
				layoutChanged();
			}
		}//propertyChange

		public void treeCollapsed(TreeExpansionEvent e) {
			expansion(e.getPath(), false);
		}//treeCollapsed

		public void treeExpanded(TreeExpansionEvent e) {
			expansion(e.getPath(), true);
		}//treeExpanded

		private void expansion(TreePath path, boolean expanded) {
			if (inHook || groupsStale)
				return;
			validateGroups();
			inHook = true;
			try {
				if (expanded)
					nodeExpanded(path, true);
				else
					nodeCollapsed(path);
			} finally {
				inHook = false;
			}
			layoutChanged();
		}//expansion

		public void treeNodesChanged(TreeModelEvent e) {
			pend(CHANGED, e);
		}//treeNodesChanged

		public void treeNodesInserted(TreeModelEvent e) {
			pend(INSERTED, e);
		}//treeNodesInserted

		public void treeNodesRemoved(TreeModelEvent e) {
			pend(STRUCTURE, e);
		}//treeNodesRemoved

		public void treeStructureChanged(TreeModelEvent e) {
			pend(STRUCTURE, e);
		}//treeStructureChanged

		private void pend(int kind, TreeModelEvent e) {
			if (groupsStale)
				return;
			if (pendingEvents == null)
				pendingEvents = new ArrayList();
			pendingEvents.add(new Object[] {Integer.valueOf(kind), e});
			layoutChanged();
		}//pend
	}//Handler

}//TreeTableHeader
