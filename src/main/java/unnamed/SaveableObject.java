package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * SaveableObject represents an entity that can be saved / loaded.
 * Relies on InputEvent and java.io.DataInputStream.
 */
public interface SaveableObject {

	/**
	 * write this entity to the given target
	 * @param out the target
	 */
	public void writeTo(InputEvent out);

	/**
	 * read this entity from given DataInputStream
	 * @param inputStream the DataInputStream containing input data
	 * @throws IOException if an exception occurs while loading
	 */
	public void readFrom(DataInputStream inputStream) throws IOException;
}
