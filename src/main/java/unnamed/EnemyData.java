package unnamed;

/**
 * One /EnemyPrate.bin record (read by GameScreen into Tables.entries): an enemy's level and
 * stats, and what killing it gives.
 */
public final class EnemyData {
    /**
     * Holds the values as read; this class checks or clamps none of them.
     */
    public int level;
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int speed;
    public int exp;
    public int money;
    public int dropRate;
}
