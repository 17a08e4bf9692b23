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

    /**
     * Bottom edge plus depth, the extent below the top.
     */
    public int getExtent() {
        return this.y + this.height + this.depth;
    }

    public int getX() {
        return this.x;
    }

    /**
     * The first argument sets x and the second y.
     */
    public void setPosition(int newY, int y2) {
        this.x = newY;
        this.y = y2;
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as colliding.
     */
    public boolean collidesWith(int i, int i2, int i3, int i4) {
        return this.x+this.width >= i && this.x <= i+i3 && this.y+this.height >= i2 && this.y <= i2+i4;
    }

    public abstract void paint(Graphics graphics, int i, int i2);

    public abstract void unload();
}
