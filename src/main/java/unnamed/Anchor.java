package unnamed;

/**
 * A box of a frame, read by Frame.load. type is the box kind: 0 body (what attacks strike), 1
 * attack, 2 effect point, 3 actor point, 4 layout rectangle or particle spawn point. Debug
 * outlines take their colour from ColorCodes.COLORS[type].
 */
public final class Anchor {
    /**
     * Must stay within 0 to 4, because it also indexes ColorCodes.COLORS for the debug outline.
     */
    public int type;
    public int x, y;
    public int width, height;
}
