package com.obsator.pivot.olap;

import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.PivotRowAdapter;
import com.obsator.pivot.PivotTable;
import com.obsator.pivot.PivotTableModel;
import com.obsator.pivot.PivotUtils;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.DimensionList;
import com.obsator.pivot.olap.metadata.HierarchyList;
import com.obsator.pivot.olap.metadata.MemberList;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.table.group.TreeTableColumnModel;
import com.obsator.treetable.TreeTableModel;

import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

/**
 * Static utility methods to work with TreePaths. These are useful for identifying dimension members for a specified cell. 
 */
public class OlapPivotUtils {
	
	private OlapPivotUtils() {
           EvaluationVersion.startEvaluation();
	}
	
	/**
	 * Returns the number of table columns that come before the data columns. It counts the leading
	 * columns that share model index 10000. The count stops at the first other column, at a dummy
	 * column, or at the separator.
	 */
	private static int getSeparatorIndex(PivotTableModel tableModel) {
		PivotColumnAdapter adapter = tableModel.getColumnAdapter();
                boolean sepFound = false;
                int i=0;
		for (; i<adapter.getColumnCount(); i++) {
			TableColumn column = adapter.getColumn(i);
                        Object identifier = column.getIdentifier();

                        // Only an unbroken leading run of columns with this model index is
                        // counted.
                        if (column.getModelIndex() != 10000) break;

                        if (PivotTable.isDummyColumn(column)) break;
			
                        if (identifier!=null && identifier=="ROW_COLUMN_SEP") {
                                sepFound = true;
                                break;
                        }
		}
                // A found separator is counted as well, so the result is the first column after
                // it. Example: two header columns and then the separator give 3.
                if (sepFound) {
                    i++;
                }
                return i;
	}
	
	/**
	 * Pairs each tree path of a data column with the column adapter that owns that path. With no
	 * column adapter, both arrays are empty.
	 */
	private static ColumnPathInfo getColumnPaths(int column, PivotTableModel tableModel) {
		
		PivotColumnAdapter c = tableModel.getDataModel().getPivotColumnAdapter();
	
		if (c==null) {
			return new ColumnPathInfo(new PivotColumnAdapter[0], new TreePath[0]);
		}
		

		TreePath[] paths = PivotUtils.getPathsForColumn(column, c);
		PivotColumnAdapter[] adapters = new PivotColumnAdapter[paths.length];
		
		for (int i=0; i<paths.length; i++) {				
			adapters[i] = c;
			c.getTreeTableColumnModel();
			if (paths[i] == null) {
				break;
			}
			// Each path selects the child adapter for the next nesting level, so adapters[i]
			// always owns paths[i].
			c = c.getAdapter(paths[i]);
		}
		
		return new ColumnPathInfo(adapters, paths);
	}
	
	/**
	 * The row counterpart of getColumnPaths. adapters[i] is the row adapter that owns paths[i],
	 * and both arrays are empty when there is no row adapter.
	 */
	private static RowPathInfo getRowPaths(int row, PivotTableModel tableModel) {
		PivotRowAdapter r = tableModel.getDataModel().getPivotRowAdapter();
	
		if (r==null) {
			return new RowPathInfo(new PivotRowAdapter[0], new TreePath[0]);
		}
		
		TreePath[] paths = PivotUtils.getPathsForRow(row, r);
		
		PivotRowAdapter[] adapters = new PivotRowAdapter[paths.length];
		
		for (int i=0; i<paths.length; i++) {				
			adapters[i] = r;
			r.getTreeTableModel();

                        // A null path ends the walk, and the adapter slots after it stay null.
                        if (paths[i]==null) {
                            break;
                        }

                        // The last path has no deeper adapter to descend into.
                        if (i<paths.length-1) {
                            r = r.getAdapter(paths[i]);
                        }
		}
	
		return new RowPathInfo(adapters, paths);
	}
	
	/**
	 * Get the dimension for a cell.
	 * 
	 * @param column The column of the specified cell.
	 * @param dimensionDepth The dimension depth to use, starting from the left side, index 0.
	 * @param pivotTable The OlapPivotTable.
	 * @return The OlapDimension.
	 */
	public static OlapDimension getColumnDimension(int column, int dimensionDepth, OlapPivotTable pivotTable) {
		OlapMember m = getColumnMember(column, dimensionDepth, pivotTable);
		if (m != null) {
			return m.getLevel().getHierarchy().getDimension();	
		}
		return null;
	}
	
