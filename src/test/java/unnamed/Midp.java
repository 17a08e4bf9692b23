package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test support: MicroEmulator's default device with no window (as org.microemu.app.Headless sets it
 * up), record stores in memory, a current MIDlet (J2SEDeviceDisplay loads images through its
 * class), and small resource files written where ImageLoader finds them ("/name" on the class
 * path).
 */
final class Midp {
    /**
     * The emulator is set up once per JVM, and every test shares its state.
     */
    private static boolean ready;

    static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        // This is set before the emulator builds any AWT objects.
        System.setProperty("java.awt.headless", "true");
        // Headless keeps its Common in a private field, so reflection reads it out.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(new Headless());
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // This MIDlet does nothing; it only has to be current.
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
        ready = true;
    }

    static DataOutputStream resource(String name) throws IOException {
        // This is the directory the test classes load from, so a file written here is found as
        // "/name".
        File dir = new File(Midp.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        // Any existing file is overwritten. The caller must close the stream for the bytes to be
        // written.
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    /** A copy of the game's own resource (src/main/resources) written as name. */
    static void copy(String own, String name) throws IOException {
        // This is the directory the game's own classes and resources load from.
        File main = new File(MenuScreen.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        DataOutputStream copy = resource(name);
        copy.write(Files.readAllBytes(new File(main, own).toPath()));
        copy.close();
    }

    /**
     * An animation .bin in LevelData's layout: no images, one part (a filled 16x16 box), one frame
     * per duration given (the part at (-8, -16), with boxes of types 0, 1 and 2 over it), and one
     * action per array of durations.
     */
    static void anim(String name, int[]... actions) throws IOException {
        DataOutputStream out = resource(name + ".bin");
        out.writeByte(0);
        out.writeShort(1);
        out.writeByte(3);
        out.writeInt(0xff0000);
        out.writeShort(16);
        out.writeShort(16);
        // Frames are numbered straight through all actions. anim(n, {100}, {100}) gives action 0
        // frame 0 and action 1 frame 1.
        int frames = 0;
        for (int[] a : actions) {
            frames += a.length;
        }
        out.writeShort(frames);
        for (int i = 0; i < frames; i++) {
            out.writeShort(1);
            out.writeShort(0);
            out.writeShort(-8);
            out.writeShort(-16);
            out.writeByte(0);
            out.writeByte(3);
            // Each frame carries three 16x16 boxes, of types 0, 1 and 2, all at (-8, -16).
            for (int type = 0; type < 3; type++) {
                out.writeShort(type);
                out.writeShort(-8);
                out.writeShort(-16);
                out.writeShort(16);
                out.writeShort(16);
            }
        }
        out.writeShort(actions.length);
        int frame = 0;
        for (int[] a : actions) {
            out.writeByte(0);
            out.writeShort(a.length);
            for (int d : a) {
                out.writeShort(frame++);
                out.writeShort(d);
            }
        }
        out.close();
    }

    /**
     * A 20x20 map in TileMap.load's layout with no tiles, actors, triggers, warps or animations;
     * spawns: the spawn list's records (unit type id, cell x, cell y), one after another.
     */
    static void map(String name, int... spawns) throws IOException {
        DataOutputStream out = resource(name + ".map");
        out.writeByte(0);
        out.writeUTF("");
        out.writeInt(16);
        out.writeInt(16);
        out.writeInt(20);
        out.writeInt(20);
        out.writeByte(0);
        // 400 bytes are 20 x 20 cells, one zero byte each.
        out.write(new byte[400]);
        out.writeBoolean(spawns.length > 0);
        if (spawns.length > 0) {
            // The record count is spawns.length / 3, but every int is written. Callers pass whole
            // triples.
            out.writeInt(spawns.length / 3);
            for (int i = 0; i < spawns.length; i++) {
                out.writeInt(spawns[i]);
            }
        }
        for (int i = 0; i < 5; i++) {
            out.writeInt(0);
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0);
        out.close();
    }

    /**
     * A new GameView with a canvas as its host, as MainLet joins them, after writing the animations
     * that it, the hero and the HUD load, and a /Magic.bin of four skills (the title screen reads
     * it; Hero needs the four entries).
     */
    static GameView view() throws Exception {
        init();
        int[] one = {100};
        String[] names = {"U_ion", "Cover", "A_00", "A_00_01", "A_00_04", "A_00_07", "A_00_10"};
        for (int i = 0; i < names.length; i++) {
            // Each of these gets two actions of one frame lasting 100.
            anim(names[i], one, one);
        }
        // the menus' and the HUD's sheets are the game's own (their frames hold the layout boxes)
        String[] own = {"U_01", "U_00", "icon_0", "icon_1"};
        for (int i = 0; i < own.length; i++) {
            copy(own[i] + ".bin", own[i] + ".bin");
        }
        DataOutputStream out = resource("Magic.bin");
        out.writeInt(0);
        out.writeInt(4);
        for (int i = 0; i < 4; i++) {
            out.writeInt(i);
            out.writeUTF("m");
            for (int j = 0; j < 5; j++) {
                out.writeInt(10);
            }
            out.writeUTF("");
        }
        out.close();
        // a map load in an earlier test leaves its loading bar unfinished (nothing painted it)
        GameView.loadProgress = 100;
        GameView.loadTarget = 0;
        GameView view = new GameView();
        view.setCanvasHost(new GameCanvas());
        return view;
    }

    /** A key pressed and let go, then frames as the game runs them: a tick, then a paint. */
    static void press(GameView view, GameCanvas canvas, Graphics g, int key, int frames) {
        // Key 0 presses nothing and only runs the frames.
        if (key != 0) {
            canvas.keyPressed(key);
            // Pressed and released before the tick, the tap still reaches that tick.
            canvas.keyReleased(key);
        }
        for (int i = 0; i < frames; i++) {
            view.update();
            GameState.applyRelease();
            view.paint(g);
        }
    }
}
