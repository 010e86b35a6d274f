package com.obsator.pivot;

import com.obsator.pivot.icons.Icons;
import com.obsator.table.WrapperCellRendererPane;
import com.obsator.table.group.DefaultTreeTableHeaderRenderer;
import com.obsator.table.group.TreeTableColumnModelAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

/**
 * Header renderer that marks each header level with a colored bottom line. It also resizes
 * separator and hidden header cells, and shows a wait icon for columns that are still loading.
 */
public class DefaultPivotColumnHeaderRenderer extends DefaultTreeTableHeaderRenderer implements PivotColumnHeaderRenderer {

    protected Map colorsByLevel = new HashMap();
    protected Icon waitIcon;    

    private TableColumn column;
    private boolean hidden;    

    private boolean separatorColumn;

    private AdjustableMatteBorder separatorBorder;
    private SettableCompoundBorder compoundBorder;
    private boolean highlighted;
    private boolean wasHighlighted;
    private Border mainBorder;

    public DefaultPivotColumnHeaderRenderer() {
        this((TableCellRenderer)null);
    }

    /** 
    * Constructs a <code>DefaultPivotColumnHeaderRenderer</code> that will use 
     * <code>mainRenderer</code> to render the main component of the renderer.
    *
    */
    DefaultPivotColumnHeaderRenderer(TableCellRenderer mainRenderer) {
        super(mainRenderer);
        // The default level colors are stored under keys 0, 1 and 2. getColor only finds keys 0 to
        // size-1, so added colors should continue that run.
        colorsByLevel.put(new Integer(0), Color.red);
        colorsByLevel.put(new Integer(1), Color.blue);
        colorsByLevel.put(new Integer(2), Color.green);

        // A single 2-pixel bottom line, shared by every cell this renderer draws. Its color is set
        // again before each use.
        separatorBorder = new AdjustableMatteBorder(0,0,2,0, null);
        compoundBorder = new SettableCompoundBorder(separatorBorder, null);
    }

    /**
     *  Returns the color used to paint the line of the header cells on the given hierarchy level.
     *  If more levels are present than colors in the map, the colors will be repeated,
     *  with each iteration darker.
     **/
    public Color getColor(int level) {
        Color color;

        if (colorsByLevel.size() > 0) {
            // Levels past the last color wrap around and get darker once per full cycle. With the
            // three default colors, level 4 gives index 1 (blue) darkened once, and level 7 gives
            // index 1 darkened twice.
            int index = level % (colorsByLevel.size());
            color = (Color)colorsByLevel.get(new Integer(index));
            int numDarken = level / colorsByLevel.size();
            for (int i = 0; i < numDarken; i++) {
                color = color.darker();
            }
        } else {
            color = Color.black;
        }

        return color;
    }

    /**
     * Returns the map that contains the column lines colors that are painted for the headers.
     **/
    public Map getColorsByLevel() {
        return colorsByLevel;
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        
        // Hidden cells are 10 pixels high. A highlighted cell is 25, two pixels taller than a
        // plain 23-pixel cell, matching the 2-pixel line of separatorBorder. Here separatorColumn
        // holds the model index 10000 test set near the end of getTreeTableCellRendererComponent.
        if (hidden) {
            d.height = 10;
        } else if ((separatorColumn && wasHighlighted) || highlighted) {
            d.height = 25;
        } else {
            d.height = 23;
        }

        return d;
    }

