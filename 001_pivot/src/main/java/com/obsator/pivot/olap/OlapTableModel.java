/*
 * Tree-table model that maps each node to OLAP metadata (member, measure, type code, editable
 * name) and exposes one hierarchy for the whole model; OlapPivotUtils reads cell members through
 * getOlapMember.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.PivotConstants;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.treetable.TreeTableModel;

public interface OlapTableModel extends PivotConstants, TreeTableModel {

	public OlapHierarchy getOlapHierarchy();
	public OlapMeasure getOlapMeasure(Object node);
	public OlapMember getOlapMember(Object node);
	public int getOlapType(Object node);
	
	public String getName(Object node);
	public void setName(String name, Object node);

}
