package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A still image layer of a map that drifts 1 pixel every |step| render calls and wraps around the
 * map (TileMap.drawAnimations). drawBehind puts it under the tiles, otherwise over everything.
 */
public final class DriftingImage {
    public String name;
    public Image image;
    public int x, y;
    public int stepX, stepY;
    public boolean drawBehind;
    /**
     * These count render calls toward the next 1-pixel drift on each axis.
     */
    public int counterX, counterY;
    public TileMap map;

    public DriftingImage(TileMap map) {
        this.map = map;
    }
}
