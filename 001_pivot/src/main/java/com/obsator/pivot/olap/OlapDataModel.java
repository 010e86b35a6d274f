/*
 * Adapts an OlapProvider to the pivot data model, passing cell values and cache state through to
 * the provider and taking the row and column edge adapters from it. Every edge rebuild goes
 * through setEdges, which records the expanded tree nodes as member lists, installs the new
 * adapters, fires an edge event and re-expands matching nodes in the new trees. Filter changes
 * only fire a data change and keep the adapters.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.AbstractPivotDataModel;
import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.PivotRowAdapter;
import com.obsator.pivot.PivotUtils;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.metadata.OlapMember;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreePath;

public class OlapDataModel extends AbstractPivotDataModel implements OlapProviderListener {

	protected OlapRowAdapter olapRowAdapter;

	protected OlapColumnAdapter olapColumnAdapter;

	protected OlapProvider olapProvider;

	/**
	 * The provider must be non-null, because setOlapProvider registers on it and builds the edges
	 * from it at once.
	 */
	public OlapDataModel(OlapProvider provider) {
		EvaluationVersion.startEvaluation();
		setOlapProvider(provider);
	}

	/**
	 * For each row-header level col, every row's member list is cut to col+1 entries so it names
	 * the node at that level, and path[col] is expanded when a recorded list covers it. Columns do
	 * the same per header row. Each match is removed from expanded, so one recorded expansion
	 * opens at most one node.
	 */
	private void expandMatchingPaths(OlapRowAdapter rows, OlapColumnAdapter cols, Set expanded) {
		if (rows != null) {
			int colCount = rows.getColumnCount();
			for (int col = 0; col < colCount; col++) {
				for (int row = 0; row < rows.getRowCount(); row++) {
					TreePath[] path = PivotUtils.getPathsForRow(row, rows);
					List members = rowMembers(path, rows);
					while (members.size() > col + 1) {
						members.remove(col + 1);
					}
					if (removeCoveredPath(expanded, members)) {
						PivotRowAdapter rowAdapter = PivotUtils.getRowAdapterAt(row, col, rows);
						rowAdapter.getTree().expandPath(path[col]);
					}
				}
			}
		}
		if (cols != null) {
			for (int col = 0; col < cols.getColumnCount(); col++) {
				TreePath[] path = PivotUtils.getPathsForColumn(col, cols);
				PivotColumnAdapter[] adapters = PivotUtils.getAdaptersForColumn(col, cols);
				for (int row = 0; row < path.length; row++) {
					List members = columnMembers(path, cols);
					while (members.size() > row + 1) {
						members.remove(row + 1);
					}
					if (removeCoveredPath(expanded, members)) {
						adapters[row].getTree().expandPath(path[row]);
					}
				}
			}
		}
	}

	/**
	 * Level i yields the member behind path[i] from that adapter's table model, then descends to
	 * the adapter nested under path[i], so entry i belongs to header row i.
	 */
	private List columnMembers(TreePath[] path, OlapColumnAdapter columnAdapter) {
		List members = new ArrayList();
		OlapColumnAdapter adapter = columnAdapter;
		for (int i = 0; i < path.length; i++) {
			members.add(adapter.getOlapModel().getOlapMember(path[i].getLastPathComponent()));
			adapter = adapter.getOlapAdapter(path[i]);
		}
		return members;
	}

	/**
	 * Same walk as columnMembers, but a null entry adds no member while the walk still descends
	 * with it, so the list can be shorter than path.
	 */
	private List rowMembers(TreePath[] path, OlapRowAdapter rowAdapter) {
		List members = new ArrayList();
		OlapRowAdapter adapter = rowAdapter;
		for (int i = 0; i < path.length; i++) {
			OlapTableModel m = adapter.getOlapModel();
			if (path[i] != null) {
				members.add(m.getOlapMember(path[i].getLastPathComponent()));
			}
			adapter = adapter.getOlapAdapter(path[i]);
		}
		return members;
	}

	/**
	 * Lazily filled cache of the OlapCell class that getColumnClass returns for every cell.
	 */
	static Class cellClass;

	public Class getColumnClass(TreePath[] row, TreePath[] column) {
		return cellClass == null ? (cellClass = loadClass("com.obsator.pivot.olap.data.OlapCell")) : cellClass;
	}

	/**
	 * @return Returns the olapProvider.
	 */
	public OlapProvider getOlapProvider() {
		return olapProvider;
	}

	/**
	 * @return Returns the olapColumnAdapter.
	 */
	public PivotColumnAdapter getPivotColumnAdapter() {
		return olapColumnAdapter;
	}

	/**
	 * @return Returns the olapRowAdapter.
	 */
	public PivotRowAdapter getPivotRowAdapter() {
		return olapRowAdapter;
	}

	public Object getValueAt(TreePath[] row, TreePath[] column) {
		return olapProvider.getDataValueAt(row, column);
	}

	/**
	 * Two lists match when their last members share an ID and every pair of earlier members from
	 * the same hierarchy shares an ID. Hierarchies found in only one list are ignored, so order
	 * may differ: recorded [a1 of A, b1 of B] matches [c1 of C, a1 of A, b1 of B] but not [a2 of
	 * A, b1 of B]. Only the first match is removed.
	 */
	private boolean removeCoveredPath(Set paths, List path) {
		boolean removed = false;
		OlapMember p = (OlapMember) path.get(path.size() - 1);
		for (Iterator it = paths.iterator(); it.hasNext();) {
			List opath = (List) it.next();
			OlapMember op = (OlapMember) opath.get(opath.size() - 1);
			if (op.getID().equals(p.getID())) {
				removed = true;
				// One mismatch rejects this candidate, and removed stays false while the loop
				// tries the next one.
				outer_loop: for (int i = 0; i < path.size() - 1; i++) {
					OlapMember om = (OlapMember) path.get(i);
					for (int j = 0; j < opath.size() - 1; j++) {
						OlapMember mm = (OlapMember) opath.get(j);
						if (om.getLevel().getHierarchy().getID().equals(mm.getLevel().getHierarchy().getID())) {
							if (!om.getID().equals(mm.getID())) {
								removed = false;
								break outer_loop;
							}
						}
					}
				}
			}
			if (removed) {
				it.remove();
				break;
			}
		}
		return removed;
	}

	public boolean isValueCached(TreePath[] row, TreePath[] column) {
		return olapProvider.isDataValueCached(row, column);
	}

	/**
	 * Edge changes rebuild the adapters from the provider and keep expansion state through
	 * setEdges.
	 */
	public void pivotEdgesChanged(ChangeEvent e) {
		refresh();
	}

	public void pivotFiltersChanged(ChangeEvent e) {
		fireDataChanged();
	}

	/**
	 * Each expanded node is stored as its member list from the outermost level down. Row and
	 * column lists share one set, so a hierarchy that moves to the other axis can still have its
	 * expansions restored.
	 */
	private Set collectExpandedPaths(OlapRowAdapter rows, OlapColumnAdapter columns) {
		Set rowSet = new HashSet();
		{
			if (rows != null) {
				int rowCount = rows.getRowCount();
				int colCount = rows.getColumnCount();
				for (int col = 0; col < colCount; col++) {
					for (int row = 0; row < rowCount; row++) {
						PivotRowAdapter rowAdapter = PivotUtils.getRowAdapterAt(row, col, rows);
						if (rowAdapter == null) {
							System.out.println("row null");
							continue;
						}
						TreePath path = PivotUtils.getPathForRow(row, col, rows);
						if (rowAdapter.getTree().isExpanded(path)) {
							List members = rowMembers(PivotUtils.getPathsForRow(row, rows), rows);
							while (members.size() > col + 1) {
								members.remove(col + 1);
							}
							rowSet.add(members);
						}
					}
				}
			}
		}
		Set colSet = new HashSet();
		{
			if (columns != null) {
				int cols = columns.getColumnCount();
				for (int col = 0; col < cols; col++) {
					TreePath[] path = PivotUtils.getPathsForColumn(col, columns);
					PivotColumnAdapter[] adapters = PivotUtils.getAdaptersForColumn(col, columns);
					if (adapters == null) {
						System.out.println("column null");
						continue;
					}
					for (int row = 0; row < path.length; row++) {
						if (adapters[row].getTree().isExpanded(path[row])) {
							List members = columnMembers(path, columns);
							while (members.size() > row + 1) {
								members.remove(row + 1);
							}
							colSet.add(members);
						}
					}
				}
			}
		}
		rowSet.addAll(colSet);
		return rowSet;
	}

	/**
	 * Expansion state is read before the fields change because it comes from the old adapters. The
	 * edge event fires only when an adapter object changed, but re-expansion runs in either case.
	 */
	public void setEdges(OlapRowAdapter rows, OlapColumnAdapter columns) {
		Set expandedPaths = collectExpandedPaths(olapRowAdapter, olapColumnAdapter);
		boolean r = rows != olapRowAdapter;
		boolean c = columns != olapColumnAdapter;
		if (r) {
			olapRowAdapter = rows;
		}
		if (c) {
			olapColumnAdapter = columns;
		}
		if (r || c) {
			fireEdgesChanged();
		}
		expandMatchingPaths(rows, columns, expandedPaths);
	}

	/**
	 * @param olapProvider The olapProvider to set.
	 */
	public void setOlapProvider(OlapProvider olapProvider) {
		// Moving the listener with the provider means only the current provider triggers refresh
		// and fireDataChanged.
		if (this.olapProvider != olapProvider) {
			if (this.olapProvider != null) {
				this.olapProvider.removeOlapProviderListener(this);
			}
			this.olapProvider = olapProvider;
			olapProvider.addOlapProviderListener(this);
			refresh();
		}
	}

	/**
	 * Unlike setEdges, this swap carries no expansion state to the new adapter.
	 */
	public void setPivotColumnAdapter(OlapColumnAdapter columnAdapter) {
		if (olapColumnAdapter == columnAdapter) {
			return;
		}
		if (olapColumnAdapter != null) {
		}
		olapColumnAdapter = columnAdapter;
		fireEdgesChanged();
	}

	public void setPivotRowAdapter(OlapRowAdapter rowAdapter) {
		if (olapRowAdapter == rowAdapter) {
			return;
		}
		if (olapRowAdapter != null) {
		}
		olapRowAdapter = rowAdapter;
		fireEdgesChanged();
	}

	private void refresh() {
		OlapColumnAdapter columnAdapter = olapProvider.getColumnAdapter();
		setEdges(olapProvider.getRowAdapter(), columnAdapter);
	}

	/**
	 * A missing class surfaces as the unchecked NoClassDefFoundError, so getColumnClass declares
	 * no exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
