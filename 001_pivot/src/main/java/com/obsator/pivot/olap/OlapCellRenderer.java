/*
 * Renders OlapCell values by handing each one to a JTable renderer chosen for its measure.
 * getTableCellRenderer picks the renderer and getValue picks the value to show, and both read the
 * same formatted-value setting. So formatted text goes to the String renderer unless the measure
 * has its own renderer. Per-measure settings are keyed by measure ID, and measures without an
 * override follow the global flag, which starts true.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.data.OlapCell;
import com.obsator.pivot.olap.metadata.OlapMeasure;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class OlapCellRenderer implements TableCellRenderer
{
    protected boolean        globalUseFormattedValue;
    protected Map            defaultRenderersByMeasure;
    protected Map            formattedValuesByMeasure;
    /**
     * Class objects looked up by name on first need and shared by all instances.
     */
    static Class objectClass;
    static Class stringClass;


    public OlapCellRenderer() {
        EvaluationVersion.startEvaluation();

        defaultRenderersByMeasure = new HashMap();
        formattedValuesByMeasure = new HashMap();

        setGlobalUseFormattedValue(true);
    }

    public TableCellRenderer getDefaultRenderer(OlapMeasure measure) {
        return (TableCellRenderer) defaultRenderersByMeasure.get(measure.getID());
    }

    public boolean getGlobalUseFormattedValue() {
        return globalUseFormattedValue;
    }

    /**
     * A null cell uses the table's Object renderer. Otherwise the order is: the renderer
     * registered for the cell's measure, then the String renderer when formatted values are on,
     * then the renderer for the raw value's class, or for the measure's declared Java type when
     * the value is null.
     */
    protected TableCellRenderer getTableCellRenderer(JTable table, OlapCell cell) {
        TableCellRenderer renderer = null;
        if(cell==null){
            if(objectClass==null){
                objectClass=loadClass("java.lang.Object");
            }
            renderer = table.getDefaultRenderer(objectClass);
        } else {
            renderer = getDefaultRenderer(cell.getMeasure());

            if (renderer == null) {
                if (getUseFormattedValue(cell.getMeasure())) {
                    if(stringClass==null){
                        stringClass=loadClass("java.lang.String");
                    }
                    renderer = table.getDefaultRenderer(stringClass);
                } else {
                    Class type = cell.getMeasure().getJavaDataType();

                    Object value = cell.getValue();

                    if (value != null)
                        type = value.getClass();

                    renderer = table.getDefaultRenderer(type);
                }
            }            
        }

        return renderer;

    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        OlapCell cell = (OlapCell) value;

        // The value is cast to OlapCell, so the table must hold cells or null.
        return getTableCellRenderer(table, cell).getTableCellRendererComponent(table, getValue(cell), isSelected, hasFocus, row, column);
    }

    public boolean getUseFormattedValue(OlapMeasure measure) {
        Boolean b = (Boolean) formattedValuesByMeasure.get(measure.getID());

        // Example: with the global flag true and an override of false for one measure ID, that
        // measure shows raw values and every other measure shows formatted ones.
        return (b == null) ? globalUseFormattedValue : b.booleanValue();
    }

    protected Object getValue(OlapCell cell) {
        if (cell == null) {
            return null;
        }

        Object value;

        if (getUseFormattedValue(cell.getMeasure()))
            value = cell.getFormattedValue();
        else
            value = cell.getValue();

        return value;

    }

    public void setDefaultRenderer(OlapMeasure measure, TableCellRenderer renderer) {
        defaultRenderersByMeasure.put(measure.getID(), renderer);
    }

    public void setGlobalUseFormattedValue(boolean useFormattedValue) {
        globalUseFormattedValue = useFormattedValue;
    }

    public void setUseFormattedValue(OlapMeasure measure, boolean useFormattedValue) {
        formattedValuesByMeasure.put(measure.getID(), new Boolean(useFormattedValue));
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * checked-exception handling.
     */
    static Class loadClass(String name){
        Class cls=null;
        
        try{
            cls=Class.forName(name);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }

        return cls;
    }
}
