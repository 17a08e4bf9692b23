/*
 * Declares what a game screen must handle: a repaint host, pausing and resuming, per-frame update
 * and paint, and key and pointer input callbacks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen defines an interface representing a general game screen
 */
public interface Screen {

	public void setCanvasHost(RepaintListener repaintListener);
	public void pauseGame();
	public void resumeGame();
	public void paint(Graphics g);
	public void update();
	public void keyPressed(int keyCode);
	public void keyReleased(int keyCode);
	public void pointerPressed(int x, int y);
	public void pointerDragged(int x, int y);
	public void pointerReleased(int x, int y);

}
