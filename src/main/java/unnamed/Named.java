package unnamed;

/**
 * A script-visible value that can be set by name: a Variable or a NamedCount (SceneUtil.resolve).
 */
public interface Named {
	/**
	 * Callers reach the value only by name, through SceneUtil.resolve.
	 */
	public void setValue(int value);
}
