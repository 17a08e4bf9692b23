/*
 * Loads a level from a binary .map resource into tile layers, a blocking grid, three object
 * groups, warp zones, drifting images and an actor list, then draws it and answers walkability
 * queries. load is the entry point. It releases the previous level, then reads the stream strictly
 * in order: readMapData, then the actor and trigger records, warps and loadAnimations. After that
 * it places the camera and pre-renders. buildMapImage flattens every tile layer into mapImage
 * once, and render blits that image at the scroll offset before drawing objects, warp markers and
 * depth-sorted actors. clearCache and reload drop and rebuild images, replaying image loads in the
 * same order through imageVariants[0] and loadIndex.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 地图核心类，负责关卡的加载、渲染和碰撞检测 */
public final class TileMap extends ImageCache implements SaveableObject {
   /**
    * Map size in tiles, read in readMapData; pixelWidth and pixelHeight are these multiplied by
    * tileSize.
    */
   public int mapWidth, mapHeight;
   /**
    * Number of tile layers; it is the first dimension of tiles, and drawTileRange draws layers in
    * this index order.
    */
   private int layerCount;
   /**
    * Copied from GameState.screenWidth and screenHeight when a map is read; used for scroll
    * clamping, buffer sizing and view culling.
    */
   private int viewWidth;
   private int viewHeight;
   /**
    * Off-screen tile buffer sized by initBuffer and filled by drawTileRange as a ring of tile
    * cells; clearCache drops it.
    */
   private Image drawBuffer;
   private Graphics drawGraphics;
   /**
    * Indexed [layer][row][col]. A null cell had a negative index in the file; a non-null cell
    * keeps its global tile index so reload can restore its image.
    */
   private MapTile[][][] tiles;
   /**
    * Static, so every TileMap and every caller of getTileSize sees the value written by the most
    * recent readMapData.
    */
   public static int tileSize = 16;
   public int pixelWidth;
   public int pixelHeight;
   /* 脚本事件列表 */
   public Vector triggers = new Vector(10,10);
   /**
    * Indexed [row][col], one byte per cell. Value 0 counts as open in isOpen, canEnter and
    * canStep, and values 2 and 3 set onTypedTile in canEnterTyped.
    */
   public byte[][] blockMap;
   /**
    * Always ends in ".map", because load appends the suffix before storing it; render and
    * addMapChests compare against that form.
    */
   public String mapName;
   /**
    * Supplies the game, the heroes, the path finder and the active map that this class reads from
    * and reports to.
    */
   public EventBus host;
   /**
    * One marker per warp zone, drawn between the main group and the actors.
    */
   private Sprite[] warpMarkers;
   /**
    * Object groups read from the file. render draws the main group before the actors, interleaves
    * the second group with actors by depth, and draws the third group after them.
    */
   public Sprite[] mainObjects;
   public Sprite[] secondObjects;
   public Sprite[] thirdObjects;
   /**
    * Actors, linked through head and next; drawSprites reorders this chain in place when sortDirty
    * is set.
    */
   public SpriteList sprites;
   /**
    * Effect sprites whose animation has a body box, collected while the object groups are read and
    * emptied at the start of each load.
    */
   private Vector triggerList = new Vector(8,8);
   /**
    * Effect sprites whose animation has an attack box; one effect can sit in both this list and
    * triggerList.
    */
   private Vector secondaryTriggers = new Vector(8,8);
   /**
    * Rectangles tested by checkWarp; each holds a target map name and a target position.
    */
   private WarpZone[] warpZones;
   /**
    * Drifting images read by loadAnimations; drawAnimations moves them and wraps them around the
    * map edges.
    */
   private DriftingImage[] animations;
   private int frameCounter = 0;
   /**
    * Cursor into imageVariants[0]. Each tilesheet or ImageSprite load takes the next entry, and
    * load and reload both reset it to 0.
    */
   private int loadIndex;
   /**
    * Set by clearCache; reload does nothing unless it is true, and clears it when the rebuild is
    * done.
    */
   private boolean needsReload;
   /**
    * Last int of the map stream. It fills the screen behind the map and every empty layer-0 cell
    * in the tile buffer.
    */
   private int backgroundColor;
   /**
    * A single row of 512 bytes created in load. One entry is consumed per image load in stream
    * order, so loadIndex must stay below 512.
    */
   private byte[][] imageVariants;
   /**
    * Kept after loading so reload can fetch the same sheets again in the same order.
    */
   private String[] tilesetNames;
   /**
    * Whole map pre-rendered at pixelWidth by pixelHeight; render blits it once per frame at minus
    * the scroll offset.
    */
   private Image mapImage;
   /**
    * Top-left of the view in map pixels. centerCamera, setCamera and drawTiles clamp it to 0 ..
    * pixel size minus view size.
    */
   public int scrollX;
   public int scrollY;
   /**
    * Visible tile range computed by drawTiles; both bounds are inclusive when drawTileRange uses
    * them.
    */
   private int startTileX;
   private int startTileY;
   private int bufferWidth;
   private int bufferHeight;
   private int endTileX;
   private int endTileY;
   /**
    * When true, render paints only the actors inside the view and returns before the map and
    * objects are drawn.
    */
   public boolean spritesOnly;
   /**
    * render compares mapName against these names; for a match it draws and advances
    * GameState.textRenderer each frame.
    */
   private final String[] specialMapFiles = new String[] {"Map_31.map", "Map_32.map", "Map_33.map", "Map_34.map",
           "Map_35.map", "Map_36.map", "Map_37.map", "Map_38.map", "Map_39.map"};
   private boolean initialized = false;
   /**
    * Forces the next drawSprites to re-sort the actor chain and rebuild drawOrder; otherwise it
    * replays the cached order.
    */
   public boolean sortDirty = true;
   /**
    * Cached interleaving of actors and second-group objects, sized sprites.count plus
    * secondObjects.length.
    */
   private Sprite[] drawOrder;
   /**
    * Number of valid leading entries in drawOrder.
    */
   private int drawCount;
   /**
    * centerCamera recomputes the scroll only while this is set; both camera methods clear it.
    */
   public boolean cameraDirty = true;
   /**
    * Request a one-time re-sort of the main or third group at the start of the next render.
    */
   public boolean mainSortPending;
   public boolean thirdSortPending;

   /**
    * Only wires the actor list and host; no level data exists until load runs, so render and the
    * query methods need a prior load.
    */
   public TileMap(EventBus host){
      this.sprites = new SpriteList(this);
      this.host = host;
      }

   /**
    * Drops every image but keeps the level structure, so reload can rebuild from tile indices and
    * stored paths. The block that walks tiles, groups, animations and actors runs only when tiles
    * is non-null, which is the state between a load and the next release.
    */
   public final void clearCache() {
      if(GameConfig.debugMode) System.out.println("PMap.clear()");
      if(this.mapImage != null) {
         this.mapImage = null;
      }

      if(this.drawBuffer != null) {
         this.drawBuffer = null;
      }

      if(this.tiles != null) {
         for(int i = 0; i < this.tiles.length; i++) {
            for(int j = 0; j < this.tiles[i].length; j++) {
               for(int k = 0; k < this.tiles[i][j].length; k++) {
                  if(this.tiles[i][j][k] != null && this.tiles[i][j][k].image != null) {
                     this.tiles[i][j][k].image = null;
                  }
               }
            }
         }

         for(int i = 0; i < this.mainObjects.length; i++) {
            this.mainObjects[i].unload();
         }

         for(int i = 0; i < this.secondObjects.length; i++) {
            this.secondObjects[i].unload();
         }

         for(int i = 0; i < this.thirdObjects.length; i++) {
            this.thirdObjects[i].unload();
         }

         for(int i = 0; i < this.animations.length; i++) {
            DriftingImage animation;
            (animation = this.animations[i]).image = null;
         }

         for(Actor actor = this.sprites.head; actor != null; actor = actor.next) {
            actor.unload();
         }
      }

      // Only the cache held by ImageCache is cleared here; the level's own image references were
      // dropped above.
      super.clearCache();
      // Asks the VM to reclaim the images just dereferenced before any new ones are created.
      System.gc();
      this.needsReload = true;
   }

