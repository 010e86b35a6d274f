package com.obsator.pivot.olap.remote;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.table.styles.Style;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

/**
 * This <code>Style</code> paints the cells that have values 
 * in progress of fetching from a remote server.
 */
public class RemoteOlapStyle implements Style {

   /** The background color used for painting pending cells. */
   protected Color pendingBackgroundColor;

   /**
   * Constructor.
   * The background color will be yellow by default. 
   */
   public RemoteOlapStyle() {
      // Pending cells are painted yellow unless another color is given.
      this(Color.yellow);
   }

   /**
   * Constructor.
   * @param pendingBackgroundColor the background color used for painting pending cells.
   */
   public RemoteOlapStyle(Color pendingBackgroundColor) {
   	EvaluationVersion.startEvaluation();

      this.pendingBackgroundColor = pendingBackgroundColor;
   }

   /**
   * Applies this style to the supplied UI component.
   * @param c The Component to be styled.
   * @param table The table with the Component.
   * @param row The row number where the value is located.
   * @param column The column number where the value is located.
   */
   public void apply(Component c, JTable table, int row, int column) {
      // The value is read with the row and column the table passes in, which are view coordinates.
      Object obj = table.getValueAt(row, column);

      // Only pending cells are changed. Other cells keep whatever background the renderer already
      // set, so this style never resets a color.
      if(obj instanceof RemotePendingValue)
         c.setBackground(pendingBackgroundColor);
   }

   /**
   * Returns the background color used for painting pending cells.
   * @return the background color used for painting pending cells.
   * @see #setPendingBackgroundColor
   */
   public Color getPendingBackgroundColor() {
      return pendingBackgroundColor;
   }

   /**
   * Sets the background color of pending cells as specified by the color. 
   * @param pendingBackgroundColor the background color used for painting pending cells.
   * @see #getPendingBackgroundColor
   */
   public void setPendingBackgroundColor(Color pendingBackgroundColor) {
      this.pendingBackgroundColor = pendingBackgroundColor;
   }
}
