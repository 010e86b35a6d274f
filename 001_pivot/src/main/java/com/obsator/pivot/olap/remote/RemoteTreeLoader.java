package com.obsator.pivot.olap.remote;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * This API is for interactions between the tree and the wrapper.
 */
interface RemoteTreeLoader {

   /**
   * Queries the wrapped model for the children of the given node.
   * @param path The TreePath of the node.
   */
   public void collapseNode(TreePath path);

   /**
   * Expands the given path in the wrapped adapter's tree if it is visible.
   * @param path The TreePath to expand.
   */
   public void expandNode(TreePath path);

   /**
   * Returns the tree configured with the default tree model.
   * @return The JTree.
   */
   public JTree getTree();

   /**
   * Notifies listeners that the node of the specified path has changed.
   * @param path The path to identify where the changes take place.
   */
   public void refreshRow(TreePath path);
}
