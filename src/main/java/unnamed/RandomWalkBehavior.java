package unnamed;

/**
 * RandomWalkBehavior has an entity walk randomly within a range of its start position
 */
public final class RandomWalkBehavior implements Behavior {
	private Actor actor;
	private int range;
	private int startX, startY;

	public RandomWalkBehavior(Actor entity) {
		this.range = 32;
		this.actor = entity;
		this.startX = entity.x;
		this.startY = entity.y;
	}

	public final boolean update(TileMap tileMap) {
		// randomInt is never negative, so every tick picks one of the four cases.
		int dir = ImageLoader.randomInt() % 4;
		switch (dir) {
			case 0: {
				// Cases follow the direction codes (0 down, 1 up, 2 left, 3 right). Each step is
				// allowed only while the actor is within range pixels of its start in that
				// direction, keeping it inside a 64-pixel box.
				if (this.actor.y - this.startY < this.range) {
					this.actor.moveDown(tileMap, true);
				}
				break;
			}
			case 1: {
				if (this.startY - this.actor.y < this.range) {
					this.actor.moveUp(tileMap, true);
				}
				break;
			}
			case 2: {
				if (this.startX - this.actor.x < this.range) {
					this.actor.moveLeft(tileMap, true);
				}
				break;
			}
			case 3: {
				if (this.actor.x - this.startX < this.range) {
					this.actor.moveRight(tileMap, true);
				}
				break;
			}
		}
		return true;
	}
}
