/*
 * Paints a pivot table column header as one composite cell and turns mouse activity over it into
 * hover styling and column commands. Each getHeaderRendererComponent call rebuilds the children:
 * the delegate renderer's component in the middle, an optional sort-arrow strip on the left and a
 * spacer with a dropdown icon on the right. updateState decides whether the left strip exists, and
 * setBounds and getPreferredSize lay out from that decision. handleMouse records which area the
 * pointer is over, and the next render turns those flags into colors and fonts. Single left clicks
 * call drillColumn through the assistant stored by the last render, or pass the click to the
 * assistant from the spacer.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.config.FeatureFlags;
import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.PivotTable;
import com.obsator.pivot.PivotUtils;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.ui.HeaderRendererFactory;
import com.obsator.table.WrapperCellRendererPane;
import com.obsator.table.group.TreeTableColumnModelAdapter;
import com.obsator.table.group.TreeTableHeader;
import com.obsator.util.PointUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The fields hold the cell rendered last and the mouse state processed last, so
 * getHeaderRendererComponent must run before setBounds, getPreferredSize, paint or the hit tests
 * read them.
 */
class PivotHeaderRenderer extends WrapperCellRendererPane {
   private Component valueComponent; //the Component used to display the data
   private OlapAssistant assistant;
   private ColoredIcon sortIcon; //icon used for sort arrow
   private ColoredIcon dropdownIcon; //icon used for dropdown arrow
   private HeaderBackgroundRenderer spacerRenderer; //renderer for the space at the right of the header with the dropdown arrow
   private HeaderBackgroundRenderer iconRenderer; //renderer for the sort arrow on the left
   private boolean hasDropdown;
   private Color highlightColor;
   private boolean hovered; //if the mouse is over the header label
   private boolean dropdownHovered; //if the mouse is over the sort arrow area
   private boolean pressed; //if the mouse is over the spacer
   private Font boldFont; //font used for displaying hover
   private Border savedBorder; //saved value of component's border
   private boolean selected; //if the header has been selected
   private TreePath selectedPath; //saved header path
   private Font baseFont; //font the hover font was derived from
   
   public PivotHeaderRenderer() {
      super(false);
      EvaluationVersion.startEvaluation();
      initIcons();
      // A placeholder value component lets getPreferredSize, setBounds and the background lookup
      // work before the first render supplies the delegate's component.
      valueComponent = new JLabel();
   }

   //this can be overriden if you need to change the sort arrow icon
   protected ColoredIcon createSortIcon() {
      return new TriangleIcon(10);
   }

   //this can be overriden if you need to change the dropdown arrow icon
   protected ColoredIcon createDropdownIcon() {
      return new BevelIcon(BevelIcon.STYLE_RAISED, true, true, 10);
   }

   /**
    * This runs from the constructor, so overrides of the two create methods run before any
    * subclass field initializers and must not depend on them.
    */
   private void initIcons() {
       sortIcon = createSortIcon();
       dropdownIcon = createDropdownIcon();
   }
  
   /**
    * Created on first use; it holds the same sortIcon object, so color changes made in updateState
    * show up in what this renderer paints.
    */
   private HeaderBackgroundRenderer getIconRenderer() {
      if (iconRenderer == null) {
         iconRenderer = new HeaderBackgroundRenderer();
         iconRenderer.setIcon(sortIcon);
      }
      return iconRenderer;
   }
  
   /**
    * The single-space text gives the label non-empty text beside the dropdown icon; the same text
    * is passed again on each render.
    */
   private HeaderBackgroundRenderer getSpacerRenderer() {
      if (spacerRenderer == null) {
         spacerRenderer = new HeaderBackgroundRenderer();
         spacerRenderer.setText(" ");
         spacerRenderer.setIcon(dropdownIcon);
        }
      return spacerRenderer;
   }
  
