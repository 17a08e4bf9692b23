/*
 * Background is a message-queue item that passes setText a width of three quarters of screenWidth;
 * for example, 240 gives 180.
 */
package unnamed;

public final class Background extends MessageQueueItem {

	public Background(String text) {
		modal = true;
		setText(text, (GameState.screenWidth >> 2) * 3);
	}

	public Background(String text, boolean modal) {
		this.modal = modal;
		if (this.modal) {
			setDuration(-1);
		}
		setText(text, (GameState.screenWidth >> 2) * 3);
	}
}
