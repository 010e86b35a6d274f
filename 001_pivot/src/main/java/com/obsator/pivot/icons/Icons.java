/*
 * Loads the pivot icons once, when the class initializes, from absolute classpath resource paths
 * and hands them out through static getters. A missing resource yields a null icon; any other
 * failure is printed and also yields null. The wait icon is wrapped in a RepaintingIcon so its
 * animation is repainted where it was drawn.
 */
package com.obsator.pivot.icons;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.obsator.pivot.bootstrap.EvaluationVersion;

public class Icons{
	private static Icon dimensionIcon = loadIcon("/com/obsator/pivot/icons/dimension.png");
	private static Icon measureIcon = loadIcon("/com/obsator/pivot/icons/measure.png");
	private static Icon hierarchyIcon = loadIcon("/com/obsator/pivot/icons/hierarchy.png");
	private static Icon waitIcon;
	static{
		ImageIcon waitIcon1 = (ImageIcon)loadIcon("/com/obsator/pivot/icons/wait.gif");
		waitIcon = new RepaintingIcon(waitIcon1);
	}

	public static Icon getDimensionIcon() {
		return dimensionIcon;
	}

	public static Icon getHierarchyIcon() {
		return hierarchyIcon;
	}

	private static Icon loadIcon(String iconPath){
		try{
			Icons icons = new Icons();
         EvaluationVersion.startEvaluation();
			// The leading slash resolves the path from the classpath root rather than from this
			// class's package.
			URL url = icons.getClass().getResource(iconPath);
			if (url==null){
				return null;
			}
			else{
				return new ImageIcon(url);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public static Icon getMeasureIcon() {
		return measureIcon;
	}

	public static Icon getWaitIcon() {
		return waitIcon;
	}

}
