package com.obsator.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A composite cell renderer: a main component, the output of a wrapped renderer, plus
 * decorations such as icons and spacers. Subclasses add the children for each cell and place them
 * in setBounds; paint paints the background (if opaque) and then the children.
 */
public class WrapperCellRendererPane extends JComponent {
	private final static long serialVersionUID = 1L;

	public WrapperCellRendererPane() {
		this(true);
	}

	/**
	 * @param opaque whether the pane paints its background under its children
	 */
	public WrapperCellRendererPane(boolean opaque) {
		setOpaque(opaque);
	}

	/**
	 * @return the component showing the value: here the first child, or null without children
	 */
	public Component getMainComponent() {
		return (getComponentCount() > 0) ? getComponent(0) : null;
	}//getMainComponent

	/**
	 * Unwraps nested panes down to the component that shows the value.
	 * @return c itself when it is not a pane
	 */
	public static Component getMainComponent(Component c) {
		while (c instanceof WrapperCellRendererPane) {
			Component main = ((WrapperCellRendererPane)c).getMainComponent();
			if (main == null || main == c)
				break;
			c = main;
		}
		return c;
	}//getMainComponent

	protected void paintComponent(Graphics g) {
		Color background = getBackground();
		if (isOpaque() && background != null) {
			g.setColor(background);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}//paintComponent

}//WrapperCellRendererPane
