package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * ElementListLoader loads a list of elements
 */
public final class ElementListLoader {
	public Element[] elements;
	TileMap world;
	Level scene;

	/**
	 * Load the Element list from the given DataInputStream
	 * @param stream
	 * @param scene
	 * @throws IOException
	 */
	public final void load(DataInputStream stream, Level scene) throws IOException {
		this.scene = scene;
		this.world = scene.activeMap;
		// The count is a signed byte, so a list holds at most 127 elements; a count byte of 0x80
		// or above reads as negative and the array allocation throws.
		byte count = stream.readByte();
		elements = new Element[count];
		for (int i = 0; i < count; i++) {
			Element e = null;
			// element kind 1 is a path segment, anything else an item element
			if (stream.readByte() == 1) {
				e = new PathSegment();
			}
			else {
				e = new ItemElement();
			}
			e.load(stream, scene);
			elements[i] = e;
		}
	}
}
