package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemElement extends Element {
	private PathAnimation sceneObject;
	private int objectIndex;

	public final Point frameAt(int time) {
		return this.sceneObject.positionAt(time);
	}

	/**
	 * Load Element from DataInputStream
	 * @param stream
	 * @param scene
	 * @throws IOException
	 */
	public final void load(DataInputStream stream, Level scene) throws IOException {
		super.load(stream, scene);
		// object index
		this.objectIndex = stream.readByte();
		// The scene must already hold its objects when elements are loaded.
		this.sceneObject = scene.objects[this.objectIndex];
	}
}