	/**
	 * Get the dimensions for a cell.
	 * 
	 * @param column The column of the specified cell.
	 * @param pivotTable The OlapPivotTable.
	 * @return The DimensionList.
	 */
	public static DimensionList getColumnDimensions(int column, OlapPivotTable pivotTable) {
		MemberList members = getColumnMembers(column, pivotTable);
		DimensionList dims = new DimensionList();
		for (int i=0; i<members.size(); i++) {
			dims.add(members.getMember(i).getLevel().getHierarchy().getDimension());
		}
		return dims;
	}
	
	/**
	 * Get the hierarchies for a cell.
	 * 
	 * @param column The column of the specified cell.
	 * @param pivotTable The OlapPivotTable.
	 * @return The HierarchyList.
	 */
	public static HierarchyList getColumnHierarchies(int column, OlapPivotTable pivotTable) {
		MemberList members = getColumnMembers(column, pivotTable);
		HierarchyList hiers = new HierarchyList();
		for (int i=0; i<members.size(); i++) {
			hiers.add(members.getMember(i).getLevel().getHierarchy());
		}
		return hiers;
	}
	
	/**
	 * Get the hierarchy for a column and dimension depth.
	 * 
	 * @param column The column of the specified cell.
	 * @param dimensionDepth The dimension depth to use, starting from the left side, index 0.
	 * @param pivotTable The OlapPivotTable.
	 * @return The OlapHierarchy.
	 */
	public static OlapHierarchy getColumnHierarchy(int column, int dimensionDepth, OlapPivotTable pivotTable) {
		OlapMember m = getColumnMember(column, dimensionDepth, pivotTable);
		if (m != null) {
			return m.getLevel().getHierarchy();	
		}
		return null;
	}
	
	/**
	 * Get the OlapMember for a cell.
	 * 
	 * @param column The column of the specified cell.
	 * @param dimensionDepth The dimension depth of the member, starting from the left side, index 0.
	 * @param pivotTable The OlapPivotTable.
	 */
	public static OlapMember getColumnMember(int column, int dimensionDepth, OlapPivotTable pivotTable) {
		MemberList members = getColumnMembers(column, pivotTable);
		// A depth at or past the member count yields null instead of an exception.
		if (members.size() > dimensionDepth) {
			return members.getMember(dimensionDepth);
		}
		return null;
	}
	
	/**
	 * Get the column MemberList for a cell.
	 * 
	 * @param column The column of the specified cell.
	 * @param pivotTable The OlapPivotTable.
	 */
	public static MemberList getColumnMembers(int column, OlapPivotTable pivotTable) {
		MemberList members = new MemberList();

		// A negative column yields an empty list, never null.
		if (column < 0) {
			return members;
		}
		
		PivotTableModel tableModel = pivotTable.getPivotTableModel();
		
		int separatorIndex = getSeparatorIndex(tableModel);

		// Converts the table column to a data column index. Example: separator index 3 and column
		// 5 give data column 2. Columns before the separator give an empty list.
		int newColumn = column-separatorIndex;
		if (newColumn<0) return members;
	
		ColumnPathInfo paths = OlapPivotUtils.getColumnPaths(newColumn, tableModel);

		for (int i=0; i<paths.paths.length; i++) {				
			TreePath p = paths.paths[i];
			if (p == null) {
				break;
			}

			TreeTableColumnModel m = paths.adapters[i].getTreeTableColumnModel();

			// Only levels backed by an OlapTableModel add a member. The list can therefore be
			// shorter than the path count, and dimension depths count only these levels.
			if (m instanceof OlapTableModel) {
				members.add(((OlapTableModel)m).getOlapMember(p.getLastPathComponent()));
			}
		}

		return members;
	}
	
	/**
	 * Get the data members for a cell.
	 * 
	 * @param row The row of the specified cell.
	 * @param column The column of the specified cell.
	 * @param pivotTable The OlapPivotTable.
	 */
	public static MemberList getDataMembers(int row, int column, OlapPivotTable pivotTable) {
		MemberList list = new MemberList();
		MemberList rowMembers = getRowMembers(row, pivotTable);
		MemberList colMembers = getColumnMembers(column, pivotTable);
		// Row members come first and column members after them, so the result is ordered by row
		// depth and then by column depth.
		list.addAll(rowMembers);
		list.addAll(colMembers);
		return list;
	}
	
