/*
 * Abstract base for drawable objects, holding a pixel position, size, an extra depth and a
 * visibility flag; subclasses paint and unload themselves.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public int width;
    public int height;
    public int depth;
    public int slot = -1;
    public boolean visible = true;
    public int x;
    public int y;

    public int getExtent() {
        return this.y + this.height + this.depth;
    }

    public int getX() {
        return this.x;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The edge tests are inclusive, so rectangles that only touch count as colliding.
     */
    public boolean collidesWith(int left, int top, int width, int height) {
        return this.x+this.width >= left && this.x <= left+width && this.y+this.height >= top && this.y <= top+height;
    }

    public abstract void paint(Graphics graphics, int i, int i2);

    public abstract void unload();
}
