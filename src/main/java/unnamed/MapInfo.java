/*
 * Holds one map's name, description and icon path, read from a data stream whose field order
 * readFrom must follow exactly; toString returns the name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapInfo {
    public MapInfo(final int base) { }

    // 从输入流读取地图信息
    public final void readFrom(DataInputStream s) throws IOException {
        name = s.readUTF();

        // 以下字段读取后不使用
        s.readUTF();

        s.readInt();
        s.readInt();

        s.readInt();

        description = s.readUTF();
        iconPath = s.readUTF();
    }

    public final String toString() { return name; }

    public String name;
    public String description;

    public String iconPath;
}
