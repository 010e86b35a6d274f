/*
 * Column adapter that also gives an OLAP adapter for a tree path and exposes its OLAP table model.
 */
package com.obsator.pivot.olap;

import com.obsator.pivot.PivotColumnAdapter;

import javax.swing.tree.TreePath;

public interface OlapColumnAdapter extends PivotColumnAdapter {

    public OlapColumnAdapter getOlapAdapter(TreePath treePath);

    public OlapTableModel getOlapModel();
}
