package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemElement extends Element {
	private PathAnimation spriteSet;
	private int frameIndex;

	public final Point frameAt(int b) {
		return this.spriteSet.positionAt(b);
	}

	/**
	 * Load Element from DataInputStream
	 * @param stream
	 * @param context
	 * @throws IOException
	 */
	public final void load(DataInputStream stream, Level context) throws IOException {
		super.load(stream, context);
		// frame index
		this.frameIndex = stream.readByte();
		// Context must already hold its objects when elements are loaded.
		this.spriteSet = context.objects[this.frameIndex];
	}
}
