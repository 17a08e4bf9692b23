package unnamed;

/**
 * One /Magic.bin skill record: its name and description, the upgrade cost (merit per level), the
 * cooldown reload (ticks), the base gauge cost, the gauge cost scale (percent) and the skill power
 * (percent per level, GameState.pendingDamage).
 */
public final class ItemData {
   public String name;
   public int upgradeCost;
   public int cooldown;
   public int gaugeCost;
   public int costScale;
   public int power;
   public String description;
}
