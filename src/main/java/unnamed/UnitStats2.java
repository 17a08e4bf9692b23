package unnamed;

public interface UnitStats2 {

	/**
	 * GameState.width is read once, when the interface is initialized. Later changes to it are not
	 * seen here.
	 */
	int[][] LAYOUTS = { { 1, 20, 20, GameState.width, 3 }, { 5, 20, 20, GameState.width, 25 }, { 5, 20, 20, GameState.width, 25 } };
}
