package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test support: MicroEmulator's default device without a window, with record stores in memory and
 * a current MIDlet (J2SEDeviceDisplay loads images through its class), and resource files written
 * where ImageLoader finds them ("/name" on the test class path).
 */
final class Midp {
    private static boolean ready;

    static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // Headless builds the same emulator context (no UI display, J2SE device display and fonts)
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(new Headless());
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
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
        File dir = new File(Midp.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }
}
