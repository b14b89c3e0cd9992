package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the main menu's screens rest on. */
public class MenuRulesTest {

    private static MBook book;

    @BeforeClass
    public static void start() {
        // One MIDlet for the whole class: every test here shares its record store and images.
        book = EmulatorHarness.start(); // MIDP images and a fresh record store
    }

    @Test
    public void reminderListKeepsPairsSortedOnceAndRoundTrips() {
        ReminderList r = new ReminderList(book);
        r.loadPages(null); // first run
        r.loadValues(null);
        assertTrue(r.insert((short) 40, 0));
        assertTrue(r.insert((short) 12, 30));
        assertTrue(r.insert((short) 12, 5));
        // A repeated page-value pair is refused, but the same page with another value is kept.
        assertFalse(r.insert((short) 12, 30));
        // Pairs are sorted by page, then by value, so 12/5 comes before 12/30.
        assertArrayEquals(new short[] {12, 12, 40}, r.getPages());
        assertArrayEquals(new int[] {5, 30, 0}, r.getValues());
        // The argument is a position, not a page: index 1 is the pair 12/30.
        r.remove((short) 1);
        ReminderList back = new ReminderList(book);
        back.loadPages(r.savePages());
        back.loadValues(r.saveValues());
        assertArrayEquals(new short[] {12, 40}, back.getPages());
        assertArrayEquals(new int[] {5, 0}, back.getValues());
    }

    /** One range per page: insert alone keeps the old one; remove, then insert, replaces it. */
    @Test
    public void pageSelectionKeepsOneRangePerPage() {
        PageSelection s = new PageSelection(book);
        s.insert((short) 7, 3, 9);
        s.insert((short) 2, 0, 4);
        s.insert((short) 7, 1, 1);
        assertArrayEquals(new int[] {3, 9}, s.getRange((short) 7));
        assertArrayEquals(new int[] {0, 4}, s.getRange((short) 2));
        s.remove((short) 2);
        // A page with no range reads as -1, -1.
        assertArrayEquals(new int[] {-1, -1}, s.getRange((short) 2));
        s.remove((short) 7);
        s.insert((short) 7, 1, 1);
        assertArrayEquals(new int[] {1, 1}, s.getRange((short) 7));
        PageSelection back = new PageSelection(book);
        back.loadPages(s.savePages());
        back.loadRanges(s.saveRanges());
        assertArrayEquals(new int[] {1, 1}, back.getRange((short) 7));
    }

    @Test
    public void settingStoreWritesOnFirstRunAndReadsLater() {
        Settings.pageStyle = 1;
        Settings.indexValue = 300;
        Settings.pageBufferA = null;
        Settings.pageBufferB = new byte[] {1, 2, 3};
        SettingStore s = new SettingStore(book);
        s.load(); // first run: the defaults stay and are written
        s.close();
        assertEquals(1, Settings.pageStyle);
        Settings.pageStyle = 0;
        Settings.indexValue = 1;
        Settings.pageBufferB = null;
        s = new SettingStore(book);
        s.load();
        s.close();
        assertEquals(1, Settings.pageStyle);
        assertEquals(300, Settings.indexValue);
        assertNull(Settings.pageBufferA);
        assertArrayEquals(new byte[] {1, 2, 3}, Settings.pageBufferB);
        Settings.layoutType = 0;
        s = new SettingStore(book);
        s.save();
        s.close();
        Settings.layoutType = 1;
        s = new SettingStore(book);
        s.load();
        s.close();
        assertEquals(0, Settings.layoutType);
        assertNull(Settings.pageBufferA); // saved while null, so loaded as null
    }

    @Test
    public void loadListReadsTheCatalogLevels() {
        LoadList l = new LoadList(book);
        assertEquals(4, l.getPage(0).length); // the root: entry 1 of chapter 1
        assertArrayEquals(new short[] {1, 101, -1}, l.getPageTable()[0]);
        l.getPage(3); // chapters hold 3 and 2 entries: index 3 is entry 1 of chapter 2
        assertArrayEquals(new short[] {346, 400, 0}, l.getPageTable()[0]);
        byte[] title = l.getPage(1)[0];
        assertArrayEquals(title, l.getChunk((short) 5)); // page 5 lies in level 1, row 0
    }

    private static byte gesture(GestureDetector d, int x1, int y1, int x2, int y2) {
        d.onPress(x1, y1);
        d.onMove(x2, y2);
        return d.detectGesture();
    }

    @Test
    public void gestureDetectorZonesAndSwipes() {
        GestureDetector d = new GestureDetector(); // as MainMenu sets it up on 240x320
        d.setScreenSize(240, 320);
        d.resetEdgeThreshold(4);
        d.setTopMargin(24);
        d.setBottomMargin(24);
        d.setSideInsets(80, 80);
        d.computeSwipeDistance(15, 320);
        // y 310 lies in the 24 px bottom margin. Its left, centre and right zones give 31, 32 and
        // 33.
        assertEquals(31, gesture(d, 10, 310, 10, 310));
        assertEquals(32, gesture(d, 120, 310, 120, 310));
        assertEquals(33, gesture(d, 230, 310, 230, 310));
        assertEquals(10, gesture(d, 120, 10, 120, 10));
        assertEquals(20, gesture(d, 120, 150, 120, 150));
        // A 30 px move is still a tap. The 80 px moves below are swipes.
        assertEquals(20, gesture(d, 100, 150, 130, 150)); // shorter than the swipe distance
        assertEquals(22, gesture(d, 100, 150, 180, 150));
        assertEquals(24, gesture(d, 180, 150, 100, 150));
        assertEquals(21, gesture(d, 120, 100, 120, 200));
        assertEquals(23, gesture(d, 120, 200, 120, 100));
        // Equal x and y travel gives the diagonal code 25.
        assertEquals(25, gesture(d, 100, 100, 160, 160));
        // No press in between: the start now equals the end, so this reads as a tap.
        assertEquals(20, d.detectGesture()); // a swipe starts the next one where it ended
    }

