package unnamed;

/**
 * A warp zone of a map: a pixel rectangle that sends the hero to (targetX, targetY) on the map
 * file name.
 */
public final class WarpZone {
   /**
    * The map file the zone sends the hero to, not the zone's own name.
    */
   public String name;
   public int x;
   public int y;
   public int width;
   public int height;
   public int targetX;
   public int targetY;
}
