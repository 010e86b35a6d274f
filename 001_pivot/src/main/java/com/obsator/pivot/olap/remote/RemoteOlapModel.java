package com.obsator.pivot.olap.remote;

import com.obsator.pivot.AbstractPivotDataModel;
import com.obsator.pivot.PivotColumnAdapter;
import com.obsator.pivot.PivotDataModelListener;
import com.obsator.pivot.PivotRowAdapter;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.DrillableOlapModel;
import com.obsator.pivot.olap.OlapDataModel;
import com.obsator.pivot.olap.OlapTableModel;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMap;
import com.obsator.treetable.TreeTableModelMask;

import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.tree.TreePath;

/**
 * A pivot data model in front of an OlapDataModel that keeps the user interface responsive while
 * the cube is queried. Cell values that are not cached yet, the children of a node being expanded
 * and the drills are fetched on one background worker thread, in the order they were asked for.
 * Until a value arrives, the cell shows a RemotePendingValue. Results are applied, and the remote
 * events and the model events they cause are fired, on the event dispatch thread.
 * <p>
 * The row and column adapters of the wrapped model are shown through a RowAdapterWrapper and a
 * ColumnAdapterWrapper, whose trees queue their expansions and drills here.
 */
public class RemoteOlapModel extends AbstractPivotDataModel
   implements PivotDataModelListener {

   /** The wrapped model, or null when detached. */
   protected OlapDataModel olapDataModel;

   /** The RemoteOlapListeners. */
   protected EventListenerList remoteListeners = new EventListenerList();

   /** The wrapper of the wrapped model's row adapter, rebuilt when that adapter changes. */
   private RowAdapterWrapper rowWrapper;
   /** The wrapper of the wrapped model's column adapter, rebuilt when that adapter changes. */
   private ColumnAdapterWrapper columnWrapper;

   /** The parent of the messages shown by the wrappers; may be null. */
   private Frame ownerFrame;

   /** Answered for every cell whose value is still being fetched. */
   private final RemotePendingValue pendingValue = new DefaultRemotePendingValue();

   /** Guards the queue, the worker and the value bookkeeping below. */
   private final Object lock = new Object();
   /** The requests not yet taken by the worker, oldest first. */
   private final LinkedList queue = new LinkedList();
   /** The worker thread; null while the queue is idle. There is never more than one. */
   private Thread worker;
   /** Bumped whenever the values or edges change, so requests queued before are skipped. */
   private int generation;
   /** Cells queued and not yet fetched, so a cell is queued only once. */
   private final Set pendingCells = new HashSet();
   /** Fetched values the wrapped model does not keep in its cache. */
   private final Map loadedValues = new HashMap();
   /** True while a refresh of the fetched values waits on the event dispatch thread. */
   private boolean refreshPosted;

   /** True from queuePathLoad until the path is expanded. */
   private volatile boolean pathPending;
   /** True from queueDrillRequest until the drill is done. */
   private volatile boolean drillPending;

   /**
    * The drill models the wrappers placed in the masks, each with its mask. A drill walks past
    * them, since they only queue the drill here.
    */
   private final Map masks = new IdentityHashMap();

   /**
    * Constructor.
    * @param model The OLAP data model to wrap; may be null.
    */
   public RemoteOlapModel(OlapDataModel model) {
      EvaluationVersion.startEvaluation();

      setOlapDataModel(model);
   }

   /**
    * Returns the wrapped OLAP data model.
    * @return The wrapped model, or null if detached.
    */
   public OlapDataModel getOlapDataModel() {
      return olapDataModel;
   }

   /**
    * Wraps another OLAP data model. Null detaches this model from the current one. Values that
    * were queued for the previous model are dropped, and listeners are told the edges changed.
    * @param model The OLAP data model to wrap, or null.
    */
   public void setOlapDataModel(OlapDataModel model) {
      if(olapDataModel == model)
         return;

      if(olapDataModel != null)
         olapDataModel.removeDataModelListener(this);

      olapDataModel = model;
      forgetValues();

      if(model != null)
         model.addDataModelListener(this);

      fireEdgesChanged();
   }

   /**
    * Returns the parent frame of the messages shown while an operation is pending.
    * @return The owner frame, or null.
    */
   public Frame getOwnerFrame() {
      return ownerFrame;
   }

   /**
    * Sets the parent frame of the messages shown while an operation is pending.
    * @param ownerFrame The owner frame, or null.
    */
   public void setOwnerFrame(Frame ownerFrame) {
      this.ownerFrame = ownerFrame;
   }

   public void addRemoteListener(RemoteOlapListener listener) {
      remoteListeners.add(RemoteOlapListener.class, listener);
   }

   public void removeRemoteListener(RemoteOlapListener listener) {
      remoteListeners.remove(RemoteOlapListener.class, listener);
   }

   /**
    * Notifies the remote listeners, the most recently added first.
    * @param event The event to send.
    */
   protected void fireRemoteActionPerformed(RemoteOlapEvent event) {
      Object[] listeners = remoteListeners.getListenerList();

      for(int i = listeners.length - 2; i >= 0; i -= 2) {
         if(listeners[i] == RemoteOlapListener.class)
            ((RemoteOlapListener)listeners[i + 1]).remoteActionPerformed(event);
      }
   }

   /**
    * Returns the row adapter of the wrapped model, wrapped so that its expansions and drills are
    * queued here. The wrapper is kept as long as the wrapped adapter stays the same.
    * @return The row adapter, or null if the wrapped model has none.
    */
   public PivotRowAdapter getPivotRowAdapter() {
      PivotRowAdapter wrapped = (olapDataModel == null) ?
         null : olapDataModel.getPivotRowAdapter();

      if(wrapped == null)
         return null;

      if(rowWrapper == null || rowWrapper.getWrapped() != wrapped)
         rowWrapper = new RowAdapterWrapper(wrapped, this);

      return rowWrapper;
   }

   /**
    * Returns the column adapter of the wrapped model, wrapped so that its expansions and drills
    * are queued here. The wrapper is kept as long as the wrapped adapter stays the same.
    * @return The column adapter, or null if the wrapped model has none.
    */
   public PivotColumnAdapter getPivotColumnAdapter() {
      PivotColumnAdapter wrapped = (olapDataModel == null) ?
         null : olapDataModel.getPivotColumnAdapter();

      if(wrapped == null)
         return null;

      if(columnWrapper == null || columnWrapper.getWrapped() != wrapped)
         columnWrapper = new ColumnAdapterWrapper(wrapped, this);

      return columnWrapper;
   }

   public Class getColumnClass(TreePath[] rows, TreePath[] columns) {
      OlapDataModel model = olapDataModel;

      return (model == null) ? Object.class : model.getColumnClass(rows, columns);
   }

   /**
    * Returns the value of a cell at once if the wrapped model has it cached. Otherwise the cell
    * is queued, once, and a pending value is returned; listeners are told when it has arrived.
    * @param rows The row paths of the cell.
    * @param columns The column paths of the cell.
    * @return The value, or a RemotePendingValue.
    */
   public Object getValueAt(TreePath[] rows, TreePath[] columns) {
      OlapDataModel model = olapDataModel;

      if(model == null)
         return null;

      if(isCached(model, rows, columns))
         return model.getValueAt(rows, columns);

      CellKey key = new CellKey(rows, columns);

      synchronized(lock) {
         // A value that cannot be cached is answered from what the worker fetched.
         if(loadedValues.containsKey(key))
            return loadedValues.get(key);

         if(pendingCells.add(key))
            enqueue(new ValueRequest(model, key, generation));
      }

      return pendingValue;
   }

   /**
    * Asks the wrapped model whether a value is cached. A failing check counts as not cached, so
    * the cell is fetched by the worker instead.
    */
   private static boolean isCached(OlapDataModel model, TreePath[] rows, TreePath[] columns) {
      try {
         return model.isValueCached(rows, columns);
      }
      catch(RuntimeException e) {
         return false;
      }
   }

   /**
    * Keeps the drill model a wrapper placed in a mask, so that drills walk past it.
    * @param drillModel The drill model of the wrapper.
    * @param mask The mask viewing the drill model.
    */
   void registerMask(DrillableOlapModel drillModel, TreeTableModelMask mask) {
      masks.put(drillModel, mask);
   }

   /**
    * Returns true while a drill is queued or running.
    * @return true if a drill is pending.
    */
   public boolean isDrillPending() {
      return drillPending;
   }

   /**
    * Queues a drill. The worker loads the children of the node; the drill itself is then done on
    * the event dispatch thread by the first drillable model found from the given model.
    * @param wrapper The wrapper asking for the drill.
    * @param model The model the node belongs to.
    * @param node The node to drill to.
    */
   void queueDrillRequest(RemoteTreeLoader wrapper, OlapTableModel model, Object node) {
      drillPending = true;
      enqueue(new DrillRequest(model, node));
   }

   /**
    * Returns true while the expansion of a path is queued or running.
    * @return true if a path load is pending.
    */
   public boolean isPathPending() {
      return pathPending;
   }

   /**
    * Queues the expansion of a path. The worker loads the children of its node through the
    * wrapper; the wrapper then expands the path on the event dispatch thread.
    * @param wrapper The wrapper whose tree is expanded.
    * @param path The path to expand.
    */
   void queuePathLoad(RemoteTreeLoader wrapper, TreePath path) {
      pathPending = true;
      enqueue(new PathRequest(wrapper, path));
   }

   /**
    * The values of the wrapped model changed: the queued values are dropped and listeners are
    * told at once, or on the event dispatch thread when the change comes from the worker.
    */
   public void dataChanged(ChangeEvent e) {
      forgetValues();

      if(!onWorker())
         fireDataChanged();
      else
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               fireDataChanged();
            }
         });
   }

   /**
    * The edges of the wrapped model changed: the queued values are dropped and listeners are
    * told at once, or on the event dispatch thread when the change comes from the worker. The
    * adapters are wrapped again when next asked for.
    */
   public void edgesChanged(ChangeEvent e) {
      forgetValues();

      if(!onWorker())
         fireEdgesChanged();
      else
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               fireEdgesChanged();
            }
         });
   }

   /**
    * Returns true on the worker thread. A change made on any other thread, such as a window
    * being built on the main thread, reaches the listeners on that thread, as the wrapped model's
    * own events do.
    */
   private boolean onWorker() {
      synchronized(lock) {
         return Thread.currentThread() == worker;
      }
   }

   /**
    * Drops the queued and fetched values; value requests already queued are skipped.
    */
   private void forgetValues() {
      synchronized(lock) {
         generation++;
         pendingCells.clear();
         loadedValues.clear();
      }
   }

   /**
    * Appends a request to the queue. When the queue was idle, a worker is started and STARTED is
    * posted; it is posted before the worker can post STOPPED.
    */
   private void enqueue(Request request) {
      synchronized(lock) {
         queue.addLast(request);

         if(worker == null) {
            postRemoteEvent(new RemoteOlapEvent(this, request.rowPaths,
               request.columnPaths, RemoteOlapEvent.STARTED));

            worker = new Thread(new Runnable() {
               public void run() {
                  processQueue();
               }
            }, "RemoteOlapModel worker"); //$NON-NLS-1$
            worker.setDaemon(true);
            worker.start();
         }
      }
   }

   /**
    * Runs on the worker: takes the requests in order until the queue is empty, then posts
    * STOPPED and ends. The next request starts a new worker.
    */
   private void processQueue() {
      while(true) {
         Request request;

         synchronized(lock) {
            if(queue.isEmpty()) {
               worker = null;
               postRemoteEvent(new RemoteOlapEvent(this, null, null, RemoteOlapEvent.STOPPED));
               return;
            }

            request = (Request)queue.removeFirst();
         }

         try {
            request.process();
         }
         catch(Throwable t) {
            t.printStackTrace();
         }
      }
   }

   /**
    * Fires the event on the event dispatch thread, after everything posted before.
    */
   private void postRemoteEvent(final RemoteOlapEvent event) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            fireRemoteActionPerformed(event);
         }
      });
   }

   /**
    * Runs the task on the event dispatch thread and waits for it.
    */
   private static void invokeAndWait(Runnable task) {
      try {
         SwingUtilities.invokeAndWait(task);
      }
      catch(InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      catch(InvocationTargetException e) {
         e.getCause().printStackTrace();
      }
   }

   /**
    * Drills on the event dispatch thread. The walk goes down masks and maps from the model to the
    * first drillable model, translating the node at each mask, and passes the wrappers' own drill
    * models, which would only queue the drill again.
    */
   private void drill(OlapTableModel model, Object node) {
      TreeTableModel m = model;

      while(m != null) {
         if(masks.containsKey(m)) {
            m = ((TreeTableModelMap)m).getTreeTableModel();
         }
         else if(m instanceof DrillableOlapModel) {
            ((DrillableOlapModel)m).drillTo(node);
            return;
         }
         else if(m instanceof TreeTableModelMask) {
            TreeTableModelMask mask = (TreeTableModelMask)m;
            node = mask.getMaskedNode(node);
            m = mask.getTreeTableModel();
         }
         else if(m instanceof TreeTableModelMap) {
            m = ((TreeTableModelMap)m).getTreeTableModel();
         }
         else {
            return;
         }
      }
   }

   /**
    * A queued request: load runs on the worker, then apply on the event dispatch thread.
    */
   private abstract class Request {
      /** The context of the request for the remote event; may be null. */
      TreePath[] rowPaths;
      TreePath[] columnPaths;

      abstract void process();
   }

   /**
    * Fetches the value of one cell. Values fetched in a row are announced by one data change.
    */
   private class ValueRequest extends Request {
      private final OlapDataModel model;
      private final CellKey key;
      private final int requestGeneration;

      ValueRequest(OlapDataModel model, CellKey key, int requestGeneration) {
         this.model = model;
         this.key = key;
         this.requestGeneration = requestGeneration;
         rowPaths = key.rows;
         columnPaths = key.columns;
      }

      void process() {
         synchronized(lock) {
            if(requestGeneration != generation)
               return;
         }

         Object value = null;
         boolean cached = false;

         try {
            // The wrapped model caches the value, and often its neighbours too.
            value = model.getValueAt(key.rows, key.columns);
            cached = isCached(model, key.rows, key.columns);
         }
         catch(RuntimeException e) {
            // Kept as a null value, so the cell is not queued again until the next change.
            e.printStackTrace();
         }

         synchronized(lock) {
            if(requestGeneration != generation)
               return;

            pendingCells.remove(key);

            if(!cached)
               loadedValues.put(key, value);

            if(!refreshPosted) {
               refreshPosted = true;
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     synchronized(lock) {
                        refreshPosted = false;
                     }

                     fireDataChanged();
                  }
               });
            }
         }
      }
   }

   /**
    * Loads on the worker, then applies on the event dispatch thread, where done runs whether or
    * not the load succeeded. A failed load is not applied, which would query on that thread.
    */
   private abstract class LoadRequest extends Request {
      abstract void load();

      abstract void apply();

      abstract void done();

      void process() {
         boolean loaded = false;

         try {
            load();
            loaded = true;
         }
         finally {
            final boolean apply = loaded;

            invokeAndWait(new Runnable() {
               public void run() {
                  try {
                     if(apply)
                        apply();
                  }
                  finally {
                     done();
                  }
               }
            });
         }
      }
   }

   /**
    * Loads the children of a node, then expands it through the wrapper.
    */
   private class PathRequest extends LoadRequest {
      private final RemoteTreeLoader loader;
      private final TreePath path;

      PathRequest(RemoteTreeLoader loader, TreePath path) {
         this.loader = loader;
         this.path = path;

         if(loader instanceof ColumnAdapterWrapper)
            columnPaths = new TreePath[] {path};
         else
            rowPaths = new TreePath[] {path};
      }

      void load() {
         loader.collapseNode(path);
      }

      void apply() {
         loader.expandNode(path);
      }

      void done() {
         pathPending = false;
      }
   }

   /**
    * Loads the children of the node to drill to, then drills.
    */
   private class DrillRequest extends LoadRequest {
      private final OlapTableModel model;
      private final Object node;

      DrillRequest(OlapTableModel model, Object node) {
         this.model = model;
         this.node = node;
      }

      void load() {
         model.getChildCount(node);
      }

      void apply() {
         drill(model, node);
      }

      void done() {
         drillPending = false;
      }
   }

   /**
    * Identifies a cell by its row and column paths.
    */
   private static class CellKey {
      final TreePath[] rows;
      final TreePath[] columns;

      CellKey(TreePath[] rows, TreePath[] columns) {
         this.rows = rows;
         this.columns = columns;
      }

      public boolean equals(Object obj) {
         if(!(obj instanceof CellKey))
            return false;

         CellKey key = (CellKey)obj;

         return Arrays.equals(rows, key.rows) && Arrays.equals(columns, key.columns);
      }

      public int hashCode() {
         return Arrays.hashCode(rows) * 31 + Arrays.hashCode(columns);
      }
   }
}