   /**
    * Frees images through clearCache, then the level arrays. After this tiles is null, so a second
    * release, or a clearCache, skips the per-level loops.
    */
   public final void release() {
      this.clearCache();
      if(this.tiles != null) {
         for(int i = 0; i < this.tiles.length; i++) {
            this.tiles[i] = null;
         }

         this.tiles = null;

         for(int i = 0; i < this.blockMap.length; i++) {
            this.blockMap[i] = null;
         }

         this.blockMap = null;
         this.warpMarkers = null;
         this.mainObjects = null;
         this.secondObjects = null;
         this.thirdObjects = null;
         this.warpZones = null;
         this.animations = null;

         for(int i = 0; i < this.imageVariants.length; i++) {
            this.imageVariants[i] = null;
         }

         this.imageVariants = null;
      }
   }

   /**
    * Rebuilds images after clearCache, repeating readMapData's load order exactly: tilesheets
    * first, then ImageSprites of the main, second and third groups. Each of those loads takes one
    * imageVariants entry. EffectSprites, drifting images and actors reload without consuming an
    * entry. loadIndex is reset even when no reload is needed.
    */
   public final void reload() {
      this.loadIndex = 0;
      if(!this.needsReload) {
         return;
      }

      if(GameConfig.debugMode) {
         System.out.println("=================map reload=================");
      }

      // sheetEnds holds cumulative tile counts. Sheets of 40 and 24 tiles give {40, 64}, so global
      // index 45 is local tile 5 of sheet 1.
      Image[] sheets = new Image[this.tilesetNames.length];
      int[] sheetEnds = new int[this.tilesetNames.length];
      int totalTiles = 0;

      for(int sheet = 0; sheet < sheets.length; sheet++) {
         sheets[sheet] = ImageLoader.loadImage("/" + this.tilesetNames[sheet], this.imageVariants[0][this.loadIndex++]);
         // Tiles per sheet are columns times rows with integer division, so partial tiles at the
         // right or bottom edge are dropped; a 100x64 sheet at tileSize 16 gives 6*4 = 24.
         int sheetTiles = sheets[sheet].getWidth() / tileSize * (sheets[sheet].getHeight() / tileSize);
         sheetEnds[sheet] = sheet == 0?sheetTiles:sheetEnds[sheet - 1] + sheetTiles;
         totalTiles += sheetTiles;
      }

      Image[] tileImages = new Image[totalTiles];

      for(int sheet = 0; sheet < sheetEnds.length; sheet++) {
         int columns = sheets[sheet].getWidth() / tileSize;
         int first = sheet == 0?0:sheetEnds[sheet - 1];

         for(int index = first; index < sheetEnds[sheet]; index++) {
            // Local index to source cell, row-major. With 6 columns, local index 8 gives srcX = 8
            // % 6 * 16 = 32 and srcY = 8 / 6 * 16 = 16.
            int srcX = (index - first) % columns * tileSize;
            int srcY = (index - first) / columns * tileSize;
            // The last argument 0 is the MIDP "no transform" value, so each tile is cut out
            // unrotated and unmirrored.
            tileImages[index] = Image.createImage(sheets[sheet], srcX, srcY, tileSize, tileSize, 0);
         }
      }

      for(int layer = 0; layer < this.tiles.length; ++layer) {
         for(int row = 0; row < this.tiles[layer].length; ++row) {
            for(int col = 0; col < this.tiles[layer][row].length; ++col) {
               // Cells with no tile stay null, so only cells that exist get their image back from
               // the shared index table.
               if(this.tiles[layer][row][col] != null && this.tiles[layer][row][col].index >= 0) {
                  this.tiles[layer][row][col].image = tileImages[this.tiles[layer][row][col].index];
               }
            }
         }
      }

      this.initBuffer();

      // Clears only the local table; the tiles still reference their images until buildMapImage
      // drops them.
      for(int index = 0; index < totalTiles; ++index) {
         tileImages[index] = null;
      }

      // Group order main, second, third and the order inside each group must match readMapData, or
      // sprites receive other images' variant bytes.
      for(int i = 0; i < this.mainObjects.length; ++i) {
         if(this.mainObjects[i] instanceof ImageSprite) {
            ImageSprite still;
            (still = (ImageSprite)this.mainObjects[i]).image = loadImage(still.imagePath, this.imageVariants[0][this.loadIndex++]);
         } else if(this.mainObjects[i] instanceof EffectSprite) {
            ((EffectSprite)this.mainObjects[i]).reload();
         }
      }

      for(int i = 0; i < this.secondObjects.length; ++i) {
         if(this.secondObjects[i] instanceof ImageSprite) {
            ImageSprite still;
            (still = (ImageSprite)this.secondObjects[i]).image = loadImage(still.imagePath, this.imageVariants[0][this.loadIndex++]);
         } else if(this.secondObjects[i] instanceof EffectSprite) {
            ((EffectSprite)this.secondObjects[i]).reload();
         }
      }

      for(int i = 0; i < this.thirdObjects.length; ++i) {
         if(this.thirdObjects[i] instanceof ImageSprite) {
            ImageSprite still;
            (still = (ImageSprite)this.thirdObjects[i]).image = loadImage(still.imagePath, this.imageVariants[0][this.loadIndex++]);
         } else if(this.thirdObjects[i] instanceof EffectSprite) {
            ((EffectSprite)this.thirdObjects[i]).reload();
         }
      }

      // Drifting images are reloaded by name alone, without a variant byte, so they do not move
      // loadIndex.
      for(int i = 0; i < this.animations.length; ++i) {
         this.animations[i].image = ImageLoader.loadImage("/" + this.animations[i].name);
      }

      for(Actor actor = this.sprites.head; actor != null; actor = actor.next) {
         actor.loadSprites();
      }

      // drawTiles runs while tiles still hold their images; buildMapImage on the next line draws
      // them into mapImage and then releases them.
      this.drawTiles();
      this.buildMapImage();
      this.needsReload = false;
   }

