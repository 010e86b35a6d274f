package com.obsator.util;

import java.awt.Component;
import java.awt.Point;

import javax.swing.SwingUtilities;

/**
 * Point helpers.
 */
public class PointUtils {

	/**
	 * Converts p from source's coordinate system into dest's, as a new Point.
	 */
	public static Point convertPoint(Point p, Component source, Component dest) {
		return SwingUtilities.convertPoint(source, p, dest);
	}//convertPoint

}//PointUtils