	/**
	 * Get the dimension for a cell.
	 * 
	 * @param row The row of the specified cell.
	 * @param dimensionDepth The dimension depth to use, starting from the top, index 0.
	 * @param pivotTable The OlapPivotTable.
	 * @return The OlapDimension.
	 */
	public static OlapDimension getRowDimension(int row, int dimensionDepth, OlapPivotTable pivotTable) {
		OlapMember m = getRowMember(row, dimensionDepth, pivotTable);
		if (m != null) {
			return m.getLevel().getHierarchy().getDimension();	
		}
		return null;
	}
	
	/**
	 * Get the dimensions for a cell.
	 * 
	 * @param row The row of the specified cell.
	 * @param pivotTable The OlapPivotTable.
	 * @return The DimensionList.
	 */
	public static DimensionList getRowDimensions(int row, OlapPivotTable pivotTable) {
		MemberList members = getRowMembers(row, pivotTable);
		DimensionList dims = new DimensionList();
		for (int i=0; i<members.size(); i++) {
			dims.add(members.getMember(i).getLevel().getHierarchy().getDimension());
		}
		
		return dims;
	}
	
	/**
	 * Get the hierarchies for a cell.
	 * 
	 * @param row The row of the specified cell.
	 * @param pivotTable The OlapPivotTable.
	 * @return The HierarchyList.
	 */
	public static HierarchyList getRowHierarchies(int row, OlapPivotTable pivotTable) {
		MemberList members = getRowMembers(row, pivotTable);
		HierarchyList hiers = new HierarchyList();
		for (int i=0; i<members.size(); i++) {
			hiers.add(members.getMember(i).getLevel().getHierarchy());
		}
		
		return hiers;
	}
	
	/**
	 * Get the hierarchy for a row and dimension depth.
	 * 
	 * @param row The row of the specified cell.
	 * @param dimensionDepth The dimension depth to use, starting from the top, index 0.
	 * @param pivotTable The OlapPivotTable.
	 * @return The OlapHierarchy.
	 */
	public static OlapHierarchy getRowHierarchy(int row, int dimensionDepth, OlapPivotTable pivotTable) {
		OlapMember m = getRowMember(row, dimensionDepth, pivotTable);
		if (m != null) {
			return m.getLevel().getHierarchy();	
		}
		return null;
	}
	
	/**
	 * Get the OlapMember for a cell.
	 * 
	 * @param row The row of the specified cell.
	 * @param dimensionDepth The member at the specified dimension depth to get, starting from the top, index 0.
	 * @param pivotTable The OlapPivotTable.
	 */
	public static OlapMember getRowMember(int row, int dimensionDepth, OlapPivotTable pivotTable) {
		MemberList members = getRowMembers(row, pivotTable);
		if (members.size() > dimensionDepth) {
			return members.getMember(dimensionDepth);
		}
		return null;
	}
	
	/**
	 * Get the row MemberList for a cell.
	 * 
	 * @param row The row of the specified cell.
	 * @param pivotTable The OlapPivotTable.
	 */
	public static MemberList getRowMembers(int row, OlapPivotTable pivotTable) {
		MemberList members = new MemberList();
		// A negative row yields an empty list, never null.
		if (row < 0) {
			return members;
		}
	
		RowPathInfo paths = OlapPivotUtils.getRowPaths(row, pivotTable.getPivotTableModel());
		
		for (int i=0; i<paths.paths.length; i++) {
			TreePath p = paths.paths[i];
			if (p == null) {
				break;
			}
			TreeTableModel m = paths.adapters[i].getTreeTableModel();
			
			if (m instanceof OlapTableModel) {
				members.add(((OlapTableModel)m).getOlapMember(p.getLastPathComponent()));
			}
		}
	
		return members;
	}
	
	/**
	 * Holds parallel arrays, where adapters[i] is the row adapter that produced paths[i].
	 */
	private static class RowPathInfo {
		PivotRowAdapter[] adapters;
		TreePath[] paths;
		
		RowPathInfo(PivotRowAdapter[] adapters, TreePath[] paths) {
			this.adapters = adapters;
			this.paths = paths;
		}
	}
		
	/**
	 * Holds parallel arrays, where adapters[i] is the column adapter that produced paths[i].
	 */
	private static class ColumnPathInfo {
		PivotColumnAdapter[] adapters;
		TreePath[] paths;
		
		ColumnPathInfo(PivotColumnAdapter[] adapters, TreePath[] paths) {
			this.adapters = adapters;
			this.paths = paths;
		}
	}
}
