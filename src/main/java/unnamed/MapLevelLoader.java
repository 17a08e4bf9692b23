/*
 * Reads /MapLv.bin into static tables. It starts with an int count and that many signed bytes for
 * mapLevels, then an int count of Tally entries. Each entry is an int that is skipped, a UTF name
 * and an int count. An exception is printed and leaves the tables as far as they were read.
 */
package unnamed;

import java.io.DataInputStream;

public final class MapLevelLoader {
    private static int[] mapLevels;
    public static Tally[] levelEntries;

    public static void loadMapLevels() {
        String path = "/MapLv.bin";
        try {
            DataInputStream stream;
            mapLevels = new int[(stream = ImageLoader.openStream(path)).readInt()];
            for (int i = 0; i < mapLevels.length; i++) {
                mapLevels[i] = stream.readByte();
            }
            levelEntries = new Tally[stream.readInt()];
            for (int i = 0; i < levelEntries.length; i++) {
                Tally entry = new Tally();
                stream.readInt();
                entry.name = stream.readUTF();
                entry.count = stream.readInt();
                levelEntries[i] = entry;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
