/*
 * These tests drive the emulated MIDlet from the main menu into the reader and its option list
 * with key presses, then check Settings fields and the book's components after each step. The
 * static item mirrors the menu's selection, so open(n) only presses through the remaining steps.
 * begin() and again() reset item because each start lands on item 4. Tests that call again() rely
 * on state kept in the record store across a restart. File tests point user.home at a temporary
 * directory so the emulator's file system starts empty.
 */
package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static prilavel.com.EmulatorHarness.current;
import static prilavel.com.EmulatorHarness.drag;
import static prilavel.com.EmulatorHarness.key;
import static prilavel.com.EmulatorHarness.outbox;
import static prilavel.com.EmulatorHarness.paintNow;
import static prilavel.com.EmulatorHarness.restart;
import static prilavel.com.EmulatorHarness.start;
import static prilavel.com.EmulatorHarness.startBehindCheck;
import static prilavel.com.EmulatorHarness.turn;
import static prilavel.com.EmulatorHarness.waitFor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The reader and what its option list opens, driven from the main menu as a user does.
 */
public class ReaderTest {

    /** The main menu's selected item; it starts on item 4. */
    private static int item;

    /** Starts behind the purchase check. */
    private static MBook begin() {
        // open() trusts this value to match the real selection; if it were off, the presses would
        // stop on the wrong item.
        item = 4;
        return startBehindCheck();
    }

    /** A new start on the same record store, past the slides to the main menu. */
    private static MBook again() throws Exception {
        MBook book = restart();
        // While the slide screen is current, NUM0 is pressed every 50 ms; then the test waits up
        // to 10 s for the main menu.
        while (current() instanceof ResourceLoader) {
            key(Canvas.KEY_NUM0);
            Thread.sleep(50);
        }
        waitFor(MainMenu.class, 10000);
        item = 4;
        return book;
    }

    /** Moves the main menu to item n, each step once the last has slid, and opens it. */
    private static void open(int n) throws Exception {
        MainMenu menu = (MainMenu) current();
        // It only moves forward and leaves item at n. For example, after open(5) and a return to
        // the menu, open(9) presses four times; with n at or below item, it opens the current
        // item.
        for (; item < n; item++) {
            key(-4);
            // The next press waits until the slide has finished.
            while (MainMenu.isMovingForward(menu))
                Thread.sleep(10);
        }
        key(-5);
    }

    /** Opens the reader's option list and selects row n (the list starts on row 0). */
    private static void option(int n) {
        // -6 opens the list, each -2 moves one row down, and -5 selects; option(3) makes three
        // moves.
        key(-6);
        for (int i = 0; i < n; i++)
            key(-2);
        key(-5);
    }

