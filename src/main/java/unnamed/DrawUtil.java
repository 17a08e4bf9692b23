package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * DrawUtil is a utility class providing methods for rendering texts and images
 */
public final class DrawUtil {
	public static Image borderCorner;
	public static Image borderEdge;
	public static boolean bordersLoaded;

	/**
	 * Draw the given text (anchored to the given anchor point) at the given
	 * coordinates
	 * @param g
	 * @param text
	 * @param x
	 * @param y
	 * @param anchor
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draw the given text in white, one character per cell of cellWidth x cellHeight pixels, in
	 * the font set on g
	 * @param glyphSet glyph set of the cell font (not used)
	 * @param strip glyph strip of the cell font (not used)
	 * @param align 0 starts at x, 1 centres the text on x (boxWidth not used; the floating damage
	 *     numbers) and 2 centres it within boxWidth
	 */
	public static void drawText(Graphics g, String text, int x, int y, int cellWidth, int cellHeight, int glyphSet, int strip, int align, int boxWidth) {
		int textWidth = text.length() * cellWidth;
		if (align == 1) {
			x -= textWidth >> 1;
		} else if (align == 2) {
			x += boxWidth - textWidth >> 1;
		}
		g.setColor(0xffffff);
		for (int i = 0; i < text.length(); i++) {
			g.drawChar(text.charAt(i), x + i * cellWidth, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draw the top left region of an image using the given graphics
	 * @param g
	 * @param image
	 * @param x destination x coordinate
	 * @param y destination y coordinate
	 * @param srcX not used
	 * @param srcY not used
	 * @param width width of the region to draw
	 * @param height height of the region to draw
	 * @param transform drawing transform
	 */
	public static void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
		if (image != null) {
			// Source region always starts at 0,0, so srcX and srcY have no effect; anchor 0x14 is
			// TOP|LEFT.
			g.drawRegion(image, 0, 0, width, height, transform, x, y, 0x14);
		}
	}

}
