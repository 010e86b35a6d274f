package com.obsator.pivot;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

/**
 * This default implementation of PivotStyleModel supports basic font-styles
 * and color highlighting with no column/row or cell-ranking, where
 * the styles apply to all column-headers, all data- and all row-headers.
 * You can create more fancy color effects using your own implementation
 * of PivotStyleModel.
 */
public class DefaultPivotStyleModel implements PivotStyleModel {

  protected PivotStyle defaultDataStyle;
  protected PivotStyle defaultColumnHeaderStyle;
  protected PivotStyle defaultRowHeaderStyle;
  private FontCache fontCache = new FontCache();

  public DefaultPivotStyleModel () {
    EvaluationVersion.startEvaluation();
    defaultDataStyle = new PivotStyle();
    defaultColumnHeaderStyle = new PivotStyle();
    // Column and row headers default to bold, while data cells keep their component's font.
    defaultColumnHeaderStyle.setFontStyle(Font.BOLD);
    defaultRowHeaderStyle = new PivotStyle();
    defaultRowHeaderStyle.setFontStyle(Font.BOLD);
  }

  public void applyColumnHeaderStyle (Component component,
                                      PivotTable pTable,
                                      PivotColumnAdapter columnAdapter,
                                      TreePath path,
                                      int row,
                                      int col) {
    // Column headers never take the selection colours, whatever the table's selection.
    boolean isSelection = false;
    applyStyle(component, pTable, row, col, defaultColumnHeaderStyle, isSelection);
  }

  public void applyDataStyle (Component component,
                             PivotTable pTable,
                             PivotRowAdapter[] rowAdapters,
                             TreePath[] rowPaths,
                             PivotColumnAdapter[] columnAdapters,
                             TreePath[] colPaths,
                             int row,
                             int col,
                             Object obj) {
    boolean isSelection = false;
    isSelection = pTable.isCellSelected(row, col);
    applyStyle(component, pTable, row, col, defaultDataStyle, isSelection);
  }

  public void applyRowHeaderStyle (Component component,
                          PivotTable pTable,
                          PivotRowAdapter rowAdapter,
                          TreePath path,
                          int row,
                          int col) {
    boolean isSelection = false;
    isSelection = pTable.isCellSelected(row, col);
    applyStyle(component, pTable, row, col, defaultRowHeaderStyle, isSelection);
  }

  /**
   * Returns the style which this PivotStyleModel will be applying on all
   * column-headers when using the default implementation
   * applyColumnHeaderStyle.
   * @return style for column-headers
   */
  public PivotStyle getDefaultColumnHeaderStyle() {
    return defaultColumnHeaderStyle;
  }

  /**
   * Returns the style which this PivotStyleModel will be applying on all
   * data-cells when using the default implementation
   * applyDataStyle.
   * @return style for all data-cells
   */
  public PivotStyle getDefaultDataStyle() {
    return defaultDataStyle;
  }

  /**
   * Returns the style which this PivotStyleModel will be applying on all
   * row-headers when using the default implementation
   * applyRowHeaderStyle.
   * @return style for all row-headers
   */
  public PivotStyle getDefaultRowHeaderStyle() {
    return defaultRowHeaderStyle;
  }

  /**
   * Selected cells use the selection colours, other cells use the normal ones. A null colour
   * leaves the component's colour as it is. An explicit font wins over the font style, and a style
   * of -1 leaves the font alone.
   */
  public void applyStyle(Component component,
                         PivotTable pTable,
                         int row,
                         int col,
                         PivotStyle pStyle,
                         boolean isSelection) {
    Font font = null;
    int style = -1;
    if (isSelection) {
      if (pStyle.getSelectionBackground()!=null)
        component.setBackground(pStyle.getSelectionBackground());
      if (pStyle.getSelectionForeground()!=null)
        component.setForeground(pStyle.getSelectionForeground());
    }
    else {
      if (pStyle.getBackground()!=null)
        component.setBackground(pStyle.getBackground());
      if (pStyle.getForeground()!=null)
        component.setForeground(pStyle.getForeground());
    }
    font = pStyle.getFont();
    if (font==null) {
      style = pStyle.getFontStyle();
      if (style!=-1) {
        font = component.getFont();
        // A null result means the font already has this style, so it is kept unchanged.
        if ((font = fontCache.getStyledFont(font, style))!=null)
          component.setFont(font);
      }
    }
    else
      component.setFont(font);
  }

  /**
   * Derived fonts are kept per font name and matched on style and fractional size. Entries are
   * only ever added, so the cache grows by one font for each new name, style and size combination.
   */
  private static class FontCache {

    private Map fontsByName = new HashMap();

    private FontCache() {
    }

    public Font getStyledFont(Font font, int style) {
      List fonts;
      Font sFont = null;
      if (font.getStyle()!=style) {
        sFont = null;
        fonts = (List) fontsByName.get(font.getName());
        if (fonts!=null) {
          for (int i = 0; i < fonts.size(); i++) {
            sFont = (Font) fonts.get(i);
            if (sFont.getStyle() == style && sFont.getSize2D() == font.getSize2D())
              break;
            else
              sFont = null;
          }
        }
        if (sFont == null) {
          // deriveFont with only a style keeps the size, which is what the lookup above matches
          // on.
          sFont = font.deriveFont(style);
          if (fonts == null) {
            fonts = new ArrayList();
            fontsByName.put(font.getName(), fonts);
          }
          fonts.add(sFont);
        }
        return sFont;
      }
      return null;
    }
  }
}
