package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PathAnimation
extends Sprite {
    public int kind;

    private Keyframe[] keyframes;

    private int startTime;

    private int endTime;
    
    private Level scene;
    private Animation animFile;
    private String animPath;

    public PathAnimation(int kind, Level scene) {
        this.scene = scene;
    }

    /**
     * Drawn only while the scene time is in [startTime, endTime) and not before the first keyframe;
     * positionAt also moves x and y as a side effect.
     */
    public final void paint(Graphics g, int scrollX, int scrollY) {
        // If we aren't active right now, we aren't drawn
        if (this.scene.sceneTime < this.startTime || this.scene.sceneTime >= this.endTime
                || this.scene.sceneTime < this.keyframes[0].time) {
            return;
        }

        // Get our position and draw us
        Point myPos = this.positionAt(this.scene.sceneTime);
        int actionIndex = actionIndexAt(this.scene.sceneTime);
        WeightedTable sequence = this.animFile.getAction(actionIndex);
        Frame frame = sequence.pick(frameOffsetAt(this.scene.sceneTime));
        frame.paint(g, myPos.pointX - scrollX, myPos.pointY - scrollY); 
    }

    /**
     * Keyframes must be sorted by time. At or after the last keyframe this returns the last
     * keyframe's sequence.
     */
    private int actionIndexAt(int time) {
        // Find which sequence the current keyframe uses
        for (int i = 1; i < this.keyframes.length; i++) {
            if (this.keyframes[i].time > time) {
                return this.keyframes[i - 1].actionIndex;
            }
        }

        return this.keyframes[this.keyframes.length - 1].actionIndex;
    }

    /**
     * Returns the time since the most recent switch to this keyframe's sequence. Example:
     * keyframes at 0 (seq 1), 10 (seq 2), 20 (seq 2) and time 25 give 5 + (20 - 10) = 15. A time
     * past every keyframe returns -1.
     */
    private int frameOffsetAt(int time) {
        Keyframe kf = null;
        Keyframe lastKF = null;
        int keyIndex = -1;
        int spriteDuration = 0;

        for (int i = 0; i < this.keyframes.length; i++) {
            // The previous keyframe is the one in effect
            if (this.keyframes[i].time > time) {
                // Reached with i >= 1 only when time is at or after keyframes[0].time; an earlier
                // time would index -1 here.
                kf = this.keyframes[i - 1];
                keyIndex = i - 1;
                spriteDuration = time - kf.time;
                break;
            }

            // This time is exactly on a keyframe so there is no offset into it
            else if (this.keyframes[i].time == time) {
                kf = this.keyframes[i];
                keyIndex = i;
                spriteDuration = 0;
                break;
            }
        }

        if (kf == null) {
            return -1;
        }

        for (int i = keyIndex - 1; i > -1; i--) {
            if (this.keyframes[i].actionIndex != kf.actionIndex) {
                // The keyframe after the last one on another sequence is where the current run
                // began.
                lastKF = this.keyframes[i + 1];
                break;
            }
        }

        // No earlier change of sequence, use the first keyframe as the base time
        if (lastKF == null) {
            lastKF = this.keyframes[0];
        }

        return spriteDuration + (kf.time - lastKF.time);
    }

    /**
     * Linear interpolation between the surrounding keyframes in integer math. For example, x from
     * 0 to 100 over times 10 to 20 gives 50 at time 15. A zero-length span would divide by zero.
     */
    public final Point positionAt(int time) {
        Point resultPoint = null;

        for (int i = 1; i < this.keyframes.length; i++) {
            Keyframe curFrame;
            Keyframe lastFrame = this.keyframes[i - 1];

            // Find what range we are in
            if ((curFrame = this.keyframes[i]).time < time) continue;
            int dx = curFrame.position.pointX - lastFrame.position.pointX;
            int dy = curFrame.position.pointY - lastFrame.position.pointY;
            int dt = curFrame.time - lastFrame.time;
            int posDt = time - lastFrame.time;

            resultPoint = new Point(lastFrame.position.pointX + dx * posDt / dt, 
                                     lastFrame.position.pointY + dy * posDt / dt);

            break;
        }

        // Couldn't find where I should be. Put me out of view
        if (resultPoint == null) {
            // Outside the keyframe range the position is parked far off screen.
            resultPoint = new Point(-10000, -10000);
        }

        this.x = resultPoint.pointX;
        this.y = resultPoint.pointY;

        return resultPoint;
    }

    /**
     * Record layout: a byte kind, a short start and end time, a short keyframe count, then four
     * shorts per keyframe (x, y, sequence, time), then a UTF animation path loaded relative to the
     * root.
     */
    public final void read(DataInputStream inputStream) throws IOException {
        this.kind = inputStream.readByte();
        this.startTime = inputStream.readShort();
        this.endTime = inputStream.readShort();

        int keyCount = inputStream.readShort();

        // Read in all the keyframes
        this.keyframes = new Keyframe[keyCount];
        for (int i = 0; i < keyCount; i++) {
            Keyframe k = new Keyframe();

            k.position.pointX = inputStream.readShort();
            k.position.pointY = inputStream.readShort();
            k.actionIndex = inputStream.readShort();
            k.time = inputStream.readShort();

            keyframes[i] = k;
        }

        // Load the animation file
        this.animPath = inputStream.readUTF();
        this.animFile = new Animation("/" + this.animPath);
    }

    public final void unload() {
        if (this.animFile != null) {
            this.animFile.unload();
        }
        this.animFile = null;
    }

    public final boolean collidesWith(int x, int y, int width, int height) {
        // Check if we are in the range our points are defined in
        if (this.scene.sceneTime < this.keyframes[0].time || this.scene.sceneTime > this.keyframes[this.keyframes.length - 1].time) {
            return false;
        }

        // Get our position
        Point myPos = this.positionAt(this.scene.sceneTime);
        int actionIndex = actionIndexAt(this.scene.sceneTime);
        WeightedTable sequence = this.animFile.getAction(actionIndex);
        Frame frame = sequence.pick(frameOffsetAt(this.scene.sceneTime));
        Rect r = frame.getBounds();

        // Now test the collision
        if (myPos.pointX + r.x + r.width < x ||
            myPos.pointX + r.x > x + width ||
            myPos.pointY + r.y + r.height < y ||
            myPos.pointY + r.y > y + height) {
            return false;
        }

        return true;
    }
}
