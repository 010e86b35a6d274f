package com.obsator.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree with a check box in front of each node, kept in a CheckBoxTreeSelectionModel that
 * follows the tree's model. A press on a node's check box checks the node with its subtree, or
 * unchecks it if it is checked. The row selection of the tree is separate from the checks.
 */
public class CheckBoxTree extends JTree {
	private CheckBoxTreeSelectionModel checkBoxSelectionModel;
	private final CheckBoxRenderer checkRenderer = new CheckBoxRenderer();
	private final TreeSelectionListener checkListener = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent e) {
			repaintChecks();
		}
	};

	/**
	 * An empty tree; the model is given later with setModel.
	 */
	public CheckBoxTree() {
		super((TreeModel)null);
		setCellRenderer(checkRenderer);
		setCheckBoxSelectionModel(new CheckBoxTreeSelectionModel(getModel()));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				toggleCheckAt(e);
			}
		});
	}

	/**
	 * Also points the check box selection model at the new model.
	 */
	public void setModel(TreeModel newModel) {
		super.setModel(newModel);
		// null while JTree's constructor sets the first model
		if (checkBoxSelectionModel != null)
			checkBoxSelectionModel.setModel(newModel);
	}//setModel

	public CheckBoxTreeSelectionModel getCheckBoxSelectionModel() {
		return checkBoxSelectionModel;
	}//getCheckBoxSelectionModel

	public void setCheckBoxSelectionModel(CheckBoxTreeSelectionModel model) {
		if (checkBoxSelectionModel != null)
			checkBoxSelectionModel.removeTreeSelectionListener(checkListener);
		checkBoxSelectionModel = model;
		if (model != null)
			model.addTreeSelectionListener(checkListener);
		repaintChecks();
	}//setCheckBoxSelectionModel

	/**
	 * Lets checked and unchecked descendants show their parent as partly checked.
	 */
	public void setPartialSelection(boolean partialSelection) {
		if (checkBoxSelectionModel != null)
			checkBoxSelectionModel.setPartialSelection(partialSelection);
		repaintChecks();
	}//setPartialSelection

	/**
	 * Toggles the check of the node whose check box is under a left press.
	 */
	private void toggleCheckAt(MouseEvent e) {
		if (checkBoxSelectionModel == null || !SwingUtilities.isLeftMouseButton(e))
			return;
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (path == null)
			return;
		Rectangle bounds = getPathBounds(path);
		if (e.getX() >= bounds.x + checkRenderer.checkBox.getPreferredSize().width)
			return;
		if (checkBoxSelectionModel.getPathSelectionState(path) == CheckBoxTreeSelectionModel.CHECKED)
			checkBoxSelectionModel.removeSelectionPath(path);
		else
			checkBoxSelectionModel.addSelectionPath(path);
	}//toggleCheckAt

	/**
	 * A table that paints this tree as its renderer repaints itself: the tree has no parent
	 * there between paints.
	 */
	private void repaintChecks() {
		repaint();
	}//repaintChecks

	/**
	 * A check box followed by the default node label.
	 */
	private class CheckBoxRenderer extends JPanel implements TreeCellRenderer {
		final JCheckBox checkBox = new JCheckBox();
		private final DefaultTreeCellRenderer label = new DefaultTreeCellRenderer();
		private final Icon partialIcon = new PartialIcon();

		CheckBoxRenderer() {
			super(new BorderLayout());
			setOpaque(false);
			checkBox.setOpaque(false);
			add(checkBox, BorderLayout.WEST);
			add(label, BorderLayout.CENTER);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			label.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			int state = CheckBoxTreeSelectionModel.UNCHECKED;
			TreePath path = (row < 0) ? null : tree.getPathForRow(row);
			if (path != null && checkBoxSelectionModel != null)
				state = checkBoxSelectionModel.getPathSelectionState(path);
			checkBox.setSelected(state == CheckBoxTreeSelectionModel.CHECKED);
			checkBox.setIcon((state == CheckBoxTreeSelectionModel.PARTIAL) ? partialIcon : null);
			checkBox.setEnabled(tree.isEnabled());
			// The label does not invalidate this panel when its text changes, so the panel would
			// keep the preferred size of an earlier row.
			invalidate();
			return this;
		}
	}//inner class

	/**
	 * The look and feel's unchecked box with a small square inside, for a partly checked node.
	 */
	private static class PartialIcon implements Icon {
		private Icon box() {
			return UIManager.getIcon("CheckBox.icon");
		}

		public int getIconWidth() {
			return box().getIconWidth();
		}

		public int getIconHeight() {
			return box().getIconHeight();
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			box().paintIcon(c, g, x, y);
			int w = getIconWidth();
			int h = getIconHeight();
			g.setColor(c.getForeground());
			g.fillRect(x + w / 3, y + h / 3, w - 2 * (w / 3), h - 2 * (h / 3));
		}
	}//inner class

}//CheckBoxTree
