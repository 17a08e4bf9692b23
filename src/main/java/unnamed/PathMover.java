package unnamed;

// 沿预计算路径移动的循迹行为
public final class PathMover implements Behavior {
    // Order in which directions are tried, indexed by the preferred direction
    private static final int[][] DIRECTION_ORDER = {
            { 0, 3, 2, 1 },
            { 1, 2, 3, 0 },
            { 2, 1, 0, 3 },
            { 3, 0, 1, 2 }
    };

    public PathMover(Actor actor) {
        this.unit = actor;
        // avoided is the actor's target when this mover is built; detours are planned relative to it.
        avoided = actor.target;
        pathFinder = actor.pathFinder;
        stepSize = TileMap.tileSize << 1;
    }

    // Move unit one step along cached path; stop if blocked, plan a detour if there is no path left
    public final boolean update(TileMap map) {
        if (unit.path == null || unit.pathIndex >= unit.path.length) {
            return findDetour();
        }

        // Unpacks (y << 16) + x into the pixel centre of the tile.
        final int nextX = (unit.path[unit.pathIndex] & 0xFFFF) * TileMap.tileSize
                + (TileMap.tileSize >> 1);
        final int nextY = (unit.path[unit.pathIndex] >>> 16) * TileMap.tileSize
                + (TileMap.tileSize >> 1);
        final int currX = unit.tileX * TileMap.tileSize + (TileMap.tileSize >> 1);
        final int currY = unit.tileY * TileMap.tileSize + (TileMap.tileSize >> 1);

        // Direction codes as used here: 0 down, 1 up, 2 left, 3 right. A diagonal step leaves the
        // direction unchanged.
        if (nextY == currY && nextX > currX) {
            unit.setDirection(3);
        } else if (nextY == currY && nextX < currX) {
            unit.setDirection(2);
        } else if (nextX == currX && nextY > currY) {
            unit.setDirection(0);
        } else if (nextX == currX && nextY < currY) {
            unit.setDirection(1);
        }

        // Checks the tile the unit is on now, not the next tile on the path.
        if (map.canEnter(unit, unit.x / TileMap.tileSize, unit.y / TileMap.tileSize)) {
            if (unit.getFacing() != -1) {
                unit.setDirection(unit.getFacing());
                if (unit.sprite.actionIndex != (4 + unit.getFacing())) {
                    unit.sprite.setActionIndex((4 + unit.getFacing()));
                }
            }

            // The step is measured from the centre of the current tile, not from the exact pixel
            // position.
            unit.offsetX = nextX - currX;
            unit.offsetY = nextY - currY;
            unit.pathIndex++;
            return true;
        }

        unit.clearPath();
        return false;
    }

    // Without a usable path: try the four directions, starting with the one leading away from avoided,
    // and plan a path one stepSize that way.
    private boolean findDetour() {
        final Actor current = unit;
        final int deltaX = current.x - avoided.x;
        final int deltaY = current.y - avoided.y;

        int dir;

        // The larger axis wins; on a tie the vertical direction is used.
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            dir = deltaX >= 0 ? 3 : 2;
        } else {
            dir = deltaY >= 0 ? 0 : 1;
        }

        int[] newPath = null;

        // Tries directions in the row's order. Each row starts with the preferred direction and
        // ends with its opposite. A first non-null path is used.
        for (int iteration = 0; iteration < 4; ++iteration) {
            final int direction = DIRECTION_ORDER[dir][iteration];

            int tileX = unit.x / TileMap.tileSize;

            int tileY = unit.y / TileMap.tileSize;

            switch (direction) {
                case 0: // down
                    // stepSize is two tiles, so each candidate target lies two tiles away.
                    tileY += stepSize / TileMap.tileSize;
                    break;
                case 1: // up
                    tileY -= stepSize / TileMap.tileSize;
                    break;
                case 2: // left
                    tileX -= stepSize / TileMap.tileSize;
                    break;
                case 3: // right
                    tileX += stepSize / TileMap.tileSize;
                    break;
            }

            if ((newPath = pathFinder.findPath(unit, tileX * TileMap.tileSize,
                    tileY * TileMap.tileSize)) != null) // compute a temporary path
            {
                break;
            }
        }

        // If all four fail, path stays null and the next update tries again.
        unit.path = newPath;
        unit.pathIndex = 0;
        // Always true, even when no path was found.
        return true;
    }

    private PathFinder pathFinder;

    private Actor unit;
    private Actor avoided;
    private int stepSize;
}
