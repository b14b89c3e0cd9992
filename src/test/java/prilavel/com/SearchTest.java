package prilavel.com;

import static org.junit.Assert.*;
import static prilavel.com.EmulatorHarness.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Search from menu item 7: the multi-tap keyword field, the page scan, opening a result
 * and cancelling; then the rules they rest on. PAGES are the book's pages that hold 35,38,4 (page
 * 88 with a diacritic inside it).
 */
public class SearchTest {

    /**
     * Ascending, the order the scan finds them; the cancel test relies on that.
     */
    private static final int[] PAGES = {3, 17, 42, 88, 120, 150, 199, 230, 260, 301, 377, 440};

    /** Starts behind the purchase check. */
    private static BookView openSearch() throws Exception {
        // Three steps from item 4 reach item 7.
        MainMenu menu = startBehindCheck().mainMenu;
        for (int i = 0; i < 3; i++) {
            key(-4);
            while (MainMenu.isMovingForward(menu)) {
                Thread.sleep(10);
            }
        }
        key(-5);
        return waitFor(BookView.class, 5000);
    }

    /** Types 35,38,4 and starts the scan: the three letters share key 2, so pauses commit them. */
    private static void searchKeyword() throws Exception {
        key(Canvas.KEY_NUM2);
        // Over 1.1 s without a press ends the pending letter; without the pauses the presses would
        // cycle on as one letter, the seventh wrapping to the first code.
        Thread.sleep(1100);
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        Thread.sleep(1100);
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        // -6 starts the scan.
        key(-6);
    }

    /** Waits for the view to be busy (a scan's closing message shows) or no longer busy. */
    private static void awaitBusy(BookView view, boolean on) throws Exception {
        Field busy = BookView.class.getDeclaredField("busy");
        busy.setAccessible(true);
        // Polls up to 500 x 20 ms = 10 s.
        for (int i = 0; i < 500 && busy.getBoolean(view) != on; i++) {
            Thread.sleep(20);
        }
        assertEquals("busy", on, busy.getBoolean(view));
    }

