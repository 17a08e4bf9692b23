package unnamed;

/**
 * Plain record of an item's name, type, bounds and description.
 */
public final class ItemData {
   public String name;
   public int type;
   public int x;
   public int y;
   public int width;
   public int height;
   public String description;
}
