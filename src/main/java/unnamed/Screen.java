package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen defines an interface representing a general game screen
 */
public interface Screen {

	/**
	 * Implementations receive input from both keys and pointer; coordinates are in screen pixels.
	 */
	public void setMenu(RepaintListener repaintListener);
	public void show();
	public void hide();
	public void paint(Graphics g);
	public void tick();
	public void keyPressed(int keyCode);
	public void keyReleased(int keyCode);
	public void pointerPressed(int x, int y);
	public void pointerDragged(int x, int y);
	public void pointerReleased(int x, int y);

}
