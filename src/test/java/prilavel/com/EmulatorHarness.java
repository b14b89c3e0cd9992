package prilavel.com;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs MBook in MicroEmulator as org.microemu.app.Headless does, on a 240x320 touch screen, with
 * mbook.jad and JSR-75. Keys and taps reach the current canvas through the emulator's event thread.
 */
final class EmulatorHarness {

    /**
     * In-memory record stores, a resizable 240x320 display, the JSR-75 file system and the
     * properties from mbook.jad.
     */
    private static final String[] ARGS = {"--rms", "memory", "--usesystemclassloader",
        "--resizableDevice", "240", "320", "--impl", "org.microemu.cldc.file.FileSystem",
        "--propertiesjad", "mbook.jad", "prilavel.com.MBook"};
    private static RecordStoreManager store;
    private static File outbox;
    private static MBook book;
    /** Settings' static values as a fresh VM has them, put back at each start like a new VM. */
    private static final ArrayList SETTINGS = new ArrayList();

    static {
        try {
            // The snapshot is taken once, when this class initialises, before any MIDlet has run.
            // Final fields are skipped because they cannot be set back.
            Field[] fields = Settings.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (!Modifier.isFinal(fields[i].getModifiers())) {
                    SETTINGS.add(new Object[] {fields[i], fields[i].get(null)});
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private EmulatorHarness() {
    }

    /** Starts MBook with a fresh in-memory record store. */
    static MBook start() {
        return launch(new MemoryRecordStoreManager());
    }

    /** Starts a new MBook on the record store of the last start. */
    static MBook restart() {
        return launch(store);
    }

    private static MBook launch(RecordStoreManager rms) {
        try {
            // The outbox directory and its property are made once per VM and shared by every
            // start.
            if (outbox == null) {
                outbox = Files.createTempDirectory("sms-outbox").toFile();
                System.setProperty("sms.outbox", outbox.getPath());
            }
            // Settings are put back before initMIDlet, so the new MIDlet never sees values a
            // previous test left.
            for (int i = 0; i < SETTINGS.size(); i++) {
                Object[] field = (Object[]) SETTINGS.get(i);
                ((Field) field[0]).set(null, field[1]);
            }
            // The Headless constructor builds the emulator; the private field is read to drive it
            // without its main.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common emulator = (Common) f.get(new Headless());
            emulator.initParams(new ArrayList(Arrays.asList(ARGS)), new DeviceEntry("Default device",
                    null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // Remembered so restart() can hand the same records to the next MIDlet.
            emulator.setRecordStoreManager(store = rms);
            emulator.initMIDlet(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        book = (MBook) MIDletBridge.getCurrentMIDlet();
        // The MIDlet's first queued screen change is handled before the caller looks at current().
        sync();
        return book;
    }

    /** The MIDlet's display, or null once the MIDlet has exited. */
    private static DisplayAccess access() {
        MIDletContext c = MIDletBridge.getMIDletContext(book);
        return c == null ? null : c.getMIDletAccess().getDisplayAccess();
    }

    /** The current displayable, or null once the MIDlet has exited. */
    static Displayable current() {
        DisplayAccess a = access();
        return a == null ? null : a.getCurrent();
    }

    /** Runs r on the emulator's event thread after what is queued there; false if not done in 10 s
     * or the MIDlet has exited. */
    private static boolean onEventThread(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        DisplayAccess a = access();
        if (a == null) {
            return false;
        }
        // callSerially runs r after the events already queued. The latch makes the caller wait for
        // it.
        a.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            return done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the event thread to handle what was queued, twice (a handler's setCurrent is
     * queued too), then for repaints; stops early once the MIDlet has exited or the thread is busy. */
    private static void sync() {
        for (int i = 0; i < 2; i++) {
            // Thread.run() with no target does nothing, so this only marks a point in the queue.
            if (!onEventThread(new Thread())) { // a Thread with no target: a no-op
                return;
            }
        }
        DisplayAccess a = access();
        if (a != null) {
            a.serviceRepaints();
        }
    }

    /** Presses and releases a key on the current canvas. */
    static void key(int code) {
        DisplayAccess a = access();
        // Press and release are both queued before the single sync.
        a.keyPressed(code);
        a.keyReleased(code);
        sync();
    }

    static void tap(int x, int y) {
        DisplayAccess a = access();
        a.pointerPressed(x, y);
        a.pointerReleased(x, y);
        sync();
    }

    /** Presses at (x1, y1), drags in four steps and releases at (x2, y2). Each step is handled
     * before the next is queued: the emulator merges queued drags but keeps the first one's point. */
    static void drag(int x1, int y1, int x2, int y2) {
        DisplayAccess a = access();
        a.pointerPressed(x1, y1);
        for (int i = 1; i <= 4; i++) {
            // Integer steps. For example, 200 to 150 passes 188, 175, 163 and 150.
            a.pointerDragged(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            sync();
        }
        a.pointerReleased(x2, y2);
        sync();
    }

    /** Turns the screen as the phone window's resize does: the display swaps its width and height,
     * then the current canvas is told on the event thread. */
    static void turn() {
        DeviceDisplayImpl d = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // Full height becomes the width, so each call toggles portrait and landscape.
        d.setDisplayRectangle(new Rectangle(0, 0, d.getFullHeight(), d.getFullWidth()));
        onEventThread(new Runnable() {
            public void run() {
                access().sizeChanged();
            }
        });
        sync();
    }

    /** Waits up to ms for the current displayable to be a type, else fails. */
    static <T> T waitFor(Class<T> type, long ms) {
        long end = System.currentTimeMillis() + ms;
        Displayable d = current();
        while (!type.isInstance(d) && System.currentTimeMillis() < end) {
            pause(20);
            d = current();
        }
        if (!type.isInstance(d)) {
            throw new AssertionError("waited for " + type.getName() + ", current is " + d);
        }
        // The screen that just became current has its queued work handled before it is returned.
        sync();
        return type.cast(d);
    }

    /** Starts, keys past the slides, sends the registration paid and waits for the main menu. */
    static MBook startBehindCheck() {
        start();
        long end = System.currentTimeMillis() + 30000;
        // KEY_NUM0 is pressed until ResourceLoader is gone, for at most 30 s.
        while (current() instanceof ResourceLoader && System.currentTimeMillis() < end) {
            key(Canvas.KEY_NUM0);
            pause(50);
        }
        waitFor(NoteScreen.class, 10000);
        // Marked paid before the soft key is pressed on the note screen.
        org.microemu.cldc.sms.Connection.setPaid(true);
        key(-6);
        waitFor(MainMenu.class, 10000);
        return book;
    }

    /** Paints the current canvas into an offscreen image on the event thread; what it throws is
     * thrown here. */
    static void paintNow() {
        final Throwable[] thrown = new Throwable[1];
        final Displayable d = current();
        final Image image = Image.createImage(d.getWidth(), d.getHeight());
        onEventThread(new Runnable() {
            public void run() {
                try {
                    // paint is protected in Canvas. invoke still runs the subclass's override.
                    Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
                    paint.setAccessible(true);
                    paint.invoke(d, image.getGraphics());
                } catch (InvocationTargetException e) {
                    // The paint's own throwable is reported, not the reflection wrapper.
                    thrown[0] = e.getCause();
                } catch (Exception e) {
                    thrown[0] = e;
                }
            }
        });
        if (thrown[0] != null) {
            throw new AssertionError("paint failed: " + thrown[0], thrown[0]);
        }
    }

    /** The SMS outbox: one line per delivered message, number TAB payload. */
    static String outbox() {
        try {
            File f = new File(outbox, "outbox.txt");
            // An empty string means no message has been delivered yet.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
