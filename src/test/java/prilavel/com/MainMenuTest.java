package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The main menu and its items, each test started behind the purchase check. */
public class MainMenuTest {

    private MBook book;
    private MainMenu menu;

    @Before
    public void startBehindCheck() {
        book = EmulatorHarness.startBehindCheck();
        menu = book.mainMenu;
    }

    private int selected() throws Exception {
        Field busy = MainMenu.class.getDeclaredField("busy");
        Field f = MainMenu.class.getDeclaredField("selectedIndex");
        busy.setAccessible(true);
        f.setAccessible(true);
        // Sleeps first, so a slide started by the last key has time to set busy.
        do { // let the slide and its queue run out
            Thread.sleep(300);
        } while (busy.getBoolean(menu));
        return f.getInt(menu);
    }

    /** Moves on to item n and opens it. */
    private void open(int n) throws Exception {
        // Only -4 is pressed, so an item before the current one is reached by wrapping round.
        while (selected() != n) {
            EmulatorHarness.key(-4);
        }
        EmulatorHarness.key(-5);
    }

    @Test
    public void menuSlidesQueuesTapsDragsAndTurns() throws Exception {
        EmulatorHarness.key(-4);
        EmulatorHarness.key(-4);
        // Net moves +1, +1, -1 from the start item 4 give 5.
        EmulatorHarness.key(-3); // pressed while the first slide runs: queued
        assertEquals(5, selected());
        // Once the slides end, the strip rests exactly at its target.
        assertEquals(MainMenu.getTargetX(menu), MainMenu.getScrollOffset(menu));
        EmulatorHarness.drag(200, 150, 150, 150); // swipe left: next
        assertEquals(6, selected());
        // The centre cell spans 100..140 at y 276, so x 85 falls in the cell to its left.
        EmulatorHarness.tap(85, 276); // the cell left of the centre: moves there, then opens it
        selected();
        EmulatorHarness.waitFor(ReaderScreen.class, 3000);
        // The left cell of item 6 is item 5, which is what opens.
        assertEquals(5, selected());
        book.setCurrent(menu);
        EmulatorHarness.waitFor(MainMenu.class, 3000);
        EmulatorHarness.tap(105, 276); // the centre cell (100..140) opens item 5 at once
        EmulatorHarness.waitFor(ReaderScreen.class, 3000);
        assertEquals(5, selected());
        book.setCurrent(menu);
        EmulatorHarness.waitFor(MainMenu.class, 3000);
        EmulatorHarness.tap(10, 316); // left footer label: select
        EmulatorHarness.waitFor(ReaderScreen.class, 3000);
        book.setCurrent(menu);
        EmulatorHarness.waitFor(MainMenu.class, 3000);
        menu.sizeChanged(320, 240);
        assertEquals(320, Settings.screenWidth);
        assertEquals(-20, MainMenu.getScrollOffset(menu)); // the strip is centred again
        EmulatorHarness.paintNow();
        EmulatorHarness.key(-3);
        assertEquals(3, selected());
        EmulatorHarness.paintNow();
    }

    @Test
    public void items1To3ShowTheirTextsWithOptions() throws Exception {
        open(1);
        EmulatorHarness.waitFor(PageView.class, 3000);
        for (int i = 0; i < 8; i++) {
            // Eight presses, but the pager stops at entry 7.
            EmulatorHarness.key(-4); // to entry 7, and no further
        }
        assertEquals(book.dataReader.readEntry(7, "/mth.da/2/1").length, book.textPager.getText().length);
        EmulatorHarness.key(-2);
        assertEquals(1, book.textPager.topLine);
        EmulatorHarness.key(-1);
        assertEquals(0, book.textPager.topLine);
        int font = Settings.fontIndex;
        EmulatorHarness.key(-6);
        EmulatorHarness.key(-5); // option 0: next font
        // Fonts cycle through four, and KEY_STAR steps the same way as option 0.
        assertEquals((font + 1) % 4, Settings.fontIndex);
        EmulatorHarness.key(Canvas.KEY_STAR);
        assertEquals((font + 2) % 4, Settings.fontIndex);
        EmulatorHarness.key(-6);
        EmulatorHarness.key(-2);
        EmulatorHarness.key(-5); // option 1: turn the page
        assertTrue(Settings.isLandscape);
        EmulatorHarness.paintNow();
        // KEY_POUND turns the page back.
        EmulatorHarness.key(Canvas.KEY_POUND);
        assertFalse(Settings.isLandscape);
        EmulatorHarness.key(-7);
        EmulatorHarness.waitFor(MainMenu.class, 3000);
        open(2);
        EmulatorHarness.waitFor(PageView.class, 3000);
        assertEquals(62, book.textPager.getText().length); // /mth.da/mth.com
        EmulatorHarness.key(-7);
        EmulatorHarness.key(-4); // on to item 3
        selected();
        EmulatorHarness.key(-5);
        EmulatorHarness.waitFor(PageView.class, 3000);
        assertEquals(book.dataReader.readEntry(1, "/mth.da/2/2").length, book.textPager.getText().length);
    }