    private static String page(MBook book, int p) {
        byte[] b = book.dataReader.readPage(p);
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++)
            c[i] = (char) (b[i] & 0xFF);
        return new String(c);
    }

    private static int pixel(MBook book, int x, int y) {
        int[] rgb = new int[1];
        book.mainMenu.cachedImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the value compares with 0xFFFFFF.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void readsTurnsScrollsAndResumesAcrossStarts() throws Exception {
        MBook book = begin();
        open(5);
        waitFor(ReaderScreen.class, 5000);
        int last = Settings.pageCount;
        // The reader opens on the last page, where indexValue equals pageCount.
        assertEquals(last, Settings.indexValue);
        int side = pixel(book, 1, Settings.marginTop + 2);
        // -4 on the last page leaves the index unchanged, while -3 steps back one page.
        key(-4);
        assertEquals(last, Settings.indexValue);
        key(-3);
        assertEquals(last - 1, Settings.indexValue);
        assertEquals(book.dataReader.readPage(last - 1).length, book.textPager.getText().length);
        key(-2);
        // -2 scrolls one line, so the top line goes from 0 to 1.
        assertEquals(1, book.textPager.topLine);
        byte font = Settings.fontIndex;
        key(Canvas.KEY_STAR);
        // The font index wraps after four values: 3 becomes 0.
        assertEquals((font + 1) % 4, Settings.fontIndex);
        // Pound turns landscape on; the second press turns it off again after one landscape paint.
        key(Canvas.KEY_POUND);
        assertTrue(Settings.isLandscape);
        paintNow();
        key(Canvas.KEY_POUND);
        key(-7);
        waitFor(MainMenu.class, 5000);
        // page style 1 from the picker (item 9): a plain white page
        open(9);
        waitFor(PageView.class, 5000);
        // -2 moves the picker to style 1, and -5 takes it and returns to the menu.
        key(-2);
        key(-5);
        waitFor(MainMenu.class, 5000);
        assertEquals(1, Settings.pageStyle);
        key(-7);
        // The field is overwritten, so the last - 1 checked after the restart cannot come from the
        // field keeping its old value.
        Settings.indexValue = 1;
        book = again();
        open(8);
        waitFor(ReaderScreen.class, 5000);
        assertEquals(last - 1, Settings.indexValue);
        assertEquals(0xFFFFFF, pixel(book, 1, Settings.marginTop + 2));
        // side was read under the earlier style, so the white pixel above shows that style 1 took
        // effect.
        assertNotEquals(0xFFFFFF, side);
    }

    @Test
    public void bookmarkShowsInItemSixAndOpensThere() throws Exception {
        MBook book = begin();
        open(5);
        waitFor(ReaderScreen.class, 5000);
        key(-3);
        key(-2);
        // One page back and two lines down put the line start past 0; option row 2 then stores the
        // position that item 6 opens at.
        key(-2);
        int offset = book.textPager.getLineStart();
        assertTrue(offset > 0);
        option(2);
        key(-7);
        waitFor(MainMenu.class, 5000);
        open(6);
        waitFor(MenuCanvas.class, 5000);
        key(-5);
        waitFor(ReaderScreen.class, 5000);
        assertEquals(Settings.pageCount - 1, Settings.indexValue);
        // The page and the offset within it are both restored.
        assertEquals(offset, book.textPager.getLineStart());
    }

    @Test
    public void dragHighlightsOneRangePerPageAlsoAfterRestart() throws Exception {
        MBook book = begin();
        open(5);
        waitFor(ReaderScreen.class, 5000);
        short p = Settings.pageCount;
        int y = Settings.marginTop + 4;
        // This is a right-to-left drag near the top line; getRange returns the start and end of
        // the page's range.
        drag(200, y, 120, y);
        int[] first = book.highlight.getRange(p);
        assertTrue(first[0] >= 0 && first[0] < first[1]);
        y += book.textPager.lineHeight;
        // The next line is dragged left to right, and its range must start after the first one
        // ends.
        drag(120, y, 200, y);
        int[] second = book.highlight.getRange(p);
        assertTrue(second[0] > first[1]);
        // one page, one range: an int count and one short
        assertEquals(6, book.highlight.savePages().length);
        assertEquals(second[0], book.textPager.getHighlightStart());
        paintNow();
        key(-7);
        waitFor(MainMenu.class, 5000);
        // The first -7 leaves the reader and the second leaves the menu, before again() restarts
        // on the same store.
        key(-7);
        book = again();
        open(5);
        waitFor(ReaderScreen.class, 5000);
        assertEquals(second[0], book.textPager.getHighlightStart());
    }

    @Test
    public void savePageWritesTheFileAndShowsTheResult() throws Exception {
        File root = new File(Files.createTempDirectory("home").toFile(), ".microemulator/filesystem");
        // The emulator's file system sits under user.home/.microemulator/filesystem, and c: is
        // created as a drive there.
        System.setProperty("user.home", root.getParentFile().getParent());
        File drive = new File(root, "c:");
        drive.mkdirs();
        // With driveType 0, the drives are tried from the first one.
        Settings.driveType = 0;
        MBook book = begin();
        open(5);
        ReaderScreen reader = waitFor(ReaderScreen.class, 5000);
        option(3);
        // The page is written into the filePrefix folder of the drive, and exactly one file must
        // appear.
        File[] files = new File(drive, Settings.filePrefix).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Page" + Settings.pageCount + "_"));
        byte[] written = Files.readAllBytes(files[0].toPath());
        // The file holds the page as UTF-16, one char per page byte as page() builds it.
        assertEquals(page(book, Settings.pageCount), new String(written, "UTF-16"));
        paintNow();
        key(-5);
        assertSame(reader, current());
    }

    @Test
    public void goToPageTakesDigitsWithABlinkingCursor() throws Exception {
        begin();
        open(5);
        ReaderScreen reader = waitFor(ReaderScreen.class, 5000);
        option(5);
        FlashCanvas flash = waitFor(FlashCanvas.class, 5000);
        boolean cursor = FlashCanvas.isCursorVisible(flash);
        // The loop polls for up to 75 × 20 ms = 1.5 s for the cursor to flip.
        for (int i = 0; i < 75 && cursor == FlashCanvas.isCursorVisible(flash); i++)
            Thread.sleep(20);
        assertNotEquals(cursor, FlashCanvas.isCursorVisible(flash));
        key(-5); // an empty field: the message, and no page
        assertNotNull(popupOf(flash));
        key(Canvas.KEY_NUM4); // the message takes it, not the field
        key(-5); // OK closes it
        assertNull(popupOf(flash));
        key(Canvas.KEY_NUM0);
        key(-5);
        assertNotNull(popupOf(flash));
        paintNow();
        key(-6);
        key(-8); // clear drops the 0
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM0);
        key(Canvas.KEY_NUM0);
        key(-5); // above Settings.pageCount
        assertNotNull(popupOf(flash));
        key(-6);
        assertSame(flash, current());
        key(-7);
        // -6 closes the message and keeps go-to-page; -7 then returns to the reader.
        assertSame(reader, current());
        option(5);
        waitFor(FlashCanvas.class, 5000);
        key(Canvas.KEY_NUM1);
        key(Canvas.KEY_NUM9);
        key(Canvas.KEY_STAR);
        key(Canvas.KEY_NUM2);
        // Typing 1, 9, star, 2 gives 12: star deletes the 9.
        key(-5);
        waitFor(ReaderScreen.class, 5000);
        assertEquals(12, Settings.indexValue);
    }

    /**
     * The private popup field is read by reflection; it is null while no message is shown.
     */
    private static Object popupOf(FlashCanvas flash) throws Exception {
        Field popup = FlashCanvas.class.getDeclaredField("popup");
        popup.setAccessible(true);
        return popup.get(flash);
    }

    /** A turn while go-to-page is up is applied, so the reader after it fills the turned screen. */
    @Test
    public void turnOnGoToPageLaysTheReaderOutAtTheNewSize() throws Exception {
        MBook book = begin();
        open(5);
        waitFor(ReaderScreen.class, 5000);
        option(5);
        waitFor(FlashCanvas.class, 5000);
        // The screen is rotated while go-to-page is current; the cached image afterwards is 320
        // wide and 240 high.
        turn();
        key(Canvas.KEY_NUM1);
        key(Canvas.KEY_NUM2);
        key(-5);
        waitFor(ReaderScreen.class, 5000);
        paintNow();
        assertEquals(320, book.mainMenu.cachedImage.getWidth());
        assertEquals(240, book.mainMenu.cachedImage.getHeight());
    }

    @Test
    public void aboutShowsItsPopupForFourSecondsThenTheReaderComesBack() throws Exception {
        begin();
        open(5);
        waitFor(ReaderScreen.class, 5000);
        option(6);
        AboutScreen about = waitFor(AboutScreen.class, 5000);
        long shown = System.currentTimeMillis();
        // The loop waits up to 2 s for the popup to appear.
        for (int i = 0; i < 100 && AboutScreen.getPopup(about) == null; i++)
            Thread.sleep(20);
        Thread.sleep(200);
        paintNow();
        waitFor(ReaderScreen.class, 8000);
        // A 3.5 s lower bound leaves some slack under four seconds.
        assertTrue(System.currentTimeMillis() - shown >= 3500);
    }

    @Test
    public void sendPageOpensThePlainSmsScreenWithThePageText() throws Exception {
        MBook book = begin();
        open(5);
        ReaderScreen reader = waitFor(ReaderScreen.class, 5000);
        option(4);
        waitFor(NoteScreen.class, 5000);
        // Only the part of the outbox added after this snapshot is compared, in the form number,
        // tab, text, newline.
        String before = outbox();
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM5);
        key(-6);
        assertSame(reader, waitFor(ReaderScreen.class, 10000));
        // the last page is shorter than one SMS chunk (420)
        assertEquals("55\t" + page(book, Settings.pageCount) + "\n", outbox().substring(before.length()));
    }

    // Rules the reader rests on.

    /** Page<N>_<yyyyMMdd-HHmmss>.txt in GMT+3:30, on the first drive that answers; -1 with none. */
    @Test
    public void exporterNamesTheFileAndAnswersMinusOneWithoutDrive() throws Exception {
        File root = new File(Files.createTempDirectory("home").toFile(), ".microemulator/filesystem");
        // The same empty temporary home is used, so at first no drive directory exists.
        System.setProperty("user.home", root.getParentFile().getParent());
        start();
        PageExporter exporter = new PageExporter();
        exporter.setContent("ab", 7);
        Settings.driveType = 0;
        // With no drive present, export returns -1 and stores -1 in driveType; a second call still
        // answers -1.
        assertEquals(-1, exporter.export());
        assertEquals(-1, Settings.driveType);
        assertEquals(-1, exporter.export());
        new File(root, "e:").mkdirs();
        new File(root, "c:").mkdirs(); // c answers, but its folder is a file: the page goes to e
        new File(root, "c:/" + Settings.filePrefix).createNewFile();
        Settings.driveType = 0;
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd-HHmmss");
        stamp.setTimeZone(TimeZone.getTimeZone("GMT+03:30"));
        // The before and after stamps bracket the file's time; the fixed-width digits make string
        // order match time order.
        String before = stamp.format(new Date());
        // The 2 is e's position in the probing order, and it is also kept in driveType.
        assertEquals(2, exporter.export());
        String after = stamp.format(new Date());
        assertEquals(2, Settings.driveType);
        String name = new File(root, "e:/" + Settings.filePrefix).list()[0];
        // The time is what lies between "Page7_" and ".txt".
        String time = name.substring("Page7_".length(), name.length() - ".txt".length());
        assertTrue(name, name.startsWith("Page7_") && time.compareTo(before) >= 0 && time.compareTo(after) <= 0);
    }
}
