package com.obsator.pivot.olap.gui;

import com.obsator.pivot.bootstrap.EvaluationVersion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * An icon drawn as a beveled triangle in either sunken or raised style.
 */
class BevelIcon implements ColoredIcon, Serializable, Icon {

    /**
     * Show this icon as sunken.
     */
    public final static int STYLE_SUNKEN = 0;

    /**
     * Show this icon as raised.
     */
    public final static int STYLE_RAISED = 1;

    /**
     * Uses for preferred size value.
     */
    private final static int DEFAULT_SIZE = 11;

    /**
     * Color for icon highlight.
     */
    protected Color highlightColor;

    /**
     * Color for icon shadow.
     */
    protected Color shadowColor;

    /**
     * Color of face for icon
     */
    protected Color faceColor;

    /**
     * Icon's height - uses for preferred size value.
     */
    private int height;

    /**
     * Icon's width - uses for preferred size value.
     */
    private int width;

    /**
     * Drawing style for this icon.
     * @see #STYLE_SUNKEN
     * @see #STYLE_RAISED
     */
    private int style;

    /**
     * Constructs icon with colors taken from the look and feel for the given
     * enabled and selected state.
     *
     * @param styleArg icon's style, {@link #STYLE_SUNKEN} or {@link #STYLE_RAISED}
     * @param enabled whether the icon is drawn as enabled
     * @param selected whether the icon is drawn as selected
     * @param height the icon's width, or -1 for the default size
     */
    public BevelIcon(int styleArg, boolean enabled, boolean selected, int height) {
        EvaluationVersion.startEvaluation();

        // Style must be set first, because updateColors passes this.style back into setColors.
        // Otherwise it would be reset to 0, STYLE_SUNKEN.
        style = styleArg;
        updateColors(enabled, selected);
        // -1 selects DEFAULT_SIZE, 11 pixels.
        if (height == -1) {
            height = DEFAULT_SIZE;
        }
        this.width = height;
    }

    /**
     * Constructs the icon by setting colors for icon,
     * height and style properties
     * See {@link #STYLE_SUNKEN} or {@link #STYLE_RAISED} modes
     */
    public BevelIcon(Color c1, Color c2, Color c3, int h, int s) {
        EvaluationVersion.startEvaluation();

        setColors(c1, c2, c3, h, s);
        // Square icon: the width equals the given height.
        width = h;
    }

    /**
     * Draws icon on component by representing 3D Raised State
     */
    private void paintRaised(Graphics g, int xx, int yy) {
        // Draws a downward triangle. For height 11, row 0 is highlight from xx to xx+10. Row 1 is
        // highlight to xx+8 with shadow at xx+9 and xx+10.
        g.setColor(highlightColor);
        g.drawLine(xx, yy, xx + this.height-1, yy);
        g.drawLine(xx, yy+1, xx + this.height-3, yy+1);

        g.setColor(shadowColor);
        g.drawLine(xx + this.height-2, yy + 1, xx + this.height-1, yy + 1);

        int rowY = yy + 2, rowX=xx+1, faceWidth;
        // Each pass paints two rows, moves the left edge right by one and narrows the face by two.
        // For height 11, rowY runs yy+2, +4, +6, +8 with faceWidth 5, 3, 1, -1. No face is drawn once faceWidth
        // is not positive.
        for (faceWidth=this.height - 6; rowY + 1 < yy + this.height; rowY += 2, ++rowX, faceWidth-=2) {
            g.setColor(highlightColor);
            g.drawLine(rowX, rowY, rowX + 1, rowY);
            g.drawLine(rowX, rowY + 1, rowX + 1, rowY + 1);
            if (0 < faceWidth) {
                g.setColor(faceColor);
                g.drawLine(rowX+2, rowY, rowX + 1 + faceWidth, rowY);
                g.drawLine(rowX+2, rowY + 1, rowX + 1 + faceWidth, rowY + 1);
            }
            g.setColor(shadowColor);
            g.drawLine(rowX + faceWidth + 2, rowY, rowX + faceWidth + 3, rowY);
            g.drawLine(rowX + faceWidth + 2, rowY + 1, rowX + faceWidth + 3, rowY + 1);
        }
        g.setColor(highlightColor);
        // Single apex pixel; for height 11 it is at (xx+5, yy+10).
        g.drawLine( xx + this.height/2, yy + this.height-1,
                    xx + this.height/2, yy + this.height-1);
    }

