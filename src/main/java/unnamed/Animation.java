/*
 * Plays frame animations from .bin data shared through a reference-counted static cache keyed by
 * path. A constructor loads or reuses the LevelData, update or advance steps the current action's
 * frame by per-frame tick weights, draw paints the current frame, and unload gives the reference
 * back so the last user releases the data. Separately, each row of slots, with the child Animation
 * at the same index, holds a sub-animation that configureSlot sets up and drawSlot both paints and
 * steps. Each instance should call unload once when done, or the shared count stays too high.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    public int frameIndex;       // 当前帧索引
    private boolean finished;    // 动画是否播放完毕
    public boolean looped;       // 是否刚播放完一轮
    private int loopCount;       // 运行循环播放的次数
    public int frameTicks;       // 当前帧已播放游戏循环次数（达到最大值后会切换到下一帧）
    public int actionIndex;      // 当前动作索引
    public LevelData data;       // 动画内容附加数据
    private boolean dirty;
    /**
     * Three parallel vectors shared by all instances: one index holds a path, its LevelData and an
     * Integer count of the Animations using it, and load and unload add or remove all three
     * together.
     */
    private static Vector loadedPaths = new Vector();
    private static Vector loadedData = new Vector();
    private static Vector refCounts = new Vector();

    public int[][] slots;            // 22 x 11
    public Animation[] children;      // 22

    /**
     * Gives up the passed animation's hold on its data before loading, so one call can swap an old
     * animation for a new one.
     */
    public Animation(Animation animation, String path) {
        this.finished = true;
        this.looped = true;
        this.loopCount = 0;
        this.dirty = false;
        this.slots = new int[22][11];
        this.children = new Animation[22];
        
        if (animation != null) {
            animation.unload();
        }
        load(path, false);
    }

    public Animation(String path) {
        this(path, false);
    }

    public Animation(String path, boolean relative) {
        this.finished = true;
        this.looped = true;
        this.loopCount = 0;
        this.dirty = false;
        this.slots = new int[22][11]; 
        this.children = new Animation[22];      
        load(path, relative);
    }

    /**
     * Paths are normalised to end in .bin, so "a" and "a.bin" share one entry. A cache hit reuses
     * the LevelData and bumps its count; a miss builds it and appends an entry with count 1.
     * Either way this instance registers as an observer, which unload undoes.
     */
    private void load(String path, boolean relative) {

        if (!path.endsWith(".bin")) {
            path = path + ".bin";
        }

        if (GameConfig.debugMode) {
            System.out.println("ani path=" + path);
        }

        int index;
        if ((index = this.loadedPaths.indexOf(path)) != -1) {
            LevelData existData = (LevelData) this.loadedData.elementAt(index);
            int refCount = ((Integer) this.refCounts.elementAt(index)).intValue();
            this.refCounts.setElementAt(new Integer(refCount + 1), index);
            this.data = existData;
        } else {
            this.data = new LevelData(path, relative);
            this.loadedPaths.addElement(path);
            this.loadedData.addElement(this.data);
            this.refCounts.addElement(new Integer(1));
        }
        this.data.addObserver(this);
    }

    public final void setLoopCount(int count) {
        this.loopCount = count;
    }

    /**
     * Restarts the new action at frame 0 with no ticks, but keeps the remaining loop count.
     */
    public final void setActionIndex(int actionIndex) {
        this.actionIndex = actionIndex;
        this.frameIndex = 0;
        this.frameTicks = 0;
    }

    public final void update() {
        advance(this.actionIndex, this.loopCount);
    }

    /**
     * Each call clears finished, then sets it again if the action or frame is out of range. A
     * frame is held until frameTicks reaches its weight: with weight 3 and step 1, the check sees
     * 0, 1, 2, then 3. That last check moves to the next frame and resets the count before the
     * step is added.
     */
    public final void advance(int actionIndex, int loopCount) {
        this.finished = false;
        if (actionIndex >= this.data.actions.length) {
            this.finished = true;
        } else {
            if (this.data.actions[this.actionIndex].items.length <= this.frameIndex) {
                this.finished = true;
                return;
            }
            if (this.actionIndex != actionIndex) {
                this.actionIndex = actionIndex;
                this.frameIndex = 0;
                this.frameTicks = 0;
                // A positive remaining count carries over to the new action; only zero or a
                // negative value takes the argument.
                if (this.loopCount <= 0) {
                    this.loopCount = loopCount;
                }
            }
            // After a finished run the count is 0, so the next call reloads it and playback starts
            // over. A negative count never reaches 0 through the decrement below, so -1 repeats
            // endlessly.
            if (this.loopCount == 0) {
                this.loopCount = loopCount;
            }
            if (this.frameTicks >= this.data.actions[this.actionIndex].weights[this.frameIndex]) {
                this.frameTicks = 0;
                if (this.frameIndex < this.data.actions[this.actionIndex].items.length - 1) {
                    this.frameIndex++;
                    this.looped = false;
                } else {
                    this.looped = true;
                    this.frameIndex = 0;
                    this.loopCount--;
                    if (this.loopCount == 0) {
                        this.finished = true;
                    }
                }
            }
            // Ticks are added after the check, so the first frame after an action starts is held
            // one call longer than later frames (4 calls instead of 3 in the example above).
            this.frameTicks += GameConfig.animationStep;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // Draws nothing when frameIndex is at or past the current action's frame count.
        if (this.data.actions[this.actionIndex].items.length <= this.frameIndex) {
            return;
        }
        this.data.actions[this.actionIndex].items[this.frameIndex].paint(g, x, y);
    }

    public final void drawAt(Graphics g, int actionIndex, int x, int y) {
        // Uses this animation's current frame index within another action, and draws nothing if
        // that action has fewer frames.
        if (this.data.actions[actionIndex].items.length <= this.frameIndex) {
            return;
        }
        this.data.actions[actionIndex].items[this.frameIndex].paint(g, x, y);
    }

    public static boolean collides(Anchor[] lhs, int offsetLhsX, int offsetLhsY, int lhsType,
            Anchor[] rhs, int offsetRhsX, int offsetRhsY, int rhsType) {
        // Tests each lhs anchor of type lhsType against each rhs anchor of type 0, both shifted by
        // their side's offsets, and returns true on the first overlap. A null array on either side
        // gives false.
        if (lhs == null || rhs == null) {
            return false;
        }
        for (int i = 0; i < lhs.length; i++) {
            Anchor a;
            if ((a = lhs[i]).type != lhsType) {
                continue;
            }
            for (int j = 0; j < rhs.length; j++) {
                Anchor b;
                if ((b = rhs[j]).type == 0) {
                    if (ImageLoader.overlaps(a.x + offsetLhsX, a.y + offsetLhsY, a.width, a.height,
                            b.x + offsetRhsX, b.y + offsetRhsY, b.width, b.height)) {
                        return true;
                    }
                } else {
                    continue;
                }
            }
        }
        return false;
    }

    public final Frame getCurrentFrame() {
        return this.data.actions[this.actionIndex].items[this.frameIndex];
    }

    public final Rect getBounds(int frameIndex) {
        return this.data.actions[this.actionIndex].items[0].getBounds();
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final Frame getFrame(int frameIndex) {
        return this.data.frames[frameIndex];
    }

    public final WeightedTable getAction(int actionIndex) {
        return this.data.actions[actionIndex];
    }

    public final WeightedTable getCurrentAction() {
        return this.data.actions[this.actionIndex];
    }

    public final void unload() {
        // With other users, this only lowers the count. The last user removes all three cache
        // entries and releases the data. In both cases this instance stops observing the data.
        int index = this.loadedPaths.indexOf(this.data.path);
        int refCount;
        if ((refCount = ((Integer) this.refCounts.elementAt(index)).intValue()) > 1) {
            this.refCounts.setElementAt(new Integer(refCount - 1), index);
        } else {
            this.loadedPaths.removeElementAt(index);
            this.loadedData.removeElementAt(index);
            this.data.release();
            this.refCounts.removeElementAt(index);
        }
        this.data.removeObserver(this);
    }

    public final boolean hasBodyBox(int actionIndex) {
        // True as soon as any frame of the action has a box of type 0; hasAttackBox does the same
        // for type 1.
        WeightedTable action = this.data.actions[actionIndex];
        for (int i = 0; i < action.items.length; i++) {
            Frame frame = action.items[i];
            for (int j = 0; j < frame.boxes.length; j++) {
                if (frame.boxes[j].type == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean hasAttackBox(int actionIndex) {
        WeightedTable action = this.data.actions[actionIndex];
        for (int i = 0; i < action.items.length; i++) {
            Frame frame = action.items[i];
            for (int j = 0; j < frame.boxes.length; j++) {
                if (frame.boxes[j].type == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isStepReady() {
        // True when frameTicks has just gone from 0 to one step, that is, on the update that
        // begins a frame.
        if (this.frameTicks == GameConfig.animationStep) {
            return true;
        } else {
            return false;
        }
    }

    public final void clearSlots() {
        for (int i = 0; i < this.slots.length; i++) {
            for (int j = 0; j < this.slots[i].length; j++) {
                this.slots[i][j] = 0;
            }
        }
    }

    // slot: 0 tag, 1 action, 2 frame, 3 loop mode (-1 repeats), 4/5 position,
    // 6 mirror (2 = mirrored), 7 active, 9 relative position (1), 10 ticks
    public final void configureSlot(int[][] slots, int slotIndex, int actionIndex, int x, int y, int mirror,
            int reserved0, int reserved1, int reserved2, int relative, int loopMode, Animation anim, int tag) {
        // Starts the row at frame 0 with zero ticks and marks it active (slot[7] = 1). The row
        // goes into the passed array, while the child animation is stored in this instance's
        // children.
        slots[slotIndex][0] = tag;
        slots[slotIndex][1] = actionIndex;
        slots[slotIndex][2] = 0;
        slots[slotIndex][3] = loopMode;
        slots[slotIndex][4] = x;
        slots[slotIndex][5] = y;
        slots[slotIndex][6] = mirror;
        slots[slotIndex][7] = 1;
        slots[slotIndex][8] = -1;
        slots[slotIndex][9] = relative;
        slots[slotIndex][10] = 0;
        this.children[slotIndex] = anim;
    }

    public static void drawSlot(int[] slot, int baseX, int baseY, Graphics g, Animation anim) {
        int drawX = 0;
        int drawY = 0;
        // Adds the base point only when slot[9] is 1. The frame is painted before its ticks are
        // checked, so a non-repeating slot still shows its last frame on the call that clears
        // slot[7]. After that, nothing is drawn or stepped until the slot is configured again.
        if (slot[9] == 1) {
            drawX = baseX + slot[4];
            drawY = baseY + slot[5];
        } else {
            drawX = slot[4];
            drawY = slot[5];
        }

        if (slot[7] > 0) {
            if (slot[6] == 2) {
                anim.data.actions[slot[1]].items[slot[2]].paintMirrored(g, drawX, drawY);
            } else {
                anim.data.actions[slot[1]].items[slot[2]].paint(g, drawX, drawY);
            }

            int duration = anim.data.actions[slot[1]].weights[slot[2]];
            int frameCount = anim.data.actions[slot[1]].items.length;

            // Same timing as advance, with slot[10] as the tick counter. With weight 2 and step 1,
            // the checks see 0, 1, then 2, which moves to the next frame.
            if (slot[10] >= duration) {
                slot[10] = 0;
                if (slot[2] < frameCount - 1) {
                    slot[2]++;
                } else {
                    if (slot[3] != -1) {
                        slot[7] = 0;
                    }
                    slot[2] = 0;
                }
            }
            slot[10] += GameConfig.animationStep;
        }
    }
}
