/*
 * Plays one action of an Animation as an effect. load builds the animation from "/" plus a name
 * and selects the action. Each paint while visible advances that action and draws it at the
 * horizontal centre and bottom edge. When the animation reports finished, paint releases it and
 * hides the sprite, and reload rebuilds it from the saved path.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectSprite extends Sprite {
   public Animation image;
   public int frame;
   private int loopCount = -1;
   public String imagePath;

   public EffectSprite() {
   }

   public EffectSprite(String name, int frame, int loopCount) {
      this.loopCount = loopCount;
      this.load(name, frame);
   }

   public final void load(String name, int frame) {
      this.imagePath = "/" + name;
      this.frame = frame;
      this.image = new Animation("/" + name);
      this.image.advance(frame, this.loopCount);
   }

   public final void paint(Graphics g, int offsetX, int offsetY) {
      if (this.visible) {
         this.image.advance(this.frame, this.loopCount);
         if (this.image.isFinished()) {
            this.unload();
            this.visible = false;
         } else {
            this.image.draw(g, this.getX() - offsetX, this.y + this.height - offsetY);
         }
      }

   }

   /**
    * Bottom edge plus depth, e.g. y 10, height 20 and depth 5 give 35.
    */
   public final int getExtent() {
      return this.y + this.height + this.depth;
   }

   public final int getX() {
      // Horizontal centre, e.g. x 100 and width 31 give 115.
      return this.x + (this.width >> 1);
   }

   public final void unload() {
      if (this.image != null) {
         this.image.unload();
         this.image = null;
      }

   }

   public final boolean collidesWith(int left, int top, int width, int height) {
      return super.collidesWith(left, top, width, height);
   }

   public final void reload() {
      if (this.image != null) {
         this.unload();
      }

      this.image = new Animation(this.imagePath);
   }
}
