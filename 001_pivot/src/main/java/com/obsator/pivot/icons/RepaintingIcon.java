/*
 * Wraps an ImageIcon so animated images keep moving inside tables and table headers. paintIcon
 * draws the image and records the painted rectangle, converted to the enclosing JTable or
 * JTableHeader, as a dirty region; imageUpdate, called as the image's observer, repaints and
 * clears all recorded regions whenever a frame or the complete image arrives. The region set is
 * shared between painting and image notification and is touched only inside synchronized methods.
 */
package com.obsator.pivot.icons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import com.obsator.pivot.bootstrap.EvaluationVersion;

class RepaintingIcon implements ImageObserver, Icon{
	private Icon wrappedIcon;
	private Set dirtyRegions = new HashSet();
	static Class jTableClass;
	static Class jTableHeaderClass;

	/**
	 *
	 * @param wrappedIcon Icon to be wrapped.  Icon must be instance of ImageIcon.
	 */
	public RepaintingIcon(ImageIcon wrappedIcon){
      EvaluationVersion.startEvaluation();
 		this.wrappedIcon = wrappedIcon;
		// Registering as observer routes frame notifications here instead of to the component the
		// icon is painted on.
		wrappedIcon.setImageObserver(this);
	}

	public int getIconHeight(){
		return wrappedIcon.getIconHeight();
	}

	public int getIconWidth(){
		return wrappedIcon.getIconWidth();
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height){
		if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0){
		   flushDirtyRegions();
		}

		// Returning false once the image aborted or is complete tells the image producer to stop
		// sending updates.
		return (infoflags & (ImageObserver.ABORT|ImageObserver.ALLBITS)) == 0;
	}

	public synchronized void paintIcon(Component c, Graphics g, int x, int y){
		wrappedIcon.paintIcon(c, g, x, y);
		if(c == null) return;
		int width = getIconWidth(), height = getIconHeight(); //Save the icon dimensions
		// Renderer components are only stamped onto a table, so the region is recorded on the
		// enclosing table, or failing that its header; icons painted anywhere else are not
		// tracked. The classes are looked up by name once and cached.
		Container clientContainer = javax.swing.SwingUtilities.getAncestorOfClass(jTableClass==null?(jTableClass = loadClass("javax.swing.JTable")):jTableClass, c);
		if (clientContainer == null){
			clientContainer = javax.swing.SwingUtilities.getAncestorOfClass(jTableHeaderClass==null?(jTableHeaderClass = loadClass("javax.swing.table.JTableHeader")):jTableHeaderClass, c);
		}

		if (clientContainer == null) return;

		if(clientContainer != c){
			// Rebases the paint position into the container's coordinates, so the later repaint
			// hits the spot where the icon appeared.
			Point converted = javax.swing.SwingUtilities.convertPoint(c, x, y, clientContainer);
			x = converted.x;
			y = converted.y;
			c = clientContainer;
		}

		// Equal regions collapse in the set, so repeated paints of one spot queue a single
		// repaint.
		dirtyRegions.add(new DirtyRegion(c, x, y, width, height));
	}

	private synchronized void flushDirtyRegions(){
		for (Iterator itr = dirtyRegions.iterator(); itr.hasNext();){
			DirtyRegion dirtyRegion = (DirtyRegion)itr.next();
			dirtyRegion.component.repaint(dirtyRegion.x, dirtyRegion.y,
			   dirtyRegion.width, dirtyRegion.height);
		}

		// After clearing, only spots painted again after this frame are repainted on the next one.
		dirtyRegions.clear();
	}

	static Class loadClass(String className){
		try{
			return Class.forName(className);
		}
		catch(ClassNotFoundException ex){
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	private class DirtyRegion{
		public int x, y, width, height;
		public Component component;

		public DirtyRegion(Component component, int x, int y, int width, int height){
			this.component = component;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public boolean equals(Object other){
			DirtyRegion otherRegion = (DirtyRegion)other;
			return otherRegion.component == component && otherRegion.x == x && otherRegion.y == y && otherRegion.width == width && otherRegion.height == height;
		}

		public int hashCode(){
			// Sums coordinates and the component hash; e.g. regions at (1,2) and (2,1) of the same
			// size collide, but equals still tells them apart.
			return x + y + width + height + component.hashCode();
		}
	}
}
