package unnamed;

public final class PathFollower implements Behavior {
    private Actor node;
    private int targetX;
    private int targetY;

    public PathFollower(Actor actor) {
        Actor npcAi = actor;
        this.node = npcAi;
    }

    public final boolean update(TileMap map) {
        TileMap tileMap = map;
        // Without a pending path step, pick a random tile to walk to.
        if (this.node.path == null || ((Actor) this.node).pathIndex >= this.node.path.length) {
            this.targetX = ImageLoader.random(0,tileMap.mapWidth) * TileMap.tileSize;
            this.targetY = ImageLoader.random(0,tileMap.mapHeight) * TileMap.tileSize;
            this.node.computePath(this.targetX, this.targetY);
            return false;
        }
        if (this.node.path == null || ((Actor) this.node).pathIndex >= this.node.path.length) return false;
        // Each path entry packs tile x in the low 16 bits and tile y in the high 16 bits; both
        // become tile-center pixels.
        int tileX = (this.node.path[((Actor) this.node).pathIndex] & 0xFFFF) * TileMap.tileSize + (TileMap.tileSize >> 1);
        int tileY = (this.node.path[((Actor) this.node).pathIndex] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1);
        int currentTileX = ((Actor) this.node).tileX * TileMap.tileSize + (TileMap.tileSize >> 1);
        int currentTileY = ((Actor) this.node).tileY * TileMap.tileSize + (TileMap.tileSize >> 1);
        int direction = -1;
        // Directions: 3 right, 2 left, 0 down, 1 up; a diagonal or equal step leaves -1.
        if (tileY == currentTileY && tileX > currentTileX) {
            direction = 3;
        } else if (tileY == currentTileY && tileX < currentTileX) {
            direction = 2;
        } else if (tileX == currentTileX && tileY > currentTileY) {
            direction = 0;
        } else if (tileX == currentTileX && tileY < currentTileY) {
            direction = 1;
        }
        // A blocked step stops the whole path rather than retrying.
        if (!tileMap.canStep(this.node.x / TileMap.tileSize, this.node.y / TileMap.tileSize, direction)) {
            this.node.clearPath();
        } else {
            if (direction != -1) {
                this.node.setDirection(direction);
            }
            // The step delta is in pixels between tile centers, and the step index advances only
            // on success.
            this.node.offsetX = tileX - currentTileX;
            ((Actor) this.node).offsetY = tileY - currentTileY;
            ((Actor) this.node).pathIndex++;
            return true;
        }
        return false;
    }
}
