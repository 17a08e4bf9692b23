package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest {
    /**
     * This is set by the test before ticks paints with it.
     */
    private static Graphics screen;

    // ticks as GameCanvas runs them; paint runs only while it shows the loading bar (it moves the
    // bar on, and the game waits for the bar)
    private static void ticks(GameView view, int n) {
        for (int i = 0; i < n; i++) {
            view.update();
            GameState.applyRelease();
            if (GameView.loadProgress < 100) {
                view.paint(screen);
            }
        }
    }

    private static void tap(GameView view, GameCanvas canvas, int key, int times) {
        for (int i = 0; i < times; i++) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            // Four ticks after each tap let its effect play out before the next one.
            ticks(view, 4);
        }
    }

    @Test
    public void newGameOpensTheFirstMapWithTheHeroAtItsStartAndTalkingToAnNpcOpensTheTextBox() throws Exception {
        // MainLet reads /setting.ini (the start map and the hero's start) before it builds the view
        Midp.init();
        GameConfig.loadSettings();
        GameView view = Midp.view();
        screen = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
        GameCanvas canvas = new GameCanvas();
        canvas.setScreen(view);
        // 60 ticks get past startup to the sound prompt.
        ticks(view, 60);
        // the sound prompt, then the title's first entry: new game
        tap(view, canvas, -6, 1);
        ticks(view, 200);
        // (the cover's intro, which paint plays, has ended)
        view.titleScene.introDone = true;
        // (a mission page left over from an earlier game)
        view.menuScene.missionIndex = 1;
        tap(view, canvas, -5, 1);
        // Starting a new game begins a map load, so the bar is below 100.
        assertTrue(GameView.loadProgress < 100);
        ticks(view, 20);
        assertSame(view.gameplayScene, view.currentState);
        assertEquals("map01.map", view.gameplayScene.map.mapName);
        // Starting a game put the mission page set above back to 0.
        assertEquals(0, view.menuScene.missionIndex);
        Actor hero = GameState.mainHero;
        // This is the start cell read from /setting.ini.
        assertEquals(5, hero.x / TileMap.tileSize);
        assertEquals(5, hero.y / TileMap.tileSize);
        // three steps down and one to the right: the hero faces the elder (cell 7, 8) and talks
        tap(view, canvas, -2, 3);
        tap(view, canvas, -4, 1);
        tap(view, canvas, -5, 1);
        assertTrue(GameState.textActive);
        assertTrue(GameState.textLines[0], GameState.textLines[0].startsWith("村长：欢迎"));
        // the box plays its opening action
        assertEquals(1, GameState.messageState);
    }
}
