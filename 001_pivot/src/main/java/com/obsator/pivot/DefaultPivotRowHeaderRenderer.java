/*
 * Renders a pivot table's row header as a composite of two children: an icon strip on the left and
 * the component returned by the wrapped cell renderer on the right. Each call to
 * getTreeTableCellRendererComponent rebuilds both children and stores the row adapter and tree
 * path. The layout, painting, tooltip and click handling then read that stored state. As a result,
 * swapExpandedState acts on whichever row was rendered last. A left press inside the icon strip
 * toggles that path through the adapter's JTree.
 */
package com.obsator.pivot;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.icons.Icons;
import com.obsator.table.BlankIcon;
import com.obsator.table.WrapperCellRendererPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.TableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This default implementation of PivotRowHeaderRenderer is much like DefaultTreeCellRenderer:
 * It draws the row header component with an <code>Icon</code> for (collapsed, expanded, waiting)
 * rendered to the left of it.
 */
public class DefaultPivotRowHeaderRenderer extends WrapperCellRendererPane implements PivotRowHeaderRenderer {

  /**
   * Chosen per row by getIcon; tableUi starts null, so the first render call replaces all three
   * with the create* results.
   */
  protected Icon expandedIcon;
  protected Icon collapsedIcon;
  protected Icon waitIcon;

  /**
   * Extra pixels added to the icon strip's width by IndentedIcon.getIconWidth and subtracted again
   * in getEditableBounds.
   */
  private int indent = 4;
  private Icon blankIcon;
  private IndentedIcon iconWrapper;
  private PivotRowAdapter rowAdapter;
  private TreePath treePath;
  private TableUI tableUi;
  private Component mainComponent;
  private HeaderLabel headerLabel;
  private Border border;
  /**
   * Pixels of indentation per tree level below level 2.
   */
  private int indentWidth;
  private int lastIndent;

  public DefaultPivotRowHeaderRenderer () {
    super(false);
    EvaluationVersion.startEvaluation();
    indentWidth = 15;
    createIcons();
    blankIcon = new BlankIcon();
    iconWrapper = new IndentedIcon();
  }

  protected Icon createWaitIcon () {
    return Icons.getWaitIcon();
  }

  protected Icon createCollapsedIcon () {
    return (Icon) UIManager.get("Tree.collapsedIcon");
  }

  protected Icon createExpandedIcon () {
    return (Icon) UIManager.get("Tree.expandedIcon");
  }

  /**
   * Fills only icons that are still null, so icons assigned earlier are kept at construction.
   */
  protected void createIcons () {
    if (expandedIcon == null)
      expandedIcon = createExpandedIcon();

    if (collapsedIcon == null)
      collapsedIcon = createCollapsedIcon();

    if (waitIcon == null)
      waitIcon = createWaitIcon();
  }

  /**
   * Shifts the main component's bounds left by the 4-pixel indent, so the editable area starts
   * slightly inside the icon strip.
   */
  public Rectangle getEditableBounds () {
    Rectangle bounds = mainComponent.getBounds();
    bounds.x -= indent;
    return bounds;
  }

  public Component getMainComponent () {
    return mainComponent;
  }

  public void paint (Graphics g) {
    super.paint(g);

    // The border was taken from the main component during rendering, so it is painted here across
    // the whole composite instead of only the right-hand part.
    if (border != null) {
      final Container parent = getParent();
      int x = 0;
      if (parent != null) {
        // Sums the widths of the parent's other children whose x lies left of the main component's
        // x; the graphics are then shifted left by that amount.
        for (int i = 0; i < parent.getComponentCount(); i++) {
          Component c = parent.getComponent(i);
          if (c != this) {
            if (c.getX() < mainComponent.getX())
              x += c.getWidth();
          }
        }
      }
      int pWidth = (parent != null) ? parent.getWidth() : getWidth();
      // When shifted or narrower than the parent, the clip is widened to the parent's width so the
      // border spans it; otherwise the border is drawn at this component's own size.
      if ((x > 0) || (getWidth() < pWidth)) {
        Rectangle clipBounds = g.getClipBounds();
        clipBounds.width = pWidth;
        g = g.create(-x, 0, clipBounds.width, clipBounds.height);
        g.setClip(clipBounds);
        border.paintBorder(this, g, 0, 0, pWidth, getHeight());
      }
      else
        border.paintBorder(this, g, x, 0, getWidth() + x, getHeight());
    }
  }