   /**
    * Height comes only from the value component. For example, a 80x20 value, a 14-wide icon strip
    * and a 20-wide spacer give 114x20; the spacer is always counted, the strip only when
    * hasDropdown is set.
    */
   public Dimension getPreferredSize() {
    //add the preferred widths of the value component, the sort icon and the spacer
      Dimension valueDim = valueComponent.getPreferredSize();
      Dimension d = new Dimension(valueDim);
      if (hasDropdown) {
         Dimension sortDim = getIconRenderer().getPreferredSize();
         d.width += sortDim.width;
      }
      Dimension spacerDim = getSpacerRenderer().getPreferredSize();
      d.width += spacerDim.width;
      return d;
   }

   /**
    * These four lookups return null or -1 when no assistant has been stored yet, so the selection
    * comparisons below fail instead of matching.
    */
   private TreeTableColumnModelAdapter getColumnModel() {
      if (assistant == null) {
         return null;
      }
      return assistant.getHeaderAdapter();
   }
  
   private int getColumnIndex() {
      if (assistant == null) {
         return -1;
      }
      return assistant.getHeaderColumn();
   }

   private int getRowIndex() {
      if (assistant == null) {
         return -1;
      }
      return assistant.getHeaderLevel();
   }
  
   private TreePath getSelectedPath() {
      if (assistant == null) {
         return null;
      }
      return assistant.getHeaderPath();
   }
  
   /**
    * Children are cleared and added again on every call, in order value, optional icon strip,
    * spacer. The stored assistant is the one later used by setSortDirection and the selection
    * lookups.
    */
   public Component getHeaderRendererComponent(OlapAssistant assistant, PivotTable pt, Object value, boolean isSelected, boolean hasFocus, int row, int column, TableCellRenderer renderer, int rowIndex) {
      this.assistant = assistant;
      removeAll();
      if (renderer == null) {
         renderer = HeaderRendererFactory.getRenderer(pt.getTableHeader());
      }
      valueComponent = renderer.getTableCellRendererComponent(pt, value, isSelected, hasFocus, row, column);
      add(valueComponent);
      // This has to run before the hasDropdown check because it sets hasDropdown. If it returns
      // early, hasDropdown stays cleared.
      updateState(pt, column, rowIndex);
      if (hasDropdown) {
         getIconRenderer().getTableCellRendererComponent(pt, null, isSelected, hasFocus, row, column);
         add(getIconRenderer());
      }
      
      // A cell counts as selected only when its level is the assistant's header level and the path
      // from updateState is the same object as the assistant's header path.
      selected = (rowIndex == getRowIndex()) && (getSelectedPath() == selectedPath);
      getSpacerRenderer().getTableCellRendererComponent(pt, " ", isSelected, hasFocus, row, column);
      add(getSpacerRenderer());
      // On the selected cell the dropdown icon is red while the pointer is over the spacer, black
      // otherwise; on other cells its color is set to null.
      if (selected) {
         if (pressed) {
            dropdownIcon.setColor(Color.red);
         }
         else {
            dropdownIcon.setColor(Color.black);
         }
      } else {
         dropdownIcon.setColor(null);
      }
      Component mainComponent = valueComponent;
      // When the delegate is itself a wrapper pane, borders of its secondary children are removed
      // and its main component is the one whose border is saved.
      if (valueComponent instanceof WrapperCellRendererPane) {
         WrapperCellRendererPane pane = (WrapperCellRendererPane) valueComponent;
         for (int i = 0; i < pane.getComponentCount(); i++) {
            Component child = pane.getComponent(i);
            if (child != pane.getMainComponent() && child instanceof JComponent) {
               JComponent jchild = (JComponent) child;
               jchild.getBorder();
               jchild.setBorder(null);
            }
         }
         mainComponent = pane.getMainComponent();
      }
      if (mainComponent instanceof JComponent) {
         JComponent jc = (JComponent) mainComponent;
         // The saved border is drawn by paint around the whole composite, so the frame encloses
         // the icon strip and spacer rather than only the value.
         savedBorder = jc.getBorder();
         jc.setBorder(null);
      }
      return this;
   }

