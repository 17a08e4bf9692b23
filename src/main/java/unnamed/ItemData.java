package unnamed;

/**
 * Plain record of an item's name, type, bounds and description. For a /Magic.bin skill record the
 * five ints, in file order, mean: type = upgrade cost (merit per level), x = cooldown reload
 * (ticks), y = base gauge cost, width = gauge cost scale (percent), height = skill power (percent
 * per level, GameState.pendingDamage).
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
