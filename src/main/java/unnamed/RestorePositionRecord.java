package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RestorePositionRecord extends SerialRecord {

	private int savedIndex;

	private boolean restoresPosition;

	private boolean restoresIndex;

	private int savedX;

	private int savedY;

	private int savedLevel;

	public RestorePositionRecord() {
	}

	/**
	 * Base-record fields come first, then three ints, two booleans and one int, in this exact
	 * order.
	 */
	public final void read(DataInputStream is) throws IOException {
		super.read(is);
		savedX = is.readInt();
		savedY = is.readInt();
		savedLevel = is.readInt();
		restoresPosition = is.readBoolean();
		restoresIndex = is.readBoolean();
		savedIndex = is.readInt();
	}

	/**
	 * Each flag applies its group on its own. Restoring the index also forces shakeMode to 1.
	 */
	public final void apply() {
		if (restoresPosition) {
			GameView.flashCount = savedLevel;
			GameView.flashColorA = savedX;
			GameView.flashColorB = savedY;
		}
		if (restoresIndex) {
			GameView.shakeTimer = savedIndex;
			GameView.shakeMode = 1;
		}
	}
}
