/*
 * Point is a mutable integer point whose toString gives "pt x y"; for example, (3, 4) prints "pt 3
 * 4".
 */
package unnamed;

public final class Point {
	public int pointX;
	public int pointY;

	public Point() {
	}

	public Point(int x, int y) {
		pointX = x;
		pointY = y;
	}

	public final String toString() {
		String s = "pt ";
		s = new StringBuffer()
				.append(s)
				.append(pointX)
				.append(" ")
				.append(pointY)
				.toString();
		return s;
	}
}
