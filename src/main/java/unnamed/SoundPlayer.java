package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * SoundPlayer class plays a sound with mime type and loop count
 */
public final class SoundPlayer {
	// default mime types
	private final String[] mimeTypes = { "audio/midi", "audio/wav" };
	public Player player;

	/**
	 * On any failure the error is logged and player stays null; stop and play check for null so a
	 * failed sound is silently skipped.
	 */
	public SoundPlayer(String filename, int loopCount, int mimeTypeIndex) {
		InputStream is = getClass().getResourceAsStream("/" + filename);
		try {
			this.player = Manager.createPlayer(is, this.mimeTypes[mimeTypeIndex]);
			this.player.realize();
			this.player.prefetch();
			// set loop count
			this.player.setLoopCount(loopCount);
		} catch (Exception e) {
			ErrorLogger.logError(e);
			return;
		}
	}

	/**
	 * Stop the sound player
	 */
	public final void stop() {
		if (this.player != null && this.player.getState() == Player.STARTED) {
			try {
				this.player.stop();
			} catch (MediaException e) {
				ErrorLogger.logError(e);
			}
		}
	}

	/**
	 * Start playing the sound player
	 */
	public final void play() {
		// Only starts from the PREFETCHED state, so calling play while already started does
		// nothing.
		if (this.player != null && this.player.getState() == Player.PREFETCHED) {
			try {
				this.player.start();
			} catch (MediaException e) {
				ErrorLogger.logError(e);
				return;
			}
		}
	}
}