   /**
    * This uses the assistant stored by the last render, not the one passed to handleMouse, and
    * drills along that assistant's header path in the given direction.
    */
   private void setSortDirection(boolean forward) {
      if (assistant == null) {
         return;
      }
      TreeTableColumnModelAdapter treeTableColumnModelAdapter = assistant.getHeaderAdapter();
      TreePath path = assistant.getHeaderPath(); 
      assistant.drillColumn(treeTableColumnModelAdapter, path, forward);
   }
  
   /**
    * Only single left clicks count, and none while the resize cursor shows, so dragging a column
    * edge never drills. The label is tested first, then the left strip; a spacer click goes to the
    * passed assistant but returns false, leaving the event for the caller.
    */
   public boolean handleMouse(MouseEvent evt, TreeTableHeader header, OlapAssistant assistant, int column, int level) {
      boolean handled = false;
      if (evt.getID() == MouseEvent.MOUSE_MOVED || evt.getID() == MouseEvent.MOUSE_ENTERED) {
         processMouseEvent(evt, header, column, level);
      } else if (evt.getID() == MouseEvent.MOUSE_EXITED) {
         processMouseEvent(evt, header, column, level);
      } else if (evt.getID() == MouseEvent.MOUSE_CLICKED &&
                 SwingUtilities.isLeftMouseButton(evt) &&
                 evt.getClickCount() == 1 &&
                 header.getCursor().getType() != Cursor.E_RESIZE_CURSOR) {
         if (isOverLabel(evt, header, column, level)) {
            setSortDirection(false);
            handled = true;
         } else if (isOverDropdown(evt, header, column, level)) {
            setSortDirection(true);
            handled = true;
         } else if (isOverSpacer(evt, header, column, level)) {
            assistant.handleClick(evt);
         }
      }
      return handled;
   }
  
   /**
    * The sort strip exists only where the assistant reports the column can be drilled at that
    * path, column and level.
    */
   private boolean isOnSortArrow(TreeTableColumnModelAdapter header, TreePath path, int column, int level) {
      if (assistant == null) {
         return false;
      }
      return assistant.canDrillColumn(header, path, column, level);
   }
  
   /**
    * The hit area is the left strip of the pane, as wide as the sort icon, in header coordinates
    * since getBounds is relative to the parent. Example: pane x 200 and icon width 10 give x 200
    * to 209.
    */
   private boolean isOverDropdown(MouseEvent evt, TreeTableHeader header, int column, int level) {
      if (header.getCursor().getType() == Cursor.E_RESIZE_CURSOR) {
         return false;
      }
      if (!hasDropdown || getSelectedPath() == null || level == -1 || column == -1) {
         return false;
      }
      Point p = evt.getPoint();
      Rectangle bounds = getBounds();
      int dropDownHeight = bounds.height;
      bounds.width = sortIcon.getIconWidth();
      return bounds.contains(p);
   }
  
   private boolean isOverSpacer(MouseEvent evt, TreeTableHeader header, int column, int level) {
      if (header.getCursor().getType() == Cursor.E_RESIZE_CURSOR) {
         return false;
      }
      Point p = evt.getPoint();
      Rectangle bounds = getBounds();
      Rectangle spacerBounds = getSpacerRenderer().getBounds();
      // The spacer bounds are relative to this pane. They are shifted into the pane's parent
      // coordinates, the header's, where the event point is.
      spacerBounds.translate(bounds.x, bounds.y);
      return spacerBounds.contains(p);
   }

