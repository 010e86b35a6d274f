package com.obsator.util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that lays out one row per addComponent call: a label and its component, or a component
 * across the whole row. Each row is placed with a copy of the constraints template, so changes
 * to the template apply to the rows added afterwards.
 */
public class GridBagPanel extends JPanel {
	private final GridBagConstraints constraints = new GridBagConstraints();
	private int rowCount;

	private final static long serialVersionUID = 1L;

	/**
	 * The template starts anchored west, filling horizontally with a weight of 1.
	 */
	public GridBagPanel() {
		super(new GridBagLayout());
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
	}

	/**
	 * The live template of the constraints of the next rows.
	 */
	public GridBagConstraints getConstraints() {
		return constraints;
	}//getConstraints

	/**
	 * Adds a row: with a null label, c spans the row; otherwise a JLabel of the text in the first
	 * column, unstretched, and c in the rest.
	 */
	public void addComponent(String label, Component c) {
		GridBagConstraints cs = (GridBagConstraints)constraints.clone();
		cs.gridy = rowCount++;
		cs.gridx = 0;
		if (label != null) {
			GridBagConstraints labelCs = (GridBagConstraints)constraints.clone();
			labelCs.gridy = cs.gridy;
			labelCs.gridx = 0;
			labelCs.gridwidth = 1;
			labelCs.fill = GridBagConstraints.NONE;
			labelCs.weightx = 0.0;
			add(new JLabel(label), labelCs);
			cs.gridx = 1;
		}
		cs.gridwidth = GridBagConstraints.REMAINDER;
		add(c, cs);
	}//addComponent

}//GridBagPanel