    public Component getTreeTableCellRendererComponent(JTable table, Object value,
                          boolean isSelected, boolean hasFocus, int row, int column,
                          boolean expanded, boolean leaf, 
                          TreeTableColumnModelAdapter adapter, 
                          TreePath treePath, TableCellRenderer renderer, int level) {

        //an individual header cell is only highlighted if it's expanded or has
        // no children
        highlighted = true;

        // this.column is the TableColumn of the tree node. The int parameter column is a different
        // value, the view index in the table's column model.
        this.column = adapter.getTreeTableColumnModel().getColumn(treePath.getLastPathComponent());
        Object identifier = this.column.getIdentifier();
        // Identifiers are compared with ==, so only the same String instance as these literals
        // matches.
        if (identifier == "ROW_HEADER_SEP" && this.column.getModelIndex() == 10000) {
            // a row header separator column shows no value
            value = null;
        }
        separatorColumn = identifier == "ROW_COLUMN_SEP" ||
            identifier == "ROW_HEADER_SEP" ||
            identifier == "COLUMN_HEADER_SEP";

        // Columns with model index 10000 keep their highlight state in wasHighlighted, but never
        // draw the colored line.
        boolean highlightSeparatorSides = true;
        if (this.column.getModelIndex() == 10000) {
            highlightSeparatorSides = false;
        }

        // The value must be adjusted before this call, because the superclass configures the
        // component from it. The borders changed below are applied to the component it returns.
        Component component = super.getTreeTableCellRendererComponent(table, value, isSelected, hasFocus,
                                row, column, expanded, leaf, adapter, treePath, renderer, level);

        if (! expanded) {
            // a header that isn't expanded might have children that are all collapsed,
            // in which case the cell is actually not highlighted. The header renderer has no way of
            // determining if there are collapsed children to the right of a column, so we'll do it here
            // by querying the tree to find out if there are any expanded descendants of this path.
            // If so, we won't highlight this cell.
            JTree tree = adapter.getTree();
            Enumeration visible = tree.getExpandedDescendants(treePath);

            // An unexpanded cell stays highlighted only when getExpandedDescendants returns null.
            highlighted = visible == null;
        }        

        PivotColumnAdapter pivotAdapter = (PivotColumnAdapter) adapter;
        // The root adapter has depth 0, so it counts as level 1 and its direct children as level
        // 2.
        int treeTableLevel = pivotAdapter.getAdapterDepth() + 1;
        if (treeTableLevel == 2) {// separator columns on the second level are not highlighted
            TableColumnModel levelColumnModel = table.getColumnModel();
            TableColumn levelColumn = levelColumnModel.getColumn(column);
            Object levelIdentifier = levelColumn.getIdentifier();
            if (levelIdentifier == "COLUMN_HEADER_SEP" ||
                levelIdentifier == "ROW_COLUMN_SEP" ||
                levelIdentifier == "ROW_HEADER_SEP") {
                highlighted = false;
            }
        }

        // Both casts require the table to be a PivotTable and the adapter a PivotColumnAdapter;
        // anything else throws ClassCastException.
        PivotTable pivotTable = (PivotTable) table;
        Component mainComponent = getMainComponent();
        if (pivotTable.getPivotStyleModel() != null && ! separatorColumn && this.column.getModelIndex() != 10000) {
            pivotTable.getPivotStyleModel().applyColumnHeaderStyle(mainComponent, pivotTable,
                (PivotColumnAdapter)adapter, treePath, level, column);
        }
        // The renderer's background follows the main component, so any background set by the style
        // model covers the whole cell.
        setBackground(mainComponent.getBackground());

        
        int pivotType = pivotAdapter.getPivotType(treePath);
        boolean isTotal = pivotType == PivotConstants.GRAND_TOTAL_TYPE || pivotType == PivotConstants.SUBTOTAL_TYPE;
        
        // wasHighlighted records the state before the separator and model-index rules clear it.
        // getPreferredSize reads it later.
        wasHighlighted = highlighted;        
        highlighted = highlighted && highlightSeparatorSides;
        
        // Separator columns on the top level are hidden, which gives them the 10-pixel height.
        hidden = (treeTableLevel == 1) && separatorColumn;
        
        // separator columns are never highlighted
        if (separatorColumn) {
            highlighted = false;
        }
        // From here on, separatorColumn means model index 10000 and no longer the identifier test
        // above. getPreferredSize sees this later meaning.
        separatorColumn = this.column.getModelIndex() == 10000;
        if (! hidden) {
            // A width of exactly 10000 also marks the cell as hidden.
            hidden = this.column.getWidth() == 10000;
        }

        if (highlighted && pivotAdapter.getAdapterDepth() == 0) {
            // the root header is never highlighted
            highlighted = false;
        }

        // paint a colored line below the cell to mark its header level.
        if (highlighted && !isTotal) {
            Color color;
            PivotColumnAdapter adapt = (PivotColumnAdapter) table.getColumnModel();
            int level1 = adapt.getAdapterDepth();
            // The level number is the table's root adapter depth minus this adapter's depth. For
            // example, 3 and 1 give level 2, which is green by default.
            int headerLevelDepth = level1 - pivotAdapter.getAdapterDepth();
            color = getColor(headerLevelDepth);
            if (separate) {
                for (int i = 0; i < this.getComponentCount(); i++) {
                    Component c = this.getComponent(i);
                    if (c instanceof JComponent) {
                        JComponent jComponent = (JComponent) c;
                        Border oldBorder = jComponent.getBorder();
                        // separatorBorder and compoundBorder are shared by all cells, so their
                        // color and inside border always belong to the cell being rendered now.
                        separatorBorder.setColor2(color);
                        Border newBorder;
                        if (oldBorder == null) {
                            newBorder = separatorBorder;
                        } else {
                            // An existing border is kept inside the colored line, not replaced by
                            // it.
                            compoundBorder.setInsideBorder(oldBorder);
                            newBorder = compoundBorder;
                        }
                        jComponent.setBorder(newBorder);
                    }
                }
            } else {
                Component target = component;
                // A wrapper pane is not styled itself, so the line goes on the component it wraps.
                if (component instanceof WrapperCellRendererPane) {
                    target = ((WrapperCellRendererPane)component).getMainComponent();
                }
                if (target instanceof JComponent) {
                    JComponent jComponent = (JComponent)target;
                    Border oldBorder = jComponent.getBorder();
                    separatorBorder.setColor2(color);
                    Border newBorder;
                    if (oldBorder == null) {
                        newBorder = separatorBorder;
                    } else {
                        compoundBorder.setInsideBorder(oldBorder);
                        newBorder = compoundBorder;
                    }
                    jComponent.setBorder(newBorder);
                }
            }
        }

        // Cleared on every call, so paint never uses a border left over from an earlier cell.
        mainBorder = null;
        
        if (separate) {
            // only the main component keeps its border; it is also painted over the whole renderer
            for (int i = 0; i < this.getComponentCount(); i++) {
                Component c = this.getComponent(i);
                if (c instanceof JComponent) {
                    JComponent jComponent = (JComponent) c;
                    Border oldBorder = jComponent.getBorder();
                    jComponent.setBorder(null);
                    // Every child loses its border except the main component. The main component's
                    // border is saved so paint can draw it across the full renderer.
                    boolean main = jComponent == getMainComponent();
                    if (main) {
                        mainBorder = oldBorder;
                        jComponent.setBorder(oldBorder);
                    }
                }
            }
        }
        
        return component;
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (mainBorder != null) {
            Component mainComponent = getMainComponent();
            if (mainComponent instanceof JComponent) {
                JComponent jc = (JComponent) mainComponent;
                Border border = jc.getBorder();
                // If the main component has no border anymore, nothing extra is painted.
                if (border == null) {
                    return;
                }
            }
            try {
                // Draws the saved main border over the whole renderer bounds, not just the main
                // component. Any exception raised here is swallowed, so painting the cell still
                // completes.
                mainBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
            } catch (Exception e) {
                // failures while painting the border are ignored
            }
        }
    }

