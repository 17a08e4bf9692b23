/*
 * Abstract base for named entities at an x/y position; subclasses define rendering at given
 * coordinates and resource release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PositionedEntity {
    public String name;
    
    public int posX;
    public int posY;

    public PositionedEntity(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public abstract void render(Graphics graphics, int x, int y);

    public abstract void unload();
}
