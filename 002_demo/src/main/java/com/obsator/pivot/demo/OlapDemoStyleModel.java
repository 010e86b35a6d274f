/*
 * Colours pivot headers and data cells by total type and by value. Each apply method edits the
 * inherited shared default styles and then always calls the superclass, which applies them. The
 * same style objects serve every cell, so each call sets all the properties it uses; values from
 * the previous cell would otherwise carry over. While applyStyle is false, nothing is edited and
 * the plain styles built by setApplyStyle(false) are used unchanged.
 */
package com.obsator.pivot.demo;

import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.PivotConstants;
import com.obsator.pivot.PivotRowAdapter;
import com.obsator.pivot.PivotStyle;
import com.obsator.pivot.PivotTable;
import com.obsator.pivot.olap.DefaultOlapStyleModel;
import com.obsator.pivot.olap.data.OlapCell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.tree.TreePath;

// this model stylizes the "summary" and "detail" elements of the table
public class OlapDemoStyleModel extends DefaultOlapStyleModel {

	/**
	 * summary is the font for subtotal and grand-total headers; normal is the font for every other
	 * header.
	 */
	protected Font summary, normal;
	protected boolean applyStyle = true;

	public OlapDemoStyleModel() {
		super();

		// define the fonts
		summary = new Font("Tahoma", Font.BOLD | Font.ITALIC, 11);
		normal = new Font("Arial", Font.BOLD, 11);
	}

	// style subtotal (SUBTOTAL_TYPE) and grand total (GRAND_TOTAL_TYPE) column headers
	public void applyColumnHeaderStyle(Component parent, PivotTable table,
			PivotColumnAdapter adp, TreePath path, int pathType, int treeIndex) {
		// Subtotals get red on cyan and grand totals white on magenta. Any other type resets to
		// the parent's colours, so no colour is left over from the previous header.
		if (applyStyle) {
			int type = adp.getPivotType(path);
			if (type == PivotConstants.SUBTOTAL_TYPE) {
				defaultColumnHeaderStyle.setForeground(Color.red);
				defaultColumnHeaderStyle.setBackground(Color.cyan);
				defaultColumnHeaderStyle.setFont(summary);
			} else if (type == PivotConstants.GRAND_TOTAL_TYPE) {
				defaultColumnHeaderStyle.setForeground(Color.white);
				defaultColumnHeaderStyle.setBackground(Color.magenta);
				defaultColumnHeaderStyle.setFont(summary);
			} else {
				defaultColumnHeaderStyle.setForeground(parent.getForeground());
				defaultColumnHeaderStyle.setBackground(parent.getBackground());
				defaultColumnHeaderStyle.setFont(normal);
			}
		}
		super.applyColumnHeaderStyle(parent, table, adp, path, pathType,
				treeIndex);
	}

	// style data cells by value and grand total position
	public void applyDataStyle(Component parent, PivotTable table,
			PivotRowAdapter[] rowAdapters, TreePath[] rowPaths,
			PivotColumnAdapter[] columnAdapters, TreePath[] columnPaths,
			int pathIndex, int treeIndex, Object data) {
		// print sales over 10K in green, under 1K in red
		if (applyStyle && data != null) {
			// Non-null data is cast to OlapCell here; other data types are not handled.
			OlapCell cell = (OlapCell) data;
			Object cellValue = cell.getValue();

			// reset the data style
			defaultDataStyle.setBackground(Color.white);
			defaultDataStyle.setForeground(Color.black);
			defaultDataStyle.setFontStyle(Font.PLAIN);

			// Only numeric Net Sales and Max Sales values are coloured. Below 1000 is red, above
			// 10000 is green italic, and 1000 to 10000 inclusive takes the parent background. For
			// example, 500 is red, 1000 is plain and 12000 is green.
			if ((cell.getMeasure().getName()
					.equals("Net Sales") || cell
					.getMeasure().getName()
					.equals("Max Sales"))
					&& cellValue instanceof Number) {
				double val = ((Number) cell.getValue()).doubleValue();
				if (val < 1000) {
					defaultDataStyle.setBackground(Color.RED);
				} else if (val > 10000) {
					defaultDataStyle.setBackground(Color.GREEN);
					defaultDataStyle.setFontStyle(Font.ITALIC);
				} else {
					defaultDataStyle.setBackground(parent.getBackground());
				}
			} else {
				defaultDataStyle.setBackground(parent.getBackground());
			}

			boolean rowTotal = false;
			// Only the first adapter and path are checked, and GRAND_TOTAL_TYPE means grand total. Empty
			// arrays count as no total.
			if (rowAdapters.length > 0) {
				// rowPaths must have at least as many entries as rowAdapters, since index 0 is
				// read whenever an adapter exists.
				rowTotal = rowAdapters[0].getPivotType(rowPaths[0]) == PivotConstants.GRAND_TOTAL_TYPE;
			}

			boolean colTotal = false;
			if (columnAdapters.length > 0) {
				colTotal = columnAdapters[0].getPivotType(columnPaths[0]) == PivotConstants.GRAND_TOTAL_TYPE;
			}

			// Checked last, so it overrides the value colouring: a 12000 Net Sales cell in a
			// grand-total row ends up white bold on magenta, not green italic.
			if (colTotal || rowTotal) {
				defaultDataStyle.setBackground(Color.magenta);
				defaultDataStyle.setForeground(Color.white);
				defaultDataStyle.setFontStyle(Font.BOLD);
			}

		}
		super.applyDataStyle(parent, table, rowAdapters, rowPaths,
				columnAdapters, columnPaths, pathIndex, treeIndex, data);
	}

	// style subtotal (SUBTOTAL_TYPE) and grand total (GRAND_TOTAL_TYPE) row headers
	public void applyRowHeaderStyle(Component parent, PivotTable table,
			PivotRowAdapter adp, TreePath path, int pathType, int treeIndex) {
		if (applyStyle) {
			int type = adp.getPivotType(path);
			if (type == PivotConstants.SUBTOTAL_TYPE) {
				defaultRowHeaderStyle.setForeground(Color.red);
				defaultRowHeaderStyle.setBackground(Color.cyan);
				defaultRowHeaderStyle.setFont(summary);
			} else if (type == PivotConstants.GRAND_TOTAL_TYPE) {
				defaultRowHeaderStyle.setForeground(Color.white);
				defaultRowHeaderStyle.setBackground(Color.magenta);
				defaultRowHeaderStyle.setFont(summary);
			} else {
				defaultRowHeaderStyle.setForeground(parent.getForeground());
				defaultRowHeaderStyle.setBackground(parent.getBackground());
				defaultRowHeaderStyle.setFont(normal);
			}
		}

		// Called whether or not styling is on, so the superclass still applies whatever the
		// default style holds.
		super.applyRowHeaderStyle(parent, table, adp, path, pathType, treeIndex);
	}

	// getter and setter for property
	public boolean getApplyStyle() {
		return applyStyle;
	}

	/**
	 * Turning styling off replaces the three shared styles with plain ones: bold headers and black
	 * data text. Turning it on leaves them alone, since the next apply calls overwrite every
	 * property they use.
	 */
	public void setApplyStyle(boolean applyStyle) {
		if (!applyStyle) {
			defaultColumnHeaderStyle = new PivotStyle();
			defaultRowHeaderStyle = new PivotStyle();
			defaultDataStyle = new PivotStyle();
			defaultColumnHeaderStyle.setFontStyle(Font.BOLD);
			defaultRowHeaderStyle.setFontStyle(Font.BOLD);
			defaultDataStyle.setForeground(Color.BLACK);
		}
		this.applyStyle = applyStyle;
	}

}
