import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's headless device in the test JVM (what org.microemu.app.Headless sets up),
 * with the MIDlet loaded by the system class loader so tests see its classes, and RMS
 * record stores kept as files in {@link #rmsDir} so they outlive a restart.
 */
final class Emulator {
    /** Folder of the RMS files; set it before the MIDlet opens a record store. */
    static File rmsDir;

    private static Common common;

    private static final DeviceEntry DEVICE =
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);

    private Emulator() {
    }

    /** Boots the device once per JVM: full-screen canvas of 176x208. */
    static synchronized void boot() {
        if (common != null) {
            return;
        }
        common = new Common(new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        });
        common.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return rmsDir;
            }
        });
        common.initParams(new ArrayList(Arrays.asList("--resizableDevice", "176", "208")),
                DEVICE, J2SEDevice.class);
    }

    /** Starts the MIDlet as the emulator does (constructor, startApp) and returns it. */
    static MIDlet start(String midletClass) {
        boot();
        common.initParams(new ArrayList(Arrays.asList("--appclassloader", "system", midletClass)),
                DEVICE, J2SEDevice.class);
        common.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The Displayable set current, once the display's event thread has shown it. */
    static Displayable current(MIDlet midlet) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 200 && display.getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        return display.getCurrent();
    }

    /** Runs after every event queued before it (setCurrent, show/hideNotify, keys, repaints). */
    static void waitForEvents(MIDlet midlet) throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = {false};
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!ran[0]) {
                done.wait(2000);
                if (!ran[0]) throw new AssertionError("display event thread stuck");
            }
        }
    }
}
