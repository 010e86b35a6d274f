package com.obsator.table;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that paints nothing: it only keeps its place, e.g. where a tree row has no expand
 * icon.
 */
public class BlankIcon implements Icon {
	private static final int SIZE = 16;

	public BlankIcon() {
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
	}//paintIcon

	public int getIconWidth() {
		return SIZE;
	}//getIconWidth

	public int getIconHeight() {
		return SIZE;
	}//getIconHeight

}//BlankIcon
