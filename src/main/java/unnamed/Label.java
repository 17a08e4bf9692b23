package unnamed;

/**
 * A named jump target in a script: the block index it stands for (ScriptContext.labels).
 */
public final class Label {
	/**
	 * Set by the constructor; nothing in this class changes it afterwards.
	 */
	public int target;

	public Label(int target) {
		this.target = target;
	}
}
