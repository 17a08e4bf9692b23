/*
 * Draws one whole image for a sprite at a camera-relative position and clears its image references
 * on unload; collision is left to the base Sprite test.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite {
    
    public final boolean collidesWith(int left, int top, int width, int height) {
        return super.collidesWith(left, top, width, height);
    }
    
    public byte drawMode;

    public Image image;

    private Image[] frames = new Image[8];
    
    public String imagePath;

    public final void paint(Graphics graphics, int cameraX, int cameraY) {
        if (this.visible) {
            // The whole image is drawn as one region from its top-left corner, with drawMode
            // passed through unchanged.
            DrawUtil.drawImageRegion(graphics, this.image, this.x - cameraX, this.y - cameraY, 0, 0, this.image.getWidth(), this.image.getHeight(), this.drawMode);
        }
        if (GameConfig.debugOn) {
            // In debug mode a green line marks the getExtent value across the sprite's width.
            graphics.setColor(65280);
            graphics.drawLine(this.x - cameraX, this.getExtent() - cameraY, this.x + this.width - cameraX, this.getExtent() - cameraY);
        }
    }
    
    public final void unload() {
        int i;
        if (this.image != null) {
            this.image = null;
        }
        if (this.frames != null) {
            for (i = 0; i < this.frames.length; ++i) {
                if (this.frames[i] != null) {
                    this.frames[i] = null;
                }
            }
            // After unload the frames array is itself null, not just emptied.
            this.frames = null;
        }
    }
}
