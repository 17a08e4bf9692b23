/*
 * CanvasBase is the base for drawn screens and turns platform key and pointer callbacks into
 * shared GameState fields. Keys are first mapped through GameState.mapKey. A press either becomes
 * GameState.pendingKey, while deferKeys is set, or it joins an ordered held list and a bit mask. A
 * release removes the key from the list and makes the most recent key still held the current key.
 * When no key is held, a release either clears the key state or flags it as pending. paint
 * delegates to the subclass's drawContent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class CanvasBase implements Screen {
	private static int heldMask = 0;

	/**
	 * Shared by every canvas, this list holds the held keys in press order with no duplicates. Its
	 * last element is the most recent key still down.
	 */
	static Vector heldKeys = new Vector();

	public CanvasBase() {
		// Records the screen size as it is when the canvas is created.
		GameState.savedWidth = GameState.screenWidth;
		GameState.savedHeight = GameState.screenHeight;
	}

	public final void paint(Graphics g) {
		drawContent(g);
	}

	public abstract void drawContent(Graphics g);

	// Each key code gets its own bit in the held-keys mask
	private static int keyToMask(int keyCode) {
		switch (keyCode) {
			// The negative codes -1 to -7 take bits 12 to 18, but -7 gets bit 17 and -6 gets bit
			// 18.
			case -1:
				return 4096;

			case -2:
				return 8192;

			case -3:
				return 16384;

			case -4:
				return 32768;

			case -5:
				return 65536;

			case -6:
				return 262144;

			case -7:
				return 131072;

			case 48: // '0'
				return 1;

			case 49: // '1'
				return 2;

			case 50: // '2'
				return 4;

			case 51: // '3'
				return 8;

			case 52: // '4'
				return 16;

			case 53: // '5'
				return 32;

			case 54: // '6'
				return 64;

			case 55: // '7'
				return 128;

			case 56: // '8'
				return 256;

			case 57: // '9'
				return 512;

			case 42: // '*'
				return 1024;

			case 35: // '#'
				return 2048;

			default:
				// Every code not listed shares bit 19 (524288), so releasing one unlisted key
				// clears the bit for all of them.
				return 524288;
		}
	}

	public void keyPressed(int keyCode) {
		keyCode = GameState.mapKey(keyCode);
		// While keys are deferred, only the last press is kept, and neither the held list nor the
		// mask changes.
		if (GameState.deferKeys) {
			GameState.pendingKey = keyCode;
			return;
		}
		Integer key = new Integer(keyCode);
		if (!heldKeys.contains(key)) {
			heldKeys.addElement(key);
		}
		GameState.currentKey = keyCode;
		// Each press resets keySeen, which keyReleased checks to decide whether to clear or defer.
		GameState.keySeen = false;
		heldMask |= keyToMask(keyCode);
	}

	public final void keyReleased(int keyCode) {
		keyCode = GameState.mapKey(keyCode);
		heldMask &= ~keyToMask(keyCode);
		// A release of a key that is not held (MicroEmulator releases * as 56 and # as 51) means
		// the held list is stale: it releases all the keys held.
		if (!heldKeys.contains(new Integer(keyCode))) {
			heldKeys.removeAllElements();
		}
		heldKeys.removeElement(new Integer(keyCode));
		if (!heldKeys.isEmpty()) {
			GameState.currentKey = (Integer) heldKeys.lastElement();
		} else if (GameState.keySeen) {
			GameState.clearKeys();
		} else {
			GameState.releasePending = true;
		}
	}

	public void pointerPressed(int x, int y) {
		GameState.pointerX = x;
		GameState.pointerY = y;
		GameState.pointerActive = true;
	}

	public void pointerDragged(int x, int y) {
		// A drag cancels the press by setting the position to -1 and marking the pointer inactive.
		GameState.pointerX = -1;
		GameState.pointerY = -1;
		GameState.pointerActive = false;
	}

	public void pointerReleased(int x, int y) {
		// A release updates the position but leaves pointerActive as it was.
		GameState.pointerX = x;
		GameState.pointerY = y;
	}
}