   /**
    * Unlike the other tests this one does not check for the resize cursor; it needs a valid column
    * and level.
    */
   private boolean isOverLabel(MouseEvent evt, TreeTableHeader header, int locColumn, int level) {
      Point p = evt.getPoint();
      if (level == -1 || locColumn == -1) {
         return false;
      }
      Component label = WrapperCellRendererPane.getMainComponent(valueComponent);
      Rectangle bounds = new Rectangle(label.getBounds());
      // The label's origin is converted into the header's coordinates, where the event point is.
      bounds.setLocation(PointUtils.convertPoint(new Point(), label, header));
      boolean result = bounds.contains(p);
      if (result) {
         //restrict the hit area to the component's preferred size
         Dimension d = label.getPreferredSize();
         // For a centered JLabel, the preferred-size box is centered in the bounds. Example:
         // bounds.x 10, width 100 and a preferred width of 40 give x = 10 + 30 = 40. For other
         // alignments the box sits at the label's left or right edge.
         Rectangle treeBounds = new Rectangle(bounds.getLocation(), d);
         if (label instanceof JLabel) {
            int alignment = ((JLabel) label).getHorizontalAlignment();
            // For any JLabel the box is centered vertically, whatever its vertical alignment.
            treeBounds.y = bounds.y + (bounds.height - d.height) / 2;
            if (alignment == SwingConstants.CENTER) {
               treeBounds.x = bounds.x + (bounds.width - d.width) / 2;
            } else if (alignment == SwingConstants.RIGHT || alignment == SwingConstants.TRAILING) {
               treeBounds.x = bounds.x + bounds.width - d.width;
            }
         }
         
         result = treeBounds.contains(p);
      }
      if (result) {
         // The cast assumes the header's adapter is a PivotColumnAdapter; any other type throws
         // ClassCastException here.
         PivotColumnAdapter pivotColumnModel = (PivotColumnAdapter) header.getTreeTableColumnModelAdapter();
         PivotColumnAdapter column = PivotUtils.getColumnAdapterAt(locColumn, level, pivotColumnModel);
         // With no adapter at that column and level nothing can be selected, so the label does not
         // count as hit.
         if (column != null) {
            TreePath colPath = PivotUtils.getPathForColumn(locColumn, level, pivotColumnModel);
            if (column.getTreeTableColumnModel().isLeaf(colPath.getLastPathComponent())) {
               //leaves are not selectable
               result = false;
            }
         } else {
            result = false;
         }
      }
      return result;
   }
  
   /**
    * The border is painted after the children, across the full pane; it stays null until a main
    * JComponent's border has been saved.
    */
   public void paint(Graphics g) {
      super.paint(g);
      if (savedBorder != null) {
         savedBorder.paintBorder(spacerRenderer, g, 0, 0, getWidth(), getHeight());
      }
   }
   /**
    * hasDropdown is cleared first, so an early return for a missing adapter or path leaves the
    * cell without the icon strip. The hover styling applies only to the assistant's selected
    * header: same level, same adapter object and an equal path.
    */
   private void updateState(PivotTable pt, int column, int level) {
      hasDropdown = false;
      PivotColumnAdapter pivotColumnModel = pt.getPivotTableModel().getColumnAdapter();
      PivotColumnAdapter columnModel = PivotUtils.getColumnAdapterAt(column, level, pivotColumnModel);
      if (columnModel == null) {
         return;
      }
      selectedPath = PivotUtils.getPathForColumn(column, level, pivotColumnModel);
      if (selectedPath == null) {
         return;
      }
      columnModel.getTree();
      hasDropdown =  isOnSortArrow(columnModel, selectedPath, column, level);
      sortIcon.setColor(Color.black);
      dropdownIcon.setColor(Color.black);
      TreePath selectedTreePath = getSelectedPath();
      Component cellValueComponent = WrapperCellRendererPane.getMainComponent(valueComponent);
      if (selectedPath != null && selectedTreePath != null && level == getRowIndex() && columnModel == getColumnModel() && selectedPath.equals(selectedTreePath)) {
         // Label hover wins; the sort icon turns blue only when the label is not hovered.
         if (hovered) {
            cellValueComponent.setForeground(Color.blue);
            // The derived font is cached and rebuilt only when the component's font differs from
            // the one it came from. Font.ITALIC is added to the existing style, so BOLD (1)
            // becomes BOLD|ITALIC (3).
            if (boldFont == null || !cellValueComponent.getFont().equals(baseFont)) {
               baseFont = cellValueComponent.getFont();
               boldFont = cellValueComponent.getFont().deriveFont(Font.ITALIC | cellValueComponent.getFont().getStyle());
            }
            cellValueComponent.setFont(boldFont);
         } else if (dropdownHovered) {
            sortIcon.setColor(Color.blue);
         }
         if (pressed) {
            dropdownIcon.setColor(Color.red);
         }
      }
   }
  
