/*
 * Plain holder pairing a name with a count.
 */
package unnamed;

public final class Tally {
    public String name;

    public int count;
}
