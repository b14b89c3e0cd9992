package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The book reader: pages 1..Settings.pageCount read through book.dataReader into book.textPager and
 * drawn like PageView, once into mainMenu.cachedImage by paintPage. It keeps the page in
 * Settings.indexValue, a page's saved highlight, bookmarks, export, SMS, go-to-page and about.
 */
public final class ReaderScreen extends Canvas {
    private MBook book;
    private TextPager pager;
    private ScrollList options;
    private Canvas back;
    private boolean firstPaint = true;
    private boolean loading = false;
    private boolean menuOpen = false;
    private PopupBox popup;
    private int page;
    private short first;
    private int title;
    /** Text offset to bring to the top on the first paint (a bookmark's value). */
    private int position;
    private int textWidth;
    private int textHeight;
    private int listHeight;
    /** Text offsets of a pointer selection, -1 while none. */
    private int selectFrom = -1;
    private int selectTo = -1;
    /**
     * Option rows. No array in the code names these actions, so each reuses one already there:
     * PageView's two options, menu label 6 (bookmarks), the unused footer 7 (save), and the titles
     * of the screens the last three open (8 = NoteScreen, 10 = FlashCanvas, 7 = AboutScreen).
     */
    private final byte[][] labels = {
        {5, 92, 33, 33, 13, -33, 18, 27, 24, 41, -33, -57, -56, -58},
        {50, 13, 9, 16, -33, 21, 6, 112, -33, -57, -63, -58},
        {32, 1, 10, 34, 26, 12, 30},
        {5, 27, 98, 94},
        {0, 12, 15, 1, 108, -33, 3, 33, 1, 20, -33, 102, 27, 5, 1, 28},
        {0, 24, 6, 58, 1, 35, -33, 21, 6, 112},
        {0, 32, 22, 33, 109}
    };

    /**
     * Built before book.loadlist, so it keeps only what exists by then.
     */
    public ReaderScreen(MBook book) {
        setFullScreenMode(true);
        this.book = book;
        pager = book.textPager;
        options = book.selectOption;
    }

    /**
     * Menu item 5 (title 1) and a search result (title 2). mode is not used.
     */
    public final void open(int page, int mode, short first, Canvas back) {
        show(page, first, back, back instanceof MainMenu ? 1 : 2, 0);
    }

    /** A contents entry (title 0). */
    public final void showEntry(int page, int mode, short first, Canvas back) {
        show(page, first, back, 0, 0);
    }

    /** A bookmark (title 11): position is the text offset kept by the bookmark. */
    public final void open(int page, int mode, short first, int position, Canvas back) {
        show(page, first, back, 11, position);
    }

    /** Menu item 8 (title 3): the last page read, or first when none was kept. */
    public final void open(int mode, short first, Canvas back) {
        show(Settings.indexValue < first ? first : Settings.indexValue, first, back, 3, 0);
    }

    private void show(int page, short first, Canvas back, int title, int position) {
        this.page = page;
        this.first = first;
        this.back = back;
        this.title = title;
        this.position = position;
        Settings.indexValue = (short) page;
        firstPaint = true;
        menuOpen = false;
        popup = null;
    }

    /**
     * Coming back from a screen it opened (SMS, go-to-page, about), which drew over
     * mainMenu.cachedImage: the page is laid out again at the same first line.
     */
    protected final void showNotify() {
        if (!firstPaint)
            reflow();
    }

    protected final void sizeChanged(int newWidth, int newHeight) {
        if (book.getCurrentDisplay() != this)
            return;
        // The screen was turned: as in PageView, relayout swaps the screen sizes and the page is
        // drawn upright in the new size.
        if (newWidth == Settings.screenHeight && newHeight == Settings.screenWidth && !firstPaint) {
            book.mainMenu.relayout(newWidth, newHeight, this);
            Settings.isLandscape = false;
            reflow();
        }
    }

