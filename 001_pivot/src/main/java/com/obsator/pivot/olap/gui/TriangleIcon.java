/*
 * Paints a 9 by 9 filled triangle that points left for LEADING and right for any other direction.
 * The fill uses an optional color, or gray when the component is disabled. The color can be
 * changed later through ColoredIcon.
 */
package com.obsator.pivot.olap.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.SwingConstants;

import com.obsator.pivot.bootstrap.EvaluationVersion;

class TriangleIcon implements ColoredIcon, SwingConstants {
    private int width = 9;
    private int height = 9;
    private int[] xPoints = new int[4];
    private int[] yPoints = new int[4];
    private Color color;

    public TriangleIcon(int direction) {
        // A null color means paintIcon uses whatever color the Graphics already has.
        this(direction, null);
    }

    public TriangleIcon(int direction, Color color) {
		EvaluationVersion.startEvaluation();
        // For LEADING the base sits on the right edge from y = -1 to 9 and the tip on the left at
        // rows 3 and 4 (height / 2 = 4), which gives a two-pixel point.
        if (direction == SwingConstants.LEADING) {
            xPoints[0] = width;
            yPoints[0] = -1;
            xPoints[1] = width;
            yPoints[1] = height;
            xPoints[2] = 0;
            yPoints[2] = height / 2;
            xPoints[3] = 0;
            yPoints[3] = (height / 2) - 1;
        } else {
            // Every other direction uses the mirror image, with the base on the left edge and the
            // tip on the right.
            xPoints[0] = 0;
            yPoints[0] = -1;
            xPoints[1] = 0;
            yPoints[1] = height;
            xPoints[2] = width;
            yPoints[2] = height / 2;
            xPoints[3] = width;
            yPoints[3] = (height / 2) - 1;
        }

        this.color = color;
    }

    public int getIconHeight() {
        return height;
    }

    public int getIconWidth() {
        return width;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color oldColor = g.getColor();

        if (color != null) {
            g.setColor(color);
        }

        // A disabled component is always painted gray, even when a color was set.
        if (!c.isEnabled()) {
            g.setColor(Color.gray);
        }

        // The points are relative to the icon's origin, so the Graphics is shifted there and back,
        // and its color is restored so the caller's state is left unchanged.
        g.translate(x, y);
        g.fillPolygon(xPoints, yPoints, xPoints.length);
        g.translate(-x, -y);
        g.setColor(oldColor);
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
