/*
 * Runs the /ending script through MusicPlayer and steps GameView frame by frame. It checks that
 * the credits start in skip mode, that the right soft key leaves it, that the ending screen takes
 * over, and that a key press brings back the title.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EndingTest {
    /**
     * One game frame: a tick, a paint, then applyRelease so keys let go are cleared before the
     * next frame.
     */
    private static void frame(GameView view, Graphics g) {
        view.update();
        view.paint(g);
        GameState.applyRelease();
    }

    @Test
    public void theEndingScriptShowsTheCreditsAndTheEndingAndReturnsToTheTitle() throws Exception {
        GameView view = Midp.view();
        Graphics g = Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics();
        MusicPlayer.execute(MusicPlayer.createContext("/ending", null, false));
        frame(view, g);
        assertTrue(GameState.skipMode);
        // the right soft key ("跳过") skips the credits; the script then opens the ending screen
        view.keyPressed(-7);
        view.keyReleased(-7);
        frame(view, g);
        assertFalse(GameState.skipMode);
        for (int i = 0; i < 40; i++) {
            frame(view, g);
        }
        assertSame(view.endingScene, view.currentState);
        // a key closes it and the title comes back
        view.keyPressed(53);
        view.keyReleased(53);
        frame(view, g);
        assertSame(view.titleScene, view.currentState);
    }
}