    private static int[] pages(BookView view) {
        int[][] rows = BookView.getResultArray(view);
        int[] pages = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            pages[i] = rows[i][0];
        }
        return pages;
    }

    /** A hash of the field's band as the view paints it now (on the event thread). */
    private static int fieldLook(final BookView view) throws Exception {
        final Image image = Image.createImage(240, 320);
        final CountDownLatch done = new CountDownLatch(1);
        // Painted through callSerially, on the event thread, so it does not run alongside the
        // view's own paints.
        Display.getDisplay(BookView.getBook(view)).callSerially(new Runnable() {
            public void run() {
                view.paint(image.getGraphics());
                done.countDown();
            }
        });
        done.await();
        int[] rgb = new int[240 * 40];
        // Only the 240 x 40 band from y 20 down, where the field is, goes into the hash.
        image.getRGB(rgb, 0, 240, 0, 20, 240, 40);
        return Arrays.hashCode(rgb);
    }

    @Test
    public void typesKeywordsByMultiTap() throws Exception {
        BookView view = openSearch();
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM3);
        // After key 0 the next letter goes into a second keyword.
        key(Canvas.KEY_NUM0);
        key(Canvas.KEY_NUM4);
        assertArrayEquals(new byte[][]{{38, 0}, {65}}, BookView.getKeys(view));
        key(-8);
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_NUM2);
        // The pause ends the first letter, so the two presses give 7, 7 instead of one cycled
        // code.
        Thread.sleep(1100);
        key(Canvas.KEY_NUM2);
        assertArrayEquals(new byte[][]{{38, 0}, {7, 7}}, BookView.getKeys(view));
        VirtualKeypad keypad = BookView.getBook(view).virtualKeypad;
        int x = 0, y = 0;
        // Steps a 4 px grid, row by row across the 240 px width, until a point answers key 3.
        while (keypad.keyAt(x, y) != Canvas.KEY_NUM3) {
            x = (x + 4) % 240;
            y += x == 0 ? 4 : 0;
        }
        tap(x, y);
        // A tap on the keypad types like the key itself.
        assertArrayEquals(new byte[][]{{38, 0}, {7, 7, 0}}, BookView.getKeys(view));
        Set<Integer> looks = new HashSet<Integer>();
        // Eight paints 150 ms apart span about 1.2 s, enough to catch both cursor states; a third
        // look would mean something else changed.
        for (int i = 0; i < 8; i++) {
            looks.add(fieldLook(view));
            Thread.sleep(150);
        }
        assertEquals("cursor shown and hidden", 2, looks.size());
    }

    @Test
    public void searchesTheBook() throws Exception {
        BookView view = openSearch();
        searchKeyword();
        // Busy turns on when the closing message shows, after the last page.
        awaitBusy(view, true);
        assertArrayEquals(PAGES, pages(view));
        assertEquals(PAGES.length, BookView.getResultList(view).getItemCount());
        key(-5);
        paintNow();
        // no page holds the keyword with a full stop after it: "nothing found", then
        // ViewRefreshTask hands the field its keys again
        key(Canvas.KEY_NUM1);
        key(-6);
        awaitBusy(view, true);
        assertEquals(0, BookView.getResultArray(view).length);
        key(-5);
        // Closing the message ends busy; only then does the field take keys again.
        awaitBusy(view, false);
        key(Canvas.KEY_NUM5);
        // The keyword was 35,38,4 plus key 1; key 5 makes it five codes.
        assertEquals(5, BookView.getKeys(view)[0].length);
    }

    @Test
    public void opensAResultAndComesBackToTheSameResults() throws Exception {
        BookView view = openSearch();
        searchKeyword();
        awaitBusy(view, true);
        key(-5);
        // -5 closes the message, -2 moves to the second result, page 17.
        key(-2);
        key(-5);
        waitFor(ReaderScreen.class, 5000);
        assertEquals(17, Settings.indexValue);
        paintNow();
        key(-7);
        assertSame(view, waitFor(BookView.class, 5000));
        assertEquals(PAGES.length, BookView.getResultList(view).getItemCount());
        // Back from the reader keeps the list and its selection.
        assertEquals(1, BookView.getResultList(view).getSelectedIndex());
        paintNow();
    }

    @Test
    public void cancelKeepsWhatWasFound() throws Exception {
        BookView view = openSearch();
        searchKeyword();
        // Waits until the scan has made its result array, so the cancel comes mid-scan.
        for (int i = 0; i < 500 && BookView.getResultArray(view) == null; i++) {
            Thread.sleep(1);
        }
        key(-7);
        awaitBusy(view, true);
        int[] found = pages(view);
        assertTrue(found.length > 0 && found.length < PAGES.length);
        // Cancelled early, the results are the first pages of PAGES, in order.
        assertArrayEquals(Arrays.copyOf(PAGES, found.length), found);
        assertSame(view, current());
    }

    @Test
    public void byteSearcherSkipsDiacriticsMapsFormsAndStartsEachPageAnew() {
        ByteSearcher s = new ByteSearcher();
        s.setPattern(new byte[]{35, 38, 4});
        // medial/final forms 36, 39, 5 map to the typed letters; -20 is a diacritic
        byte[] page = {1, 36, -20, 39, 5, 9, 35, 38, 4};
        s.setText(page, 0, page.length);
        s.resetToMark();
        assertEquals(1, s.find());
        assertEquals(6, s.find());
        assertEquals(-1, s.find());
        // a diacritic never starts a match and a different letter group does not match
        s.setText(new byte[]{-20, 35, 42, 4}, 0, 4);
        s.resetToMark();
        assertEquals(-1, s.find());
        // the next page is searched from its start
        s.setText(new byte[]{35, 38, 4}, 0, 3);
        s.resetToMark();
        assertEquals(0, s.find());
    }

    @Test
    public void shaperJoinsLettersAndStopsAtNonJoiningOnes() {
        PersianShaper shaper = new PersianShaper();
        byte[] word = {35, 35, 35, 0};
        // Only the first 3 bytes are shaped; the trailing 0 stays.
        shaper.shape(word, 3);
        assertArrayEquals(new byte[]{2, 37, 36, 0}, word);
        // alef (0) does not join the next letter, which stays isolated
        word = new byte[]{35, 0, 35, 0};
        shaper.shape(word, 3);
        assertArrayEquals(new byte[]{2, 1, 35, 0}, word);
        // codes from 0x77 on are outside the form table: they stay, first, between or last
        word = new byte[]{0x77, 4, 0x78, 4, 0x79, 0};
        shaper.shape(word, 5);
        assertArrayEquals(new byte[]{0x77, 4, 0x78, 4, 0x79, 0}, word);
    }

    @Test
    public void multiTapCyclesRowsAndCommitsOnOtherKeys() throws Exception {
        BookView view = openSearch();
        BlinkCanvas field = new BlinkCanvas(BookView.getBook(view), view);
        for (int i = 0; i < 7; i++) {
            field.keyPressed(Canvas.KEY_NUM2);
        }
        // the row of key 2 has six codes: the seventh press is back at the first
        assertArrayEquals(new byte[]{35}, field.getText());
        // Pound commits the pending 35.
        field.keyPressed(Canvas.KEY_POUND);
        field.keyPressed(Canvas.KEY_POUND);
        field.keyPressed(Canvas.KEY_POUND);
        field.keyPressed(Canvas.KEY_NUM2);
        field.keyPressed(Canvas.KEY_NUM6);
        assertArrayEquals(new byte[]{35, 35, 7}, field.getText());
        // With the cursor at 1, the first star removes the code at 0 and moves to 0; the second
        // has nothing before it.
        field.setCursor(1, false);
        field.keyPressed(Canvas.KEY_STAR);
        field.keyPressed(Canvas.KEY_STAR);
        assertArrayEquals(new byte[]{35, 7}, field.getText());
        assertEquals(0, field.getCursor());
        // The field does not take -5, so its owner gets it.
        assertFalse(field.keyPressed(-5));
    }
}
