/*
 * Lets a JTree of OLAP metadata act as both drag source and drop target for an OLAP provider. A
 * drag out of the tree records one object ID in draggedId and carries it as a string. A drop from
 * elsewhere carries newline-separated IDs; each ID found in the cube is set on a cached
 * OlapDefinition, which is then handed to the provider. The cache is reloaded from the provider
 * when a provider is set, when its listener reports edge or filter changes, after a successful
 * drag out, and after a failed update. A non-null draggedId marks a drag that began in this tree,
 * and such drags are refused as drops here.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.util.CurrencyChecker;
import com.obsator.common.gui.DndSupport;
import com.obsator.pivot.bootstrap.EvaluationVersion;
import com.obsator.pivot.olap.DefaultOlapProvider;
import com.obsator.pivot.olap.OlapDefinition;
import com.obsator.pivot.olap.OlapProviderListener;
import com.obsator.pivot.olap.OlapUtils;
import com.obsator.pivot.olap.data.DataSourceException;
import com.obsator.pivot.olap.metadata.OlapDimension;
import com.obsator.pivot.olap.metadata.OlapHierarchy;
import com.obsator.pivot.olap.metadata.OlapMeasure;
import com.obsator.pivot.olap.metadata.OlapObject;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This DnD class binds with an OLAP provider. It allows updates from tree presentation to
 * the olap provider.
 */
class ProviderBinder extends DndSupport {

    protected DefaultOlapProvider provider;
    /**
     * ID of the object being dragged out of this tree, or null when no such drag is under way; set
     * by dragStarted and cleared by dragStopped, handleDragDone and a successful handleDrop.
     */
    private String draggedId = null;
    /**
     * Working copy from provider.getCompiledOlapDefinition(); drops change it before passing it
     * back to the provider.
     */
    private OlapDefinition definition;

    /**
     * Last location seen by dragOver; an event at the same point returns without calling accept or
     * reject again.
     */
    private Point lastDragPoint = new Point();
    /**
     * Registered only on the current provider; setProvider moves it between providers.
     */
    private ProviderListener listener;

    public ProviderBinder(JTree c) {
        this(c, null);
    }

    public ProviderBinder(JTree c, DefaultOlapProvider prov) {
        super(c);
        EvaluationVersion.startEvaluation();

        // The listener must exist before setProvider, which registers it on the provider.
        listener = new ProviderListener();
        setProvider(prov);
    }


//------------------------------------------------------------------------------------
// DragSourceListener support
//------------------------------------------------------------------------------------
    public void dragDropEnd(DragSourceDropEvent e) {
        handleDragDone(e);
    }

    private void handleDragDone(DragSourceDropEvent e) {
        // Only a successful drop of a drag that began in this tree reloads the definition; the
        // null reset below runs in every case.
        if (e.getDropSuccess() && draggedId != null) {
            if (e.getDropAction() == DnDConstants.ACTION_MOVE) {
                // a move needs no extra cleanup here
            }
            definition = provider.getCompiledOlapDefinition();
        }
        draggedId = null;
    }

//------------------------------------------------------------------------------------
// DropTargetListener support
//------------------------------------------------------------------------------------

    public void dragEnter( DropTargetDragEvent dtde ) {
        if( (acceptsDragEvent( dtde )) == false ) {
            dtde.rejectDrag() ;
        } else {
            dtde.acceptDrag(dtde.getDropAction());
        }
    }

//------------------------------------------------------------------------------------
// DragGestureListener support
//------------------------------------------------------------------------------------

    public void dragGestureRecognized( DragGestureEvent e ) {
        // No draggable object was found by dragStarted, so the gesture does not start a drag.
        if (draggedId == null) {
            return;
        }

        MouseEvent mev = (MouseEvent)e.getTriggerEvent();

        // invoke the drag
        // pasing over as a transferable into tree or pivot view is a string
        // representing dragged olap object id, which can be a hierarchy (dim) or a
        // measure (measure dim)
        e.startDrag(null, null, mev.getPoint(),
            new StringSelection(draggedId), this);
    }

