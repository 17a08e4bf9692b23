/*
 * Integer rectangle whose point test is half-open: x <= px < x + width and y <= py < y + height.
 */
package unnamed;

public final class Rect {
    public Rect() { }

    public Rect (final int x, final int y, final int width, final int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    // Point test that also guards against int overflow of x + width / y + height
    public final boolean contains (final int px, final int py) {
        // A negative width or height sets the sign bit of the OR, so such a rectangle contains
        // nothing.
        if ((width | height) < 0) {
            return false;
        }

        final int x = this.x;
        final int y = this.y;

        if (px < x || py < y) {
            return false;
        }

        final int right = x + width;
        final int bottom = y + height;

        // A sum below its origin means it overflowed, and that edge is then treated as unbounded.
        if ((right >= x && right <= px) || (bottom >= y && bottom <= py)) {
            return false;
        }

        return true;
    }

    public int x, y;
    public int width, height;
}
