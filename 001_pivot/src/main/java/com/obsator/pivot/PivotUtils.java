/*
 * Maps flat table row and column indices onto nested pivot adapters. Each adapter owns a JTree; in
 * a nested adapter a tree row may own a child adapter spanning that child's row or column count, a
 * row without one spans one, and an adapter of depth 0 maps an index straight to a tree row. The
 * fill methods walk the tree rows summing spans until they reach the one holding the index, record
 * a path or adapter for that level, and recurse with the offset inside that span, one array slot
 * per level up to getAdapterDepth. The public getters size those arrays and read levels out of
 * them.
 */
package com.obsator.pivot;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class PivotUtils {

	private PivotUtils() {
        EvaluationVersion.startEvaluation();
	}

	/**
	 * Turns a tree row index into a flat column index by adding the extra width of each earlier
	 * row's child adapter. Example: earlier rows with child adapters of 3 and 1 columns turn index
	 * 2 into 2 + 2 + 0 = 4.
	 */
	static int expandColumnIndex(int index, PivotColumnAdapter adapter) {
		if (isFlatColumnAdapter(adapter))
			return index;

		int expandedIndex = index;
		for (int i = 0; i < index; i++) {
			TreePath path = adapter.getTree().getPathForRow(i);
			PivotColumnAdapter childAdapter = adapter.getAdapter(path);
			int extraSpan = (childAdapter != null ? childAdapter.getColumnCount() - 1 : 0);
			expandedIndex += extraSpan;
		}
		return expandedIndex;
	}

	/**
	 * Row counterpart of expandColumnIndex; an earlier row without a child adapter spans one row.
	 */
	private static int expandRowIndex(int index, PivotRowAdapter adapter) {
		if (isFlatRowAdapter(adapter))
			return index;

		int expandedIndex = index;
		for (int i = 0; i < index; i++) {
			TreePath path = adapter.getTree().getPathForRow(i);
			PivotRowAdapter childAdapter = adapter.getAdapter(path);
			int extraSpan = (childAdapter != null ? childAdapter.getRowCount() - 1 : 0);
			expandedIndex += extraSpan;
		}
		return expandedIndex;
	}

	/**
	 * Each level stores the adapter being walked. Example with spans 3, 1, 2 and index 4: row 0
	 * ends at 3 and row 1 at 4, so row 2 holds it and recursion continues at offset 0. A matching
	 * row without a child adapter stores null and stops; an index past the last span leaves the
	 * slot unset.
	 */
	private static void fillColumnAdapters(int indexInAdapter, PivotColumnAdapter adapter, int level,
			PivotColumnAdapter[] paths) {
		if (isFlatColumnAdapter(adapter)) {
			paths[level] = adapter;
		} else {
			int lastCount = 0;
			int lastIx = indexInAdapter;
			JTree tree = adapter.getTree();
			int numRows = tree.getRowCount();
			for (int i = 0; i < numRows; i++) {
				TreePath path = tree.getPathForRow(i);
				PivotColumnAdapter childAdapter = adapter.getAdapter(path);
				int count = childAdapter != null ? childAdapter.getColumnCount() : 1;
				int newCount = lastCount + count;
				if (indexInAdapter < newCount) {// index is in range
					if (childAdapter == null) {
						paths[level] = null;
					} else {
						paths[level] = adapter;
						fillColumnAdapters(lastIx, childAdapter, level + 1, paths);
					}
					return;
				}
				lastCount = newCount;
				// lastIx becomes the index relative to the start of the next row's span.
				lastIx = indexInAdapter - lastCount;
			}

		}
	}

	/**
	 * Same walk as fillColumnAdapters but stores the matching row's tree path; landing on a row
	 * without a child adapter throws RuntimeException.
	 */
	private static void fillColumnPaths(int indexInAdapter, PivotColumnAdapter adapter, int level, TreePath paths[]) {
		if (isFlatColumnAdapter(adapter)) {
			paths[level] = adapter.getTree().getPathForRow(indexInAdapter);
		} else {
			int lastCount = 0;
			int lastIx = indexInAdapter;
			JTree tree = adapter.getTree();
			int numRows = tree.getRowCount();
			for (int i = 0; i < numRows; i++) {
				TreePath path = tree.getPathForRow(i);
				PivotColumnAdapter childAdapter = adapter.getAdapter(path);
				int count = childAdapter != null ? childAdapter.getColumnCount() : 1;
				int newCount = lastCount + count;
				if (indexInAdapter < newCount) { // index is in range
					if (childAdapter == null)
						throw new RuntimeException();
					paths[level] = tree.getPathForRow(i);
					fillColumnPaths(lastIx, childAdapter, level + 1, paths);
					return;
				} else {
					lastCount = newCount;
					lastIx = indexInAdapter - lastCount;
				}
			}

		}
	}

	/**
	 * Same walk again, also recording for each level whether its path is expanded; a matching row
	 * without a child adapter stores null and stops.
	 */
	private static void fillColumnPathsWithExpansion(int indexInAdapter, PivotColumnAdapter adapter, int level,
			TreePath paths[], boolean[] wasExpanded) {
		if (isFlatColumnAdapter(adapter)) {
			paths[level] = adapter.getTree().getPathForRow(indexInAdapter);
			wasExpanded[level] = adapter.getTree().isExpanded(paths[level]);
		} else {
			int lastCount = 0;
			int lastIx = indexInAdapter;
			JTree tree = adapter.getTree();
			int numRows = tree.getRowCount();
			for (int i = 0; i < numRows; i++) {
				TreePath path = tree.getPathForRow(i);
				PivotColumnAdapter childAdapter = adapter.getAdapter(path);
				int count = childAdapter != null ? childAdapter.getColumnCount() : 1;
				int newCount = lastCount + count;
				if (indexInAdapter < newCount) {// index is in range
					if (childAdapter == null) {
						paths[level] = null;
						return;
					} else {
						paths[level] = tree.getPathForRow(i);
						wasExpanded[level] = tree.isExpanded(paths[level]);
						fillColumnPathsWithExpansion(lastIx, childAdapter, level + 1, paths, wasExpanded);
						return;
					}
				} else {
					lastCount = newCount;
					lastIx = indexInAdapter - lastCount;
				}
			}

		}
	}

	private static void fillRowPaths(int indexInAdapter, PivotRowAdapter adapter, int level, TreePath paths[]) {
		if (isFlatRowAdapter(adapter))
			paths[level] = adapter.getTree().getPathForRow(indexInAdapter);
		else {
			int lastCount = 0;
			int lastIx = indexInAdapter;
			JTree tree = adapter.getTree();
			int numRows = tree.getRowCount();
			for (int i = 0; i < numRows; i++) {
				TreePath path = tree.getPathForRow(i);
				PivotRowAdapter childAdapter = adapter.getAdapter(path);
				// An independent adapter uses the index directly as a row of its own tree (null
				// past the end) and passes the same index to the first tree row's child adapter,
				// returning on the first pass; a tree without rows sets nothing.
				if (adapter.isIndependent()) {
					if (indexInAdapter < tree.getRowCount())
						paths[level] = tree.getPathForRow(indexInAdapter);
					else
						// the row is an empty row on the end
						paths[level] = null;
					fillRowPaths(indexInAdapter, childAdapter, level + 1, paths);
					return;
				}

				int count = childAdapter != null ? childAdapter.getRowCount() : 1;
				int newCount = lastCount + count;
				if (indexInAdapter < newCount) { // index is in range
					// Outside the independent case a matching row must own a child adapter.
					if (childAdapter == null)
						throw new RuntimeException();
					paths[level] = tree.getPathForRow(i);
					fillRowPaths(lastIx, childAdapter, level + 1, paths);
					return;
				}
				lastCount = newCount;
				lastIx = indexInAdapter - lastCount;
			}

		}
	}

	public static PivotColumnAdapter[] getAdaptersForColumn(int columnIndex, PivotColumnAdapter adapter) {
		PivotColumnAdapter adapters[] = new PivotColumnAdapter[adapter.getAdapterDepth() + 1];
		fillColumnAdapters(columnIndex, adapter, 0, adapters);
		return adapters;
	}

	/**
	 * Counts header levels: each path adds its depth below the tree root plus one if expanded, and
	 * the adapter of the first level whose running total exceeds level is returned. Example: an
	 * expanded [root, a] gives total 2, so levels 0 and 1 return adapters[0]. A null path or a
	 * level past the total gives null.
	 */
	public static PivotColumnAdapter getColumnAdapterAt(int locColumn, int level, PivotColumnAdapter adapter) {
		PivotColumnAdapter column = null;
		TreePath paths[] = new TreePath[adapter.getAdapterDepth() + 1];
		boolean wasExpanded[] = new boolean[adapter.getAdapterDepth() + 1];
		fillColumnPathsWithExpansion(locColumn, adapter, 0, paths, wasExpanded);
		PivotColumnAdapter adapters[] = new PivotColumnAdapter[adapter.getAdapterDepth() + 1];
		fillColumnAdapters(locColumn, adapter, 0, adapters);
		int level_big = 0;
		for (int i = 0; i < paths.length; i++) {
			TreePath path = paths[i];
			if (path == null)
				return null;
			level_big += path.getPathCount() - 1;
			if (wasExpanded[i])
				level_big++;
			if (level < level_big) {
				return adapters[i];
			}
		}
		return column;

	}

	/**
	 * Null entries stay null, and a root path yields a null parent.
	 */
	public static TreePath[] getParents(TreePath paths[]) {
		TreePath[] parents = new TreePath[paths.length];
		for (int i = 0; i < paths.length; i++)
			if (paths[i] == null)
				continue;
			else
				parents[i] = paths[i].getParentPath();
		return parents;
	}

	/**
	 * Lists header paths from top to bottom: each level's ancestors below the root are inserted at
	 * one index so parents precede children, and an expanded path is inserted once more, matching
	 * the extra level counted in getColumnAdapterAt. Example: expanded [root, a, b] adds a, b, b.
	 * A level past the list gives null.
	 */
	public static TreePath getPathForColumn(int locColumn, int level, PivotColumnAdapter adapter) {
		TreePath column = null;
		TreePath paths[] = new TreePath[adapter.getAdapterDepth() + 1];
		boolean wasExpanded[] = new boolean[adapter.getAdapterDepth() + 1];
		fillColumnPathsWithExpansion(locColumn, adapter, 0, paths, wasExpanded);
		ArrayList pathList = new ArrayList();
		for (int i = 0; i < paths.length; i++) {
			TreePath path = paths[i];
			int index = pathList.size();
			if (wasExpanded[i])
				pathList.add(index, path);
			while (path != null && path.getParentPath() != null) {
				pathList.add(index, path);
				path = path.getParentPath();
			}
		}

		if (level < pathList.size())
			column = (TreePath) pathList.get(level);
		return column;

	}

	/**
	 * A level above the adapter depth throws ArrayIndexOutOfBoundsException.
	 */
	public static TreePath getPathForRow(int locRow, int level, PivotRowAdapter adapter) {
		return getPathsForRow(locRow, adapter)[level];
	}

	/**
	 * Returns the top-level tree path whose span holds the index, or null past the last span; it
	 * does not descend into child adapters.
	 */
	private static TreePath findRowPath(int indexInAdapter, PivotRowAdapter adapter) {
		if (isFlatRowAdapter(adapter))
			return adapter.getTree().getPathForRow(indexInAdapter);

		TreePath path = null;
		// --- iterate down the tree
		int end = 0;
		int n = adapter.getTree().getRowCount();
		JTree tree = adapter.getTree();
		for (int i = 0; i < n; i++) {
			TreePath rowPathLoc = tree.getPathForRow(i);
			PivotRowAdapter childAdapter = adapter.getAdapter(rowPathLoc);
			end += childAdapter == null ? 1 : childAdapter.getRowCount();
			if (indexInAdapter < end) {
				path = rowPathLoc;
				break;
			}
		}
		return path;
	}

	public static TreePath[] getPathsForColumn(int indexInAdapter, PivotColumnAdapter adapter) {
		TreePath paths[] = new TreePath[adapter.getAdapterDepth() + 1];
		fillColumnPaths(indexInAdapter, adapter, 0, paths);
		// some leaf nodes may be null
		return paths;
	}

	public static TreePath[] getPathsForRow(int indexInAdapter, PivotRowAdapter adapter) {
		TreePath paths[] = new TreePath[adapter.getAdapterDepth() + 1];
		fillRowPaths(indexInAdapter, adapter, 0, paths);
		return paths;
	}

	/**
	 * Works one adapter level at a time: findRowPath picks the top-level row holding locRow,
	 * getRowIndexForPath gives that row's first flat index, and the child adapter is searched with
	 * the index relative to it. A level above the depth gives null; level 0 gives the adapter
	 * itself.
	 */
	public static PivotRowAdapter getRowAdapterAt(int locRow, int level, PivotRowAdapter adapter) {
		PivotRowAdapter row = null;
		int adDepth = adapter.getAdapterDepth();
		if (level <= adDepth) {
			if (adDepth == 0) {
				row = adapter;
			} else {
				TreePath path_deeper = findRowPath(locRow, adapter);
				int depth_offset = getRowIndexForPath(path_deeper, false, adapter);

				if (level == 0) {
					row = adapter;
				} else {
					PivotRowAdapter adapter_deeper = adapter.getAdapter(path_deeper);
					row = getRowAdapterAt(locRow - depth_offset, level - 1, adapter_deeper);
				}
			}

		}
		return row;
	}

	/**
	 * Returns the first flat row of the path's span, or with includeRowSpan its last. Example:
	 * earlier spans 3 and 1 put tree row 2 at flat row 4, and a 2-row child adapter makes its last
	 * row 5. A depth-0 adapter ignores includeRowSpan; otherwise includeRowSpan needs a child
	 * adapter under the path.
	 */
	static int getRowIndexForPath(TreePath path, boolean includeRowSpan, PivotRowAdapter adapter) {
		JTree tree = adapter.getTree();
		int row = tree.getRowForPath(path);
		if (isFlatRowAdapter(adapter))
			return row;
		int row_final = expandRowIndex(row, adapter);
		if (includeRowSpan) {
			PivotRowAdapter adapter_under = adapter.getAdapter(path);
			row_final += adapter_under.getRowCount() - 1;
		}

		return row_final;
	}

	/**
	 * Depth 0 is treated as flat: its tree rows are used directly as indices.
	 */
	private static boolean isFlatColumnAdapter(PivotColumnAdapter adapter) {
		return adapter.getAdapterDepth() == 0;
	}

	private static boolean isFlatRowAdapter(PivotRowAdapter adapter) {
		return adapter.getAdapterDepth() == 0;
	}
}