    public final void paint(Graphics g) {
        if (firstPaint) {
            if (loading) {
                book.loading.paint(g);
                return;
            }
            loading = true;
            book.loading.show(this, 4);
            layoutCanvas();
            initOptionMenu();
            book.loading.advance();
            loadPage();
            book.imageUtil.goToLine(position);
            book.loading.advance();
            paintPage();
            book.loading.advance();
            loading = false;
            firstPaint = false;
            repaint();
            serviceRepaints();
            return;
        }
        if (options.isHandled()) {
            options.drawScrollingText(g);
            return;
        }
        g.drawImage(book.mainMenu.cachedImage, 0, 0, 0);
        if (menuOpen)
            options.paint(g);
        if (popup != null)
            popup.paint(g);
    }

    // raw device key codes: -1..-4 arrows, -5 select, -6/-21 and -7/-22 soft keys
    protected final void keyPressed(int key) {
        if (firstPaint)
            return;
        // the popup (footer 1, OK) closes on the left soft key or select
        if (popup != null) {
            if (key == -6 || key == -21 || key == -5) {
                popup.dismiss();
                popup = null;
                repaint();
            }
            return;
        }
        if (key == Canvas.KEY_POUND || key == Canvas.KEY_STAR) {
            menuOpen = false;
            options.cancelAutoScroll();
            doOption(key == Canvas.KEY_STAR ? 0 : 1);
            return;
        }
        if (menuOpen) {
            switch (key) {
            case -1:
                options.moveUp();
                repaint();
                return;
            case -2:
                options.moveDown();
                repaint();
                return;
            case -5:
            case -6:
            case -21:
                options.cancelAutoScroll();
                menuOpen = false;
                doOption(options.getSelectedIndex());
                return;
            default:
                options.cancelAutoScroll();
                menuOpen = false;
                paintPage();
                repaint();
                return;
            }
        }
        switch (key) {
        case -7:
        case -22:
            options.cancelAutoScroll();
            book.setCurrent(back);
            return;
        case -5:
        case -6:
        case -21:
            menuOpen = true;
            paintPage();
            repaint();
            return;
        // In landscape the page image is turned, so the arrow pairs swap roles, as in PageView.
        case -1:
            if (Settings.isLandscape)
                turnPage(-1);
            else
                scroll(false);
            return;
        case -2:
            if (Settings.isLandscape)
                turnPage(1);
            else
                scroll(true);
            return;
        case -3:
            if (Settings.isLandscape)
                scroll(true);
            else
                turnPage(-1);
            return;
        case -4:
            if (Settings.isLandscape)
                scroll(false);
            else
                turnPage(1);
            return;
        }
    }

    protected final void keyRepeated(int key) {
        keyPressed(key);
    }

    /** Item order matches labels. */
    private void doOption(int option) {
        switch (option) {
        case 0:
            pager.nextFont();
            reflow();
            break;
        case 1:
            Settings.isLandscape = !Settings.isLandscape;
            reflow();
            break;
        case 2:
            book.remind.insert((short) page, pager.getLineStart());
            paintPage();
            repaint();
            break;
        case 3:
            PageExporter exporter = new PageExporter();
            exporter.setContent(pageText(), page);
            byte drive = exporter.export();
            paintPage();
            // the info header (icon 2) when written, the other header (icon 1) when no drive answered
            popup = new PopupBox(book);
            popup.show(this, (byte) 8, labels[3], drive == -1 ? (byte) 1 : (byte) 2, (byte) 1, 0);
            break;
        case 4:
            NoteScreen note = new NoteScreen(book);
            note.setMessage(pageText(), this, false);
            book.setCurrent(note);
            break;
        case 5:
            book.setCurrent(new FlashCanvas(book, this));
            break;
        case 6:
            book.setCurrent(new AboutScreen(book, this));
            break;
        }
    }

    /**
     * The page's glyph bytes as they are, one char 0..255 per byte, for the file and the SMS.
     */
    private String pageText() {
        byte[] text = book.dataReader.readPage(page);
        char[] chars = new char[text.length];
        for (int i = 0; i < text.length; i++)
            chars[i] = (char) (text[i] & 0xFF);
        return new String(chars);
    }

    private void turnPage(int step) {
        if (page + step < first || page + step > Settings.pageCount)
            return;
        page += step;
        Settings.indexValue = (short) page;
        loadPage();
        paintPage();
        repaint();
    }