    public void dragOver( DropTargetDragEvent dtde ) {
        Point where = dtde.getLocation();
        if (where.equals(lastDragPoint)) {
            return; // speedup
        }
        lastDragPoint = where;
        // Same checks as dragEnter, plus refusing a drag that started in this tree.
        if (canDragOver(dtde) == false) {
            dtde.rejectDrag();
            return;
        }

        dtde.acceptDrag(dtde.getDropAction());
    }

//------------------------------------------------------------------------------------
// DndSupport
//------------------------------------------------------------------------------------

    protected void dragStarted(MouseEvent e) {
        JTree jt = (JTree)e.getSource();
        TreePath selection = jt.getSelectionPath();
        if (selection == null) {
            return;
        }

        // Assumes every tree node is a DefaultMutableTreeNode holding an OlapObject; any other
        // node throws ClassCastException.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)selection.getLastPathComponent();
        OlapObject object = (OlapObject)node.getUserObject();
        // A hierarchy gives its own ID and a dimension gives its default hierarchy's ID, whether
        // or not it is the measure dimension. Any other object type leaves draggedId as it was.
        if (object instanceof OlapHierarchy) {
            OlapHierarchy hier = (OlapHierarchy)object;
            draggedId = hier.getID();
        }
        else if (object instanceof OlapDimension) {
            OlapDimension dim = (OlapDimension)object;
            if (dim.isMeasureDimension()) {
                draggedId = dim.getDefaultHierarchy().getID();
            }
            else {
                draggedId = dim.getDefaultHierarchy().getID();
            }
        }
        else if (object instanceof OlapMeasure) {
            OlapMeasure measure = (OlapMeasure)object;
            draggedId = measure.getLevel().getHierarchy().getID();
            // Overwrites the hierarchy ID above, so a measure drag carries the measure's own ID.
            draggedId = measure.getID();
        }
    }

    protected void dragStopped(MouseEvent e) {
        draggedId = null;
    }

    public void drop( DropTargetDropEvent dtde ) {
        handleDrop(dtde);
    }

    private void handleDrop(DropTargetDropEvent dtde) {
        // Without a provider there is nowhere to send the definition. canDropOn also refuses drops
        // that started in this tree.
        if (provider == null || canDropOn(dtde) == false) {
            dtde.rejectDrop() ;
            return;
        }

        // a drop is potent now
        dtde.acceptDrop(dtde.getDropAction());
        Transferable data = dtde.getTransferable();
        DataFlavor[] flavors = data.getTransferDataFlavors();
        // Only string flavors are read; with several such flavors, each one's IDs are applied in
        // turn.
        for (int i = 0; i < flavors.length; i++) {
            DataFlavor flavor = flavors[i];
            if (flavor.isMimeTypeEqual(DataFlavor.stringFlavor)) {
                try {
                    Object res = data.getTransferData(flavor);
                    // Null transfer data becomes an empty string before splitting.
                    String id = (res == null) ? "" : res.toString();
                    // Each newline-separated piece is looked up in the cached definition's cube.
                    // IDs that match no hierarchy are skipped, so "a\nb" with only "b" known
                    // changes one hierarchy.
                    String[] ids = CurrencyChecker.split(id, "\n");
                    DropTarget dt = (DropTarget)dtde.getSource();
                    for (int j = 0; j < ids.length; j++) {
                        id = ids[j];
                        OlapHierarchy hierarchy = OlapUtils.findHierarchyByID(definition.getCube(), id);
                        if (hierarchy == null) {
                            continue;
                        }
                        definition.setHierarchy(hierarchy, OlapDefinition.UNDEF_TYPE);
                    }
                }
                catch (UnsupportedFlavorException e) {
                    // The drop fails without the provider being updated, but IDs already applied
                    // stay in the cached definition.
                    dtde.dropComplete(false);
                    return;
                }
                catch (IOException e) {
                    dtde.dropComplete(false);
                    return;
                }
            }
        }

        try {
            // The provider receives the definition only here, after every ID is applied. A
            // DataSourceException is printed, the cached definition is reloaded from the provider
            // and the drop is reported unsuccessful.
            provider.setOlapDefinition(definition);
        }
        catch (DataSourceException e) {
            // The reload drops every change this drop made to the cache.
            e.printStackTrace();
            definition = provider.getCompiledOlapDefinition();
            dtde.dropComplete(false);
            return;
        }

        dtde.dropComplete(true);
        // Clears draggedId only on this success path; the early returns above leave it unchanged.
        draggedId = null;
    }