  public Dimension getPreferredSize () {
    Dimension dim = mainComponent.getPreferredSize();
    Dimension labelSize = getHeaderLabel().getPreferredSize();
    dim.width += labelSize.width;
    return dim;
  }

  public String getToolTipText (MouseEvent event) {
    String tipText = null;
    if ((mainComponent != null) && mainComponent instanceof JComponent)
      tipText = ((JComponent) mainComponent).getToolTipText(event);
    return tipText;
  }

  public Component getTreeTableCellRendererComponent (JTable table,
                                                      Object value,
                                                      boolean isSelected,
                                                      boolean hasFocus,
                                                      int row,
                                                      int column,
                                                      boolean leaf,
                                                      boolean expanded,
                                                      PivotRowAdapter _adapter,
                                                      TreePath path,
                                                      TableCellRenderer treeCellRenderer) {
    TableUI ui = table.getUI();
    // A changed table UI (and the first call, when tableUi is null) reloads all three icons from
    // the current look and feel.
    if (ui != tableUi) {
      expandedIcon = createExpandedIcon();
      collapsedIcon = createCollapsedIcon();
      waitIcon = createWaitIcon();
    }
    tableUi = ui;
    int level = 0;
    rowAdapter = _adapter;
    treePath = path;
    rowAdapter.getTree();

    if (path != null)
      level = treePath.getPathCount();

    // Children are rebuilt on every call: the main component first, then the header label.
    removeAll();

    mainComponent = treeCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    add(mainComponent);

    if (mainComponent instanceof JComponent) {
      JComponent jComp = (JComponent) mainComponent;
      // The border moves from the renderer component to this composite; paint() draws it.
      border = jComp.getBorder();
      jComp.setBorder(null);
    }
    PivotTable pTable = (PivotTable) table;
    Component component = getMainComponent(mainComponent);
    if (pTable.getPivotStyleModel()!=null)
      pTable.getPivotStyleModel().applyRowHeaderStyle(component, pTable, _adapter, path, row, column);

    super.setBackground(mainComponent.getBackground());

    // The label is configured with a single space so it takes the table's cell colours and font
    // for this row.
    getHeaderLabel().getTableCellRendererComponent(table, " ", isSelected, hasFocus, row, column);
    getHeaderLabel().setBorder(null);
    add(getHeaderLabel());

    //-- Make icon
    //
    Icon icon = getIcon(expanded, leaf, _adapter, path);
    // Indentation is measured from level 2; a path with 4 components gives (4-2)*15 = 30 pixels.
    int newIndent = (level - 2) * indentWidth;
    iconWrapper.indent = newIndent;
    iconWrapper.icon = icon;
    int pivotType = _adapter.getPivotType(path);
    boolean hasData = false;
    if ((path != null) && ((pivotType == PivotConstants.GRAND_TOTAL_TYPE) || (pivotType == PivotConstants.SUBTOTAL_TYPE))) {
      hasData = true;
    }

    // Leaves without totals lose their icon from level 2 on. Beyond level 2 they also gain the
    // expanded icon's height as indent; at level 3 with a 9-pixel icon that is 15+9 = 24.
    if (!hasData && leaf) {
      if (level >= 2) {
        if (level > 2) {
          iconWrapper.indent += (expandedIcon.getIconHeight());
        }
        iconWrapper.icon = null;
      }
    }
    else if (hasData) {
      if (level > 2)
        iconWrapper.icon = null;
    }

    lastIndent = newIndent;
    getHeaderLabel().setIcon(iconWrapper);
    // Without a path, the plain renderer component is returned and no icon strip is shown.
    return path == null ? mainComponent : this;
  }

  public boolean handleEvent (MouseEvent event, PivotTable table) {
    if (event.getID() == MouseEvent.MOUSE_PRESSED) {
      if (SwingUtilities.isLeftMouseButton(event)) {
        if (swapExpandedState(event, table)) {
          return true;
        }
      }
    }
    return false;
  }

  public void setBounds (int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);