    public void setColor(Color color, int level) {
        colorsByLevel.put(new Integer(level), color);
    }

    protected void createIcons() {
        super.createIcons();
        // The wait icon is created once, after the superclass icons.
        if (waitIcon == null) {
            waitIcon = createWaitIcon();
        }
    }

    protected Icon createWaitIcon() {
        return Icons.getWaitIcon();
    }
    
    // returns the wait icon if the corresponding column is in the process of being loaded,
    // or otherwise the icon of the default header renderer

    protected Icon getIcon(boolean expanded, boolean leaf,
                                TreeTableColumnModelAdapter adapter,
                                TreePath path) {
        boolean wait = false;
        JTree tree = adapter.getTree();
        // The tree's "LOADING" client property, when set, lists the nodes that are still loading.
        // Membership is tested with the list's contains.
        List loading = (List)tree.getClientProperty("LOADING");        
        
        if (loading != null) {
            Object element = path.getLastPathComponent();
            wait = loading.contains(element);
        }

        Icon icon;        
        if (wait) {
            icon = waitIcon;
        } else {
            icon = super.getIcon(expanded, leaf, adapter, path);
        }
        return icon;
    }

    private class AdjustableMatteBorder extends MatteBorder {
        public AdjustableMatteBorder(int top, int left, int bottom, int right, Color color) {
            super(top, left, bottom, right, color);
        }
        /**
         * MatteBorder has no color setter, so this writes its protected field directly.
         */
        public void setColor2(Color color) {
            this.color = color;
        }
    }

    private class SettableCompoundBorder extends CompoundBorder {
        public SettableCompoundBorder(Border outside, Border inside) {
            super(outside, inside);
        }
        public void setInsideBorder(Border border) {
            // CompoundBorder's inside border is normally fixed at construction. This lets the
            // shared instance wrap a different border for each cell.
            this.insideBorder = border;
        }
    }
}
