/*
 * A map tile that draws the top-left tileSize square of its image using the stored alpha, or a
 * black square when there is no image. index is -1 unless passed in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapTile {

    protected Image image;            
    private byte alpha;            
    public int index;            

    public MapTile() {
        this.index = -1;
    }

    public MapTile(Image image, int index) {
        this.index = -1;
        this.image = image;
        this.index = index;
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.image != null) {
            DrawUtil.drawImageRegion(g, this.image, x, y, 0, 0, TileMap.tileSize, TileMap.tileSize,
                    this.alpha);
        } else {
            g.setColor(0);
            g.fillRect(x, y, TileMap.tileSize, TileMap.tileSize);
        }
    }

    public final void setAlpha(byte alpha) {
        this.alpha = alpha;
    }
}