    // A zero size collapses both children to the same empty bounds.
    if ((width == 0) && (height == 0)) {
      mainComponent.setBounds(x, y, width, height);
      getHeaderLabel().setBounds(x, y, width, height);
      return;
    }

    int tw = 0;
    int th = 0;
    int pwidth = getHeaderLabel().getPreferredSize().width;
    // The label takes its preferred width, and the main component gets the rest. With a 28-pixel
    // label in a 100-pixel cell, the main component spans 28 to 100.
    getHeaderLabel().setBounds(0, 0, pwidth, height);
    mainComponent.setBounds(pwidth, 0, width - pwidth, height);
  }

  /**
   * Uses the row adapter and path stored by the last render call. It returns true only when a
   * non-leaf's icon strip was hit and its state toggled.
   */
  public boolean swapExpandedState (MouseEvent event, PivotTable table) {
    if (rowAdapter != null) {
      JTree tree = rowAdapter.getTree();
      if (treePath != null) {

        //-- Leaf nodes show no expand/collapse icon
        //
        TreeModel model = tree.getModel();
        if (!model.isLeaf(treePath.getLastPathComponent())) {

          JComponent c = (JComponent) getHeaderLabel();
          if (c.getBounds().contains(event.getPoint())) {

            if (tree.isExpanded(treePath)) {
              tree.collapsePath(treePath);
            }
            else {
              tree.expandPath(treePath);
            }

            return true;
          }
        }
      }
    }
    return false;
  }

  protected Icon getIcon (boolean expanded, boolean leaf, PivotRowAdapter _adapter, TreePath path) {
    Icon icon = blankIcon;
    if (path != null) {
      if (!leaf) {
        if (expanded)
          icon = expandedIcon;
        else
          icon = collapsedIcon;

        boolean loading = false;
        {
          JTree tree = _adapter.getTree();
          // Nodes listed in the tree's "LOADING" client property show the wait icon instead of the
          // expand or collapse icon.
          List loadingPaths = (List) tree.getClientProperty("LOADING");

          if (loadingPaths != null) {
            Object o = path.getLastPathComponent();
            loading = loadingPaths.contains(o);
          }
        }
        if (loading) {
          icon = waitIcon;
        }
      }
    }
    return icon;
  }

  public Color getBackground () {
    return super.getBackground();
  }

  public void setBackground (Color color) {
    super.setBackground(color);
    if (mainComponent != null)
      mainComponent.setBackground(color);
  }

  private HeaderLabel getHeaderLabel () {
    if (headerLabel == null) {
      headerLabel = new HeaderLabel();
      // Puts the label's text to the left of its icon.
      headerLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    }
    return headerLabel;
  }

  private class HeaderLabel extends DefaultTableCellRenderer {
    private final DefaultPivotRowHeaderRenderer __outer = DefaultPivotRowHeaderRenderer.this;

    /**
     * The icon strip reports the main component's background, so both halves show one colour.
     */
    public Color getBackground () {
      Color color = null;
      if ((__outer != null) && (__outer.getHeaderComponent(__outer) != null)) {
        color = __outer.getHeaderComponent(__outer).getBackground();
      }
      else
        color = super.getBackground();

      return color;
    }
  }


  private class IndentedIcon implements Icon {
    private final DefaultPivotRowHeaderRenderer __outer = DefaultPivotRowHeaderRenderer.this;
    Icon icon;
    int indent;

    public void paintIcon (Component c, Graphics g, int x, int y) {
      if (icon != null)
        icon.paintIcon(c, g, x + indent, y);
    }

    public int getIconHeight () {
      return icon == null ? 0 : icon.getIconHeight();
    }

    public int getIconWidth () {
      // Width covers the level indent, the icon and the renderer's 4-pixel indent. A 9-pixel icon
      // at indent 15 gives 28; with no icon the width is indent+4.
      return (icon == null ? indent : icon.getIconWidth() + indent) + __outer.getIndent(__outer);
    }
  }

  static int getIndent (DefaultPivotRowHeaderRenderer ___instance) {
    return ___instance.indent;
  }

  static Component getHeaderComponent (DefaultPivotRowHeaderRenderer ___instance) {
    return ___instance.mainComponent;
  }
}
