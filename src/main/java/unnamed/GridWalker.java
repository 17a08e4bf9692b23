/*
 * Moves an Actor tile by tile, the same way as GridChaser. While p.isWithinScreenOf(ctx, map)
 * holds, it paths toward a tile beside the parent, replanning when the parent changes tile or the
 * path runs out. Otherwise it walks to random tiles through computePath. An update returns true
 * only when it starts a one-tile move by setting offsetX/offsetY and advancing pathIndex. Unlike
 * GridChaser, it never changes the sprite's action, and the right-hand candidate lies six tiles
 * out rather than two.
 */
package unnamed;

public final class GridWalker implements Behavior {
    
    private Actor ctx;
    private Actor p;
    private  PathFinder navigator;
    private int pathTx, pathTy;

    public GridWalker(Actor ctx) {
        this.ctx = ctx;
        this.p = ctx.parent;
        this.navigator = ctx.pathFinder;
    }

    public final boolean update(TileMap map) {
        int nextTileX;
        if(p.isWithinScreenOf(ctx, map)) {
            int[] path;
            // Only candidates that the map lets ctx enter and that the PathFinder can reach are
            // collected in tp. Their order is left, up, right, down.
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
                
                if(map.canEnter(ctx, ptx + 6, pty) && (path=navigator.findPath(ctx, p.x + TileMap.tileSize*6, p.y)) != null)
                    tp[tp_i++] = path;
                
                if(map.canEnter(ctx, ptx, pty + 2) && (path=navigator.findPath(ctx, p.x, p.y + (TileMap.tileSize<<1))) != null)
                    tp[tp_i++] = path;
                
                // On a tie the earlier candidate wins. With no candidates, tp[0] is null and
                // ctx.path becomes null, so the next call plans again.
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
                    
                    // The path entry packs tile x in the low 16 bits and tile y in the high bits.
                    // Both points are tile centres, so the offset is one tileSize along one axis
                    // for a straight move.
                    int nextX = nextTileX * TileMap.tileSize + (TileMap.tileSize >> 1),
                      	nextY = (ctx.path[ctx.pathIndex] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1),
                      	currX = ctx.tileX * TileMap.tileSize + (TileMap.tileSize >> 1),
                      	currY = ctx.tileY * TileMap.tileSize + (TileMap.tileSize >> 1);
                    
                    if(nextY == currY && nextX > currX)
                        ctx.setDirection(3);
                    else if(nextY == currY && nextX < currX)
                        ctx.setDirection(2);
                    else if(nextX == currX && nextY > currY)
                        ctx.setDirection(0);
                    else if(nextX == currX && nextY < currY)
                        ctx.setDirection(1);
                    
                    // Near the parent, the direction calls above only set the facing, and the move
                    // depends on canEnter for the next tile.
                    if(map.canEnter(ctx, nextTileX, ctx.path[ctx.pathIndex] >>> 16)) {
                        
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
                    
                    int direction = -1;
                    if(nextY == currY && nextX > currX)
                        direction = 3;
                    else if(nextY == currY && nextX < currX)
                    	direction = 2;
                    else if(nextX == currX && nextY > currY)
                    	direction = 0;
                    else if(nextX == currX && nextY < currY)
                    	direction = 1;
                    
                    // canStep from the current tile in the chosen direction decides here. A
                    // blocked move clears the path, so the next call picks a new random tile.
                    if(map.canStep(ctx.x / TileMap.tileSize, ctx.y / TileMap.tileSize, direction)) {
                        if(direction != -1) {
                            ctx.setDirection(direction);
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