    public void dropActionChanged( DropTargetDragEvent dtde ) {
        if( (acceptsDragEvent( dtde )) == false ) {
            dtde.rejectDrag() ;
        } else {
            dtde.acceptDrag(dtde.getDropAction());
        }
    }

    public DefaultOlapProvider getProvider() {
        return provider;
    }

//------------------------------------------------------------------------------------
// internaly
//------------------------------------------------------------------------------------

    private boolean acceptsDragEvent( DropTargetDragEvent e ) {
        // Needs a copy or move action and string data; unlike canDragOver, it ignores draggedId.
        int accepts = e.getDropAction();
        if((accepts & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
            return false;
        }

        if (e.isDataFlavorSupported(DataFlavor.stringFlavor) == false) {
            return false;
        }

        return true;
    }

    private boolean canDragOver(DropTargetDragEvent e) {
        int accepts = e.getDropAction();
        if ((accepts & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
            return false;
        }

        if (e.isDataFlavorSupported(DataFlavor.stringFlavor) == false) {
            return false;
        }

        if (draggedId != null) { // dragged from this tree itself
            return false;
        }


        return true;
    }

    /**
     * Same three checks as canDragOver, applied to the drop event.
     */
    private boolean canDropOn(DropTargetDropEvent dtde) {
        int accepts = dtde.getDropAction();
        if ((accepts & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
            return false;
        }

        if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor) == false) {
            return false;
        }

        if (draggedId != null) {
            return false;
        }

        return true;
    }

    public void setComponent(Component c) {
        // Null is allowed and detaches the component; any other non-JTree is refused.
        if (c != null && (c instanceof JTree) == false) {
            throw new IllegalArgumentException("component is not a JTree.");
        }

        // Kept before super.setComponent replaces the component field inherited from DndSupport.
        Component oldComponent = component;
        super.setComponent(c);

        if (oldComponent != c) {
            if (oldComponent != null) {
                JTree oldTree = (JTree)oldComponent;
            }
            if (c != null) {
                JTree newTree = (JTree)c;
            }
        }
    }

    public void setProvider(DefaultOlapProvider prov) {
        // Returning early for the same provider keeps the listener from being added twice.
        if (prov == provider) {
            return;
        }

        if (provider != null) {
            // Detaching from the old provider stops its events from overwriting the definition
            // cached for the new one.
            provider.removeOlapProviderListener(listener);
        }
        provider = prov;
        if (provider != null) {
            // The definition is cached before the listener is added; with a null provider the old
            // cached definition stays.
            definition = provider.getCompiledOlapDefinition();
            provider.addOlapProviderListener(listener);
        }
    }

//------------------------------------------------------------------------------------
// some inter-bind communication
//------------------------------------------------------------------------------------

    private class ProviderListener implements OlapProviderListener {

        public void pivotEdgesChanged(ChangeEvent event) {
            // Reload after any edge change so later drops edit the provider's current definition.
            definition = provider.getCompiledOlapDefinition();
        }

        public void pivotFiltersChanged(ChangeEvent event) {
            // Filter changes reload the definition in the same way.
            definition = provider.getCompiledOlapDefinition();
        }
    }
}
