/*
 * ColorCodes holds parallel tables that pair each single-letter color code with a color value.
 * indexOfCode returns the code's index, or -1 when the code is not found.
 */
package unnamed;

public abstract class ColorCodes {

	public static final int[] COLORS = { 0, 16777215, 16711680, 65280, 16776960 };

	public static final char[] COLOR_CODES = { 'D', 'W', 'R', 'G', 'Y' };

	public static int indexOfCode(char ch) {
		for (int i = 0; i < COLOR_CODES.length; i++) {
			if (COLOR_CODES[i] == ch) {
				return i;
			}
		}
		return -1;
	}
}
