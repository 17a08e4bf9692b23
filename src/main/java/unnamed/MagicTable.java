/*
 * Two static tables shared by every user of the class, null until assigned.
 */
package unnamed;

public final class MagicTable {
    public static int[] ints;
    public static ItemData[] entries;
}
