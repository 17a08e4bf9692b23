package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene represents an interface expressing a general "screen",
 * usually reflecting some form of current app state
 */
public interface Scene extends SaveableObject {

	// tick and repaint
	public void show();
	/**
	 * Implementations also take part in saving and loading through SaveableObject.
	 */
	public void hide();
	public void paint(Graphics g);
	public void tick();

	// device input events
	public void pointerPressed(int x, int y);

	/**
	 * This is separate from hide, so hiding a scene and releasing it are distinct steps.
	 */
	public void dispose();
}
