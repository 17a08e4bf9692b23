package unnamed;

/**
 * A /MissionGuild.bin record: the story goal shown on the menu's mission tab.
 */
public final class Mission {

	/**
	 * Public and mutable; nothing here checks either field for null.
	 */
	public String description;

	public String target;
}
