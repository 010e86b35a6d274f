/*
 * Table model that can drill to a node and report whether it is drilled.
 */
package com.obsator.pivot.olap;

public interface DrillableOlapModel extends OlapTableModel
{
    public void drillTo(Object node);
    public boolean isDrilled(Object node);
}