   /**
    * heroX and heroY are used only if no actor record matches the hero's slot. skipActors skips
    * the actor and trigger records as well as camera centring and setGameState. withEvents keeps
    * kind-1 triggers and fires stype-1 events at the end.
    */
   public final void load(String name, int heroX, int heroY, boolean skipActors, boolean withEvents) {
      // Progress is reported in steps of 10, 20, 40, 80 and 100 as the stream is consumed.
      GameView.loadProgress = 0;
      GameView.loadTarget = 10;
      this.host.game.repaintCanvas();
      this.loadIndex = 0;
      // "Map_31" becomes "Map_31.map", the form that specialMapFiles and chest labels are matched
      // against.
      if(!name.endsWith(".map")) {
         name = name + ".map";
      }

      this.mapName = name;
      DataInputStream stream = ImageLoader.openStream("/" + name);
      MusicPlayer.stop();
      Actor.aiEnabled = true;
      this.host.game.waitForLoading();
      // The previous level is freed before any of the new one is read, so nothing from it can be
      // drawn once loading starts.
      this.release();
      EventBus.recentMessages.removeAllElements();
      this.host.clearEntities();
      this.triggerList.removeAllElements();
      this.secondaryTriggers.removeAllElements();
      this.triggers.removeAllElements();
      SceneUtil.removeEnemies(this.host.game);
      this.sprites.clear();
      // A fresh table for this load; readMapData consumes it from index 0 as images are loaded.
      this.imageVariants = new byte[1][512];
      this.host.game.waitForLoading();

      try {
         // Consumes the header, tilesheets, tile layers, flags, blocking grid, optional enemy
         // spawns and the three object groups; the records read below follow directly after them.
         this.readMapData(stream);
         GameView.loadTarget = 20;
         this.host.game.waitForLoading();
         boolean heroPlaced;
         if(skipActors) {
            heroPlaced = true;
            // Skipping actors: each actor record is 14 bytes (three ints and two bytes, as
            // loadActors reads them). Trigger records are skipped field by field in skipTriggers
            // because they contain a variable-length UTF string.
            stream.skip(stream.readInt() * 14);
            skipTriggers(stream);
         } else {
            // True when an actor record carried the main hero's slot, in which case the hero is
            // already placed from the file.
            heroPlaced = this.loadActors(stream);
            loadTriggers(stream, withEvents);
         }

         // Runs after the actors so that chests join the same sprite list and its depth sort.
         this.addMapChests();
         GameView.loadTarget = 40;
         this.host.game.waitForLoading();
         // Each warp record holds a UTF name, width, x, height and y as shorts, then targetX and
         // targetY as ints.
         byte warpCount = stream.readByte();
         this.warpZones = new WarpZone[warpCount];
         // warpMarkers is sized by the warp count: it holds one marker animation per warp zone,
         // drawn over the map.
         this.warpMarkers = new Sprite[warpCount];

         for(int i = 0; i < warpCount; ++i) {
            this.warpZones[i] = new WarpZone();
            WarpZone zone = this.warpZones[i];
            zone.name = stream.readUTF();
            zone.width = stream.readShort();
            // A zero width or height becomes 16 pixels, whatever tileSize is.
            zone.width = zone.width == 0 ? 16 : zone.width;
            zone.x = stream.readShort();
            zone.height = stream.readShort();
            zone.height = zone.height == 0 ? 16 : zone.height;
            zone.y = stream.readShort();
            zone.targetX = stream.readInt();
            zone.targetY = stream.readInt();
            // 传送点中心的标记动画
            EffectSprite marker;
            (marker = new EffectSprite()).x = this.warpZones[i].x + this.warpZones[i].width / 2;
            // The marker sits at the zone's centre; a zone at x 100 with width 32 puts it at x
            // 116.
            marker.y = this.warpZones[i].y + this.warpZones[i].height / 2;
            // A separate Animation instance is created for each warp, all from the same resource
            // path.
            Animation linkAnimation = new Animation("/" + GameConfig.mapLinkName);
            marker.image = linkAnimation;
            marker.imagePath = linkAnimation.data.path;
            marker.frame = 0;
            this.warpMarkers[i] = marker;
         }

         this.host.game.waitForLoading();
         // Reads the drifting images and then the background colour, the last fields in the stream
         // before it is closed.
         this.loadAnimations(stream);
         stream.close();
         GameView.loadTarget = 80;
         this.host.game.waitForLoading();
         // Fallback when the file placed no hero: the caller's position is applied instead.
         if(!heroPlaced) {
            this.host.setHeroPosition(heroX, heroY);
         }

         this.host.game.waitForLoading();
         this.host.resetHeroes();
         this.host.game.waitForLoading();
         // Sized for every actor plus the second group; sortDirty makes the first drawSprites sort
         // and fill it.
         this.drawOrder = new Sprite[this.sprites.count + this.secondObjects.length];
         this.sortDirty = true;
         this.host.game.waitForLoading();
         // release ran clearCache, which nulls drawBuffer, so this creates a buffer for the
         // current view size.
         if(this.drawBuffer == null) {
            this.initBuffer();
         }

         this.host.game.waitForLoading();
         // Centring uses the focus actor found by GameState.focusId, falling back to the main
         // hero.
         if(!skipActors) {
            this.cameraDirty = true;
            this.centerCamera();
         }

         GameState.sceneMode = 1;
         GameState.initScene();
         GameState.mainHero.clearHistory();
         if(GameState.difficulty == 0) {
            GameState.mainHero.sprite.slots[21][7] = 0;
         } else {
            GameState.mainHero.sprite.configureSlot(GameState.mainHero.sprite.slots, 21, 103, 0, 0, 1, 1, 1, -1, 1, -1, GameState.mainHero.sprite, 0);
         }

         this.host.game.waitForLoading();
         GameView.loadTarget = 100;
         // Redraws the tile buffer for the scroll just chosen by centerCamera.
         this.drawTiles();
         this.host.game.waitForLoading();
         if(!skipActors) {
            if(this.host.equals(this.host.game.currentState)) {
               this.host.game.setGameState(this.host, -1, false, false, true);
            } else {
               this.host.game.setGameState(this.host, -1, true, true, true);
            }
         }

         this.cameraDirty = true;
         // Fires events only after the level, actors and camera are fully set up.
         if(withEvents) {
            this.runTriggers();
         }

      } catch (IOException e) {
         ErrorLogger.logError(e);
      }
   }

   /**
    * Fires every event in triggers whose stype is 1, once, in list order.
    */
   private void runTriggers() {
      for(int i = 0; i < this.triggers.size(); i++) {
         ScriptEvent event;
         if((event = (ScriptEvent)this.triggers.elementAt(i)).stype == 1) {
            event.trigger(this.host);
         }
      }
   }

   /**
    * A chest belongs to this map when mapName starts with its label. The match is by prefix, so a
    * label "Map_3" also matches "Map_31.map".
    */
   private void addMapChests() {
      Vector chests = new Vector(8, 8);

      for(int i = 0; i < GameState.chests.length; ++i) {
         if(this.mapName.startsWith(GameState.chests[i].label)) {
            chests.addElement(GameState.chests[i]);
         }
      }

      for(int i = 0; i < chests.size(); ++i) {
         TreasureChest chest;
         (chest = (TreasureChest)chests.elementAt(i)).setPosition(chest.tileX * tileSize + (tileSize >> 1), chest.tileY * tileSize + (tileSize >> 1));
         // the last map's release freed its animation
         chest.loadAnimation();
         this.sprites.add(chest);
      }

      chests.removeAllElements();
   }

   /**
    * Record layout: UTF name, x and y shorts, stepX and stepY bytes, and a drawBehind boolean. The
    * sign of a step gives the drift direction and its magnitude the number of frames per pixel.
    */
   private void loadAnimations(DataInputStream stream) throws IOException {
      byte count = stream.readByte();
      this.animations = new DriftingImage[count];

      for(int i = 0; i < count; ++i) {
         this.animations[i] = new DriftingImage(this);
         DriftingImage animation = this.animations[i];
         animation.name = stream.readUTF();
         animation.image = ImageLoader.loadImage("/" + animation.name);
         animation.x = stream.readShort();
         animation.y = stream.readShort();
         animation.stepX = stream.readByte();
         animation.stepY = stream.readByte();
         animation.drawBehind = stream.readBoolean();
      }

      this.backgroundColor = stream.readInt();
   }

   /**
    * Reads and discards trigger records so the stream stays aligned when actors are skipped. The
    * field widths must match loadTriggers: 4 shorts, a byte, a boolean, a UTF string, a short and a
    * boolean.
    */
   private static void skipTriggers(DataInputStream stream) throws IOException {
      // Count is an int, as in loadTriggers.
      int count = stream.readInt();

      for(int i = 0; i < count; ++i) {
         // 9 bytes cover the four shorts (8) and the kind byte (1).
         stream.skip(9L);
         stream.readBoolean();
         stream.readUTF();
         // 2 bytes cover the param short that follows the string.
         stream.skip(2L);
         stream.readBoolean();
      }

   }

   /**
    * Every record is read in full to keep the stream aligned; kind-1 records are added only when
    * includeAll is true. The path is given a leading "/".
    */
   private void loadTriggers(DataInputStream stream, boolean includeAll) throws IOException {
      int count = stream.readInt();

      for(int i = 0; i < count; ++i) {
         short x = stream.readShort();
         short y = stream.readShort();
         short width = stream.readShort();
         short height = stream.readShort();
         byte kind = stream.readByte();
         boolean flag = stream.readBoolean();
         String path = "/" + stream.readUTF();
         short param = stream.readShort();
         boolean flag2 = stream.readBoolean();
         if(includeAll || kind != 1) {
            SceneUtil.addTrigger(this, x, y, width, height, kind, flag, path, param, flag2);
         }
      }

   }

