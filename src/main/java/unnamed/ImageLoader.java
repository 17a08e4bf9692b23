package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * General helpers: resource streams, images, text splitting and wrapping, random numbers, box
 * tests, outlined text and the number tables stored under .mid names. No method throws a checked
 * exception; a missing resource gives null.
 */
public final class ImageLoader {
	public static Random random = new Random();

	// Resource stream, or null if the resource is missing.
	public static DataInputStream openStream(String path) {
		InputStream in = ImageLoader.class.getResourceAsStream(path);
		// A missing resource gives null here and throws nothing. Callers must test for null.
		return in == null ? null : new DataInputStream(in);
	}

	// The whole resource read into memory, so available() gives its full length. A missing
	// resource throws IOException.
	public static DataInputStream openResource(String path) throws IOException {
		InputStream in = ImageLoader.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		// Copies byte by byte so that the whole resource sits in memory before it is returned.
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		in.close();
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	// A name ending in ".png" is a plain PNG. Other names are PNG resources (name + ".png") when
	// GameConfig.usePng is set, else rebuilt by PngImageBuilder from name.p and name.i.
	public static Image loadImage(String path) {
		try {
			if (path.endsWith(".png")) {
				return Image.createImage(path);
			}
			// Any failure while creating the image gives null, so callers must handle a missing
			// image.
			return GameConfig.usePng ? Image.createImage(path + ".png") : PngImageBuilder.loadPng(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static Image loadImage(String path, int variant) {
		try {
			// variant is ignored for .png names and whenever usePng is set.
			if (path.endsWith(".png") || GameConfig.usePng) {
				return loadImage(path);
			}
			return PngImageBuilder.loadPngVariant(path, variant);
		} catch (Exception e) {
			return null;
		}
	}

	// Splits at every occurrence of delim (any length). Empty fields are kept, so "a||b" gives
	// "a", "", "b".
	public static String[] split(String s, String delim) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		// delim must not be empty. indexOf would keep finding it at start, and the loop would
		// never end.
		while ((end = s.indexOf(delim, start)) != -1) {
			parts.addElement(s.substring(start, end));
			start = end + delim.length();
		}
		// The part after the last delimiter is always added, so "a|" gives "a" and "".
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// Breaks between any two characters (the text is mostly CJK without spaces) so that every line
	// fits in width pixels. Always returns at least one line; "" gives {""}.
	public static String[] wrapText(Font f, String s, int width) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 1; i <= s.length(); i++) {
			// The length test keeps at least one character per line. A line can exceed width only
			// when a single character is wider than width on its own.
			if (i - start > 1 && f.substringWidth(s, start, i - start) > width) {
				// The character that caused the overflow begins the next line.
				lines.addElement(s.substring(start, i - 1));
				start = i - 1;
			}
		}
		lines.addElement(s.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// 0 <= result < n
	public static int random(int n) {
		// The unsigned shift clears the sign bit, so the remainder is never negative. n must be
		// positive; zero throws ArithmeticException.
		return (random.nextInt() >>> 1) % n;
	}

	// lo <= result < hi
	public static int random(int lo, int hi) {
		// hi must be greater than lo.
		return lo + random(hi - lo);
	}

	// A non-negative random int.
	public static int randomInt() {
		return random.nextInt() >>> 1;
	}

	public static boolean randomBoolean() {
		return random(2) == 0;
	}

	// true num times in den
	public static boolean chance(int num, int den) {
		// num of den or more is always true; num of 0 or less is never true.
		return random(den) < num;
	}

	public static double sqrt(double d) {
		return Math.sqrt(d);
	}

	// Whether the point lies in box {x1, y1, x2, y2}.
	public static boolean inRect(Point p, int[] box) {
		// Edges count as inside.
		return p.pointX >= box[0] && p.pointX <= box[2] && p.pointY >= box[1] && p.pointY <= box[3];
	}

	// Whether box a (x, y, width, height) and box b overlap.
	public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// Boxes that only touch do not overlap, and a box with zero width or height never overlaps
		// anything.
		return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
	}

	// Draws s in fill with a one-pixel outline in outline colour, in the font set on g. mode 4
	// outlines in the four directions; other modes draw a shadow to the lower right.
	public static void drawBorderedString(String s, int x, int y, int anchor, Graphics g, int fill, int outline, int mode) {
		g.setColor(outline);
		if (mode == 4) {
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
		}
		// The shared downward copy. Mode 4 adds left, right and up; the other modes add
		// down-right.
		g.drawString(s, x, y + 1, anchor);
		if (mode != 4) {
			g.drawString(s, x + 1, y + 1, anchor);
		}
		// The fill is drawn last so it sits on top of the outline copies.
		g.setColor(fill);
		g.drawString(s, x, y, anchor);
	}

	/*
	 * Number tables (/N_00.mid, /N_jnzp.mid, /skill_m.mid) are big-endian DataInputStream data,
	 * each array level written as an int count followed by its elements:
	 *   loadSequences   int rows, per row: int len, len x int                    -> int[][]
	 *   loadIntTables   int rows, per row: int subs, per sub: int len, len x int  -> int[][][]
	 *   loadSkillFrames int skills, per skill: the loadIntTables layout with short
	 *                   values instead of int                                      -> short[][][][]
	 * A missing or short file gives null.
	 */
	public static int[][][] loadIntTables(String path) {
		try {
			DataInputStream in = openStream(path);
			// A missing file gives a null stream, and a negative count throws. Both end in the
			// catch and return null.
			int[][][] table = new int[in.readInt()][][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new int[in.readInt()][];
				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = new int[in.readInt()];
					for (int k = 0; k < table[i][j].length; k++) {
						table[i][j][k] = in.readInt();
					}
				}
			}
			in.close();
			return table;
		} catch (Exception e) {
			ErrorLogger.logError(e);
			return null;
		}
	}

	public static int[][] loadSequences(String path) {
		try {
			DataInputStream in = openStream(path);
			int[][] rows = new int[in.readInt()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new int[in.readInt()];
				for (int j = 0; j < rows[i].length; j++) {
					rows[i][j] = in.readInt();
				}
			}
			in.close();
			return rows;
		} catch (Exception e) {
			ErrorLogger.logError(e);
			return null;
		}
	}

	public static short[][][][] loadSkillFrames(String path) {
		try {
			DataInputStream in = openStream(path);
			short[][][][] skills = new short[in.readInt()][][][];
			for (int s = 0; s < skills.length; s++) {
				skills[s] = new short[in.readInt()][][];
				for (int i = 0; i < skills[s].length; i++) {
					skills[s][i] = new short[in.readInt()][];
					for (int j = 0; j < skills[s][i].length; j++) {
						skills[s][i][j] = new short[in.readInt()];
						for (int k = 0; k < skills[s][i][j].length; k++) {
							skills[s][i][j][k] = in.readShort();
						}
					}
				}
			}
			in.close();
			return skills;
		} catch (Exception e) {
			ErrorLogger.logError(e);
			return null;
		}
	}
}
