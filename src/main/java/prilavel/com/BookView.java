package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Search over a page range: a keyword field, a PageScanTask on a Timer that streams the matching
 * pages into the shared list as int rows, a progress bar and a closing message. Selecting a row
 * opens the reader at that page.
 */
public final class BookView extends Canvas {

    private MBook book;
    private Canvas returnCanvas;
    private ScrollList list;
    private BlinkCanvas field;
    private ByteSearcher searcher = new ByteSearcher();
    private Timer timer = new Timer();
    private PopupBox popup;
    private PopupPanel scanPanel;
    private boolean firstShow = true;
    private boolean rendering = false;
    private short firstIndex;
    private short lastIndex;
    private int readerMode;
    private boolean searching = false;
    private boolean busy = false;
    private byte messageKind;
    private byte searchMode = 0;
    private byte state;
    private byte flag;
    private int page;
    private int[][] results;
    private short selected;
    private short top;

    public BookView(MBook book) {
        setFullScreenMode(true);
        this.book = book;
        // The list is the book's shared selectOption, which the reader can also use. That is why
        // the results and the scroll place are kept in this view.
        list = book.selectOption;
        field = new BlinkCanvas(book, this);
    }

    public final void open(Canvas back, short first, int mode) {
        returnCanvas = back;
        firstIndex = first;
        // open searches from the given page to the last page of the book.
        lastIndex = Settings.pageCount;
        readerMode = mode;
    }

    /**
     * Searches the inclusive range start..end, as the contents hand it over.
     */
    public final void showRange(Canvas back, short start, short end) {
        returnCanvas = back;
        firstIndex = start;
        lastIndex = end;
        readerMode = Settings.reviewMode;
    }

    protected final void sizeChanged(int w, int h) {
        if (book.getCurrentDisplay() == this && !firstShow) {
            book.mainMenu.relayout(w, h, this);
            // The place is saved and the first-show path runs again, so the next paint lays out at
            // the new size and puts the selection back.
            keepPlace();
            firstShow = true;
            repaint();
        }
    }

    /**
     * The first paint lays the view out under the loading screen and puts back the results kept
     * when the reader borrowed the shared list.
     */
    public final void paint(Graphics g) {
        if (firstShow) {
            // A paint during the layout, for example from the loading screen, draws only the
            // loading screen.
            if (rendering) {
                book.loading.paint(g);
                return;
            }
            rendering = true;
            book.loading.show(this, 2);
            book.loading.advance();
            layoutView();
            // layoutView empties the list, so the kept results go back in after it.
            if (results != null) {
                list.setIndexedItems(results);
                list.setSelectedIndex(selected);
                list.setTopIndex(top);
                list.syncCursor();
            }
            // field.start runs on every first show, because opening a result and going back both
            // stop the blink.
            field.start();
            book.loading.advance();
            renderView();
            firstShow = false;
            rendering = false;
            repaint();
            serviceRepaints();
        } else if (rendering) {
            book.loading.paint(g);
        } else if (list.isHandled()) {
            list.drawScrollingText(g);
        } else {
            g.drawImage(book.mainMenu.cachedImage, 0, 0, 0);
            field.paint(g);
            if (book.virtualKeypad != null) {
                book.virtualKeypad.paint(g);
            }
            // popup and scanPanel are read once into locals, because the scan task can replace or
            // clear them from the timer thread between the check and the paint.
            PopupBox box = popup;
            if (box != null) {
                box.paint(g);
            }
            PopupPanel panel = scanPanel;
            if (panel != null) {
                panel.paint(g);
            }
        }
    }

