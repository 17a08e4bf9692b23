package unnamed;

/**
 * Movement logic an Actor runs once per tick while it is between steps.
 */
public interface Behavior {
    /**
     * Plans or issues one step; true when a step was issued this tick.
     */
    boolean update(TileMap map);
}
