/*
 * Base for stream records: read takes a short id, subclasses add their own fields, and apply
 * carries the record out.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class SerialRecord {
    public int id;

    public void read(DataInputStream stream) throws IOException {
        this.id = stream.readShort();
    }

    public abstract void apply();
}
