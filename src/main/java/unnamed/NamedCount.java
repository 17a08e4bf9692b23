/*
 * Name with a count, printed as name, x, count; count starts at 0 and only setValue sets it.
 */
package unnamed;

public final class NamedCount implements Named {
    public NamedCount (final int count, final String name) {
        this.name = name;
    }

    public final void setValue (final int n) { count = n; }

    public final String toString() { return name + "x" + count; }

    public String name;

    public int count;
}