   /**
    * Adds the heroes to the sprite list first and points the main hero at this map. A record whose
    * typeId equals the main hero's slot moves the hero instead of creating an actor. Returns
    * whether that happened.
    */
   private boolean loadActors(DataInputStream stream) throws IOException {
      boolean heroPlaced = false;
      this.host.addHeroesTo(this.sprites);
      this.host.getMainHero().offsetX = 0;
      ((Actor)this.host.getMainHero()).offsetY = 0;
      this.host.getMainHero().world = this;

      int count = stream.readInt();

      for(int i = 0; i < count; ++i) {
         int x = stream.readInt();
         int y = stream.readInt();
         int typeId = stream.readInt();
         byte direction = stream.readByte();
         byte state = stream.readByte();

         Actor actor;
         if(typeId == this.host.getMainHero().slot) {
            actor = this.host.getMainHero();
            this.host.setHeroPosition(x, y);
            heroPlaced = true;
            if(GameConfig.debugMode) {
               System.out.println("hero load at " + x + " " + y);
            }
         } else {
            actor = new Actor(typeId, this.host.getMainHero(), this.host.pathFinder, this);
            this.sprites.add(actor);
         }

         // 部分角色根据剧情标志决定是否显示
         if(actor.slot == 56) {
            if(GameState.heroFlags[0]) {
               actor.visible = false;
            } else {
               actor.visible = true;
            }
         } else if(actor.slot == 57) {
            if(GameState.heroFlags[1]) {
               actor.visible = false;
            } else {
               actor.visible = true;
            }
         } else if(actor.slot == 68) {
            if(GameState.heroFlags[2]) {
               actor.visible = false;
            } else {
               actor.visible = true;
            }
         } else if(actor.slot == 19) {
            if(GameState.heroFlags[3]) {
               actor.visible = false;
            } else {
               actor.visible = true;
            }
         }

         // Applied to the hero as well, so its record's direction and state override whatever it
         // had before.
         actor.setPosition(x, y);
         actor.setDirection(direction);
         actor.setState(state);
      }

      return heroPlaced;
   }

   /**
    * Reads the first part of the map stream in this fixed order: sheet names, one ignored UTF,
    * tile width and height, map size, layer count, tile indices, per-tile flags, blocking grid,
    * optional spawns, then the three object groups.
    */
   private void readMapData(DataInputStream stream) {
      try {
         this.tilesetNames = new String[stream.readByte()];

         for(int i = 0; i < this.tilesetNames.length; i++) {
            this.tilesetNames[i] = stream.readUTF();
         }

         stream.readUTF();
         int tileWidth = stream.readInt();
         int tileHeight = stream.readInt();
         // After these two assignments tileSize holds tileHeight.
         tileSize = tileWidth;
         tileSize = tileHeight;
         Image[] sheets = new Image[this.tilesetNames.length];
         int[] sheetEnds = new int[this.tilesetNames.length];
         int totalTiles = 0;

         for(int sheet = 0; sheet < sheets.length; ++sheet) {
            // Each image load consumes the next entry of imageVariants[0] through loadIndex. reload
            // replays the same sequence from zero, so the order of loads here must match reload
            // exactly.
            sheets[sheet] = ImageLoader.loadImage("/" + this.tilesetNames[sheet], this.imageVariants[0][this.loadIndex++]);
            // sheetEnds gets the running total, the same cumulative values reload computes.
            totalTiles += sheets[sheet].getWidth() / tileWidth * (sheets[sheet].getHeight() / tileHeight);
            sheetEnds[sheet] = totalTiles;
         }

         this.mapWidth = stream.readInt();
         this.mapHeight = stream.readInt();
         this.layerCount = stream.readByte();
         // For example, 40 tiles at tileSize 16 give 640 pixels.
         this.pixelWidth = tileSize * mapWidth;
         this.pixelHeight = tileSize * mapHeight;
         this.viewWidth = GameState.screenWidth;
         this.viewHeight = GameState.screenHeight;
         this.tiles = new MapTile[this.layerCount][this.mapHeight][this.mapWidth];
         Image[] tileImages = new Image[totalTiles];

         for(int sheet = 0; sheet < sheetEnds.length; sheet++) {
            int columns = sheets[sheet].getWidth() / tileSize;
            int first = sheet == 0?0:sheetEnds[sheet - 1];

            for(int index = first; index < sheetEnds[sheet]; ++index) {
               int srcX = (index - first) % columns * tileSize;
               int srcY = (index - first) / columns * tileSize;
               tileImages[index] = Image.createImage(sheets[sheet], srcX, srcY, tileSize, tileSize, 0);
            }
         }

         // The stream stores tiles column by column within each layer. For a 2-column by 3-row map
         // the order is (r0,c0), (r1,c0), (r2,c0), (r0,c1) and so on, while the array is indexed
         // by row first.
         for(int layer = 0; layer < this.layerCount; ++layer) {
            for(int col = 0; col < this.mapWidth; ++col) {
               for(int row = 0; row < this.mapHeight; ++row) {
                  int index;
                  // A negative index leaves the cell null, and a null cell is skipped by every
                  // draw loop.
                  if((index = stream.readInt()) >= 0) {
                     this.tiles[layer][row][col] = new MapTile(tileImages[index], index);
                  }
               }
            }
         }

         for(int index = 0; index < totalTiles; ++index) {
            tileImages[index] = null;
         }

         // One flag byte exists for every cell, empty ones included, and is read even when there
         // is no tile to apply it to, so the stream stays aligned.
         for(int layer = 0; layer < this.layerCount; ++layer) {
            for(int col = 0; col < this.mapWidth; ++col) {
               for(int row = 0; row < this.mapHeight; ++row) {
                  byte flags = stream.readByte();
                  if(this.tiles[layer][row][col] != null) {
                     this.tiles[layer][row][col].setAlpha(flags);
                  }
               }
            }
         }

         // The blocking grid uses the same column-by-column order, with one byte per cell and no
         // layers.
         this.blockMap = new byte[this.mapHeight][this.mapWidth];

         for(int col = 0; col < this.mapWidth; ++col) {
            for(int row = 0; row < this.mapHeight; ++row) {
               this.blockMap[row][col] = stream.readByte();
            }
         }

         // An optional spawn block: each entry gives an enemy type and a tile position, converted
         // to the tile's centre pixel.
         if(stream.readBoolean()) {
            int spawnCount = stream.readInt();

            for(int i = 0; i < spawnCount; ++i) {
               int objectType = stream.readInt();
               int tileX = stream.readInt();
               int tileY = stream.readInt();
               SceneUtil.spawnEnemy(host.pathFinder, this.host, objectType, 0, tileX * tileSize + (tileSize >> 1), tileY * tileSize + (tileSize >> 1), host.map);
            }
         }

         // Object record: an animated flag, then either an animation id and name, or a drawMode
         // byte and an image path. These are followed by x, y, width and height ints, an ignored
         // short and a depth short.
         int mainCount = stream.readInt();
         this.mainObjects = new Sprite[mainCount];

         for(int i = 0; i < mainCount; ++i) {
            boolean animated = stream.readBoolean();
            Sprite sprite;
            if(animated) {
               int animationId = stream.readInt();
               String animationName = stream.readUTF();
               EffectSprite effect;
               (effect = new EffectSprite()).load(animationName, animationId);
               // The animation's boxes decide list membership, and both tests can add the same
               // effect.
               if(effect.image.hasBodyBox(animationId)) {
                  this.triggerList.addElement(effect);
               }

               if(effect.image.hasAttackBox(animationId)) {
                  this.secondaryTriggers.addElement(effect);
               }

               sprite = effect;
            } else {
               ImageSprite still = new ImageSprite();
               still.drawMode = stream.readByte();
               still.imagePath = stream.readUTF();
               // Takes the next variant entry; reload repeats this load at the same position in
               // the sequence.
               still.image = loadImage(still.imagePath, this.imageVariants[0][this.loadIndex++]);
               sprite = still;
            }

            // slot is the index within this group only, so the three groups reuse the same
            // numbers.
            sprite.slot = i;
            sprite.x = stream.readInt();
            sprite.y = stream.readInt();
            sprite.width = stream.readInt();
            sprite.height = stream.readInt();
            // 该值未使用
            stream.readShort();
            sprite.depth = stream.readShort();
            this.mainObjects[i] = sprite;
         }

         // Same record layout as the main group.
         int secondCount = stream.readInt();
         this.secondObjects = new Sprite[secondCount];

         for(int i = 0; i < secondCount; ++i) {
            boolean animated = stream.readBoolean();
            Sprite sprite;
            if(animated) {
               int animationId = stream.readInt();
               String animationName = stream.readUTF();
               EffectSprite effect;
               (effect = new EffectSprite()).load(animationName, animationId);
               if(effect.image.hasBodyBox(animationId)) {
                  this.triggerList.addElement(effect);
               }

               if(effect.image.hasAttackBox(animationId)) {
                  this.secondaryTriggers.addElement(effect);
               }

               sprite = effect;
            } else {
               ImageSprite still = new ImageSprite();
               still.drawMode = stream.readByte();
               still.imagePath = stream.readUTF();
               still.image = loadImage(still.imagePath, this.imageVariants[0][this.loadIndex++]);
               sprite = still;
            }

            sprite.slot = i;
            sprite.x = stream.readInt();
            sprite.y = stream.readInt();
            sprite.width = stream.readInt();
            sprite.height = stream.readInt();
            stream.readShort();
            sprite.depth = stream.readShort();
            this.secondObjects[i] = sprite;
         }

         // Same record layout again; this is the last group before buildMapImage.
         int thirdCount = stream.readInt();
         this.thirdObjects = new Sprite[thirdCount];

         for(int i = 0; i < thirdCount; ++i) {
            boolean animated = stream.readBoolean();
            Sprite sprite;
            if(animated) {
               int animationId = stream.readInt();
               String animationName = stream.readUTF();
               EffectSprite effect;
               (effect = new EffectSprite()).load(animationName, animationId);
               if(effect.image.hasBodyBox(animationId)) {
                  this.triggerList.addElement(effect);
               }

               if(effect.image.hasAttackBox(animationId)) {
                  this.secondaryTriggers.addElement(effect);
               }

               sprite = effect;
            } else {
               ImageSprite still = new ImageSprite();
               still.drawMode = stream.readByte();
               still.imagePath = stream.readUTF();
               still.image = loadImage(still.imagePath, this.imageVariants[0][this.loadIndex++]);
               sprite = still;
            }

            sprite.slot = i;
            sprite.x = stream.readInt();
            sprite.y = stream.readInt();
            sprite.width = stream.readInt();
            sprite.height = stream.readInt();
            stream.readShort();
            sprite.depth = stream.readShort();
            this.thirdObjects[i] = sprite;
         }

         // After this call the tiles no longer hold images; only mapImage and the tile indices
         // remain.
         this.buildMapImage();
      } catch (Throwable thrown) {
         // Rethrows any failure without declaring it. An IOException still reaches load's catch
         // block at run time, because catching goes by the object's type.
         throw sneakyThrow(thrown);
      }

   }

