/*
 * Moves a sprite across the tile map one tile at a time, animates it by facing and motion, and
 * draws it with an optional debug overlay and a passing emote bubble. Each step begins in walk,
 * which only sets offsetX or offsetY to a whole tile and can do so only while both are zero. Each
 * tick, move then spends stepSize pixels of that offset, asks the world whether the new pixel's
 * tile may be entered, and finishes by refreshing the frame and tileX/tileY. Actors are chained
 * through next/prev, and openNearbyChest scans that chain from world.sprites.head.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor extends Sprite implements ParticleGroups {
   /**
    * Pixels still to walk on the current step, with the sign giving the direction; walk sets it to
    * plus or minus tileSize and move takes away stepSize each tick.
    */
   public int offsetX;
   public int offsetY;
   public int tileX;
   public int tileY;
   public Actor parent;
   public PathFinder pathFinder;
   /**
    * Tiles packed one per int, with the column in the low 16 bits and the row in the high bits, as
    * paint decodes them.
    */
   public int[] path;
   public int pathIndex;
   public int moveMode = 2;
   /**
    * Links in the world's actor chain that openNearbyChest walks from world.sprites.head.
    */
   public Actor next;
   public Actor prev;
   public Animation sprite;
   private Animation effectSprite;
   private Animation bubbleSprite;
   public int counter;
   private int bubbleAction;
   public TileMap world;
   public int[] targetTile = new int[2];
   public boolean occupied = false;
   public int lastAction;
   public Animation[] sprites;
   public boolean active = false;
   public boolean ready = false;
   public byte dirFlag = 0;
   public static final int[] directionSigns = new int[]{1, -1, -1, 1};
   public int moveSpeed = 1;
   public boolean flagged = false;
   private boolean showBubble;
   public static boolean aiEnabled = true;
   /**
    * Trail of recent pixel positions, paired by index with historyY; only filled while
    * recordHistory is set, and capped at tileSize / stepSize entries.
    */
   public Vector historyX;
   public Vector historyY;
   private boolean recordHistory;
   public boolean moved = false;
   private boolean enabled = true;
   /**
    * Pixels moved per tick, so with a tile 24 pixels wide a step of offset 24 takes three ticks:
    * 16, 8, 0.
    */
   protected int stepSize = 8;
   private int stepLength;
   public Behavior behavior;
   public boolean tileChanged;
   private int direction;
   private int subFrame;
   /**
    * One row per direction 0 to 3 and one column per subFrame (0 idle, 1 moving), so direction 2
    * while moving shows frame 6.
    */
   private int[][] frameMap = new int[][]{{0, 4}, {1, 5}, {2, 6}, {3, 7}};
   private boolean restoring;
   private int restoreFrame;
   private int collisionMargin = 4;
   public boolean selected = false;
   public int lastTarget = -1;
   public boolean trapped = false;
   public boolean frozen = false;
   public boolean dead = false;
   public String name;
   public byte state;
   // Faction: 1 hero, 2 neutral (never fights), 3 enemy.
   public int type = 2;
   public boolean collidable = true;
   public boolean attacking;
   public Actor target;
   public boolean onTypedTile;

   /**
    * The slot is set before loadSprites because that call reads it to choose the unit's animation,
    * and it also needs world for updateSprite.
    */
   public Actor(int slot, Actor parent, PathFinder pathFinder, TileMap world) {
      this.stepLength = this.stepSize;
      this.tileChanged = true;
      this.setParent(parent);
      this.pathFinder = pathFinder;
      this.world = world;
      this.slot = slot;
      this.loadSprites();
   }

   /**
    * Leaves world, pathFinder and sprite unset.
    */
   public Actor() {
      this.stepLength = this.stepSize;
      this.tileChanged = true;
   }

   public void paint(Graphics g, int viewX, int viewY) {
      // The debug overlay fills the actor's tile plus a 2-pixel border, then draws lines joining
      // the centres of successive path tiles.
      if (GameConfig.debugOn) {
         g.setColor('\uff00');
         g.fillRect(this.tileX * TileMap.tileSize - viewX - 2, this.tileY * TileMap.tileSize - viewY - 2, TileMap.tileSize + 4, TileMap.tileSize + 4);
         if (this.path != null) {
            g.setColor(16711680);

            for(int i = 0; i < this.path.length - 1; ++i) {
               g.drawLine((this.path[i] & '\uffff') * TileMap.tileSize + (TileMap.tileSize >> 1) - viewX, (this.path[i] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1) - viewY, (this.path[i + 1] & '\uffff') * TileMap.tileSize + (TileMap.tileSize >> 1) - viewX, (this.path[i + 1] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1) - viewY);
            }
         }
      }

      if (this.visible) {
         this.drawSprite(g, viewX, viewY);
         if (this.showBubble) {
            if (this.bubbleSprite == null) {
               // The bubble animation is loaded lazily, on the first frame it is shown.
               this.bubbleSprite = new Animation("/" + GameConfig.roleEmote);
            }

            this.bubbleSprite.advance(this.bubbleAction, 1);
            // Anchored from the sprite's foot line (getExtent) raised by its height, so the bubble
            // sits above the head.
            this.bubbleSprite.draw(g, this.x - viewX, this.getExtent() - viewY - this.height + 15);
            // After one full play the bubble is unloaded and dropped, so the next showBubble loads
            // it again.
            if (this.bubbleSprite.isFinished()) {
               this.showBubble = false;
               this.bubbleSprite.unload();
               this.bubbleSprite = null;
            }
         }

      }
   }

   public void drawSprite(Graphics g, int viewX, int viewY) {
      this.sprite.draw(g, this.x - viewX, this.getExtent() - viewY);
   }

   public final void showBubble(int action) {
      this.showBubble = true;
      this.bubbleAction = action;
   }

   public final boolean openNearbyChest() {
      for(Actor other = this.world.sprites.head; other != null; other = other.next) {
         // Slot -2 marks a chest, which is then cast to TreasureChest; the actor must be within
         // one column of it and on its row or the row above.
         if (other.slot == -2 && !other.equals(this) && this.tileX >= other.tileX - 1 && this.tileX <= other.tileX + 1 && this.tileY >= other.tileY - 1 && this.tileY <= other.tileY) {
            TreasureChest chest;
            // The first matching chest that is already open ends the search with false, and no
            // other chests are tried.
            if ((chest = (TreasureChest)other).opened) {
               return false;
            }

            if (GameConfig.debugMode) {
               System.out.println("towards box");
            }

            chest.collect();
            return true;
         }
      }

      return false;
   }

   protected void updateSprite(TileMap map) {
      // While restoring, the current animation plays to its end and then switches to restoreFrame;
      // otherwise the frame follows frameMap.
      if (this.restoring) {
         this.sprite.update();
         if (this.sprite.isFinished()) {
            System.out.println("id=" + this.slot + "执行重置");
            this.restoring = false;
            this.sprite.advance(this.restoreFrame, -1);
            return;
         }
      } else {
         this.sprite.advance(this.frameMap[this.direction][this.subFrame], -1);
      }

   }

   public final int getExtent() {
      // Foot line of the sprite, used as its vertical draw anchor.
      return this.y + this.depth;
   }

   public final void move(TileMap map) {
      // When checkBlocked reports true, the behaviour and the step are skipped, but the frame and
      // tile index are still refreshed below.
      if (!this.checkBlocked(map)) {
         // Behaviour runs only between steps, when it may queue the next one through walk.
         if (this.isAligned() && this.active && !this.trapped && !this.frozen && !this.dead && this.behavior != null && aiEnabled) {
            this.behavior.update(map);
         }

         int oldX = this.x;
         int oldY = this.y;
         int newX = this.x;
         int newY = this.y;
         if (this.offsetX > 0) {
            newX += this.stepSize;
            this.offsetX -= this.stepSize;
            this.moved = true;
         } else if (this.offsetX < 0) {
            newX -= this.stepSize;
            this.offsetX += this.stepSize;
            this.moved = true;
         }

         if (this.offsetY > 0) {
            newY += this.stepSize;
            map.markDirty();
            this.offsetY -= this.stepSize;
            this.moved = true;
         } else if (this.offsetY < 0) {
            newY -= this.stepSize;
            map.markDirty();
            this.offsetY += this.stepSize;
            this.moved = true;
         }

         // Any remainder smaller than a step is dropped: an offset of 20 with stepSize 8 goes 12,
         // 4, then snaps to 0, so the actor moves only 16 pixels.
         if (Math.abs(this.offsetX) < this.stepSize) {
            this.offsetX = 0;
         }

         if (Math.abs(this.offsetY) < this.stepSize) {
            this.offsetY = 0;
         }

         if (this.moved) {
            this.subFrame = 1;
            // Only the tile of the new pixel position is tested; if entry is refused the position
            // stays put, but the offset has already been spent, so that part of the step is lost.
            boolean canMove = this.tryMoveTo(oldX, oldY, newX, newY);
            if (canMove) {
               this.x = newX;
               this.y = newY;
               if (this.recordHistory) {
                  this.historyX.addElement(new Integer(newX));
                  this.historyY.addElement(new Integer(newY));
                  // Keeps about one tile's worth of positions, dropping the oldest pair from both
                  // vectors together.
                  if (this.historyX.size() > TileMap.tileSize / this.stepSize) {
                     this.historyX.removeElementAt(0);
                     this.historyY.removeElementAt(0);
                  }
               }

               // Only the focused actor's movement asks the camera to follow.
               if (GameState.focusId == this.slot) {
                  map.cameraDirty = true;
               }
            } else {
               this.x = oldX;
               this.y = oldY;
            }
         } else {
            this.subFrame = 0;
         }
      }

      this.updateSprite(map);
      if (this.moved) {
         map.markDirty();
      }

      this.updateTileIndex();
      // Cleared every tick, so moved reports only this tick's motion.
      this.moved = false;
   }

   protected boolean checkBlocked(TileMap map) {
      return false;
   }

   public final boolean isAhead(Actor other) {
      int ahead = 0;
      // Direction 0 faces increasing y, 1 decreasing y, 2 decreasing x and 3 increasing x,
      // matching moveDown, moveUp, moveLeft and moveRight.
      switch(this.direction) {
      case 0:
         if (other.y > this.y) {
            ahead = 1;
         }
         break;
      case 1:
         if (other.y < this.y) {
            ahead = 1;
         }
         break;
      case 2:
         if (other.x < this.x) {
            ahead = 1;
         }
         break;
      case 3:
         if (other.x > this.x) {
            ahead = 1;
         }
      }

      // The other actor must be on the facing side and less than 32 pixels away in straight-line
      // distance.
      if (ahead != 0 && this.distanceTo(other) < 32) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isCloserThan(Actor other, int range) {
      // An occupied actor never counts as close, whatever the distance.
      if (other.occupied) {
         return false;
      } else {
         return this.distanceTo(other) < range;
      }
   }

   public final boolean isNear(Actor other, int rangeX, int rangeY) {
      if (other.occupied) {
         return false;
      } else {
         // Box test on each axis, inclusive of the limits, not a radius.
         return Math.abs(this.x - other.x) <= rangeX && Math.abs(this.y - other.y) <= rangeY;
      }
   }

   public void unload() {
      if (this.effectSprite != null) {
         this.effectSprite.unload();
         this.effectSprite = null;
      }

      if (this.bubbleSprite != null) {
         this.bubbleSprite.unload();
         this.bubbleSprite = null;
      }

      if (this.sprite != null) {
         this.sprite.unload();
         this.sprite = null;
      }

      if (this.sprites != null) {
         for(int i = 0; i < this.sprites.length; ++i) {
            // Every element is unloaded without a null check; loadSprites fills all of them.
            this.sprites[i].unload();
         }
         this.sprites = null;
      }

   }

   public void loadSprites() {
      if (this.slot > -1) {
         this.sprite = new Animation(this.sprite, "/" + GameState.unitTypes[this.slot]);
         this.updateSprite(this.world);
         this.updateSize();
      }

      // The shared default animations are loaded even when slot is -1 or lower, which has no unit
      // sprite.
      this.sprites = new Animation[GameConfig.defaultSprites.length];

      for(int i = 0; i < this.sprites.length; ++i) {
         if (this.sprites[i] == null) {
            this.sprites[i] = new Animation("/" + GameConfig.defaultSprites[i]);
         }
      }

      this.active = true;
   }

   public final void setTargetTile(int col, int row) {
      this.targetTile[0] = col;
      this.targetTile[1] = row;
   }

   public final void updateSize() {
      Rect bounds = this.sprite.getBounds(0);
      this.width = bounds.width;
      this.height = bounds.height;
   }

   public final boolean isEnabled() {
      return this.visible && this.enabled;
   }

   public final void clearHistory() {
      // Also cancels any step in progress by zeroing both offsets.
      if (this.historyX != null) {
         this.historyX.removeAllElements();
         this.historyY.removeAllElements();
      }

      this.offsetY = 0;
      this.offsetX = 0;
   }

   public final void setParent(Actor parent) {
      this.parent = parent;
      // Followers read the parent when built, so a new parent rebuilds the behaviour.
      if (this.behavior instanceof GridChaser) {
         this.behavior = new GridChaser(this);
      }
   }

   /**
    * 0 is player control or standing still (no behaviour); 1 wanders near where it stands, 2 walks
    * to random tiles, 3 keeps away from the parent, 4 follows the parent, 5 follows it too (the
    * wider spot on its right), 6 walks a path once set on it.
    */
   public final void setBehaviorType(int type) {
      switch (type) {
      case 1: this.behavior = new RandomWalkBehavior(this); break;
      case 2: this.behavior = new PathFollower(this); break;
      case 3: this.target = this.parent; this.behavior = new PathMover(this); break;
      case 4: this.behavior = new GridChaser(this); break;
      case 5: this.behavior = new GridWalker(this); break;
      case 6: this.behavior = new AssignedPathFollower(this); break;
      default: this.behavior = null;
      }
   }

   public final boolean isAligned() {
      return this.offsetX == 0 && this.offsetY == 0;
   }

   private boolean tryMoveTo(int oldX, int oldY, int newX, int newY) {
      return this.world.canEnter(this, newX / TileMap.tileSize, newY / TileMap.tileSize);
   }

   private void updateTileIndex() {
      int col = this.x / TileMap.tileSize;
      int row = this.y / TileMap.tileSize;
      // True only on the tick the actor crosses into another tile; the constructors start it true.
      this.tileChanged = col != this.tileX || row != this.tileY;
      this.tileX = col;
      this.tileY = row;
   }

   public final int distanceTo(Actor other) {
      int dx = this.x - other.x;
      int dy = this.y - other.y;
      // Truncated Euclidean distance: dx 3 and dy 4 give 5, while dx 1 and dy 1 give 1.
      return (int)Math.sqrt(dx * dx + dy * dy);
   }

   /**
    * The other actor is within one screen of this one.
    */
   public final boolean isWithinScreenOf(Actor other, TileMap map) {
      // A box test, so it is false when the other actor is occupied; the map argument is not used.
      return this.isNear(other, GameState.screenWidth, GameState.screenHeight);
   }

   public final int getFacing() {
      return this.direction;
   }

   public final void setDirection(int direction) {
      this.direction = direction;
   }

   // A map actor's state (its map record, its save) is its behaviour type; Hero keeps its own.
   public void setState(byte state) {
      // Any state other than 1 to 6 leaves the actor with no behaviour.
      this.state = state;
      this.setBehaviorType(state);
   }

   public final byte getStateValue() {
      return this.state;
   }

   public final boolean isSolid() {
      return this.collidable;
   }

   public final boolean isBusy() {
      return this.restoring;
   }

   public final void computePath(int targetX, int targetY) {
      this.pathFinder.findPath(this, targetX, targetY);
   }

   public final void clearPath() {
      // Resetting pathIndex together with path keeps a later path from starting midway.
      this.path = null;
      this.pathIndex = 0;
   }

   public final void moveDown(TileMap map, boolean check) {
      // Each move sets the facing code and a one-tile offset in screen pixels, with y growing
      // downwards.
      this.walk(map, 0, 0, TileMap.tileSize, check);
   }

   public final void moveUp(TileMap map, boolean check) {
      this.walk(map, 1, 0, -TileMap.tileSize, check);
   }

   public final void moveLeft(TileMap map, boolean check) {
      this.walk(map, 2, -TileMap.tileSize, 0, check);
   }

   public final void moveRight(TileMap map, boolean check) {
      this.walk(map, 3, TileMap.tileSize, 0, check);
   }

   /**
    * Between steps only: faces dir and queues a one-tile step, which move walks off stepSize
    * pixels a tick; with check the step is queued only if the map lets this actor enter the tile.
    */
   private void walk(TileMap map, int dir, int dx, int dy, boolean check) {
      if (this.isAligned()) {
         this.direction = dir;
         if (!check || map.canEnter(this, (this.x + dx) / TileMap.tileSize, (this.y + dy) / TileMap.tileSize)) {
            this.offsetX = dx;
            this.offsetY = dy;
         }
      }
   }

   /**
    * Shifts the actor at once (no stepping), if the map lets it enter the tile it lands on.
    */
   public final void shift(TileMap map, int dx, int dy) {
      if (map.canEnter(this, (this.x + dx) / TileMap.tileSize, (this.y + dy) / TileMap.tileSize)) {
         // tileX and tileY are not updated here; they follow on the next call to move.
         this.x += dx;
         this.y += dy;
      }
   }
}