    /**
     * Draws icon on component by representing 3D State
     */
    private void paintSunken(Graphics g, int xx, int yy) {
        // Draws an upward triangle with its apex at (xx+height/2, yy); for height 11 that is xx+5.
        g.setColor(highlightColor);
        int rowX = xx + this.height/2, rowY = yy;
        g.drawLine(rowX, rowY, rowX, rowY);
        --rowX;
        ++rowY;
        // faceWidth starts at 0 and grows by 2 while the left edge moves left by one. For height 11, rowY
        // runs yy+1, +3, +5, +7 with rowX from xx+4 down to xx+1. The first pass has no face.
        for (int faceWidth=0; rowY + 3 < yy + this.height; --rowX, rowY += 2, faceWidth+=2) {
            g.setColor(highlightColor);
            g.drawLine(rowX, rowY, rowX + 1, rowY);
            g.drawLine(rowX, rowY+1, rowX + 1, rowY + 1);
            if (0 < faceWidth) {
                g.setColor(faceColor);
                g.drawLine(rowX+2, rowY, rowX + 1 + faceWidth, rowY);
                g.drawLine(rowX+2, rowY + 1, rowX + 1 + faceWidth, rowY + 1);
            }
            g.setColor(shadowColor);
            g.drawLine(rowX + faceWidth + 2, rowY, rowX + faceWidth + 3, rowY);
            g.drawLine(rowX + faceWidth + 2, rowY + 1, rowX + faceWidth + 3, rowY + 1);
        }
        g.setColor(highlightColor);
        // The base is a highlight at the left corner, then two shadow rows along the bottom.
        g.drawLine(xx, yy + this.height-3, xx+1, yy + this.height-3);

        g.setColor(shadowColor);
        g.drawLine(xx + 2, yy + this.height-2, xx + this.height-1, yy + this.height-2);
        g.drawLine(xx, yy + this.height-1, xx + this.height, yy + this.height-1);
    }

    /**
     * Returns the icon's height.
     *
     * @return an int specifying the fixed height of the icon.
     */
    public int getIconHeight() {
        return this.height;
    }

    /**
     * Returns the icon's width.
     *
     * @return an int specifying the fixed width of the icon.
     */
    public int getIconWidth() {
        return this.width;
    }

    /**
     * Sets colors for icon, height and style properties
     * See {@link #STYLE_SUNKEN} or {@link #STYLE_RAISED}
     */
    private void setColors(Color c1, Color c2, Color c3, int height, int style){
        this.highlightColor = c1;
        this.shadowColor = c2;
        this.faceColor = c3;
        this.height = height;
        this.style = style;
    }

    /**
     * Draws the icon on component in its style
     * See {@link #STYLE_SUNKEN} or {@link #STYLE_RAISED}
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // UIManager.getColor returns null for a key the look and feel lacks. Without a face color
        // nothing is painted, and an unknown style also paints nothing.
        if(faceColor == null) {
            return;
        }
        switch(this.style) {
            case STYLE_SUNKEN:
                paintSunken(g, x, y);
                break;
            case STYLE_RAISED:
                paintRaised(g, x, y);
                break;
            default: break;
        }
    }

    /**
     * Show appropriate 3D image when icon is enable/disable, selected/deselected
     */
    public void updateColors(boolean enabled, boolean selected) {
        // Disabled states swap the highlight and shadow roles, and selected states use darker
        // colors. Every branch resets the height to DEFAULT_SIZE and keeps the current style.
        if(enabled) {
            if (selected) {
                setColors(
                    UIManager.getColor("controlLtHighlight"),
                    UIManager.getColor("controlDkShadow"),
                    UIManager.getColor("controlShadow"), DEFAULT_SIZE, this.style);
            } else {
                setColors(
                    UIManager.getColor("controlHighlight"),
                    UIManager.getColor("controlShadow"),
                    UIManager.getColor("control"), DEFAULT_SIZE, this.style);
            }
        }
        else {
            if (selected) {
                setColors(UIManager.getColor("controlDkShadow"),
                    UIManager.getColor("controlLtHighlight"),
                    UIManager.getColor("controlShadow"), DEFAULT_SIZE, this.style);

            } else {
                setColors(UIManager.getColor("controlShadow"),
                    UIManager.getColor("controlHighlight"),
                    UIManager.getColor("control"), DEFAULT_SIZE, this.style);
            }
        }
    }

    /**
     * Replaces only the face color; null hides the icon.
     */
    public void setColor(Color color) {
        faceColor = color;
    }
}