   /**
    * Draws layers in index order, so a higher layer covers a lower one at the same cell, then
    * drops each tile's image reference. render needs only this one image for the whole map.
    */
   private void buildMapImage() {
      this.mapImage = Image.createImage(this.pixelWidth, this.pixelHeight);
      Graphics graphics = this.mapImage.getGraphics();

      for(int layer = 0; layer < this.tiles.length; ++layer) {
         for(int row = 0; row < this.tiles[layer].length; ++row) {
            for(int col = 0; col < this.tiles[layer][row].length; ++col) {
               if(this.tiles[layer][row][col] != null) {
                  this.tiles[layer][row][col].draw(graphics, col * tileSize, row * tileSize);
               }
            }
         }
      }

      for(int layer = 0; layer < this.tiles.length; ++layer) {
         for(int row = 0; row < this.tiles[layer].length; ++row) {
            for(int col = 0; col < this.tiles[layer][row].length; ++col) {
               if(this.tiles[layer][row][col] != null) {
                  this.tiles[layer][row][col].image = null;
               }
            }
         }
      }

   }

   /**
    * Exchange sort into ascending getExtent order, in place; extents [5, 2, 9] become [2, 5, 9].
    * Sprites with equal extents are never swapped.
    */
   private static void sortByPriority(Sprite[] sprites) {
      for(int i = 0; i < sprites.length; i++) {
         for(int j = i + 1; j < sprites.length; j++) {
            Sprite sprite1 = sprites[i];
            Sprite sprite2 = sprites[j];
            if(sprite1.getExtent() > sprite2.getExtent()) {
               sprites[i] = sprite2;
               sprites[j] = sprite1;
            }
         }
      }
   }

   /**
    * group must be 0, 1 or 2; any other value leaves current null, and the length access below
    * throws. A new array replaces the field, so holders of the old array keep seeing the old
    * contents.
    */
   public final void addObjects(Sprite[] sprites,int group) {
      Sprite[] current = null;
      switch(group) {
      case 0:
         current = this.mainObjects;
         break;
      case 1:
         current = this.secondObjects;
         break;
      case 2:
         current = this.thirdObjects;
      }

      Vector merged = new Vector(current.length + sprites.length);

      for(int i = 0; i < current.length; ++i) {
         merged.addElement(current[i]);
      }

      for(int i = 0; i < sprites.length; ++i) {
         merged.addElement(sprites[i]);
      }

      Sprite[] result = new Sprite[merged.size()];
      merged.copyInto(result);
      switch(group) {
      case 0:
         this.mainObjects = result;
         break;
      case 1:
         this.secondObjects = result;
         // drawSprites interleaves the second group with actors, so its cached order must be
         // resized and rebuilt.
         this.drawOrder = new Sprite[this.sprites.count + this.secondObjects.length];
         this.sortDirty = true;
         break;
      case 2:
         this.thirdObjects = result;
      }

      // result is the array just stored in the field, so sorting it sorts the group in place.
      sortByPriority(result);
   }

   /**
    * Single-sprite version of addObjects, with the same group rule and the same cache invalidation
    * for group 1.
    */
   public final void addObject(Sprite sprite, int group) {
      Sprite[] current = null;
      switch(group) {
      case 0:
         current = this.mainObjects;
         break;
      case 1:
         current = this.secondObjects;
         break;
      case 2:
         current = this.thirdObjects;
      }

      Vector merged = new Vector(current.length + 1);

      for(int i = 0; i < current.length; ++i) {
         merged.addElement(current[i]);
      }

      merged.addElement(sprite);
      Sprite[] result = new Sprite[merged.size()];
      merged.copyInto(result);
      switch(group) {
      case 0:
         this.mainObjects = result;
         break;
      case 1:
         this.secondObjects = result;
         this.drawOrder = new Sprite[this.sprites.count + this.secondObjects.length];
         this.sortDirty = true;
         break;
      case 2:
         this.thirdObjects = result;
      }

      sortByPriority(result);
   }

   /**
    * Removes every sprite in current that equals any element of removed. An empty group makes the
    * Vector capacity -1, which Vector rejects with IllegalArgumentException.
    */
   public final void removeObjects(Sprite[] removed, int group) {
      Sprite[] current = null;
      switch(group) {
      case 0:
         current = this.mainObjects;
         break;
      case 1:
         current = this.secondObjects;
         break;
      case 2:
         current = this.thirdObjects;
      }

      Vector kept = new Vector(current.length - 1);

      for(int i = 0; i < current.length; ++i) {
         Sprite sprite = current[i];
         boolean found = false;

         // Removed sprites are matched by equals, and each one matched gets unload() before being
         // dropped.
         for(int j = 0; j < removed.length; ++j) {
            if(sprite.equals(removed[j])) {
               found = true;
               break;
            }
         }

         if(found) {
            sprite.unload();
         } else {
            kept.addElement(sprite);
         }
      }

      Sprite[] result = new Sprite[kept.size()];
      kept.copyInto(result);
      switch(group) {
      case 0:
         this.mainObjects = result;
         break;
      case 1:
         this.secondObjects = result;
         this.drawOrder = new Sprite[this.sprites.count + this.secondObjects.length];
         this.sortDirty = true;
         break;
      case 2:
         this.thirdObjects = result;
      }

      sortByPriority(result);
   }