    /** The first and last track row the bar covers. */
    private static int[] bar(ScrollBar b) {
        // The track covers rows 10..109 of this 4 x 120 image.
        Image img = Image.createImage(4, 120);
        b.paint(img.getGraphics());
        int[] px = new int[120];
        img.getRGB(px, 0, 1, 0, 0, 1, 120);
        int first = -1;
        int last = -1;
        for (int y = 0; y < 120; y++) {
            // Only the bar has this colour, so its rows mark where it lies.
            if ((px[y] & 0xFFFFFF) == 0x123456) {
                last = y;
                first = first < 0 ? y : first;
            }
        }
        return new int[] {first, last};
    }

    @Test
    public void scrollBarReachesBothEnds() {
        ScrollBar b = new ScrollBar(book);
        b.setBarColor(0x123456);
        b.setOrigin(0, 10);
        b.setBarSize(4, 100);
        b.setItems(30, 10, 20);
        assertEquals(10, bar(b)[0]);
        // 25 steps are more than enough to reach the end of the range.
        for (int i = 0; i < 25; i++) {
            b.scrollDown();
        }
        assertEquals(109, bar(b)[1]);
        for (int i = 0; i < 25; i++) {
            b.scrollUp();
        }
        assertEquals(10, bar(b)[0]);
        // A target past the end still rests at the bottom.
        b.scrollTo(99);
        assertEquals(109, bar(b)[1]);
        b.setBarSize(4, 50); // a shorter track after the items: the bar shrinks with it
        b.scrollTo(0);
        assertArrayEquals(new int[] {10, 26}, bar(b));
    }

    /** The leftmost inked column of pixel row y, painting the pager's window at (10, 0). */
    private static int left(TextPager p, int width, int y) {
        Image img = Image.createImage(width + 20, 60);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width + 20, 60);
        p.setOrigin(10, 0);
        p.setGraphics(g);
        p.paint();
        int[] px = new int[width + 20];
        img.getRGB(px, 0, width + 20, 0, y, width + 20, 1);
        int x = 0;
        // The scan assumes the row has ink, and stops at the first non-white pixel.
        while ((px[x] & 0xFFFFFF) == 0xFFFFFF) {
            x++;
        }
        return x;
    }

    @Test
    public void textPagerWrapsJustifiesAndScrolls() {
        TextPager p = new TextPager(book);
        p.setFontIndex((byte) 0);
        // -33 is 223 as a signed byte, a space. -32 is 224, a line end.
        byte[] t = new byte[12 * 4]; // twelve three-glyph words, a paragraph end at the close
        for (int i = 0; i < t.length; i += 4) {
            t[i] = 1;
            t[i + 1] = 2;
            t[i + 2] = 3;
            t[i + 3] = -33;
        }
        t[t.length - 1] = -32;
        int space = p.charWidth(223);
        // Three words and their spaces fit with 2 px to spare; a fourth word cannot.
        int width = 3 * (p.charWidth(1) + p.charWidth(2) + p.charWidth(3)) + 3 * space + 2;
        p.setWidth(width); // three words to a line
        p.setPageHeight(2 * (TextPager.fontLineHeights[0] + 2)); // two lines to the window
        p.setText(t, 0, t.length);
        p.repaint();
        // Twelve words at three to a line give four lines.
        assertEquals(4, p.totalLines);
        // Spaces sit at indices 3, 7, 11 and so on. The third and sixth become breaks, and the
        // fifth stays a space.
        assertEquals(-32, t[11]); // wrapped at the third space of each line
        assertEquals(-32, t[23]);
        assertEquals(-33, t[19]);
        assertEquals(10 + space, left(p, width, 3)); // a full line is stretched to the width
        assertTrue(p.nextLine());
        assertTrue(p.nextLine());
        assertFalse(p.nextLine());
        // topLine stops at totalLines - lineCount, here 2.
        assertEquals(p.totalLines - p.lineCount, p.topLine);
        assertTrue(left(p, width, 40) > 10 + space); // the text's last line is not
        assertTrue(p.previousLine());
        assertTrue(p.previousLine());
        assertFalse(p.previousLine());
        assertEquals(0, p.getLineStart());
        // The wraps written in the last layout are read as wraps again, so the lines come out the
        // same.
        p.repaint(); // laid out again: the wraps stay wraps, not paragraph ends
        assertEquals(-32, t[11]);
        assertEquals(10 + space, left(p, width, 3));
        // a first word wider than the page stays whole on its line
        byte[] w = {1, 2, 3, 1, 2, 3, -33, 1, -32};
        p.setWidth(p.charWidth(1) + p.charWidth(2));
        p.setText(w, 0, w.length);
        p.repaint();
        // The space at index 6 became a wrap, and the closing -32 comes back as -10, which is 246.
        assertArrayEquals(new byte[] {1, 2, 3, 1, 2, 3, -32, 1, -10}, w);
        assertEquals(2, p.totalLines);
    }
}
