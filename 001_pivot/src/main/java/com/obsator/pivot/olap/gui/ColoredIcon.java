/*
 * Extends the Swing Icon contract so an icon's paint color can be changed.
 */
package com.obsator.pivot.olap.gui;

import java.awt.Color;

import javax.swing.Icon;

interface ColoredIcon extends Icon {
    public void setColor(Color color);
}
