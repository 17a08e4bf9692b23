package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathAndAnimationTest {
    // A hero on tile (0, 0) of a 3x3 map, aiming at tile (2, 0), with the given tiles blocked.
    private static Actor walker(int[][] blocked) {
        EventBus bus = new EventBus(null);
        bus.map.mapWidth = 3;
        bus.map.mapHeight = 3;
        bus.map.blockMap = new byte[3][3];
        for (int i = 0; i < blocked.length; i++) {
            bus.map.blockMap[blocked[i][1]][blocked[i][0]] = 1;
        }
        Actor actor = new Actor();
        actor.controller = bus.inputHandler;
        actor.x = actor.y = TileMap.tileSize / 2;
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
        assertNull(walker(new int[][] {{1, 0}, {1, 1}, {1, 2}}).path);
    }

    @Test
    public void anAnimationBinLoadsAndItsFramesAdvanceWithTheirDurations() throws Exception {
        Midp.init();
        Midp.anim("t5", new int[] {200, 100}, new int[] {100});
        Animation anim = new Animation("/t5");
        assertEquals(3, anim.data.frames.length);
        assertEquals(2, anim.data.actions.length);
        Anchor box = anim.data.frames[2].getBoxes()[1];
        assertArrayEquals(new int[] {1, -8, -16, 16, 16}, new int[] {box.type, box.x, box.y, box.width, box.height});
        Rect r = anim.getBounds(0);
        assertArrayEquals(new int[] {-8, -16, 16, 16}, new int[] {r.x, r.y, r.width, r.height});
        // each call adds one step (defaultHp); a frame ends once its duration has gone by
        GameConfig.defaultHp = 100;
        int[] frames = new int[6];
        for (int i = 0; i < frames.length; i++) {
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
