package unnamed;

/**
 * One tile in PathFinder's open and closed lists. cost is the A* estimate: steps taken from the
 * origin plus the Manhattan distance to the goal held in PathFinder.goalX/goalY.
 */
public final class PathNode {
    public PathNode next;
    public PathNode parent;
    public int x, y;
    public int g;
    public int cost;

    /**
     * Builds a list head, which is never a tile.
     */
    public PathNode() {
    }

    public PathNode(int x, int y, PathNode parent) {
        this.x = x;
        this.y = y;
        this.parent = parent;
        this.g = parent == null ? 0 : parent.g + 1;
        // Example: g 3 at (2, 2) with the goal at (5, 6) gives 3 + 3 + 4 = 10. goalX/goalY must be
        // set before nodes are built.
        this.cost = this.g + Math.abs(x - PathFinder.goalX) + Math.abs(y - PathFinder.goalY);
    }
}
