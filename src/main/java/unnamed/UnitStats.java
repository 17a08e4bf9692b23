package unnamed;

/**
 * One /Supply.bin record (MenuScreen.supplies): a consumable's name, description and buy price,
 * what using it restores and the bonuses it adds.
 */
public final class UnitStats {
    public String description;
    public String name;

    public int hitRateBonus;
    public int attackBonus;
    public int gaugeRestore;
    public int levelBonus;
    public int price;
    public int defenseBonus;
    public int dodgeBonus;
    public int hpRestore;
}
