/*
 * Renders each OLAP member in a list as an iconned label of the form "hierarchy - member", with a
 * "..." button at the right edge; both are painted together through one renderer pane. Plain
 * String entries skip the pane and get a separate italic, blue-on-gray label. The size, bounds and
 * tooltip overrides split the pane's width between the label and the button.
 */
package com.obsator.pivot.olap.gui;

import com.obsator.pivot.icons.Icons;
import com.obsator.pivot.olap.metadata.OlapMember;
import com.obsator.table.WrapperCellRendererPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import com.obsator.pivot.bootstrap.EvaluationVersion;

class MemberCellRenderer extends WrapperCellRendererPane implements ListCellRenderer {

    /**
     * Paints the member text and icon; getMainComponent exposes it as the pane's main component.
     */
    protected DefaultListCellRenderer listRenderer;
    protected JButton browseButton;
    private DefaultListCellRenderer stringRenderer;
    private Font stringFont;

    public MemberCellRenderer() {
		EvaluationVersion.startEvaluation();
        listRenderer = new DefaultListCellRenderer();

        browseButton = new JButton("...");
        browseButton.setMargin(new Insets(0, 0, 0, 0));

        stringRenderer = new DefaultListCellRenderer();
        stringFont = new Font("Verdana", Font.ITALIC, 11);

        this.add(listRenderer);
        this.add(browseButton);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        if (value instanceof String) {
            // False is passed for both selection and focus, so String entries look the same
            // whether or not they are selected.
            stringRenderer.getListCellRendererComponent(list, (String)value, index, false, false);
            stringRenderer.setBackground(Color.lightGray);
            stringRenderer.setForeground(Color.blue);

            stringRenderer.setFont(stringFont);

            return stringRenderer;
        }

        // Every non-String value is cast to OlapMember, so any other type throws
        // ClassCastException.
        OlapMember member = (OlapMember)value;
        // When the hierarchy has no caption, the dimension name is used instead: a null caption
        // with dimension "Region" and member "North" gives "Region - North".
        String defVal = member.getLevel().getHierarchy().getCaption();

        if (defVal == null) {
            defVal = member.getLevel().getHierarchy().getDimension().getName();
        }

        StringBuffer caption = new StringBuffer(defVal + " - " + member.getCaption());

        listRenderer.getListCellRendererComponent(list, caption.toString(), index,
                                                  isSelected, cellHasFocus);

        Icon icon = null;

        // Members of the measure dimension get the measure icon; all others get the hierarchy
        // icon.
        if (member.getLevel().getHierarchy().getDimension().isMeasureDimension()) {
            icon = Icons.getMeasureIcon();
        } else {
            icon = Icons.getHierarchyIcon();
        }

        listRenderer.setIcon(icon);

        // Returns the pane rather than the label, so the label and the button are painted
        // together.
        return this;
    }

    public Dimension getPreferredSize() {
        Dimension rendererDim = listRenderer.getPreferredSize();
        Dimension buttonDim = browseButton.getPreferredSize();

        // Width is the sum of both parts and height comes from the label alone: a 150 by 18 label
        // with a 22 by 24 button gives 172 by 18.
        return new Dimension(rendererDim.width + buttonDim.width, rendererDim.height);
    }

    public String getToolTipText(MouseEvent event) {
        String text = null;
        Point point = event.getPoint();

        // Takes the tooltip of whichever child lies under the point; a point outside both yields
        // null.
        if ((listRenderer != null) && listRenderer.getBounds().contains(point)) {
            text = listRenderer.getToolTipText(event);
        } else if (browseButton.getBounds().contains(point)) {
            text = browseButton.getToolTipText(event);
        }

        return text;
    }

    public void setBounds(int _x, int _y, int width, int height) {
        super.setBounds(_x, _y, width, height);

        // The button keeps its preferred width at the right edge: with a width of 200 and a 20
        // pixel button, the label spans 0 to 180 and the button spans 180 to 200.
        int buttonWidth = browseButton.getPreferredSize().width;

        listRenderer.setBounds(0, 0, width - buttonWidth, height);
        browseButton.setBounds(width - buttonWidth, 0, buttonWidth, height);
    }

    public Component getMainComponent() {
        return listRenderer;
    }

}
