/*
 * Primitive describes one drawable part, chosen by a type code from 0 to 10. The types are an
 * image region, a line, a rectangle outline or fill, a triangle outline or fill, an arc outline or
 * fill, a round-rectangle outline or fill, or text. load reads the type and then only that type's
 * fields, resolving image regions into the level's images. paint sets the stored color and draws
 * the part at a given position, passing the transform only to image regions. An unknown type reads
 * nothing more and paints nothing.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Primitive {

	private int index;

	/**
	 * regionX and regionY are the top-left corner of the source region within image, used only by
	 * type 0.
	 */
	private short regionX;

	private short regionY;

	protected short width;

	protected short height;

	private byte imageIndex;

	private String text;

	private int textAnchor;

	/**
	 * For triangles x2 and y2 are the third vertex, for arcs the start and arc angles, and for
	 * round rectangles the arc width and height.
	 */
	private int x2;

	private int y2;

	private int type;

	public int color;

	public Image image;

	public Primitive() {
		// Image parts never read a color, so they keep -1; paint still calls setColor with it.
		color = -1;
	}

	public final void paint(Graphics g, int x, int y, byte transform) {
		g.setColor(color);
		switch (type) {
			default:
				return;

			case 0:
				try {
					if (image != null) {
						// width and height are the size of the source region. drawRegion with a
						// transform from 4 to 7 draws them swapped.
						g.drawRegion(image, regionX, regionY, width, height, transform, x, y, 20);
					}
				} catch (Exception e) {
					// A drawing failure prints a message with this part's index and skips the part
					// without rethrowing.
					System.out.println(new StringBuffer().append("模块[").append(index).append("]有错误！").toString());
				}
				return;

			case 1:
				// For a line, width and height are the end point's offsets from the start and may
				// be negative.
				g.drawLine(x, y, x + width, y + height);
				return;

			case 2:
				g.drawRect(x, y, width, height);
				return;

			case 3:
				g.fillRect(x, y, width, height);
				return;

			case 4:
				g.drawLine(x, y, x + width, y + height);
				// Three lines join the start, (x2, y2) and (width, height) into a triangle
				// outline.
				g.drawLine(x + x2, y + y2, x + width, y + height);
				g.drawLine(x, y, x + x2, y + y2);
				return;

			case 5:
				g.fillTriangle(x, y, x + width, y + height, x + x2, y + y2);
				return;

			case 6:
				g.drawArc(x, y, width, height, x2, y2);
				return;

			case 7:
				g.fillArc(x, y, width, height, x2, y2);
				return;

			case 8:
				g.drawRoundRect(x, y, width, height, x2, y2);
				return;

			case 9:
				g.fillRoundRect(x, y, width, height, x2, y2);
				return;

			case 10:
				// Text is drawn through DrawUtil with the anchor read from the stream.
				DrawUtil.drawText(g, text, x, y, textAnchor);
				return;
		}
	}

	/**
	 * Reads a type byte, then only that type's fields. For type 0 the byte stored in imageIndex is
	 * used as the index into levelData.images, so images must be loaded before parts.
	 */
	protected final void load(int index, DataInputStream dis, LevelData levelData) {
		try {
			this.index = index;
			type = dis.readByte();
			switch (type) {
				default:
					return;

				case 0:
					regionX = dis.readShort();
					regionY = dis.readShort();
					width = dis.readShort();
					height = dis.readShort();
					imageIndex = dis.readByte();
					image = levelData.images[imageIndex];
					return;

				case 1:
					// Types 1 to 3 share one layout: a color int, then width and height shorts.
					// Types 4 to 9 add the two shorts x2 and y2.
					color = dis.readInt();
					width = dis.readShort();
					height = dis.readShort();
					return;

				case 2:
					color = dis.readInt();
					width = dis.readShort();
					height = dis.readShort();
					return;

				case 3:
					color = dis.readInt();
					width = dis.readShort();
					height = dis.readShort();
					return;

				case 4:
					color = dis.readInt();
					width = dis.readShort();
					height = dis.readShort();
					x2 = dis.readShort();
					y2 = dis.readShort();
					return;

				case 5:
					color = dis.readInt();
					width = dis.readShort();
					height = dis.readShort();
					x2 = dis.readShort();
					y2 = dis.readShort();
					return;

				case 6:
					color = dis.readInt();
					width = dis.readShort();
					height = dis.readShort();
					x2 = dis.readShort();
					y2 = dis.readShort();
					return;

				case 7:
					color = dis.readInt();
					width = dis.readShort();
					height = dis.readShort();
					x2 = dis.readShort();
					y2 = dis.readShort();
					return;

				case 8:
					color = dis.readInt();
					width = dis.readShort();
					height = dis.readShort();
					x2 = dis.readShort();
					y2 = dis.readShort();
					return;

				case 9:
					color = dis.readInt();
					width = dis.readShort();
					height = dis.readShort();
					x2 = dis.readShort();
					y2 = dis.readShort();
					return;

				case 10:
					color = dis.readInt();
					// Text is read with readUTF, so a length prefix comes first, followed by the
					// anchor as an int.
					text = dis.readUTF();
					textAnchor = dis.readInt();
					break;
			}
		} catch (Exception e) {
			// A read error is logged, and the part keeps the fields read up to that point.
			ErrorLogger.logError(e);
			return;
		}
	}
}
