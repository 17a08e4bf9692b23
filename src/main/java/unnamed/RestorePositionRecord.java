/*
 * RestorePositionRecord extends a serial record with flash and shake settings that are read after
 * the base fields. They are read in the order colorA, colorB, flashCount, flash, shake,
 * shakeTicks. apply copies them into GameView's static fields, so read must run first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RestorePositionRecord extends SerialRecord {

	private int shakeTicks;

	private boolean flash;

	private boolean shake;

	private int colorA;

	private int colorB;

	private int flashCount;

	public RestorePositionRecord() {
	}

	public final void read(DataInputStream is) throws IOException {
		super.read(is);
		colorA = is.readInt();
		colorB = is.readInt();
		flashCount = is.readInt();
		flash = is.readBoolean();
		shake = is.readBoolean();
		shakeTicks = is.readInt();
	}

	/**
	 * Each flag applies its group on its own. A shake also forces shakeMode to 1.
	 */
	public final void apply() {
		if (flash) {
			GameView.flashCount = flashCount;
			GameView.flashColorA = colorA;
			GameView.flashColorB = colorB;
		}
		if (shake) {
			GameView.shakeTimer = shakeTicks;
			GameView.shakeMode = 1;
		}
	}
}
