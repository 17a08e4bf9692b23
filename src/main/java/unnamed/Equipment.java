package unnamed;

/**
 * One /Equipment.bin record (read by MenuScreen.loadEquipments): a wearable item with its shop
 * price, level limits and the bonuses it adds to the hero while worn.
 */
public final class Equipment {
    /**
     * Holds the record's values as read; this class checks none of them.
     */
    public String name;
    public String description;
    public int level;
    public int colorIndex;
    public int price;
    public int requiredLevel;
    public int attackBonus;
    public int dodgeBonus;
    public int hitRateBonus;
    public int hpBonus;
    public int gaugeBonus;
}
