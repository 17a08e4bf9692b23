package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyInputTest {
    private static boolean[] keyTests() {
        // the walking tests, then the menus' (up/down keys move down the lists: isLeft/isRight)
        return new boolean[] {GameState.isUpPressed(), GameState.isDownPressed(), GameState.isLeftPressed(),
            GameState.isRightPressed(), GameState.isLeft(), GameState.isRight(), GameState.isUp(), GameState.isDown(),
            GameState.isFirePressed(), GameState.isLeftSoftKeyPressed(), GameState.isCancel(),
            GameState.isSkill1Pressed(), GameState.isSkill2Pressed(), GameState.isSkill3Pressed(),
            GameState.isSkill4Pressed(), GameState.isHpPotionKeyPressed(), GameState.isMpPotionKeyPressed()};
    }

    // MIDP codes as MicroEmulator sends them, in the order of keyTests (the keys the help names)
    private static final int[] CODES = {-1, -2, -3, -4, 50, 56, 52, 54, 53, -6, -7, 49, 55, 57, 48, 42, 35};

    @Test
    public void aKeyPressedOnTheCanvasReachesItsKeyTestAndItsReleaseClearsItAfterTheTick() throws Exception {
        GameView view = Midp.view();
        GameCanvas canvas = new GameCanvas();
        canvas.setScreen(view);
        for (int i = 0; i < CODES.length; i++) {
            canvas.keyPressed(CODES[i]);
            // keyTests is rebuilt on every call, so it reads the current key state.
            assertTrue("key " + CODES[i], keyTests()[i]);
            canvas.keyReleased(CODES[i]);
            // a tap released before the next tick still reaches that tick, and is cleared after it
            assertTrue("tap " + CODES[i], keyTests()[i]);
            // applyRelease marks the end of a tick. Only here does a tapped key clear.
            GameState.applyRelease();
            assertFalse("key " + CODES[i], keyTests()[i]);
        }
        // a key held on top of another takes over, and its release gives the first one back
        canvas.keyPressed(-1);
        canvas.keyPressed(53);
        assertFalse(GameState.isUpPressed());
        canvas.keyReleased(53);
        assertTrue(GameState.isUpPressed());
        canvas.keyReleased(-1);
        GameState.applyRelease();
        // Once both keys are released and applied, currentKey is 0.
        assertEquals(0, GameState.currentKey);
    }

    @Test
    public void aStarReleasedAsMicroEmulatorSendsItLeavesNoKeyHeldSoALaterKeyUsesNoPotion() throws Exception {
        GameView view = Midp.view();
        GameCanvas canvas = new GameCanvas();
        canvas.setScreen(view);
        view.titleScene.show();
        GameState.startGame();
        Midp.map("t23");
        EventBus bus = view.gameplayScene;
        bus.startDefaultMap();
        // 5 * 16 + 8 is pixel 88 on both axes, 8 pixels into cell 5 at 16 pixels a cell.
        SceneUtil.enterMap(view, "t23", 5 * 16 + 8, 5 * 16 + 8);
        // The hero is at 1 health, so a potion key still held would use a potion on a later tick.
        GameState.mainHero.health[0] = 1;
        // the emulator sends * (Shift+8) pressed as 42 and released as 56
        canvas.keyPressed(42);
        canvas.keyReleased(56);
        // The release comes with a different code than the press, yet it must still empty
        // heldKeys.
        assertTrue(CanvasBase.heldKeys.isEmpty());
        bus.tick();
        GameState.applyRelease();
        assertEquals(9, Stats.itemCounts[0]);
        canvas.keyPressed(-1);
        canvas.keyReleased(-1);
        bus.tick();
        GameState.applyRelease();
        // The count is unchanged from after the star's tick, so the up key used no potion and the
        // star was not left held.
        assertEquals(9, Stats.itemCounts[0]);
    }
}
