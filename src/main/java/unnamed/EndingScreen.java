/*
 * Shows a closing screen after the game is completed: a black screen with one outlined message
 * near the bottom. Each tick checks for a key press, then closes the popup and has the GameView
 * switch to its title scene. The save and load hooks, pointer input and lifecycle callbacks do
 * nothing.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * EndingScreen
 */
public final class EndingScreen implements Scene {

	private int timer;
	/**
	 * Kept so tick can send play back to the view's title scene.
	 */
	private GameView view;

	public EndingScreen( GameView gameView ) {
		String[] infoText = new String[] { "\u5b8c\u6210\u4efb\u52a1\u5f97\u5206\uff1a", "\u4e3b\u89d2\u7b49\u7ea7\u5f97\u5206\uff1a",
				"\u6280\u80fd\u5347\u7ea7\u5f97\u5206\uff1a", "\u6e38\u620f\u901a\u5173\u5f97\u5206\uff1a",
				"\u5408\u8ba1\uff1a" };
		// reset timer
		this.timer = 0;
		this.view = gameView;
	}

	/**
	 * Do nothing
	 */
	public final void hide() {

	}

	public final void show() {

	}

	public final void tick() {
		// close the screen when done
		if (GameState.isAnyKeyPressed()) {
			// The popup closes as soon as any key is pressed, so the screen may show for a
			// single tick.
			GameState.closePopup();
			// and play goes back to the title menu
			view.setGameState(view.titleScene, -1, true, true, true);
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

		String message = "\u606d\u559c\uff0c\u6e38\u620f\u5df2\u901a\u5173";
		int x = GameState.originX;
		// The text's top edge sits lineHeight plus 10 pixels above the bottom edge; with a
		// 320-pixel screen and 16-pixel lines, y is 294.
		int y = GameState.screenHeight - GameState.lineHeight - 10;

		// The eight copies drawn at one-pixel offsets form an outline around the message, and the
		// copy drawn last at x, y fills its centre.
		g.setColor(16187136);
		g.drawString(message, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(message, x, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(message, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(message, x - 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(message, x + 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(message, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(message, x, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(message, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);

		g.setColor(16711680);
		g.drawString(message, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public final void pointerPressed(int x, int y) {

	}

	public final void dispose() {

	}

	public final void readFrom(DataInputStream inputStream) {

	}

	public final void writeTo(InputEvent out) {

	}
}