    protected final void keyPressed(int key) {
        // Keys are ignored until the first layout has finished.
        if (firstShow || rendering) {
            return;
        }
        if (searching) {
            // The right soft key stops the scan; the task then shows what it found.
            if (key == -7 || key == -22) {
                searching = false;
            }
            return;
        }
        // While a message is up, only OK, the left soft key or select close it. Every other key is
        // swallowed.
        if (busy) {
            if (popup != null && (key == -6 || key == -21 || key == -5)) {
                popup = null;
                // After "nothing found" ViewRefreshTask takes the view back to the keyword entry.
                if (messageKind == 3) {
                    timer.schedule(new ViewRefreshTask(this), 10L);
                } else {
                    // After the "found" message the results stay and the view takes keys again.
                    busy = false;
                }
                renderView();
                repaint();
            }
            return;
        }
        switch (key) {
            case -22:
            case -7:
                field.stop();
                timer.cancel();
                list.cancelAutoScroll();
                book.setCurrent(returnCanvas);
                break;
            case -5:
                if (list.getItemCount() > 0) {
                    // The place is saved and firstShow is set, so coming back from the reader
                    // rebuilds this view with the same selection. Column 0 of a result row is its
                    // page.
                    keepPlace();
                    firstShow = true;
                    field.stop();
                    book.review.open(results[selected][0], readerMode, (short) 1, this);
                    book.setCurrent(book.review);
                    break;
                }
                // with no results select starts the search, as the left soft key does
            case -21:
            case -6:
                // Commits a letter that is still cycling, so the search sees the finished text.
                field.setCursor(field.getCursor(), false);
                list.cancelAutoScroll();
                searching = true;
                // This empties the list before the new scan fills it. The scan then runs on the
                // timer thread after 10 ms.
                layoutView();
                renderView();
                timer.schedule(new PageScanTask(this), 10L);
                break;
            case -1:
                list.moveUp();
                renderView();
                repaint();
                break;
            case -2:
                list.moveDown();
                renderView();
                repaint();
                break;
            default:
                field.keyPressed(key);
                break;
        }
    }

    protected final void keyRepeated(int key) {
        // Only up and down repeat while held.
        switch (key) {
            case -2:
            case -1:
                keyPressed(key);
        }
    }

