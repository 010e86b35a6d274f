package com.obsator.treetable;

/**
 * Enumerates, in tree order, the nodes of a tree table model exactly depth + 1 levels below a
 * node: depth 0 gives its children, 1 its grandchildren.
 */
public class LevelNodeEnumeration extends DefaultTreeNodeEnumeration {
	public LevelNodeEnumeration(TreeTableModel model, Object node, int depth) {
		super(model, node, depth + 1, true);
	}
}//LevelNodeEnumeration
