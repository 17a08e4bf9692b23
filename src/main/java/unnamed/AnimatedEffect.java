package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * AnimatedEffect is an animation played in response to a game event
 */
public final class AnimatedEffect extends PositionedEntity {
	public Animation animation;
	private int x, y;

	/**
	 * x and y place the effect; i and j are passed to advance as action and loop count, not used
	 * as a position.
	 */
	public AnimatedEffect(Animation animation, int x, int y, int i, int j) {
		super(x, y);
		this.animation = animation;
		this.x = i;
		this.y = j;
		animation.advance(this.x, this.y);
	}

	public final void render(Graphics g, int offsetX, int offsetY) {
		animation.advance(this.x, this.y);
		if (!animation.isFinished()) {
			// render this animation
			animation.draw(g, this.posX, this.posY);
			return;
		}
		// end of animation reached, remove this
		unload();
		// Animation is disposed and nulled before removal, so render must not be called again on
		// this effect.
		GameState.effects.removeElement(this);
	}

	public final void unload() {
		animation.unload();
		animation = null;
	}
}
