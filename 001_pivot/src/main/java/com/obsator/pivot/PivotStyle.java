package com.obsator.pivot;

import java.awt.Color;
import java.awt.Font;

/**
 * Colours and font of pivot cells. A null colour or font, or a font style of -1, leaves the
 * component's own value; a font wins over a font style.
 */
public class PivotStyle {
	private Color background;
	private Color foreground;
	private Color selectionBackground;
	private Color selectionForeground;
	private Font font;
	private int fontStyle = -1;

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	public Color getForeground() {
		return foreground;
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public Color getSelectionBackground() {
		return selectionBackground;
	}

	public Color getSelectionForeground() {
		return selectionForeground;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Font.PLAIN, BOLD or ITALIC bits, or -1 for none.
	 */
	public int getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

}//PivotStyle