   /**
    * No clamping here; both callers clamp before calling.
    */
   private void setScroll(int x, int y) {
      this.scrollX = x;
      this.scrollY = y;
   }

   /**
    * Sizes the ring buffer at least one tile larger than the view on each axis. A 176-pixel view
    * at tileSize 16 divides evenly and gives 192. A 180-pixel view gives 11*16 + 32 = 208. The
    * image is created only when none exists, and it is cleared every time.
    */
   private final void initBuffer() {
      this.bufferWidth = this.viewWidth;
      this.bufferHeight = this.viewHeight;
      if(this.viewWidth % tileSize != 0) {
         this.bufferWidth = this.viewWidth / tileSize * tileSize + (tileSize << 1);
      } else {
         this.bufferWidth += tileSize;
      }

      if(this.viewHeight % tileSize != 0) {
         this.bufferHeight = this.viewHeight / tileSize * tileSize + (tileSize << 1);
      } else {
         this.bufferHeight += tileSize;
      }

      if(this.drawBuffer == null) {
         this.drawBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
         this.drawGraphics = this.drawBuffer.getGraphics();
      }

      this.drawGraphics.setColor(-16777216);
      this.drawGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
   }

   /**
    * Clamps the scroll to the map, then redraws the visible tile range. If the map is smaller than
    * the view, the scroll is pinned to 0, as in centerCamera.
    */
   public final void drawTiles() {
      if(this.scrollX > this.pixelWidth - this.viewWidth) {
         this.scrollX = this.pixelWidth - this.viewWidth;
      }

      if(this.scrollY > this.pixelHeight - this.viewHeight) {
         this.scrollY = this.pixelHeight - this.viewHeight;
      }

      if(this.scrollX < 0) {
         this.scrollX = 0;
      }

      if(this.scrollY < 0) {
         this.scrollY = 0;
      }

      // Both end bounds are inclusive. scrollX 40 with a 176-pixel view gives tiles 2 through 13.
      this.startTileX = this.scrollX / tileSize;
      this.startTileY = this.scrollY / tileSize;
      this.endTileX = (this.scrollX + this.viewWidth) / tileSize;
      this.endTileY = (this.scrollY + this.viewHeight) / tileSize;
      this.drawTileRange(this.startTileX, this.startTileY, this.endTileX, this.endTileY);
   }

   /** 将可见范围内的图块按环形方式绘制到缓冲区 */
   private void drawTileRange(int fromX, int fromY, int toX, int toY) {
      // The map cell at (row, col) lands at (col mod columns, row mod rows) in the buffer. With 12
      // buffer columns, column 13 is drawn at x 16.
      int bufferColumns = this.bufferWidth / tileSize;
      int bufferRows = this.bufferHeight / tileSize;

      for(int layer = 0; layer < this.layerCount; ++layer) {
         // Loops stop at the map edge even when the end tile lies past it.
         for(int row = fromY; row <= toY && row < this.mapHeight; ++row) {
            for(int col = fromX; col <= toX && col < this.mapWidth; ++col) {
               int drawX = col % bufferColumns * tileSize;
               int drawY = row % bufferRows * tileSize;
               if(this.tiles[layer][row][col] != null) {
                  this.tiles[layer][row][col].draw(this.drawGraphics, drawX, drawY);
                  if(GameConfig.debugOn && this.blockMap[row][col] != 0) {
                     this.drawGraphics.setColor(-65536);
                     this.drawGraphics.fillRect(drawX, drawY, tileSize, tileSize);
                  }
               } else if(layer == 0) {
                  this.drawGraphics.setColor(this.backgroundColor);
                  this.drawGraphics.fillRect(drawX, drawY, tileSize, tileSize);
               }
            }
         }
      }

   }

   /**
    * Drawing order: background fill, optional scroll transform and hero shake, then either the
    * actors-only path or the full path. The full path draws drifting images behind, the map image,
    * the main group, warp markers, actors with the second group, the third group, drifting images
    * in front, text on special maps, the HUD and the overlay.
    */
   public final void render(Graphics graphics, int x, int y, boolean withActors) {
      graphics.setColor(this.backgroundColor);
      graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
      graphics.translate(0, 0);
      if(GameState.skillLength > 0) {
         GameView.applyScrollTransform(graphics);
      }

      GameState.mainHero.applyShake(GameState.mainHero.shakeRow, graphics);
      if(this.spritesOnly) {
         for(Actor actor = this.sprites.head; actor != null; actor = actor.next) {
            if(actor.collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
               actor.paint(graphics, this.scrollX, this.scrollY);
            }
         }

         graphics.translate(0, 0);
         return;
      }

      this.drawAnimations(graphics, true);
      // Anchor 20 is TOP|LEFT in MIDP Graphics. With scrollX 100 the map is drawn at x -100, so
      // map pixel 100 lands on screen column 0.
      graphics.drawImage(this.mapImage, -this.scrollX, -this.scrollY, 20);
      if(this.mainSortPending) {
         resortByPriority(this.mainObjects);
         this.mainSortPending = false;
      }

      if(this.thirdSortPending) {
         resortByPriority(this.thirdObjects);
         this.thirdSortPending = false;
      }

      this.drawObjects(this.mainObjects, graphics, this.scrollX, this.scrollY, false);
      this.drawObjects(this.warpMarkers, graphics, this.scrollX, this.scrollY, false);
      // In overlay mode the actors are drawn later instead, after the HUD and hero slots, so they
      // appear above them.
      if(!GameState.overlayMode) {
         this.drawSprites(this.sprites, this.secondObjects, graphics, this.scrollX, this.scrollY, withActors);
      }

      this.drawObjects(this.thirdObjects, graphics, this.scrollX, this.scrollY, true);
      this.drawAnimations(graphics, false);
      graphics.translate(0, 0);

      // mapName includes ".map", which matches the form of the stored names.
      boolean specialMap = false;
      for(int i = 0; i < this.specialMapFiles.length; i++) {
         if(this.specialMapFiles[i].equals(this.mapName)) {
            specialMap = true;
            break;
         }
      }

      if(specialMap) {
         GameState.textRenderer.draw(graphics, GameState.textX, GameState.textY);
         GameState.textRenderer.advance(14, -1);
      }

      // Only the host's active map paints the HUD, so a second TileMap rendered through this
      // method does not draw it again.
      if(this == this.host.map) this.host.paintHud(graphics);
      if(GameState.overlayMode) {
         // Draws each of the hero's slots whose fields 7 and 0 pass the test, centred at half the
         // hero's height above its position.
         for(int i = 0; i < GameState.mainHero.sprite.slots.length; ++i) {
            if(GameState.mainHero.sprite.slots[i][7] > 0 && GameState.mainHero.sprite.slots[i][0] == 1) {
               Animation.drawSlot(GameState.mainHero.sprite.slots[i], GameState.mainHero.x, GameState.mainHero.y - (GameState.mainHero.height >> 1), graphics, GameState.mainHero.sprite.children[i]);
            }
         }

         this.drawSprites(this.sprites, this.secondObjects, graphics, this.scrollX, this.scrollY, withActors);
      }

      GameView.restoreScrollTransform(graphics);
   }

   /**
    * Same ascending getExtent order as sortByPriority, used for the pending re-sorts in render.
    */
   private static void resortByPriority(Sprite[] array) {
      for(int i = 0; i < array.length; i++) {
         for(int j = i + 1; j < array.length; j++) {
            if(array[i].getExtent() > array[j].getExtent()) {
               Sprite swap = array[i];
               array[i] = array[j];
               array[j] = swap;
            }
         }
      }
   }