   /**
    * A zero size is handed to the value and spacer unchanged.
    */
   public void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      if (width == 0 && height ==0) {
         valueComponent.setBounds(x, y, width, height);
         getSpacerRenderer().setBounds(x, y, width, height);
         return;
      }
      int leftWidth = 0;
      int rightWidth = 0;
      if (hasDropdown) {
         int iconWidth = getIconRenderer().getPreferredSize().width;
         leftWidth = iconWidth;
         getIconRenderer().setBounds(0, 0, leftWidth, height);         
      }
      int spacerWidth = getSpacerRenderer().getPreferredSize().width;
      // The spacer is placed only if more than 20 pixels stay for the value. Example: width 100,
      // strip 14, spacer 20 leave 66, so the spacer sits at x 80 and the value spans 14 to 80; at
      // width 50 only 16 remain, so the value takes 14 to 50.
      if ((width - leftWidth - spacerWidth) > 20) {
         getSpacerRenderer().setBounds(width - spacerWidth, 0, spacerWidth, height);         
         rightWidth += spacerWidth;
      }
      valueComponent.setBounds(leftWidth, 0, width - leftWidth - rightWidth, height);
   }

   /**
    * The flag chooses between updating the cursor after pending events on the event dispatch
    * thread and updating it at once.
    */
   private void scheduleCursorUpdate(final TreeTableHeader header) {
      if (FeatureFlags.useInvokeLater()) {
         SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  updateCursor(header);
               }
            });
      } else {
         updateCursor(header);
      }

   }

   /**
    * A resize cursor is left in place so column resizing keeps its feedback. Predefined cursors
    * are shared instances, so the identity check skips setCursor once the wanted cursor is shown.
    */
   private void updateCursor(TreeTableHeader header) {
      if (header.getCursor().getType() == Cursor.E_RESIZE_CURSOR) {
         return;
      }
      Cursor headerCursor = header.getDefaultHeaderCursor();
      if (hovered || dropdownHovered) {
         headerCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
      }
      if (header.getCursor() != headerCursor) {
         header.setCursor(headerCursor);
      }
   }

   /**
    * All three areas are tested on each move, enter or exit; the header is repainted only when a
    * flag changed, and the new flags take effect on the next render.
    */
   private void processMouseEvent(MouseEvent evt, TreeTableHeader header, int column, int level) {
      if (evt.getID() == MouseEvent.MOUSE_ENTERED || evt.getID() == MouseEvent.MOUSE_EXITED || evt.getID() == MouseEvent.MOUSE_MOVED) {
         boolean isLabel = isOverLabel(evt, header, column, level);
         boolean isDropdown = isOverDropdown(evt, header, column, level);
         boolean isSpacer = isOverSpacer(evt, header, column, level);
         boolean repaint = false;
         if (isLabel != hovered) {
            repaint = true;
         }
       if (isDropdown != dropdownHovered) {
          repaint = true;
         }
       if (isSpacer != pressed) {
          repaint = true;
       }
       hovered = isLabel;
       dropdownHovered = isDropdown;
       pressed = isSpacer;
         scheduleCursorUpdate(header);
         if (repaint) {
            header.repaint();
         }
      }
   }

   /**
    * The background follows the value component so the icon strip and spacer blend with the cell
    * they frame.
    */
   private class HeaderBackgroundRenderer extends DefaultTableCellRenderer {
    private final PivotHeaderRenderer owner;
    
    private HeaderBackgroundRenderer() {
       super();
       owner = PivotHeaderRenderer.this;
    }
    
    public Color getBackground() {
       // owner is still null while the superclass constructor runs, so this check covers any call
       // made during construction.
       if (owner == null || owner.valueComponent == null) {
          return super.getBackground();
       }
       return owner.valueComponent.getBackground();
    }
 }
}