    private void scroll(boolean down) {
        if (down)
            pager.nextLine();
        else
            pager.previousLine();
        paintPage();
        repaint();
    }

    /**
     * Lays the page out again (new font, turn, coming back) keeping the first visible line.
     */
    private void reflow() {
        int oldOffset = pager.getLineStart();
        layoutCanvas();
        initOptionMenu();
        loadPage();
        book.imageUtil.goToLine(oldOffset);
        paintPage();
        repaint();
    }

    private void layoutCanvas() {
        listHeight = Settings.screenHeight - Settings.marginTop - Settings.marginBottom;
        if (Settings.isLandscape) {
            textWidth = listHeight + Settings.marginTop - 4 - 5;
            textHeight = Settings.screenWidth - (Settings.marginSide << 1);
            book.mainMenu.cachedImage = Image.createImage(Settings.screenHeight, Settings.screenWidth);
        } else {
            // four pixels are left for the scrollbar
            textWidth = Settings.screenWidth - (Settings.marginSide << 1) - 4;
            textHeight = listHeight;
            book.mainMenu.cachedImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        }
    }

    /**
     * Reads the page into the pager, lays it out at the top, applies its saved highlight and sets
     * the scrollbar for it.
     */
    private void loadPage() {
        byte[] text = book.dataReader.readPage(page);
        pager.setWidth(textWidth);
        pager.setPageHeight(textHeight);
        pager.setText(text, 0, text.length);
        pager.repaint();
        if (book.highlight.contains((short) page)) {
            int[] range = book.highlight.getRange((short) page);
            pager.addHighlight(range[0], range[1], glyphCount(range[0], range[1]));
        }
        book.scrollbar.setBarColor(Settings.colorMenuBg);
        book.scrollbar.resetBorder(false);
        if (Settings.isLandscape) {
            book.scrollbar.setOrigin(0, Settings.marginSide);
            book.scrollbar.setBarSize(4, Settings.screenWidth - (Settings.marginSide << 1));
        } else {
            book.scrollbar.setOrigin((Settings.marginSide - 4) / 2 + 3, Settings.marginTop);
            book.scrollbar.setBarSize(4, listHeight);
        }
        book.scrollbar.setItems(pager.totalLines, textHeight / pager.lineHeight, pager.lineHeight);
    }

    /**
     * Base glyphs in start..end, counted as TextPager.drawHighlight steps over them.
     */
    private int glyphCount(int start, int end) {
        byte[] text = pager.getText();
        int n = 0;
        for (int i = start; i <= end; i++)
            if (text[i] < -23 || text[i] >= 0)
                n++;
        return n;
    }

