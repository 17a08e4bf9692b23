/*
 * Implements every Scene callback as an empty method, so it can fill a Scene slot while nothing is
 * drawn, updated, read, written or disposed.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Empty Scene
 */
public final class EmptyGameView implements Scene {
	/**
	 * Do nothing
	 */
	public final void hide() {

	}

	public final void show() {

	}

	public final void tick() {

	}

	public final void paint(Graphics g) {

	}

	public final void readFrom(DataInputStream inputStream) {

	}

	public final void writeTo(InputEvent out) {

	}

	public final void pointerPressed(int x, int y) {

	}

	public final void dispose() {

	}
}
