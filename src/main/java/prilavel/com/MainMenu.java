/*
 * MainMenu is a full-screen canvas that shows the book's main menu. It draws a horizontal strip of
 * nine icon cells, a larger icon for the selected item and that item's label, and opens a
 * different screen for each item. buildImages loads the images, prerenders the background, header
 * and footer, and writes the screen margins into Settings, which paint and the draw helpers read.
 * Key presses, taps and gestures reach moveNext and movePrevious. These set a scroll target and
 * start a ScrollTask on a shared Timer. The task works through the static accessors at the end of
 * the class and replays moves queued while busy. initialize or relayout must run before the first
 * paint.
 */
package prilavel.com;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends Canvas {

    /**
     * Shared holder of the app's collaborators. initialize stores the objects it creates here, and
     * every draw method reads the title font and image helper from it.
     */
    private MBook book;
    /**
     * One Timer is created per menu and reused for every scroll animation.
     */
    private Timer timer;
    /**
     * Non-null only while a ScrollTask is scheduled. startScroll creates one only when this is
     * null, and stopScroll cancels it and resets it to null.
     */
    private ScrollTask animationTask;
    /**
     * Full-screen image that buildImages fills with background, title image, thumbnail and footer.
     * paint draws it first and then draws the live parts over it.
     */
    private Image buffer = null;
    public Image cachedImage = null;

    /**
     * Maps a strip column to a 1-based frame in the icon strip image. Column c shows frame
     * indexMap[c], so column 3 shows frame 4. The array length also sets itemCount.
     */
    private final byte[] indexMap = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    private Image background;
    private Image sideStrip;

    /**
     * Nine frames side by side, each itemWidth wide. paint shifts the image left so that the
     * wanted frame lands inside a clip one cell wide.
     */
    private Image itemStrip = null;
    /**
     * Nine frames of the large selected icon, each selectorWidth wide, drawn through a clip the
     * same way as the strip.
     */
    private Image itemStripSelected = null;

    /**
     * Prerendered header, screen width by marginTop, drawn by drawTitle.
     */
    private Image headerBuffer = null;
    /**
     * Prerendered footer, screen width by marginBottom. buildImages copies it into buffer, and
     * drawFooterLabels draws it again before its labels.
     */
    private Image footerBuffer = null;
    private Image bottomBar = null;
    private Image bottomBarSelected;
    private Image arrowImage;
    /**
     * True from startScroll until ScrollTask clears it. While true, moveNext and movePrevious
     * queue their step instead of moving.
     */
    private boolean busy = false;
    /**
     * Set when a drag produced a gesture, so that the next pointerReleased only resets it and
     * skips the selector hit test and the release gestures.
     */
    private boolean dragged = false;

    /**
     * Scroll offset at rest with slot 0, so the strip sits centred. Every target is firstItemX +
     * slotIndex * itemWidth.
     */
    private short firstItemX = 0;
    private short itemHeight;
    private short itemWidth;
    private short selectorHeight;
    private short selectorWidth;
    private short textY;
    private short panelX;
    private short panelY;

    private Image barImage;
    /**
     * Offset the animation moves scrollOffset toward. It is always one cell away from where the
     * move starts.
     */
    private int targetX = 0;
    /**
     * Current x of the first strip copy. paint lays out every cell from it, and the scroll
     * accessors change it step by step.
     */
    private int scrollOffset = 0;
    /**
     * Direction of the running move. Exactly one of the two flags is set by each move, and
     * ScrollTask clears it through the accessors.
     */
    private boolean movingForward = false;
    private boolean movingBackward = false;

    /**
     * Rest slot of the strip, from 0 down to -(itemCount - 1). moveNext decreases it, movePrevious
     * increases it, and each wraps at the far end.
     */
    private byte slotIndex = 0;
    /**
     * 1-based selected item, 1 to itemCount. selectItem, the labels row (selectedIndex - 1) and
     * the highlighted column (selectedIndex, or 0 for 9) all follow it.
     */
    private byte selectedIndex;
    private byte itemCount;
    /**
     * Short copy of the screen width, taken in buildImages and used to cull strip cells in paint.
     */
    private short screenWidth;

    /**
     * Left edge of the thumbnail, set in buildImages. The selected item's label starts five pixels
     * to its right.
     */
    private int titleX = 0;
    /**
     * True only inside relayout. paint then draws the loading screen, because buffer and the
     * images are being replaced.
     */
    private boolean resizing = false;
    public int loadStep = 6;

    /**
     * Created on first need. It holds Integer 1 for a queued next step and Integer 0 for a queued
     * previous step.
     */
    private Vector pendingKeys;
    /**
     * Set when a tap on the strip triggered moves or a selection. Any key press clears it, and
     * ScrollTask reads and clears it through the accessors.
     */
    private boolean pointerTapped = false;
    /**
     * Press point saved by pointerPressed. pointerReleased overwrites it with the absolute
     * distance moved.
     */
    private int pressX = 0;
    private int pressY = 0;

    public MainMenu(MBook _book) {
        // No images are built here. paint reads buffer and itemStrip, so initialize or relayout
        // has to run first.
        setFullScreenMode(true);
        book = _book;
        timer = new Timer();
    }

    public final void paint(Graphics g) {
        if (resizing) {
            book.loading.paint(g);
            return;
        }
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The strip sits directly above the footer. With screenHeight 320, marginBottom 30 and
        // itemHeight 50, _y is 240.
        int _y = (Settings.screenHeight - Settings.marginBottom) - itemHeight;
        int _selectedX = 0;
        int _selectedW = 0;
        int _x = 0;
        int _w = 0;
        boolean _isFix = false;

        // On a screen wider than the strip, cells are clipped to a centred window. An odd
        // itemCount gives the whole strip width, and an even count gives itemCount - 1 cells.
        if (Settings.screenWidth > itemStrip.getWidth()) {
            _isFix = true;
            if (itemCount % 2 == 0) {
                _w = (itemCount - 1) * (itemStrip.getWidth() / itemCount);
                _x = (Settings.screenWidth - _w) / 2;
            } else {
                _w = itemStrip.getWidth();
                _x = (Settings.screenWidth - _w) / 2;
            }
            System.out.println("Settings.screenWidth : " + Settings.screenWidth + " _x :" + _x + " _w:" + _w);
        }

        // The strip is drawn twice end to end, so a strip scrolled left still fills the right side
        // with the second copy.
        for (int _row = 0; _row < 2; _row++) {
            for (int _col = 0; _col < itemCount; _col++) {
                if (_isFix) {
                    // The window clip is applied again on each pass, because the setClip at the
                    // end of the body resets it.
                    g.clipRect(_x, _y, _w, itemHeight);
                }
                // With scrollOffset -60 and itemWidth 40, row 1 column 0 starts at -60 + 9 * 40 =
                // 300.
                int _left = scrollOffset + (_row * itemCount + _col) * itemWidth;
                // Cells entirely off either screen edge are skipped.
                if (_left + itemWidth < 0 || _left > screenWidth) {
                    continue;
                }
                int _right = screenWidth - _left;
                // Visible width is capped at the right screen edge. With screenWidth 240 and _left
                // 220, only 20 pixels are drawn.
                int _surfaceW = _right < itemWidth ? _right : itemWidth;

                // selectedIndex 9 is shown on column 0. The test runs in both copies, so the last
                // visible copy sets _selectedX and _selectedW, that cell's x and visible width.
                if (_col == selectedIndex || selectedIndex == 9 && _col == 0) {
                    _selectedX = _left;
                    _selectedW = _surfaceW;
                }

                g.clipRect(_left, _y, _surfaceW, itemHeight);
                // Frame k starts at (k - 1) * itemWidth in the image, so this shift places it at
                // _left. Column 0 gets shift 0, column 1 gets itemWidth.
                g.drawImage(itemStrip, _left - (indexMap[_col] - 1) * itemWidth, _y, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            }
        }

        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        // The bar is tiled after the cells, so it covers their lower part. The selected cell drawn
        // below is the only one that shows above it.
        ImageUtil.fill(g, barImage, Settings.screenWidth, barImage.getHeight(), 0, Settings.screenHeight - Settings.marginBottom - barImage.getHeight());
        g.drawImage(bottomBar, (Settings.screenWidth - bottomBar.getWidth()) / 2, Settings.screenHeight - Settings.marginBottom - bottomBar.getHeight(), Graphics.LEFT | Graphics.TOP);
        // The highlighted cell is drawn again over the bottom bar. If no cell matched, _selectedX
        // and _selectedW stay 0 and the empty clip draws nothing.
        g.clipRect(_selectedX, _y, _selectedW, itemHeight);
        if (selectedIndex == 9) {
            // selectedIndex 9 uses column 0, whose frame is indexMap[0] = 1, so the shift is zero.
            g.drawImage(itemStrip, _selectedX - -((indexMap[0] - 1) * itemWidth), _y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(itemStrip, _selectedX - (indexMap[selectedIndex] - 1) * itemWidth, _y, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        g.drawImage(bottomBarSelected, (Settings.screenWidth - bottomBarSelected.getWidth()) / 2, Settings.screenHeight - Settings.marginBottom - bottomBar.getHeight(), Graphics.LEFT | Graphics.TOP);

        // The large selected icon has a fixed top that depends only on menuStyle, and it is
        // centred horizontally.
        int _selectorY = Settings.menuStyle != 0 ? 40 : 45;
        int _selectorX = (Settings.screenWidth - selectorWidth) / 2;
        g.clipRect(_selectorX, _selectorY, selectorWidth, selectorHeight);
        if (selectedIndex == 9) {
            // This is the same frame shift written as _selectorX - k * w + w. For selectedIndex 3
            // it shows frame indexMap[3] = 4, starting at x - 3w.
            g.drawImage(itemStripSelected, (_selectorX - indexMap[0] * selectorWidth) + selectorWidth, _selectorY, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(itemStripSelected, (_selectorX - indexMap[selectedIndex] * selectorWidth) + selectorWidth, _selectorY, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        // The left footer label is row 5 and the right is row 13. Row 0 for the centre means no
        // centre label.
        drawFooterLabels(g, (byte) 5, (byte) 0, (byte) 13);
        drawArrows(g, true, true);

        int selectedId = selectedIndex;

        // One row per menu item, indexed by selectedIndex - 1, so the nine rows cover
        // selectedIndex 1 to 9. Each row is passed to the title font as glyph indices.
        byte[][] labels = {
            {12, 0, 29, 25, 22, 1},
            {10, 12, 2, 1, 12, 28, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12},
            {10, 12, 2, 1, 12, 28, -33, 21, 1},
            {18, 114, 13, 15, 41},
            {24, 22, 1, 32, 16, -33, 21, 6, 112},
            {32, 1, 10, 34, 26, 12, 30},
            {8, 66, 6, 47, 27},
            {2, 13, 26, 2, 113},
            {5, 25, 17, 33, 22, 1, 4}
        };
        System.out.println(" selected Item " + selectedId);
        TitleFont _labelFont = book.titleFont;
        _labelFont.setMaxLines(1);
        _labelFont.setGraphics(g);

        short labelWidth = book.imageUtil.textWidth(labels[selectedId - 1], 0, labels[selectedId - 1].length);
        // Labels that would run off the right edge are pulled left to end at it. With titleX 140,
        // a 120-wide label and screenWidth 240, x goes from 145 to 120.
        int labelX = titleX + 5;
        if (labelX + labelWidth > Settings.screenWidth) {
            labelX -= (labelX + labelWidth) - Settings.screenWidth;
        }

        int labelY;
        // With title font 1 the label sits 40 pixels above the thumbnail top, otherwise 30.
        if (Settings.titleFontIndex == 1) {
            labelY = textY - 40;
        } else {
            labelY = textY - 30;
        }

        _labelFont.setText(labels[selectedId - 1], 0, labels[selectedId - 1].length);
        _labelFont.setTextWidth(labelWidth);
        _labelFont.setPosition(labelX, labelY);
        // The title font is shared. Its outline follows outlineText while drawing and is left
        // true afterwards in both cases.
        _labelFont.setOutline(Settings.outlineText);
        _labelFont.draw();
        if (!Settings.outlineText) {
            _labelFont.setOutline(!Settings.outlineText);
        }
    }

    public final void initialize() {
        // The text pager is made before buildImages, and the remaining shared objects after it.
        // Each object is stored in book for the other screens.
        book.textPager = new TextPager(book);
        book.textPager.setFontIndex(Settings.fontIndex);
        buildImages();
        book.numFont = new DigitFont(book);
        book.scrollbar = new ScrollBar(book);
        book.dataReader = new DataReader(book);
        book.highlight = new PageSelection(book);
        book.highlight.loadPages(Settings.pageBufferC);
        book.highlight.loadRanges(Settings.pageBufferD);
        // musicPlayer exists only when musicType differs from noMusic, and the play call below
        // uses the same guard.
        if (Settings.musicType != Settings.noMusic) {
            book.musicPlayer = new MusicPlayer(book);
            book.musicPlayer.loadMusic();
        }
        // initialize advances the loading screen here and through buildImages.
        book.loading.advance();
        book.selectOption = new ScrollList(book);
        book.remind = new ReminderList(book);
        book.remind.loadPages(Settings.pageBufferA);
        book.remind.loadValues(Settings.pageBufferB);
        book.review = new ReaderScreen(book);
        book.loadlist = new LoadList(book);
        // Touch support is created only on devices that report pointer events. setupPointer then
        // configures the pointerManager created just above.
        if (Settings.hasPointerEvents) {
            book.pointerManager = new GestureDetector();
            book.virtualKeypad = new VirtualKeypad(book);
            Settings.keypadImage = book.imageUtil.loadImage("/mth.cn/mth.kp");
            setupPointer();
        }
        (new GcThread()).start();
        if (Settings.noMusic != Settings.musicType) {
            book.musicPlayer.play();
        }
    }

    protected final void sizeChanged(int _w, int _h) {
        if (book.getCurrentDisplay() != this) {
            return;
        }
        // Settings still holds the old size, so this matches only a rotation, where width and
        // height swap. Any other size change is ignored.
        if (_w == Settings.screenHeight && _h == Settings.screenWidth) {
            relayout(_w, _h, this);
            repaint();
        }
    }

    /**
     * The size goes into Settings first because buildImages and setupPointer read it. resizing
     * keeps paint on the loading screen until the rebuild ends.
     */
    public final void relayout(int _w, int _h, Canvas c) {
        Settings.screenHeight = _h;
        Settings.screenWidth = _w;
        resizing = true;
        // The loading screen is shown with a count of six. relayout advances it once, and
        // buildImages advances it five more times.
        book.loading.show(c, 6);
        book.loading.advance();
        // ImageUtil.refresh may change titleFontIndex, and the title font is reloaded only when it
        // did.
        byte _titleFontIndex = Settings.titleFontIndex;
        // The old title font index is saved before this call so that the check below can tell
        // whether it changed.
        ImageUtil.refresh();
        if (_titleFontIndex != Settings.titleFontIndex) {
            book.titleFont.setFontIndex(Settings.titleFontIndex);
        }
        // buildImages reads the new size and writes new margins, which setupPointer then uses.
        buildImages();
        if (Settings.hasPointerEvents) {
            setupPointer();
        }
        resizing = false;
    }

    private void setupPointer() {
        if (Settings.hasPointerEvents) {
            // Gesture zones follow the new size and margins. On a 240-wide screen, both side
            // insets are 80.
            book.pointerManager.setScreenSize(Settings.screenWidth, Settings.screenHeight);
            book.pointerManager.resetEdgeThreshold(4);
            book.pointerManager.setTopMargin(Settings.marginTop);
            book.pointerManager.setBottomMargin(Settings.marginBottom);
            book.pointerManager.setSideInsets(Settings.screenWidth / 3, Settings.screenWidth / 3);
            book.pointerManager.computeSwipeDistance(15, Settings.screenHeight);
        }
    }

    /**
     * This resets the scroll state and rebuilds the cached images for the current screen size. It
     * also writes marginTop and marginBottom, which paint, drawTitle and setupPointer read.
     */
    private void buildImages() {
        // Scrolling restarts at slot 0. selectedIndex is reset further down, so a rebuild also
        // returns the selection to the middle item.
        targetX = 0;
        firstItemX = 0;
        slotIndex = 0;
        // menuStyle 0 picks one set of strip and bar images, and any other value picks the
        // alternate set.
        itemStrip = Settings.menuStyle != 0 ? book.imageUtil.loadImage("/mth.mm/mth.icb") : book.imageUtil.loadImage("/mth.mm/mth.ics");
        itemStripSelected = Settings.menuStyle != 0 ? book.imageUtil.loadImage("/mth.mm/mth.icbs") : book.imageUtil.loadImage("/mth.mm/mth.icss");
        book.loading.advance();
        bottomBar = Settings.menuStyle != 0 ? book.imageUtil.loadImage("/mth.mm/mth.spb") : book.imageUtil.loadImage("/mth.mm/mth.sps");
        bottomBarSelected = Settings.menuStyle != 0 ? book.imageUtil.loadImage("/mth.mm/mth.spbt") : book.imageUtil.loadImage("/mth.mm/mth.spst");

        itemHeight = (short) itemStrip.getHeight();
        // The strip images always hold nine frames, so cell sizes are the image width divided by
        // nine.
        itemWidth = (short) (itemStrip.getWidth() / 9);
        selectorWidth = (short) (itemStripSelected.getWidth() / 9);
        selectorHeight = (short) itemStripSelected.getHeight();
        itemCount = (byte) indexMap.length;
        book.loading.advance();

        buffer = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        Graphics g = buffer.getGraphics();

        Image _bgImage = book.imageUtil.loadImage("/mth.mm/mth.bg");
        ImageUtil.fill(g, _bgImage, Settings.screenWidth, Settings.screenHeight, 0, 0);

        barImage = Settings.menuStyle != 0 ? book.imageUtil.loadImage("/mth.mm/mth.pb") : book.imageUtil.loadImage("/mth.mm/mth.ps");
        book.loading.advance();

        int _barHeight = barImage.getHeight();

        Image _titleImage = book.imageUtil.loadImage("/mth.mm/mth.tz");
        // The title image is centred and then shifted 30 pixels right. With screenWidth 240 and a
        // 100-wide image, panelX is 100.
        panelX = (short) ((Settings.screenWidth - _titleImage.getWidth()) / 2 + 30);
        panelY = Settings.menuStyle != 0 ? (short) 25 : (short) Settings.fontOffset;
        g.drawImage(_titleImage, panelX, panelY, Graphics.LEFT | Graphics.TOP);

        // textY is the vertical middle of the gap between the title image bottom and the bar top.
        // With height 320, margin 30, bar 20, panelY 25 and title 60, the gap is 185, so textY is
        // 92 + 85 = 177.
        textY = (short) ((((Settings.screenHeight - Settings.marginBottom) - _barHeight) - (panelY + _titleImage.getHeight())) / 2 + panelY + _titleImage.getHeight());

        Image _thumbnailImage = book.imageUtil.loadImage("/mth.mm/mth.th");
        int _thumbnailW = _thumbnailImage.getWidth();

        // The thumbnail is right-aligned when narrower than half the screen. Otherwise it starts
        // 10 pixels left of the centre, and titleX follows it.
        if (Settings.screenWidth / 2 > _thumbnailW) {
            titleX = Settings.screenWidth - _thumbnailW;
            g.drawImage(_thumbnailImage, Settings.screenWidth - _thumbnailW, textY, Graphics.LEFT | Graphics.TOP);
        } else {
            titleX = Settings.screenWidth / 2 - 10;
            g.drawImage(_thumbnailImage, Settings.screenWidth / 2 - 10, textY, Graphics.LEFT | Graphics.TOP);
        }
        screenWidth = (short) Settings.screenWidth;
        // The strip is centred. With screenWidth 240 and a 360-wide strip, firstItemX is -60, and
        // an even item count shifts it a further half cell left.
        scrollOffset = firstItemX = (short) ((screenWidth - itemStrip.getWidth()) / 2);
        if (itemCount % 2 == 0) {
            scrollOffset -= itemWidth / 2;
            firstItemX = (short) scrollOffset;
        }

        // With nine items this is 4. At firstItemX -60 with 40-wide cells, the screen centre x 120
        // falls in column 4, matching the highlighted column.
        selectedIndex = (byte) (itemCount / 2);

        background = book.imageUtil.loadImage("/mth.cn/mth.bgt");

        sideStrip = Settings.menuStyle != 0 ? book.imageUtil.loadImage("/mth.cn/mth.hb") : book.imageUtil.loadImage("/mth.cn/mth.hs");
        book.loading.advance();
        Image _headerImage = Settings.menuStyle == 2 ? book.imageUtil.loadImage("/mth.fh/mth.hsb") : book.imageUtil.loadImage("/mth.fh/mth.hs");

        // marginTop comes from the header image height. paint, drawTitle, the header buffer and
        // setupPointer all depend on it.
        Settings.marginTop = _headerImage.getHeight();
        headerBuffer = Image.createImage(Settings.screenWidth, Settings.marginTop);
        Graphics hg = headerBuffer.getGraphics();
        ImageUtil.fill(hg, background, Settings.screenWidth, background.getHeight(), 0, 0);
        // The header image holds a left and a right cap side by side, each drawn through a clip at
        // its screen edge. With a 40-wide image, the right cap is drawn from screenWidth - 40 so
        // only its second half shows.
        int _sideW = _headerImage.getWidth() / 2;

        hg.clipRect(0, 0, _sideW, Settings.marginTop);
        hg.drawImage(_headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        hg.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        Image _patternImage = Settings.menuStyle == 2 ? book.imageUtil.loadImage("/mth.fh/mth.htb") : book.imageUtil.loadImage("/mth.fh/mth.ht");
        int _headerTitleH = _patternImage.getHeight();

        // The middle part between the two caps is tiled with the pattern image.
        hg.clipRect(_sideW, 0, Settings.screenWidth - 2 * _sideW, Settings.marginTop);
        ImageUtil.fill(hg, _patternImage, Settings.screenWidth, _headerTitleH, 0, 0);
        hg.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        hg.clipRect(Settings.screenWidth - _sideW, 0, _sideW, Settings.marginTop);
        hg.drawImage(_headerImage, Settings.screenWidth - _sideW * 2, 0, Graphics.LEFT | Graphics.TOP);
        hg.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        Image _footerImage = Settings.menuStyle == 2 ? book.imageUtil.loadImage("/mth.fh/mth.ftb") : book.imageUtil.loadImage("/mth.fh/mth.ft");
        // marginBottom comes from the footer image height, and it places the strip, bar, arrows
        // and labels.
        Settings.marginBottom = _footerImage.getHeight();

        footerBuffer = Image.createImage(Settings.screenWidth, Settings.marginBottom);
        Graphics fg = footerBuffer.getGraphics();
        ImageUtil.fill(fg, _footerImage, Settings.screenWidth, Settings.marginBottom, 0, 0);

        arrowImage = book.imageUtil.loadImage("/mth.fh/mth.ar");

        Image _footerBarImage = Settings.menuStyle == 2 ? book.imageUtil.loadImage("/mth.fh/mth.fsb") : book.imageUtil.loadImage("/mth.fh/mth.fs");
        // The footer bar holds two caps side by side, drawn at the left and right edges the same
        // way as the header caps.
        int _footerSideW = _footerBarImage.getWidth() / 2;
        int _footerSideH = _footerBarImage.getHeight();

        fg.clipRect(0, 0, _footerSideW, _footerSideH);
        fg.drawImage(_footerBarImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        fg.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        fg.clipRect(Settings.screenWidth - _footerSideW, 0, _footerSideW, _footerSideH);
        fg.drawImage(_footerBarImage, Settings.screenWidth - (_footerSideW << 1), 0, Graphics.LEFT | Graphics.TOP);
        fg.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        book.loading.advance();
        // The finished footer is also copied into the full-screen buffer.
        g.drawImage(footerBuffer, 0, Settings.screenHeight - Settings.marginBottom, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawArrows(Graphics g, boolean leftOnly, boolean rightOnly) {
        // The arrows are vertically centred in the footer.
        int _arrowY = Settings.screenHeight - Settings.marginBottom + (Settings.marginBottom - arrowImage.getHeight()) / 2;
        int _arrowOffset = Settings.menuStyle != 0 ? 35 : 22;

        // The arrow image holds two halves. The right arrow clips to the second half, and the left
        // arrow clips to the first. With screenWidth 240, offset 22 and width 20, the right clip
        // is 142 to 152, with the image drawn at 132.
        if (rightOnly) {
            g.clipRect(Settings.screenWidth / 2 + _arrowOffset, _arrowY, arrowImage.getWidth() / 2, arrowImage.getHeight());
            g.drawImage(arrowImage, (Settings.screenWidth / 2 + _arrowOffset) - (arrowImage.getWidth() / 2), _arrowY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }

        if (leftOnly) {
            g.clipRect((Settings.screenWidth / 2 - _arrowOffset) - arrowImage.getWidth() / 2, _arrowY, arrowImage.getWidth() / 2, arrowImage.getHeight());
            g.drawImage(arrowImage, Settings.screenWidth / 2 - arrowImage.getWidth() / 2 - _arrowOffset, _arrowY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }
    }

    public final void drawBackground(Graphics g, boolean swapDimensions) {
        int _x = 0;
        int _y = 0;
        int _w = 0;
        int _h = 0;
        // When swapDimensions is true, the fill covers height by width, and the side strips below
        // are not drawn.
        if (swapDimensions) {
            _w = Settings.screenHeight;
            _h = Settings.screenWidth;
        } else {
            _w = Settings.screenWidth;
            _h = Settings.screenHeight;
        }

        g.setColor(Settings.colorPale);
        g.fillRect(_x, _y, _w, _h);

        ImageUtil.fill(g, background, _w, _h, _x, _y);

        // Like the header caps, each half of the side strip is tiled down its own screen edge.
        int _sideW = sideStrip.getWidth() / 2;

        if (!swapDimensions) {
            g.clipRect(_x, _y, _sideW, _h);
            ImageUtil.fill(g, sideStrip, _sideW, _h, _x, _y);
            g.setClip(_x, _y, _w, _h);

            g.clipRect(_x - _sideW + _w, _y, _sideW, _h);
            ImageUtil.fill(g, sideStrip, _sideW, _h, _x - (_sideW << 1) + _w, _y);
            g.setClip(_x, _y, _w, _h);
        }
    }

    public final void drawTitle(Graphics g, int _titleIndex) {
        g.drawImage(headerBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        TitleFont _labelFont = book.titleFont;
        _labelFont.setMaxLines(1);
        _labelFont.setGraphics(g);
        System.out.println(" title " + _titleIndex);
        byte[][] titles = {
            {18, 114, 13, 15, 41},
            {24, 22, 1, 32, 16, -33, 21, 6, 112},
            {8, 66, 6, 47, 27},
            {2, 13, 26, 2, 113},
            {12, 0, 29, 25, 22, 1},
            {10, 12, 2, 1, 12, 28, -33, 21, 1},
            {10, 12, 2, 1, 12, 28, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12},
            {0, 32, 22, 33, 109},
            {0, 12, 15, 1, 108, -33, 3, 33, 1, 20, -33, 102, 27, 5, 1, 28},
            {5, 25, 17, 33, 22, 1, 4},
            {0, 24, 6, 58, 1, 35, -33, 21, 6, 112},
            {32, 1, 10, 34, 26, 12, 30, -33, -57, 29, 1, -58},
            {10, 12, 2, 1, 12, 28, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12}
        };

        // Index -1 draws only the header with no title. Any other value indexes the 13 rows above.
        if (_titleIndex != -1) {
            short _textWidth = book.imageUtil.textWidth(titles[_titleIndex], 0, titles[_titleIndex].length);
            int _x = (Settings.screenWidth - _textWidth) / 2;
            // The title is centred in the header, then raised 4 pixels.
            int _y = (Settings.marginTop - _labelFont.lineHeight) / 2 - 4;
            _labelFont.setText(titles[_titleIndex], 0, titles[_titleIndex].length);
            _labelFont.setTextWidth(_textWidth);
            _labelFont.setPosition(_x, _y);
            _labelFont.setOutline(Settings.outlineText);
            _labelFont.draw();
            if (!Settings.outlineText) {
                _labelFont.setOutline(!Settings.outlineText);
            }
        }
    }

    public final void drawFooterLabels(Graphics g, byte leftIndex, byte centerIndex, byte rightIndex) {
        g.drawImage(footerBuffer, 0, Settings.screenHeight - Settings.marginBottom, Graphics.LEFT | Graphics.TOP);
        // Row 0 is empty, and an index of 0 means the slot is skipped.
        byte[][] footerLabels = {
            new byte[0],
            {5, 1, 32, 33, 11},
            {0, 24, 73, 13, 0, 93},
            {2, 1, 61, 106, 69, 41},
            {106, 62, 32, 25, 113, -33, 29, 1},
            {0, 24, 6, 58, 1, 35},
            {2, 13, 26},
            {5, 27, 98, 94},
            {2, 110, 113},
            {9, 33, 13},
            {0, 12, 15, 1, 108},
            {59, 9, 33, 13, 28},
            {0, 32, 22, 33, 109},
            {9, 13, 26, 7},
            {8, 66, 6, 47, 27},
            {44, 37, 41},
            {54, 60, 93}
        };

        TitleFont _labelFont = book.titleFont;
        _labelFont.setMaxLines(1);
        _labelFont.setGraphics(g);
        // Labels are vertically centred in the footer. With height 320, margin 30 and lineHeight
        // 16, y is 320 - 15 - 11 = 294.
        int _labelY = (Settings.screenHeight - Settings.marginBottom / 2) - (_labelFont.lineHeight + 6) / 2;
        int _labelX;

        if (leftIndex != 0) {
            short _textWidth = book.imageUtil.textWidth(footerLabels[leftIndex], 0, footerLabels[leftIndex].length);
            _labelX = 10;
            _labelFont.setText(footerLabels[leftIndex], 0, footerLabels[leftIndex].length);
            _labelFont.setTextWidth(_textWidth);
            _labelFont.setPosition(_labelX, _labelY);
            _labelFont.setOutline(Settings.outlineText);
            _labelFont.draw();
            if (!Settings.outlineText) {
                _labelFont.setOutline(!Settings.outlineText);
            }
        }

        if (centerIndex != 0) {
            short _textWidth = book.imageUtil.textWidth(footerLabels[centerIndex], 0, footerLabels[centerIndex].length);
            _labelX = (Settings.screenWidth - _textWidth) / 2;
            _labelFont.setText(footerLabels[centerIndex], 0, footerLabels[centerIndex].length);
            _labelFont.setTextWidth(_textWidth);
            _labelFont.setPosition(_labelX, _labelY);
            _labelFont.setOutline(Settings.outlineText);
            _labelFont.draw();
            if (!Settings.outlineText) {
                _labelFont.setOutline(!Settings.outlineText);
            }
        }

        if (rightIndex != 0) {
            short _textWidth = book.imageUtil.textWidth(footerLabels[rightIndex], 0, footerLabels[rightIndex].length);
            // The right label ends 10 pixels from the right edge, mirroring the left label's x of
            // 10.
            _labelX = (Settings.screenWidth - _textWidth) - 10;
            _labelFont.setText(footerLabels[rightIndex], 0, footerLabels[rightIndex].length);
            _labelFont.setTextWidth(_textWidth);
            _labelFont.setPosition(_labelX, _labelY);
            _labelFont.setOutline(Settings.outlineText);
            _labelFont.draw();
            if (!Settings.outlineText) {
                _labelFont.setOutline(!Settings.outlineText);
            }
        }
    }

    protected final void keyPressed(int _key) {
        // A key press ends tap mode, so ScrollTask no longer sees a pending tap.
        pointerTapped = false;
        switch (_key) {
            // Codes -22 and -7 exit, -21, -6 and -5 select, -4 steps next and -3 steps previous.
            // Any other code only clears pointerTapped.
            case -22:
            case -7:
                book.finalexit();
                break;

            case -21:
            case -6:
            case -5:
                selectItem();
                return;

            case -4:
                moveNext();
                return;

            case -3:
                movePrevious();
                return;
        }
    }

    private void moveNext() {
        if (!busy) {
            // At the last slot, -8 for nine items, the slot wraps to 0. The scroll starts one cell
            // right of rest, which is exactly one strip width from slot -8's position, so the
            // animation still moves one cell left.
            if (-slotIndex == itemCount - 1) {
                slotIndex = 0;
                scrollOffset = firstItemX + (slotIndex + 1) * itemWidth;
            } else {
                // Otherwise the move starts at the current slot's rest position. With firstItemX
                // -60, width 40 and slot -2, it goes from -140 to target -180.
                scrollOffset = firstItemX + slotIndex * itemWidth;
                slotIndex--;
            }
            // Selection wraps from itemCount back to 1.
            selectedIndex = selectedIndex < itemCount ? (byte) (selectedIndex + 1) : (byte) 1;
            targetX = firstItemX + slotIndex * itemWidth;
            movingForward = true;
            movingBackward = false;
            startScroll();
        } else {
            // queue the step until the running animation ends
            if (pendingKeys == null) {
                pendingKeys = new Vector();
            }
            pendingKeys.addElement(new Integer(1));
        }
    }

    private void movePrevious() {
        if (!busy) {
            if (slotIndex >= 0) {
                // From slot 0 the slot wraps to -(itemCount - 1), and the scroll starts one cell
                // left of that slot's rest, so the move is still one cell right.
                slotIndex = (byte) -(itemCount - 1);
                scrollOffset = firstItemX + (slotIndex - 1) * itemWidth;
            } else {
                scrollOffset = firstItemX + slotIndex * itemWidth;
                slotIndex++;
            }
            // Selection wraps from 1 to itemCount.
            selectedIndex = selectedIndex > 1 ? (byte) (selectedIndex - 1) : itemCount;
            targetX = firstItemX + slotIndex * itemWidth;
            movingBackward = true;
            movingForward = false;
            startScroll();
        } else {
            // queue the step until the running animation ends
            if (pendingKeys == null) {
                pendingKeys = new Vector();
            }
            pendingKeys.addElement(new Integer(0));
        }
    }

    // Opens the screen that belongs to the selected menu item.
    private void selectItem() {
        int selectedId = selectedIndex;
        String _path;
        PageView pageView;

        System.out.println(" selected Item " + selectedId);
        PageView _settings;
        // Items 1, 2, 3 and 9 open a PageView with different modes and sources. Item 4 opens the
        // category canvas and item 6 the reminder UI, each made once and kept in book. Items 5 and
        // 8 reuse book.review, and item 7 opens a new BookView.
        switch (selectedId) {
            case 1:
                _path = Settings.dataPathSecondary + 1;
                pageView = new PageView(book, this, (byte) 5);
                pageView.openPage(1, 7, 1, _path, true);
                book.setCurrent(pageView);
                break;

            case 2:
                pageView = new PageView(book, this, (byte) 13);
                pageView.openPage(1, 1, 1, "/mth.da/mth.com", false);
                book.setCurrent(pageView);
                break;

            case 3:
                _path = Settings.dataPathSecondary + 2;
                pageView = new PageView(book, this, (byte) 6);
                pageView.openPage(1, 1, 1, _path, true);
                book.setCurrent(pageView);
                break;

            case 4:
                if (book.category == null) {
                    book.category = new NavigationCanvas(book);
                }
                book.category.setReturnCanvas(this, (short) 0);
                book.setCurrent(book.category);
                break;

            case 5:
                book.review.open(Settings.pageCount, Settings.bookmarkMode, (short) 1, this);
                book.setCurrent(book.review);
                return;

            case 6:
                if (book.remindUI == null) {
                    book.remindUI = new MenuCanvas(book);
                }
                book.remindUI.show(this);
                book.setCurrent(book.remindUI);
                break;

            case 7:
                BookView enter = new BookView(book);
                enter.open(this, (short) 1, Settings.bookmarkMode);
                book.setCurrent(enter);
                break;

            case 8:
                book.review.open(Settings.bookmarkMode, (short) 1, this);
                book.setCurrent(book.review);
                break;
            case 9:
                _settings = new PageView(book, this, (byte) 7);
                _settings.openPage(1, 1, 1, "/mth.da/mth.com", false);
                book.setCurrent(_settings);
        }
    }

    protected final void keyReleased(int _key) {
    }

    protected final void keyRepeated(int _key) {
        // Only the two scroll keys repeat, so holding them keeps stepping while select and exit
        // fire once.
        switch (_key) {
            case -4:
            case -3:
                keyPressed(_key);
        }
    }

    protected final void pointerDragged(int _x, int _y) {
        book.pointerManager.onMove(_x, _y);
        int _gesture = book.pointerManager.detectGesture();

        // Each gesture is turned into a key code and marks the drag. keyPressed has cases only for
        // -3 and -4, so gestures 21 and 23 just clear pointerTapped.
        switch (_gesture) {
            case 21:
                dragged = true;
                keyPressed(-2);
                break;

            case 22:
                dragged = true;
                keyPressed(-3);
                break;

            case 23:
                dragged = true;
                keyPressed(-1);
                break;

            case 24:
                dragged = true;
                keyPressed(-4);
        }
    }

    protected final void pointerPressed(int _x, int _y) {
        pressX = _x;
        pressY = _y;
        book.pointerManager.onPress(_x, _y);
    }

    protected final void pointerReleased(int _x, int _y) {
        // These become the absolute distances between press and release.
        pressX = pressX - _x;
        pressY = pressY - _y;
        pressX = pressX < 0 ? -pressX : pressX;
        pressY = pressY < 0 ? -pressY : pressY;

        // a tap (not a drag) on the item strip
        if (pressX <= itemWidth / 2 && pressY <= itemHeight / 2) {
            // A release within half a cell of the press, on both axes, counts as a tap. With 40 by
            // 50 cells, a move of 15 by 10 pixels qualifies.
            int _top = (Settings.screenHeight - Settings.marginBottom) - itemHeight;
            int _w = Settings.screenWidth;
            int _x0 = 0;
            // The hit window matches paint's clipped window on wide screens and is the full width
            // otherwise.
            if (Settings.screenWidth > itemStrip.getWidth()) {
                if (itemCount % 2 == 0) {
                    _w = (itemCount - 1) * (itemStrip.getWidth() / itemCount);
                    _x0 = (Settings.screenWidth - _w) / 2;
                } else {
                    _w = itemStrip.getWidth();
                    _x0 = (Settings.screenWidth - _w) / 2;
                }
                System.out.println("Settings.screenWidth : " + Settings.screenWidth + " _x :" + _x0 + " _w:" + _w);
            }

            if (_x <= _x0 + _w && _x >= _x0 && _y <= _top + itemHeight && _y >= _top) {
                pointerTapped = true;
                // _n is the 1-based number of the centre cell. A 240-wide window with 40-wide
                // cells gives 6 / 2 + 1 = 4.
                int _n = ((_w / itemWidth) / 2) + 1;
                // Cell boundaries are aligned to firstItemX. With _x0 0, firstItemX -60 and width
                // 40, Java's remainder gives -20. A tap at x 130 gives 150 / 40 + 1 = 4, the
                // centre, and x 60 gives 3.
                int _selectedIndex = ((_x - _x0 - (firstItemX - _x0) % itemWidth) / itemWidth) + 1;

                if (_selectedIndex == _n) {
                    selectItem();
                } else if (_selectedIndex < _n) {
                    // Each step is one cell. Only the first call can start the animation at once,
                    // because busy is then set and later calls queue in pendingKeys.
                    for (int _i = _selectedIndex; _i < _n; _i++) {
                        movePrevious();
                    }
                } else {
                    for (int _i = _n; _i < _selectedIndex; _i++) {
                        moveNext();
                    }
                }
            }
        }
        book.pointerManager.onRelease(_x, _y);
        // After a drag, nothing more is done on release.
        if (dragged) {
            dragged = false;
            return;
        }
        // The selector hit box uses panelX and fixed offsets rather than the position paint draws
        // the large icon at.
        int _selectorX = panelX - selectorWidth / 2;
        // The selector hit box is placed by fixed offsets that depend on menuStyle.
        _selectorX = Settings.menuStyle != 0 ? _selectorX + 110 : _selectorX + 80;
        int _selectorY = (Settings.screenHeight - selectorHeight) / 2;
        _selectorY = Settings.menuStyle != 0 ? _selectorY - 20 : _selectorY - 13;

        if (_y > _selectorY && _y < _selectorY + selectorHeight && _x > _selectorX && _x < _selectorX + selectorWidth) {
            keyPressed(-5);
            return;
        }

        // If neither the strip nor the selector was hit, release gestures 31 and 32 select and 33
        // exits.
        int _gesture = book.pointerManager.detectGesture();
        switch (_gesture) {
            case 31:
                keyPressed(-6);
                break;

            case 32:
                keyPressed(-5);
                break;
            case 33:
                keyPressed(-7);
                break;

            default:
                break;
        }
    }

    private void startScroll() {
        // busy is set even when a task is already running, so the running task carries on and
        // later moves still queue.
        busy = true;
        if (animationTask == null) {
            animationTask = new ScrollTask(this);
            // The task first runs after 30 ms and then every 30 ms until stopScroll cancels it.
            timer.schedule(animationTask, 30L, 30L);
        }
    }

    // Accessors used by ScrollTask.

    static Vector getPendingKeys(MainMenu menu) {
        return menu.pendingKeys;
    }

    static void stepPrevious(MainMenu menu) {
        menu.movePrevious();
    }

    static void stepNext(MainMenu menu) {
        menu.moveNext();
    }

    static boolean isPointerTapped(MainMenu menu) {
        return menu.pointerTapped;
    }

    /**
     * Sets the flag false and returns false whatever value is passed. The other clear methods
     * below do the same for their flags.
     */
    static boolean clearPointerTapped(MainMenu menu, boolean value) {
        menu.pointerTapped = false;
        return false;
    }

    static void select(MainMenu menu) {
        menu.selectItem();
    }

    static boolean isMovingForward(MainMenu menu) {
        return menu.movingForward;
    }

    static int getTargetX(MainMenu menu) {
        return menu.targetX;
    }

    static int getScrollOffset(MainMenu menu) {
        return menu.scrollOffset;
    }

    static int halfRounded(MainMenu menu, int value, int unused) {
        int divisor = 2;
        int dividend = value;
        int result = value / divisor;
        // The remainder of a division by 2 is -1, 0 or 1, never above 1, so the result is value /
        // 2 truncated toward zero. For example, 7 gives 3 and -7 gives -3.
        if (dividend % divisor > Math.abs(divisor) / 2) {
            result = divisor > 0 ? result + 1 : result - 1;
        }
        return result;
    }

    static int addScrollOffset(MainMenu menu, int delta) {
        // Returns the new offset after adding delta.
        return menu.scrollOffset += delta;
    }

    static int setScrollOffset(MainMenu menu, int value) {
        menu.scrollOffset = value;
        return value;
    }

    static boolean clearMovingForward(MainMenu menu, boolean value) {
        menu.movingForward = false;
        return false;
    }

    static boolean clearBusy(MainMenu menu, boolean value) {
        menu.busy = false;
        return false;
    }

    static void stopScroll(MainMenu menu) {
        if (menu.animationTask != null) {
            // The task is cancelled and the field reset, so the next startScroll schedules a fresh
            // task on the same Timer.
            menu.animationTask.cancel();
            menu.animationTask = null;
        }
    }

    static boolean isMovingBackward(MainMenu menu) {
        return menu.movingBackward;
    }

    static int subtractScrollOffset(MainMenu menu, int delta) {
        // Returns the new offset after subtracting delta.
        return menu.scrollOffset -= delta;
    }

    static boolean clearMovingBackward(MainMenu menu, boolean value) {
        menu.movingBackward = false;
        return false;
    }
}