    @Test
    public void item9PicksAndKeepsThePageStyle() throws Exception {
        // Set directly so the test knows item 9 starts from style 0.
        Settings.pageStyle = 0;
        open(9);
        EmulatorHarness.waitFor(PageView.class, 3000);
        EmulatorHarness.key(-2);
        EmulatorHarness.key(-5);
        EmulatorHarness.waitFor(MainMenu.class, 3000);
        assertEquals(1, Settings.pageStyle);
        EmulatorHarness.key(-5);
        EmulatorHarness.waitFor(PageView.class, 3000);
        EmulatorHarness.key(Canvas.KEY_STAR); // any other key leaves, the style unchanged
        EmulatorHarness.waitFor(MainMenu.class, 3000);
        assertEquals(1, Settings.pageStyle);
    }

    @Test
    public void item4WalksTheContents() throws Exception {
        EmulatorHarness.key(-5);
        NavigationCanvas nav = EmulatorHarness.waitFor(NavigationCanvas.class, 3000);
        EmulatorHarness.key(-5); // row 0 is a sub-level
        EmulatorHarness.key(-5); // its row 0 is an entry from page 1
        EmulatorHarness.waitFor(ReaderScreen.class, 3000);
        assertEquals(1, Settings.indexValue);
        book.setCurrent(nav);
        EmulatorHarness.waitFor(NavigationCanvas.class, 3000);
        EmulatorHarness.key(-7); // back to the root
        EmulatorHarness.key(-2);
        EmulatorHarness.key(-2);
        EmulatorHarness.key(-5); // root row 2 is an entry from page 231
        EmulatorHarness.waitFor(ReaderScreen.class, 3000);
        assertEquals(231, Settings.indexValue);
        book.setCurrent(nav);
        EmulatorHarness.waitFor(NavigationCanvas.class, 3000);
        EmulatorHarness.key(-6); // search over the selected entry's range
        EmulatorHarness.waitFor(BookView.class, 3000);
        book.setCurrent(nav);
        EmulatorHarness.waitFor(NavigationCanvas.class, 3000);
        EmulatorHarness.key(-7);
        EmulatorHarness.waitFor(MainMenu.class, 3000);
    }

    @Test
    public void item6ListsDeletesAndOpensBookmarks() throws Exception {
        open(6);
        EmulatorHarness.waitFor(MenuCanvas.class, 3000);
        EmulatorHarness.paintNow(); // the "no bookmarks" hint
        EmulatorHarness.key(-5);
        EmulatorHarness.waitFor(MainMenu.class, 3000);
        // Inserted while the menu shows, so the next opening of item 6 lists them.
        book.remind.insert((short) 12, 30);
        book.remind.insert((short) 40, 0);
        EmulatorHarness.key(-5);
        EmulatorHarness.waitFor(MenuCanvas.class, 3000);
        EmulatorHarness.paintNow(); // rows: prefix, page, separator, title
        EmulatorHarness.key(-6); // delete the first
        // Pages are kept sorted, so the first row is page 12.
        assertArrayEquals(new short[] {40}, book.remind.getPages());
        EmulatorHarness.key(-5);
        EmulatorHarness.waitFor(ReaderScreen.class, 3000);
        assertEquals(40, Settings.indexValue);
    }

    @Test
    public void exitSavesAndTheNextStartHandsOn() throws Exception {
        book.remind.insert((short) 12, 30);
        book.highlight.insert((short) 7, 3, 9);
        Settings.pageStyle = 1;
        Settings.fontIndex = 2;
        EmulatorHarness.key(-7);
        assertNull(EmulatorHarness.current()); // finalexit ended the MIDlet
        book = EmulatorHarness.restart(); // a new VM: Settings as shipped, the record store kept
        // At most 300 presses about 50 ms apart.
        for (int i = 0; i < 300 && EmulatorHarness.current() instanceof ResourceLoader; i++) {
            EmulatorHarness.key(Canvas.KEY_NUM0); // past the slides
            Thread.sleep(50);
        }
        EmulatorHarness.waitFor(MainMenu.class, 5000);
        // 0 means the registration already passed is remembered.
        assertEquals(0, Settings.layoutType); // registered: no registration screen again
        assertEquals(1, Settings.pageStyle);
        assertEquals(2, Settings.fontIndex);
        assertArrayEquals(new short[] {12}, book.remind.getPages());
        assertArrayEquals(new int[] {3, 9}, book.highlight.getRange((short) 7));
    }

    @Test
    public void musicLoadsOrFailsQuietly() throws Exception {
        // The music type comes from /mth.set, and a failed load still leaves a player object.
        assertEquals(1, Settings.musicType); // music type 1 from /mth.set
        assertNotNull(book.musicPlayer);
        EmulatorHarness.key(-4);
        assertEquals(5, selected());
    }
}
