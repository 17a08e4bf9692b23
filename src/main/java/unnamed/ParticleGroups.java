package unnamed;

/**
 * Three rows, one per missile group; NpcSprite sizes particles for three.
 */
public interface ParticleGroups {

	/**
	 * GameState.screenWidth is read once, when the interface is initialized. Later changes to it are not
	 * seen here.
	 */
	int[][] LAYOUTS = { { 1, 20, 20, GameState.screenWidth, 3 }, { 5, 20, 20, GameState.screenWidth, 25 }, { 5, 20, 20, GameState.screenWidth, 25 } };
}
