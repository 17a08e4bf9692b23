package unnamed;

/**
 * AssignedPathFollower moves an actor along a path once one is set on it.
 */
public final class AssignedPathFollower implements Behavior {
    private Actor actor;

    public AssignedPathFollower(Actor actor) {
        this.actor = actor;
    }

    public final boolean update(TileMap tileMap) {
        // only set if following a path
        if (this.actor.path == null || this.actor.pathIndex >= this.actor.path.length) {
            // End of path: reached destination
            return false;
        }
        // The position in pixels that represents the center of the path tile.
        int px = (this.actor.path[this.actor.pathIndex] & 0xFFFF) * TileMap.tileSize + (TileMap.tileSize >> 1);
        // The unsigned shift keeps the row non-negative even when bit 31 is set.
        int py = (this.actor.path[this.actor.pathIndex] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1);
        // The position in pixels that represents the center of the
        // actor's current tile.
        int x = this.actor.tileX * TileMap.tileSize + (TileMap.tileSize >> 1);
        int y = this.actor.tileY * TileMap.tileSize + (TileMap.tileSize >> 1);

        // Direction the actor should be facing (based on direction of pixel movement)
        int dir = -1;
        // Diagonal or same-tile targets leave dir at -1 and the facing unchanged.
        if (py == y && px > x) {
            dir = 3;
        } else if (py == y && px < x) {
            dir = 2;
        } else if (px == x && py > y) {
            dir = 0;
        } else if (px == x && py < y) {
            dir = 1;
        }
        
        // The check uses the actor's current pixel position divided into tiles, not the target
        // tile.
        if (!tileMap.canEnter(this.actor, this.actor.x / TileMap.tileSize, this.actor.y / TileMap.tileSize)) {
            // no place to move
            this.actor.clearPath();
            return false;
        }

        if (dir != -1) {
            this.actor.setDirection(dir);
        }
        // move the actor towards the next path tile
        this.actor.offsetX = px - this.actor.x;
        this.actor.offsetY = py - this.actor.y;
        // increment pathIndex pointer
        this.actor.pathIndex++;

        // Finished updating position
        return true;
    }
}
