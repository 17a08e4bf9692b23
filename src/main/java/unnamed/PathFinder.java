/*
 * Grid search on the host's tile map that turns an actor's pixel position and a target pixel
 * position into a list of tiles stored on the actor. Open and closed lists are static, so searches
 * from every instance share them and must not overlap; each search empties both at its start and
 * end. Each round takes the cheapest open node, stops on the goal tile, or else closes it and
 * appends its four in-bounds, enterable, unseen neighbours with it as parent. The result is packed
 * tiles from start to goal, or null when no route exists.
 */
package unnamed;

// A*寻路算法实现
public final class PathFinder {
    /**
     * The goal tile during a search.
     */
    protected static int goalX;
    protected static int goalY;

    private static final int DIR_DX[] = { 0, -1, 0, 1 };
    private static final int DIR_DY[] = { -1, 0, 1, 0 };

    /**
     * Sentinel heads: the real list starts at next, so emptying a list only needs next set to
     * null.
     */
    private static PathNode openSet = new PathNode(); // 待考察节点集合
    private static PathNode closedSet = new PathNode(); // 已考察节点集合

    private EventBus host;

    public PathFinder(EventBus host) {
        this.host = host;
    }

    // 搜索从角色所在格到目标点所在格的路径
    public final int[] findPath(Actor actor, int targetX, int targetY) {
        // Pixel positions are floored to tiles; with tileSize 16 an actor at (40, 70) starts on
        // tile (2, 4).
        final int startTileX = actor.x / TileMap.tileSize;
        final int startTileY = actor.y / TileMap.tileSize;
        final int endTileX = targetX / TileMap.tileSize;
        final int endTileY = targetY / TileMap.tileSize;
        final Actor unit = actor;
        final int goalY = endTileY;
        final int goalX = endTileX;
        final int originY = startTileY;
        final int originX = startTileX;

        PathFinder.goalX = goalX;
        PathFinder.goalY = goalY;
        openSet.next = null;
        closedSet.next = null;

        final PathNode origin = new PathNode(originX, originY, null);
        addToList(openSet, origin);
        PathNode bestNode = null;

        while (openSet.next != null) {
            PathNode candidate = openSet.next;
            // Linear scan for the cheapest node; the strict < keeps the earliest of equal-cost
            // nodes, the one appended first.
            for (PathNode c = candidate.next; c != null; c = c.next) {
                if (c.cost < candidate.cost) {
                    candidate = c;
                }
            }

            bestNode = candidate;

            if (bestNode.x == PathFinder.goalX && bestNode.y == PathFinder.goalY) {
                break;
            }

            addToList(closedSet, bestNode);
            PathNode node = bestNode;

            PathNode prev = openSet;
            PathNode curr = openSet.next;

            while (curr != null) {
                if (curr == node) {
                    prev.next = curr.next;
                    // bestNode was just appended as the closed list's tail, so its next, still
                    // pointing into the open list, must be cut or the closed list would run on
                    // into open nodes.
                    curr.next = null;
                    break;
                }

                prev = curr;
                curr = curr.next;
            }

            // Explore 4 standard neighbors (up, left, down, right)
            for (int neighbor = 0; neighbor < 4; ++neighbor) {
                final int nx = bestNode.x + DIR_DX[neighbor];
                final int ny = bestNode.y + DIR_DY[neighbor];

                // Check bounds
                if (nx < 0 || nx >= host.map.mapWidth || ny < 0 || ny >= host.map.mapHeight) {
                    continue;
                }

                // Skip if already in open or closed set
                if (containsNode(nx, ny, openSet) || containsNode(nx, ny, closedSet)) {
                    continue;
                }

                // Check tile walkability
                if (host.map.canEnter(unit, nx, ny)) {
                    // A tile enters the lists once, keeping as parent the node that first reached
                    // it; that parent is not changed later.
                    addToList(openSet, new PathNode(nx, ny, bestNode));
                }
            }
        }

        // No route is reported only when the open list ran dry on a node other than the origin; a
        // start already on the goal, or an origin with no enterable neighbour, yields a one-tile
        // path.
        if (openSet.next == null && (bestNode.x != originX || bestNode.y != originY)) {
            if (GameConfig.debugMode) {
                System.out.println("no way");
            }
            unit.path = null;
        } else {
            final int maxPathLength = 512;
            // Holds the chain from the last node back to the origin, at most 512 tiles, before it
            // is reversed.
            int[] tempPath = new int[maxPathLength];
            int pathLength = 0;
            PathNode current = bestNode;

            // Each step packs the tile as (y << 16) + x
            while (current != null) {
                // Tile (5, 3) packs to 3 * 65536 + 5 = 196613; x must stay below 65536 to fit the
                // low half.
                tempPath[pathLength++] = (current.y << 16) + current.x;
                current = current.parent;
            }

            unit.path = new int[pathLength];

            for (int i = 0; i < pathLength; ++i) {
                // Reversed so path[0] is the start tile and the walk runs toward the goal.
                unit.path[pathLength - i - 1] = tempPath[i];
            }

            unit.pathIndex = 0;
        }

        // Emptied again so the nodes of this search are not held until the next call.
        openSet.next = null;
        closedSet.next = null;
        return unit.path;
    }

    private static void addToList(PathNode head, PathNode node) {
        PathNode current = head;
        while (current.next != null) {
            current = current.next;
        }
        current.next = node;
    }

    private static boolean containsNode(int x, int y, PathNode head) {
        boolean found = false;
        for (PathNode node = head.next; node != null; node = node.next) {
            if (node.x == x && node.y == y) {
                found = true;
                break;
            }
        }
        return found;
    }
}
