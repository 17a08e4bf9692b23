package unnamed;

/**
 * Plain data holder; nothing here keeps health within maxHealth.
 */
public final class UnitStats {
    public String iconPath;
    public String name;

    public int speed;
    public int cost;
    public int count;
    public int health;
    public int maxHealth;
    public int power;
    public int range;
    public int level;
}
