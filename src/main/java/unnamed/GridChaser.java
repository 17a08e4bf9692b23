/*
 * Steps an Actor one tile at a time along ctx.path, an int array whose entries pack a tile x in
 * the low 16 bits and a tile y in the high 16 bits. Each update either plans a path and returns
 * false, or starts a one-tile move by setting ctx.offsetX/offsetY, advancing pathIndex and
 * returning true. A blocked move clears the path so that a later call plans again. p and the
 * PathFinder are taken from ctx once, in the constructor. Each move also turns the sprite to the
 * walking action for its direction.
 */
package unnamed;

/**
 * While p.isWithinScreenOf(ctx, map) holds, moves toward a tile two tiles off the parent; otherwise it
 * heads for a random tile.
 */
public final class GridChaser implements Behavior {
    
    private  Actor ctx;
    private Actor p;
    private  PathFinder navigator;
    private int pathTx, pathTy;

    public GridChaser(Actor ctx) {
        this.ctx = ctx;
        this.p = ctx.parent;
        this.navigator = ctx.pathFinder;
    }

    public final boolean update(TileMap map) {
        int nextTileX;
        if(p.isWithinScreenOf(ctx, map)) {
            int[] path;
            // Replans when the parent has changed tile or the path is used up. Up to four targets
            // are tried: two tiles left, up, right and down of the parent. A target is kept only
            // if the map lets ctx enter it and the PathFinder returns a path.
            if(p.tileChanged || ctx.path == null || ctx.pathIndex >= ctx.path.length) {
                
                int ptx = p.x / TileMap.tileSize;
                int pty = p.y / TileMap.tileSize;
                int[][] tp = new int[4][];
                int tp_i = 0;
                
                if(map.canEnter(ctx, ptx - 2, pty) && (path=navigator.findPath(ctx, p.x - (TileMap.tileSize<<1), p.y)) != null) {
                    tp[0] = path;
                    tp_i++;
                }
                
                if(map.canEnter(ctx, ptx, pty - 2) && (path=navigator.findPath(ctx, p.x, p.y - (TileMap.tileSize<<1))) != null)
                    tp[tp_i++] = path;
                
                if(map.canEnter(ctx, ptx + 2, pty) && (path=navigator.findPath(ctx, p.x + (TileMap.tileSize<<1), p.y)) != null)
                    tp[tp_i++] = path;
                
                if(map.canEnter(ctx, ptx, pty + 2) && (path=navigator.findPath(ctx, p.x, p.y + (TileMap.tileSize<<1))) != null)
                    tp[tp_i++] = path;
                
                // Keeps the shortest path, and on a tie the earliest in left, up, right, down
                // order. If none was found, tp[0] is null, so ctx.path becomes null and the next
                // call plans again.
                int shortest = 0;
                for(int i = 1; i < tp_i; i++)
                    if(tp[i].length < tp[shortest].length)
                        shortest = i;
                ctx.path = tp[shortest];
                ctx.pathIndex = 0;
                return false;
            } else {
                if(ctx.path != null && ctx.pathIndex < ctx.path.length) {
                    nextTileX = ctx.path[ctx.pathIndex] & 0xFFFF;
                    
                    // Both points are tile centres. With tileSize 16, moving from tile (3,5) to
                    // (4,5) gives currX 56 and nextX 72, direction 3 and an offsetX of 16.
                    int nextX = nextTileX * TileMap.tileSize + (TileMap.tileSize >> 1),
                      	nextY = (ctx.path[ctx.pathIndex] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1),
                      	currX = ctx.tileX * TileMap.tileSize + (TileMap.tileSize >> 1),
                      	currY = ctx.tileY * TileMap.tileSize + (TileMap.tileSize >> 1);
                    
                    // Direction codes are 3 for +x, 2 for -x, 0 for +y and 1 for -y. A diagonal or
                    // same-tile entry leaves the direction as it was.
                    if(nextY == currY && nextX > currX)
                        ctx.setDirection(3);
                    else if(nextY == currY && nextX < currX)
                        ctx.setDirection(2);
                    else if(nextX == currX && nextY > currY)
                        ctx.setDirection(0);
                    else if(nextX == currX && nextY < currY)
                        ctx.setDirection(1);
                    
                    if(map.canEnter(ctx, nextTileX, ctx.path[ctx.pathIndex] >>> 16)) {
                        if(ctx.getFacing() != -1) {
                            ctx.setDirection(ctx.getFacing());
                            // The walking action is 4 plus the direction. setActionIndex runs only
                            // on a change, because it resets the frame and ticks.
                            if(ctx.sprite.actionIndex != 4 + ctx.getFacing())
                                ctx.sprite.setActionIndex(4 + ctx.getFacing());
                        }
                        
                        ctx.offsetX = nextX - currX;
                        ctx.offsetY = nextY - currY;
                        ctx.pathIndex++;
                        return true;
                    }
                    
                    ctx.clearPath();
                }
                return false;
            }
        } else {
            // Away from the parent, a used-up path is replaced by a route to a random tile. The
            // target passed is that tile's top-left pixel.
            if(ctx.path == null || ctx.pathIndex >= ctx.path.length) {
                pathTx = ImageLoader.random(0, map.mapWidth) * TileMap.tileSize;
                pathTy = ImageLoader.random(0, map.mapHeight) * TileMap.tileSize;
                ctx.computePath(pathTx, pathTy);
                return false;
            } else {
                if(ctx.path != null && ctx.pathIndex < ctx.path.length) {
                    nextTileX = ctx.path[ctx.pathIndex] & 0xFFFF;
                    
                    int nextX = nextTileX * TileMap.tileSize + (TileMap.tileSize >> 1),
                      	nextY = (ctx.path[ctx.pathIndex] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1),
                      	currX = ctx.tileX * TileMap.tileSize + (TileMap.tileSize >> 1),
                      	currY = ctx.tileY * TileMap.tileSize + (TileMap.tileSize >> 1);
                    
                    // Stays -1 when the next entry is not a straight move along one axis.
                    int direction = -1;
                    if(nextY == currY && nextX > currX)
                        direction = 3;
                    else if(nextY == currY && nextX < currX)
                    	direction = 2;
                    else if(nextX == currX && nextY > currY)
                    	direction = 0;
                    else if(nextX == currX && nextY < currY)
                    	direction = 1;
                    
                    // Here passability comes from canStep from ctx's current tile in the chosen
                    // direction, not from canEnter on the next tile.
                    if(map.canStep(ctx.x / TileMap.tileSize, ctx.y / TileMap.tileSize, direction)) {
                        if(direction != -1) {
                            ctx.setDirection(direction);
                            if(ctx.sprite.actionIndex != 4 + direction)
                                ctx.sprite.setActionIndex(4 + direction);
                        }
                        
                        ctx.offsetX = nextX - currX;
                        ctx.offsetY = nextY - currY;
                        ctx.pathIndex++;
                        return true;
                    }
                    
                    ctx.clearPath();
                }
                return false;
            }
        }
    }
}
