/*
 * MIDlet entry point that builds the whole game in its constructor: it creates the canvas, reads
 * settings, builds the game view, links view and canvas both ways, starts the canvas on its own
 * thread and shows it. The static instance is how quitApp and getDisplay reach the running MIDlet,
 * and the lifecycle callbacks do nothing.
 */
package cat.platform.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ErrorLogger;
import unnamed.GameConfig;
import unnamed.GameCanvas;
import unnamed.GameView;
import unnamed.RepaintListener;
import unnamed.Screen;

public final class MainLet extends MIDlet {
    public MainLet () {
        try {
            MainLet.instance = this;

            canvas = new GameCanvas();

            platform = canvas;

            display = Display.getDisplay(this);

            // /setting.ini is read before the game view is built, since building it already reads
            // the debug flags and loads images.
            GameConfig.loadSettings();

            engine = new GameView();

            canvas.setScreen(engine);

            engine.setCanvasHost(canvas);

            // Started only after both links are made, so the canvas loop begins with its screen
            // already set.
            new Thread(canvas).start();

            display.setCurrent(canvas);
        } catch (Exception e) { ErrorLogger.logError(e); }
    }

    protected final void destroyApp (final boolean forced) { }

    protected final void pauseApp () { }

    protected final void startApp () { }

    public static void quitApp() {
        MainLet.instance.notifyDestroyed();
        // instance is null from here on, so getDisplay must not be called after quitApp.
        MainLet.instance = null;
    }

    public static Display getDisplay() { return instance.display; }

    public static MainLet instance;

    public Screen engine;

    public RepaintListener platform;

    public Display display;

    public GameCanvas canvas;
}