    private void paintPage() {
        int fontAlign = 0;
        // text without diacritics is shifted up by half the gap between glyph and line height
        if (!pager.isPointed())
            fontAlign = (TextPager.fontHeights[Settings.fontIndex] - TextPager.fontLineHeights[Settings.fontIndex]) / 2;
        // the last landscape paint left the rotated copy in cachedImage
        if (Settings.isLandscape)
            book.mainMenu.cachedImage = Image.createImage(Settings.screenHeight, Settings.screenWidth);
        Image image = book.mainMenu.cachedImage;
        Graphics g = image.getGraphics();
        // page style 0 (the picker's first choice) is the textured background, 1 a plain white page
        if (Settings.pageStyle == 0) {
            book.mainMenu.drawBackground(g, Settings.isLandscape);
        } else {
            g.setColor(Settings.colorWhite);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        if (Settings.isLandscape)
            pager.setOrigin(5, Settings.marginSide - fontAlign);
        else
            pager.setOrigin(Settings.marginSide, Settings.marginTop - fontAlign);
        // the shared bar may have been moved by the option list
        book.scrollbar.scrollTo(pager.topLine);
        book.scrollbar.paint(g);
        pager.setGraphics(g);
        pager.paint();
        if (Settings.isLandscape)
            book.mainMenu.cachedImage = ImageUtil.rotate(image, Sprite.TRANS_ROT90);
        g = book.mainMenu.cachedImage.getGraphics();
        if (!Settings.isLandscape)
            book.mainMenu.drawTitle(g, title);
        book.mainMenu.drawFooterLabels(g, menuOpen ? (byte) 5 : (byte) 4, (byte) 0, (byte) 3);
        book.mainMenu.drawArrows(g, page > first, page < Settings.pageCount);
        String pageInfo = new StringBuffer().append(page).append("/").append(Settings.pageCount).toString();
        int tX = (Settings.screenWidth - book.numFont.textWidth(pageInfo)) / 2;
        int tY = Settings.screenHeight - (Settings.marginBottom - book.numFont.getCharHeight()) / 2 - book.numFont.getCharHeight();
        book.numFont.drawText(g, pageInfo, tX, tY, (byte) 1, Settings.outlineText ? (byte) 0 : (byte) 2);
    }

    private void initOptionMenu() {
        options.setBackColor(Settings.colorHighlight);
        options.setBorderColor(Settings.colorMenuText);
        short w = (short) (Settings.screenWidth - (Settings.marginSide << 1));
        if (Settings.menuStyle != 0)
            w = 180;
        options.layoutWithBounds(this, (short) ((Settings.screenWidth - w) / 2), (short) ((Settings.screenHeight - 90) / 2), w, (short) 90, false, true);
        options.resetScroll();
        options.setItems(labels);
    }

    /**
     * The text offset under a point of the portrait page: rows are counted down from the first
     * visible line, then glyphs along the row from its start edge (the right one in rtlLayout).
     * Justification gaps are not counted.
     */
    private int offsetAt(int x, int y) {
        byte[] text = pager.getText();
        int i = pager.getLineStart();
        for (int row = (y - Settings.marginTop) / pager.lineHeight; row > 0 && i < text.length - 1; i++)
            if (text[i] == -32 || text[i] == -10)
                row--;
        int d = Settings.rtlLayout ? Settings.marginSide + textWidth - x : x - Settings.marginSide;
        while (i < text.length - 1 && text[i] != -32 && text[i] != -10 && (d -= pager.charWidth(text[i])) > 0)
            i++;
        return i;
    }

    protected final void pointerPressed(int x, int y) {
        book.pointerManager.onPress(x, y);
        // a drag that starts on the text of a portrait page selects it
        selectFrom = -1;
        if (!menuOpen && popup == null && !Settings.isLandscape && y > Settings.marginTop && y < Settings.screenHeight - Settings.marginBottom)
            selectFrom = offsetAt(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        if (selectFrom != -1) {
            selectTo = offsetAt(x, y);
            pager.startSelection(Math.min(selectFrom, selectTo));
            pager.extendSelection(Math.max(selectFrom, selectTo));
            paintPage();
            repaint();
            return;
        }
        book.pointerManager.onMove(x, y);
        // other drags are replayed as arrow keys, as in PageView
        switch (book.pointerManager.detectGesture()) {
        case 21:
            keyPressed(-2);
            break;
        case 22:
            keyPressed(-4);
            break;
        case 23:
            keyPressed(-1);
            break;
        case 24:
            keyPressed(-3);
            break;
        }
    }

    /**
     * A finished selection becomes the page's one highlight, replacing the old one; other releases
     * act as in PageView.
     */
    protected final void pointerReleased(int x, int y) {
        if (selectTo != -1) {
            int start = Math.min(selectFrom, selectTo);
            int end = Math.max(selectFrom, selectTo);
            selectFrom = selectTo = -1;
            pager.endSelection();
            book.highlight.remove((short) page);
            book.highlight.insert((short) page, start, end);
            pager.addHighlight(start, end, glyphCount(start, end));
            paintPage();
            repaint();
            return;
        }
        selectFrom = -1;
        book.pointerManager.onRelease(x, y);
        switch (book.pointerManager.detectGesture()) {
        // a tap on the highlighted option confirms it
        case 20:
            if (menuOpen) {
                short sel = options.getSelectedIndex();
                int idx = options.itemAt(x, y);
                if (idx == sel)
                    keyPressed(-5);
                else if (idx != -1)
                    repaint();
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

    /** FlashCanvas: shows page p at the next paint, keeping title, bounds and the way back. */
    static void setPage(ReaderScreen reader, int p) {
        reader.show(p, reader.first, reader.back, reader.title, 0);
    }
}
