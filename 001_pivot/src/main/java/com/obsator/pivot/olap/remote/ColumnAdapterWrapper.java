package com.obsator.pivot.olap.remote;

import com.obsator.pivot.DefaultPivotColumnAdapter;
import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.DrillableOlapModel;
import com.obsator.pivot.olap.OlapColumnAdapter;
import com.obsator.pivot.olap.OlapTableModel;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.table.group.TreeTableColumnModel;
import com.obsator.treetable.AbstractTreeTableModel;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMap;
import com.obsator.treetable.TreeTableModelMask;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The PivotColumnAdapter to use when exploring remote OLAP models.
 * It's a tree table model.
 * It wraps the other PivotColumnAdapter thus being able to execute
 * remote OLAP operations on the OLAP model represented by the 
 * dimension axis.
 */
class ColumnAdapterWrapper extends DefaultPivotColumnAdapter
   implements OlapColumnAdapter, TreeExpansionListener, RemoteTreeLoader {

   /** The wrapped PivotColumnAdapter for actual display.*/
   private PivotColumnAdapter wrappedAdapter;
   /**  The remote OLAP model.*/
   private RemoteOlapModel remoteModel;

   /**
   * Constructor.
   * @param wrapped The adapter to wrap.
   * @param remote The remote OLAP model.
   */
   public ColumnAdapterWrapper(PivotColumnAdapter wrapped,
      RemoteOlapModel remote) {
   	// Runs before any of the wrapping setup below.
   	EvaluationVersion.startEvaluation();

      this.wrappedAdapter = wrapped;
      this.remoteModel = remote;

      TreeTableColumnModel[] models = 
         new TreeTableColumnModel[wrapped.getAdapterDepth() + 1];
      // The wrapped column model must implement OlapTableModel. Otherwise this cast throws.
      OlapTableModel root = (OlapTableModel)wrapped.getTreeTableColumnModel();
      OlapTableModel mod = root;
      TreeTableModelMask mask = null;

      // Descends through map layers and stops at the first mask. Any other model type ends the
      // walk with mask left null.
      while (true) {
         if (mod instanceof TreeTableModelMask){
            mask = (TreeTableModelMask)mod;
            OlapTableModel maskedModel = (OlapTableModel)mask
               .getTreeTableModel();
            break;
         }
         else if ((mod instanceof TreeTableModelMap)){
            mod = (OlapTableModel)
               ((TreeTableModelMap)mod).getTreeTableModel();
         }
         else{
            break;
         }
      }

      TreeTableColumnModel wrappedRoot = null;

      if (mask == null){
         wrappedRoot = (TreeTableColumnModel)root;
      }
      else{
         // The check keeps a second drill model from being stacked on a mask that already holds
         // one.
         if (!(mask.getTreeTableModel() instanceof ColumnDrillModel)) {
            ColumnDrillModel col = new ColumnDrillModel(mask.getTreeTableModel());
            // The drill model is registered with the remote model before it is placed inside the
            // mask.
            remote.registerMask(col, mask);
            mask.setTreeTableModel(col);
         }

         // Unlike the row wrapper, the outer root is kept even when a mask is found. Its chain
         // still reaches the mask, which now views the drill model.
         wrappedRoot = (TreeTableColumnModel)root;
      }

      // Only index 0 is filled. The other depth entries are still null when passed to
      // setTreeTableColumnModels.
      models[0] = wrappedRoot;
      TreeTableColumnModel[] inheritedModels = models;

      setTreeTableColumnModels(inheritedModels);

      // The wrapped tree's expansions drive this tree. RemoteColumnTree.expandPath only queues a
      // load, and the visible expand happens when treeExpanded calls expandSuper.
      wrappedAdapter.getTree().addTreeExpansionListener(this);
      wrappedAdapter.getTree().updateUI();
      // Setting the tree's current model again makes the tree rebuild its display against that
      // model.
      wrappedAdapter.getTree().setModel(wrappedAdapter.getTree().getModel());

      wrappedAdapter.addPropertyChangeListener(new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent evt) {
         }});
   }

   /**
   * Collapses all nodes of this adapter and of the wrapped adapter.
   */
   public void collapseAll() {
      super.collapseAll();

      if(wrappedAdapter != null)
         ((DefaultPivotColumnAdapter)wrappedAdapter).collapseAll();
   }

   /**
   * Creates the adapter. This will wrap all child adapters.
   * @param path The tree path object.
   * @return The PivotColumnAdapter 
   * @see #getAdapter
   */
   protected PivotColumnAdapter createAdapter(TreePath path) {
      path.getLastPathComponent();
      // Get the visible row at the request data
      PivotColumnAdapter adapter = super.createAdapter(path);

      if(adapter == null)
         return adapter;

      // get the row at the visible row, this hopefully has the
      // correct path to it
      int row = getTree().getRowForPath(path);
      // The child is matched by visible row index, so both trees must show the same nodes in the
      // same order. If the path is not visible, the row is -1 and no wrapped path is found.
      TreePath wrappedPath = wrappedAdapter.getTree().getPathForRow(row);
      // Get the correct wrapped adapter, if the wrappedPath doesn't
      // point to what the OLAP Row thinks it is pointing to, then
      // adapters will be different too
      PivotColumnAdapter wrappedChildAdapter =
         wrappedAdapter.getAdapter(wrappedPath);

      // Without a wrapped child, the adapter from super is returned unwrapped.
      if(wrappedChildAdapter == null)
         return adapter;

      // The child wrapper shares this wrapper's remote model, so its drills and loads go through
      // the same queue and pending checks.
      ColumnAdapterWrapper wrappedAdapter = new ColumnAdapterWrapper(
         wrappedChildAdapter, remoteModel);
	  EvaluationVersion.startEvaluation();

      return wrappedAdapter;
   }

   /**
   * Returns the tree configured with the default tree model.
   * @return The JTree.
   */
   protected JTree createDefaultTree() {
      // RemoteColumnTree replaces direct expansion with a queued remote load.
      return new RemoteColumnTree();
   }

   /**
   * Returns the wrapped adapter.
   * @return The wrapped PivotColumnAdapter.
   */
   PivotColumnAdapter getWrapped() {
      return wrappedAdapter;
   }

   /**
   * Collapse the tree.
   * @param e The TreeExpansionEvent. 
   */
   public void treeCollapsed(TreeExpansionEvent e) {
      ((RemoteColumnTree)getTree()).collapseSuper(e.getPath());
   }

   /**
   * Expand the tree.
   * @param e The TreeExpansionEvent. 
   */
   public void treeExpanded(TreeExpansionEvent e) {
      ((RemoteColumnTree)getTree()).expandSuper(e.getPath());
   }

   /** 
   * Get the type given a parametric path value.
   * @param path The TreePath 
   * @return The parametric type
   */
   public int getPivotType(TreePath path) {
      // Maps the path to the wrapped tree by visible row. It returns -1 when no wrapped row exists
      // at that index.
      int row = getTree().getRowForPath(path);
      TreePath wrappedPath = wrappedAdapter.getTree().getPathForRow(row);

      if(wrappedPath == null)
         return -1;

      return wrappedAdapter.getPivotType(wrappedPath);
   }

   public OlapColumnAdapter getOlapAdapter(TreePath path) {
      // The cast fails if getAdapter returns an adapter that is not an OlapColumnAdapter.
      return (OlapColumnAdapter)getAdapter(path);
   }

   public OlapTableModel getOlapModel() {
      return ((OlapTableModel)getTreeTableColumnModel());
   }

   /**
   * Queries the wrapped model for the children of the given node.
   * @param path The TreePath of the node.
   */
   public void collapseNode(TreePath path) {
      int count = getWrapped().getTreeTableColumnModel().getChildCount(
         path.getLastPathComponent());
   }

   /**
   * Expands the given path in the wrapped adapter's tree if it is visible.
   * @param path The TreePath to expand.
   */
   public void expandNode(TreePath path) {
      PivotColumnAdapter wrappedAdapter = getWrapped();

      // Paths not visible in the wrapped tree are not expanded.
      if(wrappedAdapter.getTree().isVisible(path))
         wrappedAdapter.getTree().expandPath(path);
   }

   /**
   * Notifies listeners that the node of the specified path has changed.
   * @param path The path to identify where the changes take place.
   */
   public void refreshRow(TreePath path) {
      // We now must fire model events.
      ((AbstractTreeTableModel)getTreeTableColumnModel()).
         fireTreeNodesChanged(this, path.getPath(), null, null);
   }

   /**
   * This class provides the interface for executing
   * remote OLAP operations such as drills using the wrapped model.
   */
   class ColumnDrillModel extends TreeTableModelMap
                  implements DrillableOlapModel, OlapTableModel {

      /**
      * Constructs a new mapper for this ColumnAdapterWrapper instance.
      * @param root The model to be wrapped.
      */
      ColumnDrillModel(TreeTableModel root) {
         super(root);
      }

      /**
      * Returns the number of children of the node.
      * @param parent The specified node to study and calculate
      * the number of children for.
      * @return The number of children of the specified node is returned.
      */
      public int getChildCount(Object parent) {
         return super.getChildCount(parent);
      }

      /**
      * To avoid back-and-forth casting.
      * @return The OlapTableModel.
      */
      private OlapTableModel underlying() {
         // treeModel is the model given to the constructor, and it must be an OlapTableModel.
         // Otherwise every delegating method throws.
         return (OlapTableModel)treeModel;
      }

      /**
      * Returns the display label of the supplied node.
      * @param node The node to lookup the node label for.
      * @return The node label of the specified node is returned.
      */
      public String getName(Object node) {
         return underlying().getName(node);
      }

      /**
      * Returns the parent hierarchy for this OLAP model.
      */
      public OlapHierarchy getOlapHierarchy() {
         return underlying().getOlapHierarchy();
      }

      /**
      * Returns the measure of the specified node.
      * @param node the node to lookup the measure for.
      * @return The measure of the specified node is returned.
      */
      public OlapMeasure getOlapMeasure(Object node) {
         return underlying().getOlapMeasure(node);
      }

      /**
      * Returns the member of the specified node.
      * @param node the node to lookup the member for.
      * @return The member of the specified node is returned.
      */
      public OlapMember getOlapMember(Object node) {
         return underlying().getOlapMember(node);
      }

      /**
      * Returns the dimension type of the supplied node. 
      * @param node The node to lookup the dimension type for.
      * @return the dimension type of the supplied node is returned.
      */
      public int getOlapType(Object node) {
         return underlying().getOlapType(node);
      }

      /**
      * Sets the display string of the node for this model. 
      * @param s The new label naming of the node.
      * @param node The node to set the new label for.
      */
      public void setName(String s, Object node) {
         underlying().setName(s, node);
      }

      /**
      * Drill down into the data underlying this column 
      * using the wrapped model.
      * @param root The specified top level node to perform the drill.
      */
      public void drillTo(Object root) {
         // Only one drill runs at a time. A second request is dropped after the message, not
         // queued.
         if(remoteModel.isDrillPending()) {
            JOptionPane.showMessageDialog(remoteModel.
               getOwnerFrame(), "Another drill operation " + //$NON-NLS-1$
               "is in progress. Please wait until it is finished."); //$NON-NLS-1$
            return;
         }

         // The inner model is passed, not this map, so the drill is carried out on the unwrapped
         // model.
         remoteModel.queueDrillRequest(ColumnAdapterWrapper.this,
            underlying(), root);
      }

      /**
      * Returns if the current node is drilled.
      * @return if the current node is drilled is returned.
      */
      public boolean isDrilled(Object node) {
         DrillableOlapModel model = null;
         // The walk starts at this map's inner model, so this drill model never answers for
         // itself. Each mask translates the node into its inner model's node. The first drillable
         // model answers. If the chain ends without one, the result is false.
         OlapTableModel m = (OlapTableModel)getTreeTableModel();

         while (true){
            if(m instanceof DrillableOlapModel){
               model = (DrillableOlapModel)m;
               break;
            }
            else if((m instanceof TreeTableModelMask)){
               TreeTableModelMask mask = (TreeTableModelMask)m;
               node = mask.getMaskedNode(node);
               m = (OlapTableModel)mask.getTreeTableModel();
            }
            else if((m instanceof TreeTableModelMap)){
               m = (OlapTableModel)((TreeTableModelMap)m).getTreeTableModel();
            }
            else{
               break;
            }
         }

         return model == null ? false : model.isDrilled(node);
      }
   }

   /**
   * Provides the UI component representing OLAP data
   * on the edge of the column of the view.
   */
   private class RemoteColumnTree extends JTree {
      // Basically need to override the collapse and expand.
      private RemoteColumnTree() {
         super();
      }

      /**
      * Forwards the collapse to the wrapped adapter's tree.
      * @param path The node to be collapsed to the supplied TreePath.
      */
      public void collapsePath(TreePath path) {
         // The collapse is sent to the wrapped tree. This tree collapses when treeCollapsed hears
         // the wrapped tree.
         wrappedOf(ColumnAdapterWrapper.this).
            getTree().collapsePath(path);
      }

      /**
      * Queues a remote load of the given path instead of expanding
      * it directly.
      * @param path The node to be expanded to the supplied TreePath.
      */
      public void expandPath(TreePath path) {
         // Nothing is expanded here. The load is queued, and this tree expands later through
         // expandSuper.
         TreeModel treeModel2 = getModel();

         // A null path, a missing model, or a leaf is a no-op.
         if(path== null ||
            treeModel2== null ||
            treeModel2.isLeaf(path.getLastPathComponent()))
            return;

         modelOf(ColumnAdapterWrapper.this).isPathPending();
         boolean pathPending = false;

         if(pathPending) {
            JOptionPane.showMessageDialog(
               modelOf(ColumnAdapterWrapper.this).getOwnerFrame(),
               "Another expand operation is in progress. " + //$NON-NLS-1$
               "Please wait until it is finished."); //$NON-NLS-1$

            return;
         }
         else {
            // Kick off the expand in the wrapper;
            // To expand in the wrapped model;
            modelOf(ColumnAdapterWrapper.this).queuePathLoad(
               ColumnAdapterWrapper.this, path);
         }
      }

      /**
      * Calls back to super class.
      * @param path The node to be expanded to the supplied TreePath.
      */
      public void expandSuper(TreePath path) {
         // Bypasses the queuing override to expand this tree itself.
         super.expandPath(path);
      }

      /**
      * Calls back to super class.
      * @param path The node to be collapsed to the supplied TreePath.
      */
      public void collapseSuper(TreePath path) {
         // Bypasses the forwarding override to collapse this tree itself.
         super.collapsePath(path);
      }
   }

   /**
    * Returns the wrapped adapter of the given wrapper.
    * @param parent The wrapper.
    * @return The wrapped pivot adapter.
    */
   static PivotColumnAdapter wrappedOf(ColumnAdapterWrapper parent) {
      return parent.wrappedAdapter;
   }

   /**
    * Returns the remote OLAP model of the given wrapper.
    * @param parent The wrapper.
    * @return The remote OLAP model.
    */
   static RemoteOlapModel modelOf(ColumnAdapterWrapper parent) {
      return parent.remoteModel;
   }
}
