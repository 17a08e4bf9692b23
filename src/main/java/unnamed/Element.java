package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Element is the base class of the elements loaded by ElementListLoader
 */
public abstract class Element {
	public int x;
	public int y;
	public int width = 100;
	public int height = 100;
	public byte type;
	public byte flags;

	public abstract Point frameAt(int index);

	/**
	 * Load the common element data from the given DataInputStream
	 * @param stream
	 * @param scene
	 * @throws IOException
	 */
	public void load(DataInputStream stream, Level scene) throws IOException {
		// Field order here is the stream layout: type, flags, then four signed shorts; subclasses
		// read their own fields after this.
		type = stream.readByte();
		flags = stream.readByte();
		x = stream.readShort();
		y = stream.readShort();
		width = stream.readShort();
		height = stream.readShort();
	}
}
