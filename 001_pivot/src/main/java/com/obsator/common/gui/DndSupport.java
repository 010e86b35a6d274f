package com.obsator.common.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Binds drag and drop to one component: the component is a drag source (copy or move) and a drop
 * target, and this object listens to both. A mouse press calls dragStarted, before the drag
 * gesture is recognized, so that a subclass can prepare what dragGestureRecognized drags; the
 * release calls dragStopped. Subclasses implement the drag gesture, drop target and
 * dragDropEnd methods; the other listener methods do nothing here.
 */
public abstract class DndSupport implements DragGestureListener, DragSourceListener, DropTargetListener {

	/**
	 * The bound component, or null.
	 */
	protected Component component;

	/**
	 * Created on the first attach and moved from component to component; null when headless.
	 */
	private DragGestureRecognizer recognizer;
	private DropTarget dropTarget;
	private final MouseHandler mouseHandler = new MouseHandler();

	/**
	 * Binds to c through the overridable setComponent.
	 */
	protected DndSupport(Component c) {
		setComponent(c);
	}

	public Component getComponent() {
		return component;
	}//getComponent

	/**
	 * Detaches from the current component and attaches to c; null only detaches. Setting the
	 * current component again does nothing. Without a display, only the mouse hooks are bound.
	 */
	public void setComponent(Component c) {
		if (c == component)
			return;
		if (component != null) {
			component.removeMouseListener(mouseHandler);
			if (dropTarget != null)
				dropTarget.setComponent(null);
			if (recognizer != null)
				recognizer.setComponent(null);
		}
		component = c;
		if (c == null)
			return;
		// Added before any listener the subclass adds afterwards, so dragStarted runs first.
		c.addMouseListener(mouseHandler);
		if (GraphicsEnvironment.isHeadless())
			return;
		if (recognizer == null)
			recognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(c, DnDConstants.ACTION_COPY_OR_MOVE, this);
		else
			recognizer.setComponent(c);
		if (dropTarget == null)
			dropTarget = new DropTarget(c, DnDConstants.ACTION_COPY_OR_MOVE, this);
		else
			dropTarget.setComponent(c);
	}//setComponent

	/**
	 * Called on a mouse press on the component, whose source is the component.
	 */
	protected abstract void dragStarted(MouseEvent e);

	/**
	 * Called on a mouse release on the component.
	 */
	protected abstract void dragStopped(MouseEvent e);

	public void dragExit(DropTargetEvent e) {
	}

	public void dragEnter(DragSourceDragEvent e) {
	}

	public void dragOver(DragSourceDragEvent e) {
	}

	public void dropActionChanged(DragSourceDragEvent e) {
	}

	public void dragExit(DragSourceEvent e) {
	}

	private class MouseHandler extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			dragStarted(e);
		}

		public void mouseReleased(MouseEvent e) {
			dragStopped(e);
		}
	}//inner class

}//DndSupport
