package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    private static void ticks(GameView view, int n) {
        for (int i = 0; i < n; i++) {
            view.update();
            // Releases are applied only after the tick, so a key let go between ticks is still
            // seen as down for one tick.
            GameState.applyRelease();
        }
    }

    @Test
    public void aKeyAfterHideNotifyOnlyResumes() throws Exception {
        GameView view = Midp.view();
        GameCanvas canvas = new GameCanvas();
        canvas.setScreen(view);
        // the sound prompt waits for an answer
        ticks(view, 30);
        canvas.hideNotify();
        canvas.keyPressed(-6);
        canvas.keyReleased(-6);
        // 60 ticks are enough for an answered prompt to move on, so state 0 here means the key did
        // not answer it.
        ticks(view, 60);
        // the key resumed the game but did not answer the prompt
        assertEquals(0, view.titleScene.state);
        // a key release as the first event after a pause resumes as well
        canvas.hideNotify();
        canvas.keyReleased(-5);
        canvas.keyPressed(-6);
        canvas.keyReleased(-6);
        ticks(view, 60);
        // The press after the release-only resume answers the prompt and the title moves on to
        // state 3.
        assertEquals(3, view.titleScene.state);
    }
}
