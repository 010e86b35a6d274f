package com.obsator.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Factories and look-ups for plain Swing components.
 */
public class ComponentFactory {

	public static JButton createButton(String text) {
		return new JButton(text);
	}//createButton

	/**
	 * A label of the given preferred width. Its height fits one line of its font, also while the
	 * text is empty.
	 */
	public static JLabel createLabel(String text, int width) {
		JLabel label = new JLabel(text);
		Insets insets = label.getInsets();
		int height = label.getFontMetrics(label.getFont()).getHeight() + insets.top + insets.bottom;
		label.setPreferredSize(new Dimension(width, height));
		return label;
	}//createLabel

	/**
	 * The nearest scroll pane around c, or null. A table header finds its table's scroll pane, as
	 * it sits in that pane's column header viewport.
	 */
	public static JScrollPane getEnclosingScrollPane(Component c) {
		return (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, c);
	}//getEnclosingScrollPane

}//ComponentFactory
