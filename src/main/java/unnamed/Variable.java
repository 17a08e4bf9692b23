/*
 * Named script value whose reads and writes are redirected when the name appears in SaveKeys.keys:
 * getValue returns a GameState field, or 0, for some key positions, and setValue also writes
 * GameState.scriptValue for position 1.
 */
package unnamed;

public final class Variable implements Named {
    public Variable (final String name, final int value) {
        this.name = name; this.value = value;
    }

    public final int getValue() {
        for (int key = 0; key < SaveKeys.keys.length; ++key) {
            if (name.equals(SaveKeys.keys[key])) {

                switch (key) {
                    default: break;
                    case 1: return GameState.scriptValue;
                    case 3: return 0;
                    case 4: return GameState.scriptReadValue;
                    case 5: return GameState.scriptExtraValue;
                }
            }
        }

        // Names missing from the keys, or matching a position without a case, fall through to the
        // stored value.
        return value;
    }

    public final void setValue (final int val) {
        // The stored value is always updated, even when the write is also redirected.
        value = val;

        for (int key = 0; key < SaveKeys.keys.length; ++key) {
            if (name.equals(SaveKeys.keys[key])) {

                switch (key) {
                    default: break;
                    case 1: GameState.scriptValue = val;
                }
            }
        }
    }

    public final String toString() {
        // Prints the stored value, which for redirected names can differ from getValue.
        return name + " " + value;
    }

    public String name;

    private int value;
}
