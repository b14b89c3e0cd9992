/*
 * Drives MBook's start-up in the emulator and checks the screens and Settings values it leaves
 * behind. waitReady polls ResourceLoader's private ready flag, so each key press or paint comes
 * only after a transition has finished. The first test steps the slides until the loader hands
 * over to a NoteScreen. The second gives a loader one slide per transition mode and runs each mode
 * to its end. The third starts a Book through startWith's class loader, which serves settings
 * files built by ints from a map, where a null entry stands for a missing file.
 */
package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, from the splash slides to the registration screen of the purchase check. */
public class StartTest {

    @Test
    public void slidesThenLoadingThenRegistration() throws Exception {
        MBook book = EmulatorHarness.start();
        ResourceLoader loader = EmulatorHarness.waitFor(ResourceLoader.class, 5000);
        int keys = 0;
        // The cap of 5 presses ends a loader that never hands over, so the count assertion fails
        // instead of the loop spinning forever.
        while (EmulatorHarness.current() == loader && keys < 5) {
            waitReady(loader);
            EmulatorHarness.paintNow();
            EmulatorHarness.key(Canvas.KEY_NUM0);
            keys++;
        }
        // Three presses means two slides plus the press that leaves the last one.
        assertEquals("slides in /mth.set, then the key that leaves the last", 3, keys);
        assertNotNull(book.loading);
        NoteScreen note = EmulatorHarness.waitFor(NoteScreen.class, 5000);
        MIDletBridge.getMIDletAccess(book).pauseApp();
        // Pausing and then starting again through the emulator's MIDlet access goes down the same
        // path a real resume would take.
        MIDletBridge.getMIDletAccess(book).startApp(); // a resume keeps the screen
        EmulatorHarness.paintNow();
        assertSame(note, EmulatorHarness.current());
        assertEquals(9, Settings.screenId);
        // An empty outbox means nothing was sent during start-up.
        assertEquals("", EmulatorHarness.outbox());
    }

    @Test
    public void everyTransitionModeRunsToItsEnd() throws Exception {
        MBook book = EmulatorHarness.start();
        // i % 3 + 1 cycles the images 1, 2, 3, 1, …, and slide i is paired with mode i, so each
        // press of 0 moves to both the next image and the next mode.
        String[] slides = new String[11];
        int[] modes = new int[11];
        for (int i = 0; i < 11; i++) {
            slides[i] = "/mth.sp/mth.sp" + (i % 3 + 1);
            modes[i] = i;
        }
        ResourceLoader loader = new ResourceLoader(book, slides, 10, 60, modes);
        loader.setColors(new int[11]);
        book.getDisplay().setCurrent(loader);
        for (int mode = 0; mode <= 10; mode++) {
            // Mode 0 is already showing once the loader is made current, so only modes 1 to 10
            // need a key press.
            if (mode > 0) {
                EmulatorHarness.key(Canvas.KEY_NUM0);
            }
            assertEquals(mode, ResourceLoader.getMode(loader));
            waitReady(loader);
            // Both strip sizes reach 0 only once a transition has fully closed, so any leftover
            // width or height means that mode stopped early.
            assertEquals("mode " + mode, 0, ResourceLoader.getStripWidth(loader));
            assertEquals("mode " + mode, 0, ResourceLoader.getStripHeight(loader));
            EmulatorHarness.paintNow();
        }
        // the fan's eight wedges have closed on the centre of the 240x320 screen
        assertArrayEquals(new int[] {120, 240, 120, 0, 160, 0, 160, 320}, new int[] {
            ResourceLoader.addWedge0(loader, 0), ResourceLoader.addWedge1(loader, 0),
            ResourceLoader.subWedge2(loader, 0), ResourceLoader.subWedge3(loader, 0),
            ResourceLoader.subWedge4(loader, 0), ResourceLoader.subWedge5(loader, 0),
            ResourceLoader.addWedge6(loader, 0), ResourceLoader.addWedge7(loader, 0)});
    }

    /** /mth.set, then /mth.mm/mth.sc, each read in file order; a missing file keeps the values.
     * MBook reads both through its own class, so a MBook subclass from a class loader that serves
     * other files starts on them. */
    @Test
    public void settingsFilesReadInOrderAndMissingKeepValues() throws Exception {
        EmulatorHarness.start();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        // The leading 5 becomes musicType, and the last three ints become codeTable "987".
        files.put("mth.set", ints(false, 0, -1, -1, 5, Settings.speedLevel, 3, '9', '8', '7'));
        // Filling with 1..33 makes each field's value equal to its position in the file, so a
        // skipped or misread int shows up as an off-by-one.
        int[] v = new int[33];
        for (int i = 0; i < 33; i++) {
            v[i] = i + 1;
        }
        files.put("mth.mm/mth.sc", ints(true, v));
        startWith(files);
        assertEquals(5, Settings.musicType);
        assertEquals("987", Settings.codeTable);
        assertFalse(Settings.outlineText);
        // ints 1..33 in file order; the 12th is skipped
        assertEquals(1, Settings.fontOffset);
        assertEquals(2, Settings.colorDarkBlue);
        assertEquals(11, Settings.colorLightGray);
        assertEquals(13, Settings.colorNone);
        assertEquals(33, Settings.alphaLow);

        // A null entry makes getResourceAsStream return null, so both files now count as missing.
        // The values set just below must then survive the second start.
        files.put("mth.set", null);
        files.put("mth.mm/mth.sc", null);
        Settings.outlineText = true;
        Settings.colorDarkBlue = 77;
        startWith(files);
        assertEquals(5, Settings.musicType);
        assertTrue(Settings.outlineText);
        assertEquals(77, Settings.colorDarkBlue);
    }

    public static class Book extends MBook {
    }

    private static void startWith(final Map<String, byte[]> files) throws Exception {
        ClassLoader loader = new ClassLoader(StartTest.class.getClassLoader()) {
            // Every name except Book goes to the parent loader, so MBook and Settings stay shared.
            // That is why the static fields that Book's start writes can be read by the assertions
            // here.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(Book.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    // Book's own bytecode is defined again in this loader. Without that, the
                    // parent would define Book, and MBook's resource reads would reach the normal
                    // classpath instead of the map.
                    byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name.replace('.', '/')
                            + ".class").toURI()));
                    return defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                if (!files.containsKey(name)) {
                    return super.getResourceAsStream(name);
                }
                return files.get(name) == null ? null : new ByteArrayInputStream(files.get(name));
            }
        };
        // newInstance needs Book to be public with a public no-argument constructor, which this
        // static nested class has.
        MBook book = (MBook) loader.loadClass(Book.class.getName()).newInstance();
        MIDletBridge.setThreadMIDletContext(null);
        book.startApp();
    }

    /** The ints v, big-endian, after a leading boolean false when sc (as /mth.mm/mth.sc). */
    private static byte[] ints(boolean sc, int... v) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        if (sc) {
            out.writeBoolean(false);
        }
        for (int i = 0; i < v.length; i++) {
            out.writeInt(v[i]);
        }
        return b.toByteArray();
    }

    private static void waitReady(ResourceLoader loader) throws Exception {
        Field ready = ResourceLoader.class.getDeclaredField("ready");
        ready.setAccessible(true);
        // The loop sleeps 20 ms between polls and gives up after 5 seconds, so a transition that
        // never ends fails the assertion instead of hanging the test.
        long end = System.currentTimeMillis() + 5000;
        while (!ready.getBoolean(loader) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("transition ended", ready.getBoolean(loader));
    }
}
