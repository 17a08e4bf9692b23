/*
 * Moves an Actor along its path one tile per call to update. When the path is used up, update asks
 * the actor to compute a path to a random tile. On later calls it turns the next packed path entry
 * into a facing direction and a pixel offset, then advances pathIndex.
 */
package unnamed;

public final class PathFollower implements Behavior {
    private Actor actor;
    private int targetX;
    private int targetY;

    public PathFollower(Actor actor) {
        this.actor = actor;
    }

    /**
     * Returns true only on a call that takes a step. Planning a route returns false, and so does a
     * step that canStep refuses; that refusal also clears the path, so the next call plans a fresh
     * random route.
     */
    public final boolean update(TileMap tileMap) {
        // Without a pending path step, pick a random tile to walk to.
        if (this.actor.path == null || this.actor.pathIndex >= this.actor.path.length) {
            // The random target is in tiles and is multiplied by tileSize, so computePath receives
            // pixel coordinates.
            this.targetX = ImageLoader.random(0,tileMap.mapWidth) * TileMap.tileSize;
            this.targetY = ImageLoader.random(0,tileMap.mapHeight) * TileMap.tileSize;
            this.actor.computePath(this.targetX, this.targetY);
            return false;
        }
        if (this.actor.path == null || this.actor.pathIndex >= this.actor.path.length) return false;
        // Each entry packs the tile column in its low 16 bits and the row in its high 16 bits, and
        // both tiles become the pixel centre of their tile. With tileSize 16, the entry 0x00030005
        // gives column 5, row 3, so (88, 56).
        int tileX = (this.actor.path[this.actor.pathIndex] & 0xFFFF) * TileMap.tileSize + (TileMap.tileSize >> 1);
        int tileY = (this.actor.path[this.actor.pathIndex] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1);
        int currentTileX = this.actor.tileX * TileMap.tileSize + (TileMap.tileSize >> 1);
        int currentTileY = this.actor.tileY * TileMap.tileSize + (TileMap.tileSize >> 1);
        // Direction codes are 3 for right, 2 for left, 0 for down (larger y) and 1 for up. A
        // diagonal or same-tile entry leaves -1, which canStep still receives but which is never
        // applied to the actor.
        int direction = -1;
        if (tileY == currentTileY && tileX > currentTileX) {
            direction = 3;
        } else if (tileY == currentTileY && tileX < currentTileX) {
            direction = 2;
        } else if (tileX == currentTileX && tileY > currentTileY) {
            direction = 0;
        } else if (tileX == currentTileX && tileY < currentTileY) {
            direction = 1;
        }
        if (!tileMap.canStep(this.actor.x / TileMap.tileSize, this.actor.y / TileMap.tileSize, direction)) {
            this.actor.clearPath();
        } else {
            if (direction != -1) {
                this.actor.setDirection(direction);
            }
            // The offset is the pixel distance between the two tile centres, so a next tile one
            // column to the right gives offsetX = tileSize and offsetY = 0.
            this.actor.offsetX = tileX - currentTileX;
            this.actor.offsetY = tileY - currentTileY;
            this.actor.pathIndex++;
            return true;
        }
        return false;
    }
}
