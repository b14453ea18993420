package support;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/** The tests' phone: one headless MicroEmulator (240x320 device) for the whole test JVM, shared by both parts. */
public final class Phone {
    /**
     * Guarded by the synchronized start, so the emulator is started once per JVM even with several
     * callers.
     */
    private static boolean started;

    private Phone() {
    }

    /** Starts the emulator once; call it before any lcdui or rms class loads. */
    public static synchronized void start() {
        if (!started) {
            Headless.main(new String[] {"--quiet", "--device", "org/microemu/device/large/device.xml"});
            started = true;
        }
    }

    /** Mounts a folder as the JSR-75 file roots (its sub-folders); call before FileSystemRegistry is touched. */
    public static void mountFiles(String dir) {
        Map p = new HashMap();
        p.put("fsRoot", dir + "/");
        // fsRoot ends in "/" so the folder's sub-folders become the file roots.
        new org.microemu.cldc.file.FileSystem().registerImplementation(p);
    }

    /** Creates a MIDlet in its own context and calls its startApp, as the emulator does. */
    public static MIDlet launch(Class type) throws Exception {
        start();
        // The MIDlet is constructed while a fresh context is set on this thread. The context is
        // cleared right after, so the next launch gets its own.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet m = (MIDlet) type.newInstance();
        MIDletBridge.setThreadMIDletContext(null);
        // startApp goes through the bridge, as the emulator calls it, not directly from the test.
        MIDletBridge.getMIDletAccess(m).startApp();
        return m;
    }

    public static DisplayAccess display(MIDlet m) {
        return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    /** Waits (up to 20 s) until the MIDlet shows a screen of the given type, then returns it. */
    public static Displayable waitFor(MIDlet m, Class type) throws InterruptedException {
        Display d = Display.getDisplay(m);
        for (int i = 0; i < 1000; i++) {
            Displayable c = d.getCurrent();
            if (c != null && type.isInstance(c)) {
                return c;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getName() + " shown; current: " + d.getCurrent());
    }

    /** Presses and releases a key as the phone does. */
    public static void key(MIDlet m, int code) {
        // Both press and release are sent, so a screen acting on either one sees the key.
        display(m).keyPressed(code);
        display(m).keyReleased(code);
    }

    /** Runs the command with the given label on the current screen, as its soft key would. */
    public static void command(MIDlet m, Displayable on, String label) {
        Command c = find(on, label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + on);
        }
        // Goes through the display's commandAction so the command reaches the screen's listener as
        // a soft key press would.
        display(m).commandAction(c, on);
    }

    private static Command find(Displayable on, String label) {
        try {
            // Displayable has no public way to list its commands, so its private getCommands is
            // called by reflection. The first command with the label wins.
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
            m.setAccessible(true);
            java.util.Vector v = (java.util.Vector) m.invoke(on, new Object[0]);
            for (int i = 0; i < v.size(); i++) {
                Command c = (Command) v.elementAt(i);
                if (label.equals(c.getLabel())) {
                    return c;
                }
            }
            return null;
        } catch (Exception e) {
            // Any reflection failure becomes a test failure.
            throw new AssertionError(e.toString());
        }
    }
}
