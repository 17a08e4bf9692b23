/*
 * Covers grid path finding, follower behaviours, scene path animations and animation sheets.
 * walker builds a bare EventBus map with some cells blocked and asks an Actor for a path. The path
 * tests check the detour round a blocked cell and the no-path case, and a follower test checks
 * that a blocked next step drops the path. The animation tests write small .bin resources through
 * Midp.anim. They check that a scene object draws nothing before its first keyframe, that an
 * unloaded actor's sheet loads afresh, and how frames advance by their durations.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PathAndAnimationTest {
    // A hero on tile (0, 0) of a 3x3 map, aiming at tile (2, 0), with the given tiles blocked.
    private static Actor walker(int[][] blocked) {
        EventBus bus = new EventBus(null);
        bus.map.mapWidth = 3;
        bus.map.mapHeight = 3;
        bus.map.blockMap = new byte[3][3];
        for (int i = 0; i < blocked.length; i++) {
            // blockMap is indexed [row][column], so each {x, y} pair marks blockMap[y][x].
            bus.map.blockMap[blocked[i][1]][blocked[i][0]] = 1;
        }
        Actor actor = new Actor();
        actor.pathFinder = bus.pathFinder;
        // Half a tile puts the actor at the centre of tile (0, 0).
        actor.x = actor.y = TileMap.tileSize / 2;
        // The target x is 2 * tileSize + 4, which lies in column 2, and y 4 lies in row 0.
        actor.computePath(2 * TileMap.tileSize + 4, 4);
        return actor;
    }

    @Test
    public void thePathGoesRoundABlockedTile() {
        Actor actor = walker(new int[][] {{1, 0}});
        // steps are (row << 16) + column, from the start tile to the goal
        assertArrayEquals(new int[] {0, 1 << 16, (1 << 16) + 1, (1 << 16) + 2, 2}, actor.path);
        assertEquals(0, actor.pathIndex);
    }

    @Test
    public void aWalledOffGoalGivesNoPath() {
        // Column 1 blocked on all three rows cuts column 0 off from column 2, so no path is found
        // and path stays null.
        assertNull(walker(new int[][] {{1, 0}, {1, 1}, {1, 2}}).path);
    }

    @Test
    public void aFollowerNearItsParentDropsItsPathWhenTheNextTileIsBlocked() {
        // behaviour 4 (GridChaser) and 5 (GridWalker): on tile (0, 0), the parent near, the path's
        // next tile (1, 0) blocked since it was planned
        for (int type = 4; type <= 5; type++) {
            EventBus bus = new EventBus(null);
            bus.map.blockMap = new byte[3][3];
            // blockMap[0][1] is row 0 column 1, the same tile as the path's next step, 1.
            bus.map.blockMap[0][1] = 1;
            Actor parent = new Actor();
            // The parent stands at the centre of tile (2, 2).
            parent.x = parent.y = 2 * TileMap.tileSize + 8;
            parent.tileChanged = false;
            Actor actor = new Actor();
            actor.pathFinder = bus.pathFinder;
            actor.setParent(parent);
            actor.setBehaviorType(type);
            actor.x = actor.y = 8;
            // A one-step path whose single entry, 1, is row 0 column 1.
            actor.path = new int[] {1};
            // update returns false, the blocked path is dropped, and offsetX stays 0, so no step
            // is taken toward the blocked tile.
            assertFalse(actor.behavior.update(bus.map));
            assertNull(actor.path);
            assertEquals(0, actor.offsetX);
        }
    }

    @Test
    public void aSceneObjectIsNotDrawnBeforeItsFirstKeyframe() throws Exception {
        Level scene = Midp.view().cutScene;
        Midp.anim("t16", new int[] {100}, new int[] {100});
        // kind 0, shown from time 0 to 100; keyframes (x, y, sequence, time) at 10 and 20
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(100);
        out.writeShort(2);
        for (int[] k : new int[][] {{0, 0, 0, 10}, {50, 0, 1, 20}}) {
            for (int i = 0; i < k.length; i++) {
                out.writeShort(k[i]);
            }
        }
        out.writeUTF("t16");
        PathAnimation path = new PathAnimation(0, scene);
        path.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Time 5 falls before the first keyframe at 10 but inside the shown span of 0 to 100.
        scene.sceneTime = 5;
        Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        path.paint(screen.getGraphics(), 0, 0);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The corner stays white, the colour a new mutable MIDP image starts with, so nothing was
        // painted there.
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        path.unload();
    }

    @Test
    public void anActorLetsGoOfItsEffectSheetsWhenItIsUnloaded() throws Exception {
        Midp.init();
        Midp.anim("t24", new int[] {100});
        // defaultSprites is a shared static array, so a copy is kept and written back in finally.
        String[] sheets = GameConfig.defaultSprites.clone();
        try {
            Arrays.fill(GameConfig.defaultSprites, "t24");
            Actor actor = new Actor();
            actor.loadSprites();
            LevelData data = actor.sprites[0].data;
            actor.unload();
            // with no holder left, the sheet loads afresh
            Animation again = new Animation("/t24");
            assertNotSame(data, again.data);
            again.unload();
        } finally {
            System.arraycopy(sheets, 0, GameConfig.defaultSprites, 0, sheets.length);
        }
    }

    @Test
    public void anAnimationBinLoadsAndItsFramesAdvanceWithTheirDurations() throws Exception {
        Midp.init();
        // Three frames in all: action 0 holds frames 0 and 1, lasting 200 and 100, and action 1
        // holds frame 2, lasting 100.
        Midp.anim("t5", new int[] {200, 100}, new int[] {100});
        Animation anim = new Animation("/t5");
        assertEquals(3, anim.data.frames.length);
        assertEquals(2, anim.data.actions.length);
        // Frame 2's box at index 1 is the type-1 box that Midp.anim writes at (-8, -16), 16 by 16.
        Anchor box = anim.data.frames[2].getBoxes()[1];
        assertArrayEquals(new int[] {1, -8, -16, 16, 16}, new int[] {box.type, box.x, box.y, box.width, box.height});
        Rect r = anim.getBounds(0);
        assertArrayEquals(new int[] {-8, -16, 16, 16}, new int[] {r.x, r.y, r.width, r.height});
        // each call adds one step (animationStep); a frame ends once its duration has gone by
        GameConfig.animationStep = 100;
        int[] frames = new int[6];
        for (int i = 0; i < frames.length; i++) {
            // With -1 the action repeats: frame 0 (200) shows for two calls, frame 1 (100) for one
            // call, then the action wraps back to frame 0.
            anim.advance(0, -1);
            frames[i] = anim.frameIndex;
        }
        assertArrayEquals(new int[] {0, 0, 1, 0, 0, 1}, frames);
        assertSame(anim.data.frames[1], anim.getCurrentFrame());
        // an action played once finishes after its last frame
        anim.advance(1, 1);
        anim.advance(1, 1);
        assertTrue(anim.isFinished());
        anim.unload();
    }
}
