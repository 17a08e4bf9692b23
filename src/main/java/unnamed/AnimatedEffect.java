package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * AnimatedEffect is an animation played in response to a game event
 */
public final class AnimatedEffect extends PositionedEntity {
	public Animation animation;
	private int action, loopCount;

	/**
	 * x and y place the effect; action and loopCount are passed to advance.
	 */
	public AnimatedEffect(Animation animation, int x, int y, int action, int loopCount) {
		super(x, y);
		this.animation = animation;
		this.action = action;
		this.loopCount = loopCount;
		animation.advance(this.action, this.loopCount);
	}

	public final void render(Graphics g, int offsetX, int offsetY) {
		animation.advance(this.action, this.loopCount);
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