    protected final void pointerPressed(int x, int y) {
        // A tap on the virtual keypad acts as that key and is not passed on to the pointer
        // manager.
        int key = book.virtualKeypad == null ? 0 : book.virtualKeypad.keyAt(x, y);
        if (key != 0) {
            keyPressed(key);
            return;
        }
        book.pointerManager.onPress(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        book.pointerManager.onMove(x, y);
        switch (book.pointerManager.detectGesture()) {
            // Gestures 21 and 23 act as down and up.
            case 21:
                keyPressed(-2);
                break;
            case 23:
                keyPressed(-1);
                break;
        }
    }

    /**
     * A tap on another row only moves the selection; a tap on the selected row opens it. The
     * release of a keypad tap is left alone.
     */
    protected final void pointerReleased(int x, int y) {
        if (book.virtualKeypad != null && book.virtualKeypad.keyAt(x, y) != 0) {
            return;
        }
        book.pointerManager.onRelease(x, y);
        switch (book.pointerManager.detectGesture()) {
            case 20:
                short current = list.getSelectedIndex();
                int index = list.itemAt(x, y);
                // Taps on rows are ignored while a scan runs or a message is up.
                if (index != -1 && !searching && !busy) {
                    if (index == current) {
                        keyPressed(-5);
                    } else {
                        renderView();
                        repaint();
                    }
                }
                break;
            case 31:
                keyPressed(-6);
                break;
            case 32:
                keyPressed(-5);
                break;
            case 33:
                keyPressed(-7);
                break;
        }
    }

    /**
     * The keyword field sits under the title and the list fills the rest down to the footer (or
     * to the virtual keypad). Laying the list out empties it.
     */
    public final void layoutView() {
        // Example: a line height of 16 gives a 26 px field, and the list starts at marginTop + 34.
        int fieldHeight = book.titleFont.lineHeight + 10;
        field.setBounds(Settings.marginSide, Settings.marginTop + 4, Settings.screenWidth - (Settings.marginSide << 1), fieldHeight);
        int listY = Settings.marginTop + fieldHeight + 8;
        int listHeight = Settings.screenHeight - listY - Settings.marginBottom;
        if (book.virtualKeypad != null) {
            // The list ends above the virtual keypad when one is shown.
            listHeight -= Settings.keypadImage.getHeight();
        }
        list.setBackColor(Settings.colorHighlight);
        list.setBorderColor(Settings.colorMenuText);
        list.layoutWithBounds(this, (short) 0, (short) listY, (short) Settings.screenWidth, (short) listHeight, true, false);
        list.setTextParts(new byte[][]{{72, 95, 55, 113, -33}});
    }

    /**
     * Draws the frame once into a new image and only then hands it over, since the scan renders
     * from the timer thread while paint blits.
     */
    private void renderView() {
        Image frame = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        Graphics g = frame.getGraphics();
        book.mainMenu.drawBackground(g, false);
        book.mainMenu.drawTitle(g, 2);
        // The middle footer label is shown only when there are results to open.
        book.mainMenu.drawFooterLabels(g, (byte) 14, (byte) (list.getItemCount() > 0 ? 5 : 0), (byte) 3);
        list.paint(g);
        // The frame is handed over only once it is fully drawn, so paint never blits a half-drawn
        // frame.
        book.mainMenu.cachedImage = frame;
    }

    private void keepPlace() {
        selected = list.getSelectedIndex();
        top = list.getTopIndex();
    }

    static ScrollList getResultList(BookView view) {
        return view.list;
    }

    static ScrollList getScrollList(BookView view) {
        return view.list;
    }

    static ByteSearcher getSearchEngine(BookView view) {
        return view.searcher;
    }

    static PopupPanel getProgressBar(BookView view) {
        return view.scanPanel;
    }

    static void setProgressBar(BookView view, PopupPanel panel) {
        view.scanPanel = panel;
    }

    static MBook getBook(BookView view) {
        return view.book;
    }

    static short getFirstIndex(BookView view) {
        return view.firstIndex;
    }

    static short getLastIndex(BookView view) {
        return view.lastIndex;
    }

    static short getStartPage(BookView view) {
        return view.firstIndex;
    }

    static int findPage(BookView view, short start) {
        return start;
    }

    static void setPage(BookView view, int page) {
        view.page = page;
    }

    static boolean isSearching(BookView view) {
        return view.searching;
    }

    static void setSearching(BookView view, boolean on) {
        view.searching = on;
    }

    static byte getMode(BookView view) {
        return view.searchMode;
    }

    /**
     * The field's text split at spaces into words (empty words dropped), or the whole text as one
     * key in mode 2.
     */
    static byte[][] getKeys(BookView view) {
        byte[] text = view.field.getText();
        if (view.searchMode == 2) {
            // In mode 2 the text, spaces included, is one key. It may be empty.
            return new byte[][]{text};
        }
        int count = 0;
        for (int i = 0; i < text.length; i++) {
            // A word starts at a non-space byte that is at index 0 or follows a space. The
            // counting pass and the filling pass must use the same test, or keys gets the wrong
            // length.
            if (text[i] != -33 && (i == 0 || text[i - 1] == -33)) {
                count++;
            }
        }
        byte[][] keys = new byte[count][];
        int k = 0;
        for (int i = 0; i < text.length; i++) {
            // Example: [5, -33, -33, 6, 7] gives the keys {5} and {6, 7}.
            if (text[i] != -33 && (i == 0 || text[i - 1] == -33)) {
                int end = i;
                while (end < text.length && text[end] != -33) {
                    end++;
                }
                keys[k] = new byte[end - i];
                System.arraycopy(text, i, keys[k++], 0, end - i);
            }
        }
        return keys;
    }

    static int getPageSize(BookView view) {
        return 1;
    }

    static int getColumns(BookView view) {
        return 1;
    }

    static int[][] getResultArray(BookView view) {
        return view.results;
    }

    static void setResults(BookView view, int[][] rows) {
        view.results = rows;
    }

    static void clearResults(BookView view) {
        view.results = null;
    }

    static void refreshView(BookView view) {
        view.renderView();
        view.repaint();
    }

    /**
     * Kind 1 is the progress text with room for the bar and a cancel key; kinds 2 ("found") and 3
     * ("nothing found") are messages closed with the OK key.
     */
    static void showMessage(BookView view, byte kind, byte[] text) {
        PopupBox box = new PopupBox(view.book);
        if (kind == 1) {
            // The extra 50 px hold the progress bar.
            box.setExtraHeight(50);
            box.show(view, (byte) 3, text, (byte) 2, (byte) 2, 0);
        } else {
            view.list.cancelAutoScroll();
            box.show(view, (byte) 3, text, (byte) 2, (byte) 1, 0);
        }
        view.messageKind = kind;
        view.popup = box;
        // busy is set only for kinds 2 and 3. During progress, keys still reach the searching
        // branch, so the scan can be stopped.
        view.busy = kind != 1;
        view.repaint();
    }

    static void setState(BookView view, byte state) {
        view.state = state;
    }

    static void setFlag(BookView view, byte flag) {
        view.flag = flag;
    }

    static void setBusy(BookView view, boolean on) {
        view.busy = on;
    }

    static int getPosition(BookView view) {
        return view.field.getCursor();
    }

    static void setPosition(BookView view, int position, boolean tapping) {
        view.field.setCursor(position, tapping);
    }
}
