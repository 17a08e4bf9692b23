package unnamed;

/**
 * One point of a PathAnimation's path: position, animation sequence and scene time.
 */
public final class Keyframe {
    public Point2 position = new Point2();
    public int spriteIndex;
    public int time;
}
