/*
 * From a new GameView on the title scene, checks that the sound prompt (state 0) waits through 60
 * ticks, and that one press and release of -6 answers it, leads to title state 3 and turns music
 * on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /**
     * Each tick runs one view update, then applies any key release the canvas recorded.
     */
    private static void ticks(GameView view, int n) {
        for (int i = 0; i < n; i++) {
            view.update();
            GameState.applyRelease();
        }
    }

    @Test
    public void answeringTheSoundPromptLeadsFromTheSplashToTheTitleMenu() throws Exception {
        GameView view = Midp.view();
        GameCanvas canvas = new GameCanvas();
        canvas.setScreen(view);
        assertSame(view.titleScene, view.currentState);
        ticks(view, 60);
        // the prompt waits for an answer
        assertEquals(0, view.titleScene.state);
        canvas.keyPressed(-6);
        canvas.keyReleased(-6);
        ticks(view, 200);
        assertEquals(3, view.titleScene.state);
        assertTrue(GameState.musicOn);
    }
}
