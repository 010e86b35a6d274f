package com.obsator.treetable;

import com.obsator.table.AdvancedJTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A table over a TreeTableModelAdapter: row i is row i of the adapter's tree, and the first
 * model column shows that tree row, drawn by the tree itself. Mouse events on that column also
 * go to the tree, so its handles expand and collapse nodes.
 */
public class TreeTable extends AdvancedJTable {
	private final static long serialVersionUID = 1L;

	/**
	 * Draws the tree row of a cell of the first model column; made on first use.
	 */
	private TreeRowRenderer treeRenderer;
	private boolean showDummyColumn;

	/**
	 * A table over an adapter of an empty model.
	 */
	public TreeTable() {
		super(new TreeTableModelAdapter(null));
	}

	/**
	 * Appends the dummy column, when shown, to the model's columns.
	 */
	public void createDefaultColumnsFromModel() {
		super.createDefaultColumnsFromModel();
		if (showDummyColumn)
			addColumn(createDummyColumn());
	}//createDefaultColumnsFromModel

	/**
	 * @return the trailing filler column, which has no data
	 */
	private TableColumn createDummyColumn() {
		TableColumn dummy = new TableColumn(0);
		dummy.setIdentifier(DUMMY_COLUMN);
		dummy.setHeaderValue("");
		return dummy;
	}//createDummyColumn

	/**
	 * The first model column is drawn by the tree.
	 */
	public TableCellRenderer getCellRenderer(int row, int column) {
		if (convertColumnIndexToModel(column) == 0 && !isDummyColumn(column) && getTree() != null) {
			if (treeRenderer == null)
				treeRenderer = new TreeRowRenderer();
			return treeRenderer;
		}
		return super.getCellRenderer(row, column);
	}//getCellRenderer

	/**
	 * @return the adapter's tree, or null if the model is no TreeTableModelAdapter
	 */
	public JTree getTree() {
		TreeTableModelAdapter adapter = getTreeTableModelAdapter();
		return (adapter == null) ? null : adapter.getTree();
	}//getTree

	/**
	 * @return the model, or null if it is no TreeTableModelAdapter
	 */
	public TreeTableModelAdapter getTreeTableModelAdapter() {
		TableModel model = getModel();
		return (model instanceof TreeTableModelAdapter) ? (TreeTableModelAdapter)model : null;
	}//getTreeTableModelAdapter

	/**
	 * The dummy column is not editable.
	 */
	public boolean isCellEditable(int row, int column) {
		return !isDummyColumn(column) && super.isCellEditable(row, column);
	}//isCellEditable

	/**
	 * Mouse events on the tree column also go to the tree, in its coordinates. The table is then
	 * repainted, as a check or other state that the event changed shows only through this table.
	 */
	protected void processMouseEvent(MouseEvent e) {
		JTree tree = getTree();
		int column = columnAtPoint(e.getPoint());
		if (tree != null && column >= 0 && convertColumnIndexToModel(column) == 0 && !isDummyColumn(column)) {
			Rectangle cell = getCellRect(0, column, true);
			fitTree(tree, cell.width);
			tree.dispatchEvent(new MouseEvent(tree, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX() - cell.x,
					e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
			repaint();
		}
		super.processMouseEvent(e);
	}//processMouseEvent

	/**
	 * Shows or hides a trailing filler column without data.
	 */
	public void setShowDummyColumn(boolean show) {
		if (show == showDummyColumn)
			return;
		showDummyColumn = show;
		if (show) {
			addColumn(createDummyColumn());
		} else {
			for (int i = getColumnCount() - 1; i >= 0; i--) {
				if (isDummyColumn(i))
					removeColumn(getColumnModel().getColumn(i));
			}
		}
	}//setShowDummyColumn

	/**
	 * Shows model through a new TreeTableModelAdapter.
	 */
	public void setTreeTableModel(TreeTableModel model) {
		setModel(new TreeTableModelAdapter(model));
	}//setTreeTableModel

	/**
	 * Also updates the tree, which is no child of this table.
	 */
	public void updateUI() {
		super.updateUI();
		JTree tree = getTree();
		if (tree != null)
			tree.updateUI();
	}//updateUI

	/**
	 * Lays the tree out with this table's row height and the given width, its row i where table
	 * row i is.
	 */
	private void fitTree(JTree tree, int width) {
		if (tree.getRowHeight() != getRowHeight())
			tree.setRowHeight(getRowHeight());
		tree.setBounds(0, tree.getY(), width, Math.max(tree.getRowCount(), 1) * getRowHeight());
	}//fitTree

	/**
	 * Shows one tree row: the tree, a child of this component, is shifted up so that the row
	 * lies in the component's bounds, over the cell's background.
	 */
	private class TreeRowRenderer extends JComponent implements TableCellRenderer {
		private final static long serialVersionUID = 1L;

		private JTree tree;
		private int row;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			tree = getTree();
			this.row = row;
			// The tree of an earlier model is removed, so that only the current tree is drawn.
			if (tree.getParent() != this) {
				removeAll();
				add(tree);
			}
			tree.setOpaque(false);
			// The tree shows the table's selected rows as selected.
			int[] selected = table.getSelectedRows();
			int[] treeSelected = tree.getSelectionRows();
			if (treeSelected == null)
				treeSelected = new int[0];
			Arrays.sort(treeSelected);
			if (!Arrays.equals(selected, treeSelected))
				tree.setSelectionRows(selected);
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			return this;
		}//getTableCellRendererComponent

		protected void paintComponent(Graphics g) {
			Color background = getBackground();
			if (background != null) {
				g.setColor(background);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}//paintComponent

		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
			if (tree != null && width > 0) {
				fitTree(tree, width);
				tree.setLocation(0, -row * getRowHeight());
			}
		}//setBounds
	}//TreeRowRenderer

}//TreeTable
