package unnamed;

import cat.platform.j2me.MainLet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
implements Runnable, RepaintListener {
    private Screen currentScreen;
    private static boolean isPaused;
    private static long elapsedTime = 0;
    private static boolean isTerminating;

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    /**
     * Being hidden pauses the game; paint then shows the resume prompt until input arrives.
     */
    protected final void hideNotify() {
        super.hideNotify();
        this.currentScreen.pauseGame();
        isPaused = true;
        GameState.onHide();
    }

    protected final void showNotify() {
        super.showNotify();
    }

    public final void paint(Graphics graphics) {
        // Paused frame: a black screen with the prompt string centred, anchored horizontally
        // centred on its baseline (65 is Graphics.BASELINE | Graphics.HCENTER).
        if (isPaused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameState.screenWidth >> 1, GameState.screenHeight>> 1, 65);
        } else {
            this.currentScreen.paint(graphics);
        }
    }

    public final void setScreen(Screen scr) {
        this.currentScreen = scr;
    }

    /**
     * The first key press after a pause only resumes the game and is not passed on to the screen.
     */
    public final void keyPressed(int keyCode) {
        if (isPaused) {
            this.currentScreen.resumeGame();
            isPaused = false;
        } else {
            this.currentScreen.keyPressed(keyCode);
        }
    }

    /**
     * Release and drag events also resume the game instead of reaching the screen.
     */
    protected final void keyReleased(int keyCode) {
        if (isPaused) {
            this.currentScreen.resumeGame();
            isPaused = false;
            return;
        }
        this.currentScreen.keyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        if (isPaused) {
            this.currentScreen.resumeGame();
            isPaused = false;
            return;
        }
        this.currentScreen.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        if (isPaused) {
            this.currentScreen.resumeGame();
            isPaused = false;
            return;
        }
        this.currentScreen.pointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        if (isPaused) {
            this.currentScreen.resumeGame();
            isPaused = false;
            return;
        }
        this.currentScreen.pointerDragged(x, y);
    }

    /**
     * Frame loop: tick, repaint, then block in serviceRepaints until paint finishes, so each frame
     * is fully drawn before the next tick.
     */
    public final void run() {
        long t1 = System.currentTimeMillis();
        while (!isTerminating) {
            elapsedTime += 1000;
            long startTime = System.currentTimeMillis() - 1L;
            
            // Advance the current screen by one tick
            this.currentScreen.update();
            GameState.applyRelease();
            this.repaint();
            this.serviceRepaints();
            
            // Sleep out whatever is left of the frame time
            long  timeElapsed = System.currentTimeMillis() - startTime;
            // Over-budget frames only yield, so a slow frame is not lengthened further; otherwise
            // the thread sleeps out the rest of frameMillis milliseconds.
            if (timeElapsed >= GameConfig.frameMillis) {
                Thread.yield();
            } else {
                try {
                    Thread.sleep(GameConfig.frameMillis - timeElapsed);
                } catch (InterruptedException interruptedException) {}
            }
            
            long t2 = System.currentTimeMillis();
            long tDelta = t2 - t1;
            t1 = t2;
        }
        // The loop ends only when requestQuit sets the terminate flag, and the app quits after that.
        MainLet.quitApp();
    }

    public final void requestQuit() {
        isTerminating = true;
    }
}
