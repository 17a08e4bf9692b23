package unnamed;

import java.io.DataInputStream;

public final class WeightedTable {
	public Frame[] items;

	public short[] weights;

	/**
	 * Stream layout: one ignored byte, a short count, then count pairs of (entry index into
	 * levelData.frames, weight). A read failure is logged and leaves the arrays partly filled.
	 */
	public final void readFrom(int id, DataInputStream dataInputStream, LevelData levelData) {
		try {
            dataInputStream.readByte();
            short count = dataInputStream.readShort();
            items = new Frame[count];
            weights = new short[count];
            for (int i = 0; i < count; ++i) {
                items[i] = levelData.frames[dataInputStream.readShort()];
                weights[i] = dataInputStream.readShort();
            }
        } catch (Exception exception) {
            ErrorLogger.logError(exception);
        }
    }

	/**
	 * index is scaled by animationStep and wrapped into the weight total. For weights {2, 3} and k =
	 * 4, the running sums are 2 then 5, so the second item wins. All-zero weights give a modulo by
	 * zero.
	 */
	public final Frame pick(int index) {
        int i = 0;
        int j = 0;
		int k = index * GameConfig.animationStep;
        for (int l = 0; l < this.items.length; ++l) {
            j += this.weights[l];
        }
        if (k >= j) {
            k %= j;
        }
        for (int i1 = 0; i1 < this.items.length; ++i1) {
            if ((i += this.weights[i1]) > k) {
				return this.items[i1];
            }
        }
        return null;
    }
}