   /**
    * Each image is handled only in the pass that matches its drawBehind, so it moves once per
    * render. With stepX 3, x changes by 1 every third frame, rising for a positive step and
    * falling for a negative one.
    */
   private void drawAnimations(Graphics graphics, boolean behind) {
      for(int i = 0; i < this.animations.length; ++i) {
         if(this.animations[i].drawBehind == behind) {
            DriftingImage animation = this.animations[i];
            int drawX = animation.x - animation.map.scrollX;
            int drawY = animation.y - animation.map.scrollY;
            // Skips drawing when the image lies wholly outside the screen, but its movement still
            // advances.
            if(drawX + animation.image.getWidth() >= 0 && drawX <= GameState.screenWidth && drawY + animation.image.getHeight() >= 0 && drawY <= GameState.screenHeight) {
               graphics.drawImage(animation.image, drawX, drawY, 20);
            }

            animation.counterX++;
            animation.counterY++;
            // The counter is reset when it reaches the step's magnitude. With a zero step the
            // movement is skipped, while the counter keeps rising unused.
            if(animation.stepX != 0 && animation.counterX == Math.abs(animation.stepX)) {
               animation.counterX = 0;
               if(animation.stepX > 0) {
                  animation.x++;
               } else {
                  animation.x--;
               }
            }

            if(animation.stepY != 0 && animation.counterY == Math.abs(animation.stepY)) {
               animation.counterY = 0;
               if(animation.stepY > 0) {
                  animation.y++;
               } else {
                  animation.y--;
               }
            }

            // 移出地图后从另一侧重新进入
            if(animation.x + animation.image.getWidth() < 0) {
               animation.x = animation.map.pixelWidth;
            } else if(animation.x > animation.map.pixelWidth) {
               animation.x = 0;
            }

            if(animation.y + animation.image.getHeight() < 0) {
               animation.y = animation.map.pixelHeight;
            } else if(animation.y > animation.map.pixelHeight) {
               animation.y = 0;
            }
         }
      }

   }

   /**
    * Culls with the current scroll and view rectangle, and paints the sprites that intersect it,
    * in array order.
    */
   private void drawObjects(Sprite[] objects, Graphics graphics, int offsetX, int offsetY, boolean topLayer) {
      for(int i = 0; i < objects.length; ++i) {
         Sprite sprite;
         if((sprite = objects[i]).collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
            if(topLayer) {
               sprite.paint(graphics, offsetX, offsetY);
            } else {
               sprite.paint(graphics, offsetX, offsetY);
            }
         }
      }

   }

