package unnamed;

/**
 * MenuItem is a data class representing a menu item
 */
public final class MenuItem {
	public int id;
	public String text;
	public int value;

	/**
	 * The index and value arguments are not stored; value stays 0.
	 */
	public MenuItem(int index, int id, String text, String value) {
		this.id = id;
		this.text = text;
	}

	public final String toString() {
		return this.text;
	}
}
