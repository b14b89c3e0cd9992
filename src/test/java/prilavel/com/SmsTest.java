package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/**
 * SMS (NoteScreen, ChunkSender, SmsSender) on the SMS stand-in: the registration of the purchase
 * check, a page sent to a typed number, and the chunk and failure rules.
 */
public class SmsTest {

    @Before
    public void unpaid() {
        // Each test starts unpaid; the paid case sets it itself.
        Connection.setPaid(false);
    }

    /**
     * Unpaid, the registration fails and the MIDlet exits; paid, it goes to the service number,
     * the flag is cleared, the menu opens, and after exit and a new start it is not asked again.
     */
    @Test
    public void registrationChecksThePurchase() {
        MBook book = toRegistration(EmulatorHarness.start());
        // -6 sends the registration, which fails while unpaid.
        EmulatorHarness.key(-6);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == book && System.currentTimeMillis() < end) {
            pause(20);
        }
        assertTrue("exited", MIDletBridge.getCurrentMIDlet() != book);
        // The registration flag stays set after the failure, so the next start asks again.
        assertEquals(1, Settings.layoutType);

        toRegistration(EmulatorHarness.start());
        String before = EmulatorHarness.outbox();
        Connection.setPaid(true);
        EmulatorHarness.key(-6);
        EmulatorHarness.waitFor(MainMenu.class, 10000);
        assertEquals(0, Settings.layoutType);
        // The registration goes to Settings.codeTable, logged as number and tab first.
        assertTrue(EmulatorHarness.outbox().substring(before.length()).startsWith(Settings.codeTable + "\t"));
        EmulatorHarness.key(-7);

        EmulatorHarness.restart();
        // After a paid registration the new start goes straight to the menu.
        skipSlides();
        EmulatorHarness.waitFor(MainMenu.class, 10000);
    }

    /**
     * From the reader's options: the number typed with keys and the keypad (clear deletes) gets
     * the page's glyph bytes, then the reader is back.
     */
    @Test
    public void pageGoesToTheTypedNumber() throws Exception {
        MBook book = EmulatorHarness.startBehindCheck();
        // One step from item 4 to 5 needs no wait for the slide.
        EmulatorHarness.key(-4);
        EmulatorHarness.key(-5);
        ReaderScreen reader = EmulatorHarness.waitFor(ReaderScreen.class, 10000);
        EmulatorHarness.key(-6);
        // Option row 4 is the page send.
        for (int i = 0; i < 4; i++) {
            EmulatorHarness.key(-2);
        }
        EmulatorHarness.key(-5);
        EmulatorHarness.waitFor(NoteScreen.class, 10000);
        EmulatorHarness.paintNow();
        // ISO-8859-1 maps each byte to one char, as the sent text is logged.
        String page = new String(book.dataReader.readPage(Settings.indexValue), "ISO-8859-1");
        String before = EmulatorHarness.outbox();
        type("0912");
        // Clear removes the 2 and the tapped 5 makes 0915.
        EmulatorHarness.key(-8);
        tapKey(book, Canvas.KEY_NUM5);
        EmulatorHarness.paintNow();
        EmulatorHarness.key(-6);
        assertSame(reader, EmulatorHarness.waitFor(ReaderScreen.class, 10000));
        StringBuffer sent = new StringBuffer();
        // 420 per chunk, the last holding the rest.
        for (int i = 0; i < page.length(); i += 420) {
            sent.append("0915\t").append(page.substring(i, Math.min(i + 420, page.length()))).append('\n');
        }
        assertTrue(page.length() > 0);
        assertEquals(sent.toString(), EmulatorHarness.outbox().substring(before.length()));
    }

    /** Chunks of 420 in order; the last holds the rest, or a full 420 when the length divides. */
    @Test
    public void chunksOf420AndTheLastOne() {
        MBook book = EmulatorHarness.startBehindCheck();
        String text = letters(1000);
        assertEquals(line(text.substring(0, 420)) + line(text.substring(420, 840)) + line(text.substring(840)),
                send(book, text, "12", MainMenu.class));
        text = letters(840);
        assertEquals(line(text.substring(0, 420)) + line(text.substring(420)), send(book, text, "12", MainMenu.class));
    }

    /** A failed plain send clears the sending state and stays; the user can try again. */
    @Test
    public void plainFailureLetsTheUserRetry() {
        MBook book = EmulatorHarness.startBehindCheck();
        // no number typed: the SMS service refuses it
        assertEquals("", send(book, "abc", "", NoteScreen.class));
        EmulatorHarness.paintNow();
        type("12");
        String before = EmulatorHarness.outbox();
        // -5 sends from here.
        EmulatorHarness.key(-5);
        EmulatorHarness.waitFor(MainMenu.class, 10000);
        assertEquals(line("abc"), EmulatorHarness.outbox().substring(before.length()));
    }

    /** Opens a plain NoteScreen over the menu, types the number, sends and waits for the end. */
    private static String send(MBook book, String text, String number, Class<?> after) {
        NoteScreen note = new NoteScreen(book);
        // The menu is where a successful send returns.
        note.setMessage(text, book.mainMenu, false);
        book.setCurrent(note);
        EmulatorHarness.waitFor(NoteScreen.class, 10000);
        String before = EmulatorHarness.outbox();
        type(number);
        EmulatorHarness.key(-6);
        long end = System.currentTimeMillis() + 10000;
        // Polls up to 10 s for the send to end.
        while (NoteScreen.isRunning(note) && System.currentTimeMillis() < end) {
            pause(20);
        }
        EmulatorHarness.waitFor(after, 10000);
        return EmulatorHarness.outbox().substring(before.length());
    }

    private static MBook toRegistration(MBook book) {
        skipSlides();
        EmulatorHarness.waitFor(NoteScreen.class, 10000);
        EmulatorHarness.paintNow();
        return book;
    }

    private static void skipSlides() {
        long end = System.currentTimeMillis() + 30000;
        while (EmulatorHarness.current() instanceof ResourceLoader && System.currentTimeMillis() < end) {
            EmulatorHarness.key(Canvas.KEY_NUM0);
            pause(50);
        }
    }

    private static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // Digit chars equal the KEY_NUM codes, '0' being 48 like Canvas.KEY_NUM0.
            EmulatorHarness.key(digits.charAt(i));
        }
    }

    /** Taps the virtual keypad where it answers the key code. */
    private static void tapKey(MBook book, int code) {
        // Steps a 2 px grid over the 240 x 320 screen and taps the first point that answers.
        for (int y = 0; y < 320; y += 2) {
            for (int x = 0; x < 240; x += 2) {
                if (book.virtualKeypad.keyAt(x, y) == code) {
                    EmulatorHarness.tap(x, y);
                    return;
                }
            }
        }
        fail("no keypad key " + code);
    }

    private static String letters(int n) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < n; i++) {
            // A to z repeating makes each chunk boundary visible: 1000 letters split 420, 420,
            // 160.
            s.append((char) ('a' + i % 26));
        }
        return s.toString();
    }

    private static String line(String payload) {
        return "12\t" + payload + "\n";
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