   /**
    * Runs in two modes. When sortDirty is set, it sorts the actor chain, merges it with objects by
    * extent while painting, and records the order in drawOrder. Otherwise it replays drawOrder
    * with culling only, so changes to the chain show up only after sortDirty is set again.
    */
   private void drawSprites(SpriteList list, Sprite[] objects, Graphics graphics, int offsetX, int offsetY, boolean withActors) {
      if(this.sortDirty) {
         if(this.drawOrder.length != this.sprites.count + objects.length) {
            this.drawOrder = new Sprite[this.sprites.count + objects.length];
         }

         // 按深度对角色链表做选择排序
         if(list.head != null) {
            Actor previous = null;
            Actor beforeMin = null;
            Actor min;
            // Selection sort on the singly linked chain. Each pass finds the node with the
            // smallest extent in the rest of the chain and relinks it into current's position;
            // previous tracks the node before that position.
            for(Actor current = list.head; current.next != null; current = min.next) {
               min = current;
               for(Actor scan = current; scan.next != null; scan = scan.next) {
                  if(min.getExtent() > scan.next.getExtent()) {
                     beforeMin = scan;
                     min = scan.next;
                  }
               }

               if(current != min) {
                  if(current == list.head) {
                     list.head = min;
                  } else {
                     previous.next = min;
                  }

                  Actor afterMin = min.next;
                  // Adjacent case: for A(5) -> B(2) -> C, head becomes B, B.next becomes A and
                  // A.next becomes C.
                  if(current.next == min) {
                     min.next = current;
                     current.next = afterMin;
                  } else {
                     // Non-adjacent case: A(5) -> X(7) -> B(2) -> C becomes B -> X -> A -> C, and
                     // the next pass starts from X.
                     min.next = current.next;
                     beforeMin.next = current;
                     current.next = afterMin;
                  }
               }

               // min now occupies the sorted position, so it becomes the link the next swap
               // attaches to.
               previous = min;
            }

            // The sort rewired only next links, so prev is rebuilt for every node after the head.
            for(Actor current = list.head; current != null && current.next != null; current = current.next) {
               current.next.prev = current;
            }
         }

         this.sortDirty = false;
         this.drawCount = 0;
         Actor actor = list.head;
         // Merge of two ascending sequences. Actors 3 and 8 with object 5 paint as actor 3, object
         // 5, actor 8, and on equal extents the object goes first.
         if(objects != null && objects.length != 0) {
            // 将角色与物件按深度交错绘制
            for(int i = 0; i < objects.length; i++) {
               Sprite sprite = objects[i];
               if(withActors) {
                  if(actor != null) {
                     int actorExtent = actor.getExtent();
                     if(sprite.getExtent() > actorExtent) {
                        this.drawOrder[this.drawCount] = actor;
                        ++this.drawCount;
                        if(actor.collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
                           actor.paint(graphics, offsetX, offsetY);
                        }

                        actor = actor.next;
                        // Re-examines the same object against the next actor.
                        i--;
                     } else {
                        this.drawOrder[this.drawCount] = sprite;
                        ++this.drawCount;
                        if(sprite.collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
                           sprite.paint(graphics, offsetX, offsetY);
                        }
                     }
                  } else {
                     this.drawOrder[this.drawCount] = sprite;
                     ++this.drawCount;
                     if(sprite.collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
                        sprite.paint(graphics, offsetX, offsetY);
                     }
                  }
               } else {
                  // With withActors false no actor enters drawOrder, so replays skip actors until
                  // the next sort, even if withActors is true then.
                  this.drawOrder[this.drawCount] = sprite;
                  ++this.drawCount;
                  if(sprite.collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
                     sprite.paint(graphics, offsetX, offsetY);
                  }
               }
            }

            // Actors with extents above every object are appended after the last object.
            if(withActors && actor != null) {
               this.drawOrder[this.drawCount] = actor;
               ++this.drawCount;
               if(actor.collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
                  actor.paint(graphics, offsetX, offsetY);
               }

               while(actor.next != null) {
                  actor = actor.next;
                  this.drawOrder[this.drawCount] = actor;
                  ++this.drawCount;
                  if(actor.collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
                     actor.paint(graphics, offsetX, offsetY);
                  }
               }
            }
         } else if(withActors && actor != null) {
            this.drawOrder[this.drawCount] = actor;
            ++this.drawCount;
            if(actor.collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
               actor.paint(graphics, offsetX, offsetY);
            }

            while(actor.next != null) {
               actor = actor.next;
               this.drawOrder[this.drawCount] = actor;
               ++this.drawCount;
               if(actor.collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
                  actor.paint(graphics, offsetX, offsetY);
               }
            }
         }
         return;
      }

      // Replay path, painting the cached order as it was recorded.
      for(int i = 0; i < this.drawCount; ++i) {
         Sprite sprite;
         if((sprite = this.drawOrder[i]).collidesWith(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
            sprite.paint(graphics, offsetX, offsetY);
         }
      }
   }

   /**
    * Tile coordinates out of range return false. The actor's own tile always counts as enterable,
    * and any other in-range tile is enterable only when its blocking value is 0.
    */
   public final boolean canEnter(Actor actor, int tileX, int tileY) {
      if(tileX >= 0 && tileY >= 0 && tileX < this.blockMap[0].length && tileY < this.blockMap.length) {
         if(actor != null && actor.tileX == tileX && actor.tileY == tileY) {
            return true;
         }

         if(actor != null && actor.isSolid()) {
            for(Actor other = this.sprites.head; other != null; other = other.next) {
               other.equals(actor);
            }
         }

         if(this.blockMap[tileY][tileX] == 0) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * actor must be a non-null Hero: isSolid and the cast are applied without a check. Standing on
    * a cell with value 2 or 3 sets onTypedTile before setWalkState. The result is true only when
    * the cell equals blockType, or the tile is the actor's own, which returns before onTypedTile
    * is updated.
    */
   public final boolean canEnterTyped(Actor actor, int tileX, int tileY, int blockType) {
      if(tileX >= 0 && tileY >= 0 && tileX < this.blockMap[0].length && tileY < this.blockMap.length) {
         if(actor != null && actor.tileX == tileX && actor.tileY == tileY) {
            return true;
         }

         if(actor.isSolid()) {
            for(Actor other = this.sprites.head; other != null; other = other.next) {
               other.equals(actor);
            }
         }

         if(this.blockMap[tileY][tileX] != 2 && this.blockMap[tileY][tileX] != 3) {
            actor.onTypedTile = false;
         } else {
            actor.onTypedTile = true;
         }

         ((Hero)actor).setWalkState();
         if(this.blockMap[tileY][tileX] == blockType) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Looks two tiles away: direction 1 is up, 0 down, 2 left and 3 right, and any other value
    * tests the tile itself. From (5,5) with direction 3 it tests (7,5); the tile in between is not
    * checked.
    */
   public final boolean canStep(int tileX, int tileY, int direction) {
      int targetX = tileX;
      int targetY = tileY;
      if(direction == 1) {
         targetY -= 2;
      } else if(direction == 0) {
         targetY += 2;
      } else if(direction == 2) {
         targetX -= 2;
      } else if(direction == 3) {
         targetX += 2;
      }

      if(targetX >= 0 && targetY >= 0 && targetX < this.blockMap[0].length && targetY < this.blockMap.length) {
         if(this.blockMap[targetY][targetX] == 0) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Same bounds and open test as canEnter, without the actor cases.
    */
   public final boolean isOpen(int tileX, int tileY) {
      if(tileX >= 0 && tileY >= 0 && tileX < this.blockMap[0].length && tileY < this.blockMap.length) {
         if(this.blockMap[tileY][tileX] == 0) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * True only for an in-range cell whose blocking value equals blockType; out-of-range cells give
    * false for every type.
    */
   public final boolean hasBlock(int tileX, int tileY, int blockType) {
      if(tileX >= 0 && tileY >= 0 && tileX < this.blockMap[0].length && tileY < this.blockMap.length) {
         if(this.blockMap[tileY][tileX] == blockType) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Reflects whichever map was read last, since tileSize is static.
    */
   public static int getTileSize() {
      return tileSize;
   }

   public static int getTileSizeValue() {
      return tileSize;
   }

   public final int getMapHeight() {
      return this.mapHeight;
   }

   public final int getMapWidth() {
      return this.mapWidth;
   }

   /**
    * Centres on the focus actor, then clamps to 0 .. pixel size minus view size, with 0 winning
    * when the map is smaller than the view. With view 176 and pixelWidth 640, focus x 600 gives
    * 512, which is clamped to 464. If the focus id is not in the list, the main hero becomes the
    * focus and focusId is updated.
    */
   public final void centerCamera() {
      if(this.cameraDirty) {
         Actor focus;
         if((focus = this.sprites.findById(GameState.focusId)) == null) {
            GameState.focusId = (focus = this.host.getMainHero()).slot;
         }

         int left = focus.x - (this.viewWidth >> 1) > 0?focus.x - (this.viewWidth >> 1):0;
         int top = focus.y - (this.viewHeight >> 1) > 0?focus.y - (this.viewHeight >> 1):0;
         int clampedX = left < this.pixelWidth - this.viewWidth?left:this.pixelWidth - this.viewWidth;
         int clampedY = top < this.pixelHeight - this.viewHeight?top:this.pixelHeight - this.viewHeight;
         this.setScroll(clampedX > 0?clampedX:0, clampedY > 0?clampedY:0);
         this.cameraDirty = false;
      }
   }

   /**
    * x and y are the desired top-left corner, not a centre. Clearing cameraDirty means a later
    * centerCamera leaves this scroll in place until the flag is set again.
    */
   public final void setCamera(int x, int y) {
      int left = x > 0?x:0;
      int top = y > 0?y:0;
      int clampedX = left < this.pixelWidth - this.viewWidth?left:this.pixelWidth - this.viewWidth;
      int clampedY = top < this.pixelHeight - this.viewHeight?top:this.pixelHeight - this.viewHeight;
      this.setScroll(clampedX > 0?clampedX:0, clampedY > 0?clampedY:0);
      this.cameraDirty = false;
   }

   /**
    * The field order must mirror writeTo. The position is written in tiles, and load gets the
    * centre of that tile. Each saved NPC must exist after load, or findById's null result throws.
    */
   public final void readFrom(DataInputStream stream) throws IOException {
      // Arguments are evaluated left to right, so the name, then the tile x, then the tile y are
      // read in the order writeTo wrote them. The map is loaded with its actors and events before
      // the saved states overwrite them.
      this.load(stream.readUTF(), stream.readShort() * tileSize + (tileSize >> 1), stream.readShort() * tileSize + (tileSize >> 1), false, true);
      short count = stream.readShort();
      if(GameConfig.debugMode) {
         System.out.println("load npc " + (this.sprites.count - count));
      }

      for(int i = 0; i < count; ++i) {
         short typeId = stream.readShort();
         short x = stream.readShort();
         short y = stream.readShort();
         // State is read before direction, matching writeTo.
         byte state = stream.readByte();
         byte direction = stream.readByte();
         boolean visible = stream.readBoolean();
         Actor actor;
         (actor = this.sprites.findById(typeId)).x = x;
         actor.y = y;
         actor.setState(state);
         actor.setDirection(direction);
         actor.visible = visible;
         if(GameConfig.debugMode) {
            System.out.println("load npc " + typeId);
         }
      }

   }

   /**
    * Writes the host's active map name, then the hero's tile, computed by integer division. x 72
    * at tileSize 16 is saved as 4 and restored as 4*16 + 8 = 72. Actors with a negative slot are
    * excluded from both the count and the records, so the count matches what follows.
    */
   public final void writeTo(InputEvent out) {
      out.writeUTF(this.host.map.mapName);
      out.writeShort(this.host.getMainHero().x / tileSize);
      out.writeShort(this.host.getMainHero().y / tileSize);
      int skipped = 0;

      for(Actor actor = this.sprites.head; actor != null; actor = actor.next) {
         if(actor.slot < 0) {
            ++skipped;
         }
      }

      out.writeShort(this.sprites.count - skipped);
      if(GameConfig.debugMode) {
         System.out.println("saved npc " + (this.sprites.count - skipped));
      }

      for(Actor actor = this.sprites.head; actor != null; actor = actor.next) {
         if(actor.slot > -1) {
            out.writeShort(actor.slot);
            out.writeShort(actor.x);
            out.writeShort(actor.y);
            out.writeByte(actor.getStateValue());
            out.writeByte(actor.getFacing());
            out.writeBoolean(actor.visible);
            if(GameConfig.debugMode) {
               System.out.println("save npc " + actor.slot);
            }
         }
      }

   }

   /**
    * Bounds are inclusive on both sides, so a zone at x 100 with width 16 covers x 100 through
    * 116. The first matching zone starts the map change, and the rest are not checked.
    */
   public final void checkWarp(int x, int y) {
      for(int i = 0; i < this.warpZones.length; i++) {
         WarpZone zone;
         if((zone = this.warpZones[i]).x <= x && zone.x + zone.width >= x && zone.y <= y && zone.y + zone.height >= y) {
            SceneUtil.enterMap(this.host.game, zone.name, zone.targetX, zone.targetY);
            return;
         }
      }
   }

   /**
    * Setting sortDirty makes the next drawSprites re-sort actors and rebuild drawOrder.
    */
   public final void markDirty() {
      this.sortDirty = true;
   }

   public final void markDirtyAll() {
      this.sortDirty = true;
   }

   /**
    * The unchecked cast to the type variable is erased, so any Throwable, checked or not, leaves
    * undeclared. The return type exists only so callers can write "throw sneakyThrow(...)".
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
