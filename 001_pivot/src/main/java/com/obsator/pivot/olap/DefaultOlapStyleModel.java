/*
 * Adds per-cell data styles to the pivot style model. setDataStyle records a style for an
 * OlapCell. applyDataStyle uses that style when the rendered value matches a recorded cell, and
 * otherwise falls back to the inherited styling.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.DefaultPivotStyleModel;
import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.PivotRowAdapter;
import com.obsator.pivot.PivotStyle;
import com.obsator.pivot.PivotTable;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapCell;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.TreePath;

public class DefaultOlapStyleModel extends DefaultPivotStyleModel
{
    protected Map dataStyleMap;

    public DefaultOlapStyleModel()
    {
        EvaluationVersion.startEvaluation();

        this.dataStyleMap = new HashMap();
    }

    public void applyDataStyle(Component c, PivotTable table, PivotRowAdapter[] rowAdapters, TreePath[] rowAdapterPaths, PivotColumnAdapter[] columnAdapters, TreePath[] columnAdapterPaths, int row, int col, Object value)
    {
        // The rendered value is the map key, so only a value equal to a cell given to setDataStyle
        // gets the custom style. Whether the style is drawn as selected comes from the table.
        PivotStyle style = (PivotStyle) dataStyleMap.get(value);

        if (style != null)
            applyStyle(c, table, row, col, style, table.isCellSelected(row, col));
        else
            super.applyDataStyle(c, table, rowAdapters, rowAdapterPaths, columnAdapters, columnAdapterPaths, row, col, value);
    }

    public void clearDataStyles()
    {
        dataStyleMap.clear();
    }

    public PivotStyle getDataStyle(OlapCell cell)
    {
        return (PivotStyle) dataStyleMap.get(cell);
    }

    public void setDataStyle(OlapCell cell, PivotStyle style)
    {
        dataStyleMap.put(cell, style);
    }
}
