package unnamed;

/**
 * One point of a PathAnimation's path: position, animation sequence and scene time.
 */
public final class Keyframe {
    /**
     * Each keyframe gets its own Point, made when the object is created.
     */
    public Point position = new Point();
    public int actionIndex;
    public int time;
}
