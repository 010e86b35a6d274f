package com.obsator.table.group;

import com.obsator.table.WrapperCellRendererPane;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Header cell of a column tree node: the tree's expand or collapse icon at the left, the value,
 * drawn by a wrapped renderer, filling the rest. Returns itself as the cell component.
 */
public class DefaultTreeTableHeaderRenderer extends WrapperCellRendererPane implements TreeTableHeaderRenderer {
	private final static long serialVersionUID = 1L;

	/**
	 * Whether the icon is a child of its own beside the value; otherwise it is set on the value
	 * component, when that is a JLabel.
	 */
	protected boolean separate = true;

	private final TableCellRenderer mainRenderer;
	private final JLabel iconLabel = new JLabel();
	private Icon expandedIcon;
	private Icon collapsedIcon;
	private Component mainComponent;
	/**
	 * Used when neither the call nor the constructor gives a renderer, and the table has no
	 * header.
	 */
	private TableCellRenderer fallbackRenderer;
	/**
	 * The adapter and path of the last rendered cell, whose node a click on the icon toggles.
	 */
	private TreeTableColumnModelAdapter adapter;
	private TreePath path;

	/**
	 * @param mainRenderer renders the value when the call gives no renderer; may be null
	 */
	public DefaultTreeTableHeaderRenderer(TableCellRenderer mainRenderer) {
		this.mainRenderer = mainRenderer;
		createIcons();
	}

	/**
	 * Takes the tree's expand and collapse icons from the look and feel.
	 */
	protected void createIcons() {
		expandedIcon = UIManager.getIcon("Tree.expandedIcon");
		collapsedIcon = UIManager.getIcon("Tree.collapsedIcon");
	}//createIcons

	/**
	 * @return the icon for the node at path as the adapter's tree shows it: none for a leaf. The
	 *         tree is asked, since callers such as PivotTableHeader pass other flags.
	 */
	protected Icon getIcon(boolean expanded, boolean leaf, TreeTableColumnModelAdapter adapter, TreePath path) {
		if (adapter.getTreeTableColumnModel().isLeaf(path.getLastPathComponent()))
			return null;
		return adapter.getTree().isExpanded(path) ? expandedIcon : collapsedIcon;
	}//getIcon

	/**
	 * @return the value component of the last rendered cell
	 */
	public Component getMainComponent() {
		return mainComponent;
	}//getMainComponent

	public Dimension getPreferredSize() {
		Dimension d = (mainComponent == null) ? new Dimension() : new Dimension(mainComponent.getPreferredSize());
		if (iconLabel.getParent() == this) {
			Dimension icon = iconLabel.getPreferredSize();
			d.width += icon.width;
			d.height = Math.max(d.height, icon.height);
		}
		return d;
	}//getPreferredSize

	public Component getTreeTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column, boolean expanded, boolean leaf,
			TreeTableColumnModelAdapter adapter, TreePath path, TableCellRenderer renderer, int level) {
		if (renderer == null)
			renderer = mainRenderer;
		if (renderer == null && table != null && table.getTableHeader() != null)
			renderer = table.getTableHeader().getDefaultRenderer();
		if (renderer == null) {
			if (fallbackRenderer == null)
				fallbackRenderer = new DefaultTableCellRenderer();
			renderer = fallbackRenderer;
		}
		removeAll();
		this.adapter = adapter;
		this.path = path;
		mainComponent = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Icon icon = getIcon(expanded, leaf, adapter, path);
		if (separate) {
			if (icon != null) {
				iconLabel.setIcon(icon);
				add(iconLabel);
			}
		} else if (mainComponent instanceof JLabel) {
			((JLabel)mainComponent).setIcon(icon);
		}
		add(mainComponent);
		setBackground(mainComponent.getBackground());
		return this;
	}//getTreeTableCellRendererComponent

	/**
	 * Expands or collapses the node of the last rendered cell through its adapter's tree, when c
	 * is the icon of that cell.
	 * @return whether c is that icon
	 */
	public boolean toggleIcon(Component c) {
		if (c != iconLabel)
			return false;
		JTree tree = adapter.getTree();
		if (tree.isExpanded(path))
			tree.collapsePath(path);
		else
			tree.expandPath(path);
		return true;
	}//toggleIcon

	/**
	 * The icon keeps its preferred width at the left and the value takes the rest.
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		int iconWidth = 0;
		if (iconLabel.getParent() == this) {
			iconWidth = Math.min(width, iconLabel.getPreferredSize().width);
			iconLabel.setBounds(0, 0, iconWidth, height);
		}
		if (mainComponent != null)
			mainComponent.setBounds(iconWidth, 0, width - iconWidth, height);
	}//setBounds

}//DefaultTreeTableHeaderRenderer
