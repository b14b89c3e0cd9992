/*
 * Lays out and paints a vertical list of byte-encoded text rows on a Canvas. A selector bar image
 * sits under the selected row, and a left strip holds either a scroll bar (selectMode) or position
 * bullets (gridMode). A layout call, layoutWithBounds or layoutInScreen, must come first: it
 * builds the selector image that fixes rowHeight and then reset clears the items, so setItems or
 * setIndexedItems follows it. The move and selection methods keep selectedIndex, topIndex and
 * cursorOffset consistent, and updateScrollbar keeps the scroll bar in step. When the selected row
 * is wider than the bar, paint schedules a ScrollTimerTask on the list's Timer, and
 * drawScrollingText redraws that row from the task's buffer and offset.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList
{
    private MBook book;
    private Canvas canvas;
    private Timer timer;
    private ScrollTimerTask autoScrollTask;
    private TitleFont titleFont;
    private ScrollBar scrollbar;
    private Image selectorImage = null;
    private Image[] checkImages = null;
    private boolean autoScrollEnabled; //if true scroll the selected item's text when it is too wide
    private boolean selectMode; //if true: show scroll bar
    private boolean handled; //set by the scroll task, cleared when the scrolling text is drawn
    private boolean gridMode;  //if true: show position bullets instead of the scroll bar
    private int backColor;
    private int borderColor;
    /**
     * Content area: the outer box returned by getBounds, inset by 4 on each side. height also
     * excludes the bullet strip of height checkHeight.
     */
    private short x;
    private short y;
    private short width;
    private short height;
    private short borderWidth;
    /**
     * Width of the selector bar and text column: width - 8, less checkWidth when a scroll bar or
     * bullets take the left strip.
     */
    private short innerWidth;
    /**
     * Taken from the selector image's height in buildSelectorImage; row placement, visibleCount
     * and hit tests all divide or multiply by it.
     */
    private short rowHeight;
    /**
     * Size of the left strip: 4 wide and 0 high for the scroll bar, or one bullet image plus 4
     * pixels in grid mode.
     */
    private byte checkWidth;
    private byte checkHeight;
    private short itemCount;
    /**
     * Rows topIndex to topIndex + visibleCount - 1 are shown. cursorOffset is the selected row's
     * position within that window and is kept equal to selectedIndex - topIndex.
     */
    private short topIndex;
    private short visibleCount;
    private short cursorOffset;
    private short selectedIndex;
    /**
     * Grid mode only: gridCapacity is the number of bullets per page and gridColumns the number of
     * pages, both from recalcLayout.
     */
    private byte gridCapacity;
    private byte gridColumns;
    /**
     * Sum of all textParts lengths, reserved in every composed row buffer in paint.
     */
    private short totalTextCount;
    /**
     * setItems and setIndexedItems each clear the other array, so at most one is set at a time.
     */
    private byte[][] byteItems;
    private int[][] intItems;
    private byte[][] textParts;
    /**
     * Snapshot of a running auto-scroll, held from saveAutoScroll until restoreAutoScroll.
     */
    private byte[] savedBytes;
    private int savedRange;
    private int savedOffset;

    public ScrollList(MBook book)
    {
        selectorImage=null;
        checkImages=null;
        // 0xFFFFFFFF means no colour: paint draws no box, or no border, while the field holds it.
        backColor=0xFFFFFFFF;
        borderColor=0xFFFFFFFF;
        checkWidth=4;
        checkHeight=0;
        itemCount=0;
        topIndex=0;
        visibleCount=0;
        cursorOffset=0;
        selectedIndex=0;
        gridCapacity=0;
        gridColumns=0;
        totalTextCount=0;
        byteItems=null;
        intItems=null;
        textParts=null;
        handled=false;
        autoScrollEnabled = true;
        selectMode = false;
        gridMode = false;
        savedBytes=null;
        savedRange=0;
        savedOffset=0;
        this.book = book;
        titleFont = this.book.titleFont;
        scrollbar = this.book.scrollbar;
        // Both schedule calls in this class use this one Timer.
        timer = new Timer();
        // paint draws image 0 for ordinary positions and image 1 for the current one.
        checkImages = (Settings.menuStyle == 2)
                ? book.imageUtil.loadImages("/mth.cn/mth.bltb", 2, true)
                : book.imageUtil.loadImages("/mth.cn/mth.blt", 2, true);
    }

    /**
     * true resets the strip to 4 by 0 and turns grid mode off; false leaves the strip size as it
     * was.
     */
    private void setSelectMode(boolean flag)
    {
        selectMode = flag;
        if(flag)
        {
            checkWidth = 4;
            checkHeight = 0;
            gridMode = false;
        }
    }

    /**
     * true sizes the strip from the first bullet image plus 4 pixels and turns select mode off, so
     * whichever mode is set last wins.
     */
    private void setGridMode(boolean flag)
    {
        gridMode = flag;
        if(flag)
        {
            checkWidth = (byte)(checkImages[0].getWidth() + 4);
            checkHeight = (byte)(checkImages[0].getHeight() + 4);
            selectMode = false;
        }
    }

    public final void setBackColor(int i)
    {
        backColor = i;
    }

    public final void setBorderColor(int i)
    {
        borderColor = i;
    }

    public final void layoutWithBounds(Canvas canvas,
                                       short x,
                                       short y,
                                       short width,
                                       short height,
                                       boolean selectMode,
                                       boolean gridMode)
    {
        this.canvas = canvas;
        // The modes are set before the size because this.height subtracts checkHeight. With both
        // flags true, grid mode wins because it is set second.
        setSelectMode(selectMode);
        setGridMode(gridMode);
        this.x = (short)(x + 4);
        this.y = (short)(y + 4);
        this.width = (short)(width - 8);
        this.height = (short)(height - (checkHeight + 8));
        // Must come after width is set because innerWidth is derived from it. reset then drops any
        // items, so items have to be set after this call.
        buildSelectorImage();
        reset();
        scrollbar.setBarColor(Settings.colorMenuBg);
        scrollbar.resetBorder(false);
        scrollbar.setOrigin(this.x, this.y);
        scrollbar.setBarSize(checkWidth, this.height);
        // This value is provisional: recalcLayout recomputes visibleCount from this.height and the
        // item count once items are set.
        visibleCount = (short)(height / rowHeight);
    }

    public final void layoutInScreen(Canvas canvas, int viewRows, boolean flag, boolean hasBalloon)
    {
        this.canvas = canvas;
        // Example with screenWidth 240 and menuStyle 2: width is 186 and x is (240 - 186) / 2 =
        // 27, which the inset then turns into x 31 and width 178.
        width = (Settings.menuStyle != 2)
                ? (short)(Settings.screenWidth - (Settings.marginSide << 1))
                : (short)((Settings.screenWidth * 7) / 9);
        x = (short)((Settings.screenWidth - width) / 2);
        x += 4;
        width -= 8;
        setSelectMode(false);
        // Always grid mode, so checkHeight is already set when bulletArea reads it.
        setGridMode(true);
        short bulletArea = (short)(checkHeight + 8);
        buildSelectorImage();

        // rowHeight is known only after buildSelectorImage. Each row is budgeted at rowHeight + 5,
        // capped so the box fits between the margins with 10 pixels spare. Example: rowHeight 20,
        // viewRows 5 and checkHeight 12 give 5 * 25 + 20 = 145, then height 125 after the bullet
        // strip, and visibleCount 125 / 20 = 6.
        int rowStep = rowHeight + 5;
        int maxHeight = Settings.screenHeight - ((Settings.marginTop + Settings.marginBottom) + 10);
        int needed = (viewRows * rowStep) + bulletArea;
        height = (needed > maxHeight) ? (short)maxHeight : (short)(viewRows * rowStep + bulletArea);
        // Centres the box in the space between the top and bottom margins, then shifts it down by
        // the top margin and the 4-pixel inset.
        y = (short)((Settings.screenHeight - (Settings.marginTop + Settings.marginBottom) - height) / 2);
        y += Settings.marginTop;
        y += 4;
        height -= bulletArea;
        reset();
        visibleCount = (short) (height / rowHeight);
    }

    /**
     * paint pairs textParts[p] with numbers[p], so this must be called before indexed items are
     * painted, with at least as many parts as any row has numbers.
     */
    public final void setTextParts(byte[][] byteArray)
    {
        textParts = byteArray;
        totalTextCount = 0;
        for(int i = 0; i < textParts.length; i++)
            totalTextCount += textParts[i].length;
    }

    public final void setIndexedItems(int[][] intArray)
    {
        intItems = intArray;
        byteItems = null;
        // Any running task holds a row from the old items, so it is stopped before the counts are
        // recomputed.
        cancelAutoScroll();
        recalcLayout();
        updateScrollbar();
    }

    public final void setItems(byte[][] bytearray)
    {
        byteItems = bytearray;
        intItems = null;
        cancelAutoScroll();
        recalcLayout();
        updateScrollbar();
    }

    public final boolean isHandled()
    {
        return handled;
    }

    public final void drawScrollingText(Graphics g)
    {
        // Requires a live autoScrollTask, since the text and horizontal offset come from it. The
        // selector image is drawn first so that it covers the text drawn on the previous step.
        int rowY = y + cursorOffset * rowHeight;
        handled = false;
        int left = x + 4;
        left = (selectMode || gridMode) ? left + checkWidth : left;
        g.drawImage(selectorImage, left, rowY + (rowHeight - selectorImage.getHeight()) / 2, 0);
        // The clip keeps the shifted text between the selector's end borders until it is reset to
        // the full screen below.
        g.clipRect((left + borderWidth), y, (innerWidth - (borderWidth << 1)), height);
        titleFont.setGraphics(g);
        titleFont.setTextWidth(innerWidth - (2 * borderWidth));
        titleFont.setText(ScrollTimerTask.bufferOf(autoScrollTask),
                0,
                (ScrollTimerTask.bufferOf(autoScrollTask)).length);
        if(Settings.alignToSelector)
            titleFont.setPosition(left + borderWidth + ScrollTimerTask.offsetOf(autoScrollTask),
                    rowY + (rowHeight - titleFont.lineHeight) / 2);
        else
            titleFont.setPosition(x + checkWidth + 4 + borderWidth + ScrollTimerTask.offsetOf(autoScrollTask),
                    rowY + (rowHeight - titleFont.lineHeight) / 2);
        titleFont.draw();
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    public final void paint(Graphics g)
    {
        int byteCount = (byteItems != null) ? byteItems.length : 0;
        int intCount = (intItems != null)  ? intItems.length  : 0;
        // Neither array has entries, so nothing is drawn, not even the box.
        if(byteCount == 0 && intCount == 0)
            return;
        if(backColor != 0xFFFFFFFF)
        {
            // The box lies 4 pixels outside the content area and is tall enough for the bullet
            // strip; it is the same rectangle that getBounds returns.
            int boxX = x - 4;
            int boxY = y - 4;
            int boxWidth = width + 8;
            int boxHeight = height + checkHeight + 8;
            g.setColor(backColor);
            g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);
            if(borderColor != 0xFFFFFFFF)
            {
                g.setColor(borderColor);
                g.setStrokeStyle(0);
                g.drawRoundRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5, 8, 8);
            }
        }

        int left = x + 4;
        left = (!selectMode && !gridMode) ? left : left + checkWidth;
        g.drawImage(selectorImage, left, y + (cursorOffset * rowHeight + (rowHeight - selectorImage.getHeight()) / 2), 0);

        titleFont.setGraphics(g);
        titleFont.setTextWidth(innerWidth - 2 * borderWidth);
        titleFont.setMaxLines(1);
        // Every full paint stops the auto-scroll and reschedules it below if the selected row is
        // still too wide, so scrolling restarts at offset 0 after the 500 ms delay.
        cancelAutoScroll();
        g.clipRect((left + borderWidth), y, (innerWidth - (borderWidth << 1)), height);
        // The loop reads items up to topIndex + visibleCount - 1, so it relies on that not
        // exceeding the item count.
        for(int row = topIndex; row < topIndex + visibleCount; row++)
        {
            byte[] rowText;
            if(byteItems != null)
                rowText = byteItems[row];
            else
            {
                // An int row is built as textParts[0], the digits of numbers[0], textParts[1], the
                // digits of numbers[1] and so on, then the fixed separator, then the chunk that
                // book.loadlist returns for numbers[0].
                int[] numbers = intItems[row];
                byte[] separator = {-52, -33, 87, 25, 27, 0, 23, -48, -33};
                byte[] title = book.loadlist.getChunk((short)numbers[0]);
                int total = 0;
                for(int n = 0; n < numbers.length; n++)
                {
                    String digits = Integer.toString(numbers[n]);
                    total += digits.length();
                }
                // The buffer size assumes toDigitGlyphs yields one byte per decimal digit, as
                // counted from Integer.toString. For example numbers {12, 3} reserve 3 bytes for
                // digits.
                rowText = new byte[total + totalTextCount + title.length + separator.length];
                int offset = 0;
                for(int p = 0; p < numbers.length; p++)
                {
                    byte[] numberBytes = ImageUtil.toDigitGlyphs(numbers[p]);
                    int partLength = textParts[p].length;
                    int numberLength = numberBytes.length;
                    System.arraycopy(textParts[p], 0, rowText, offset, partLength);
                    System.arraycopy(numberBytes, 0, rowText, offset + partLength, numberLength);
                    offset += partLength + numberLength;
                }

                System.arraycopy(separator, 0, rowText, offset, separator.length);
                System.arraycopy(title, 0, rowText, offset + separator.length, title.length);
            }

            // Width in pixels, compared against the clip width. Only the selected row, and only
            // while auto-scroll is enabled, gets a task.
            short textWidth = book.imageUtil.textWidth(rowText, 0, rowText.length);
            if(row == selectedIndex && autoScrollEnabled
                    && textWidth > innerWidth - (borderWidth << 1))
            {
                ensureAutoScrollTask();
                ScrollTimerTask.setBuffer(autoScrollTask, rowText);
                ScrollTimerTask.setOffset(autoScrollTask, 0);
                ScrollTimerTask.setRange(autoScrollTask, textWidth);
                // ensureAutoScrollTask supplies a fresh task because a java.util.TimerTask can be
                // scheduled only once. It first runs after 500 ms and then every 100 ms.
                timer.schedule(autoScrollTask, 500L, 100L);
            }

            // The two x positions differ only when neither mode is on, where the second one still
            // adds checkWidth. Both centre the text vertically in its window row.
            if(Settings.alignToSelector)
                titleFont.setPosition(borderWidth + left,
                        y + (row - topIndex) * rowHeight + (rowHeight - titleFont.lineHeight) / 2);

            else
                titleFont.setPosition(x + checkWidth + 4 + borderWidth,
                        y + (row - topIndex) * rowHeight + (rowHeight - titleFont.lineHeight) / 2);
            titleFont.setText(rowText, 0, rowText.length);
            titleFont.draw(); //draw item
        }
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        // Select mode gives the strip to the scroll bar; grid mode draws bullets instead.
        if(selectMode)
        {
            scrollbar.paint(g);
            return;
        }
        else if(gridMode)
        {
            byte vertOffset = 0;
            byte horizOffset = 0;
            byte gridRows = 0;
            // Splits selectedIndex into a page (vertOffset) and a slot within it (horizOffset).
            // Example: gridCapacity 4, itemCount 7, selectedIndex 5 gives rowPos 6 % 4 = 2 and
            // vertOffset 6 / 4 - 1 = 0, raised to 1, so horizOffset is 1 and gridRows 7 - 4 = 3.
            // selectedIndex 3 gives rowPos 0, which is set to 4, so page 0 and slot 3.
            if(gridCapacity > 0)
            {
                byte rowPos = (byte)((selectedIndex + 1) % gridCapacity);
                vertOffset = (byte)((selectedIndex + 1) / gridCapacity - 1);
                if(rowPos != 0)
                    vertOffset++;
                else
                    rowPos = gridCapacity;
                horizOffset = (byte)(rowPos - 1);
                gridRows = (byte)(itemCount - vertOffset * gridCapacity);
                if(gridRows > gridCapacity)
                    gridRows = gridCapacity;
            }

            int bulletX = x + (width - gridColumns * checkWidth) / 2;
            int bulletY = y + (height - gridRows * checkHeight) / 2;
            // Draws a column of gridRows bullets at the left edge, centred vertically, with the
            // current slot highlighted.
            for(int row = 0; row < gridRows; row++)
            {
                if(row == horizOffset)
                    g.drawImage(checkImages[1], x, bulletY + checkHeight * row, 0);
                else
                    g.drawImage(checkImages[0], x, bulletY + checkHeight * row, 0);
            }

            // Draws a row of gridColumns bullets just below the content, centred horizontally,
            // with the current page highlighted.
            for(int voffset = 0; voffset < gridColumns; voffset++)
            {
                if(voffset == vertOffset)
                    g.drawImage(checkImages[1], bulletX + checkWidth * voffset, y + height, 0);
                else
                    g.drawImage(checkImages[0], bulletX + checkWidth * voffset, y + height, 0);
            }

        }
    }

    public final boolean moveDown()
    {
        // On the window's last row, the window scrolls if items remain, and past the last item the
        // selection wraps to the first. Otherwise only the cursor moves down. The method returns
        // true in every case.
        if(cursorOffset + 1 >= visibleCount)
        {
            if(selectedIndex + 1 < itemCount)
            {
                selectedIndex++;
                topIndex++;
                scrollbar.scrollDown();
            } else
            {
                cancelAutoScroll();
                resetScroll();
                updateScrollbar();
            }
        } else
        {
            selectedIndex++;
            cursorOffset++;
        }
        return true;
    }

    /**
     * Mirror of moveDown. From the first item it wraps to the last, with the window showing the
     * final visibleCount rows. Example: itemCount 10 and visibleCount 4 give cursorOffset 3,
     * selectedIndex 9 and topIndex 6.
     */
    public final boolean moveUp()
    {
        if(selectedIndex == topIndex)
        {
            if(selectedIndex != 0)
            {
                selectedIndex--;
                topIndex--;
                scrollbar.scrollUp();
            } else
            {
                cancelAutoScroll();
                cursorOffset = (short)(visibleCount - 1);
                selectedIndex = (short)(itemCount - 1);
                topIndex = (short)(selectedIndex - cursorOffset);
                syncCursor();
                updateScrollbar();
            }
        } else
        {
            selectedIndex--;
            cursorOffset--;
        }
        return true;
    }

    /**
     * Puts index at the top of the window unless that would run past the end, then derives
     * cursorOffset. Example: itemCount 10, visibleCount 4 and index 8 give topIndex 6 and
     * cursorOffset 2.
     */
    public final void setSelectedIndex(short index)
    {
        selectedIndex = index;
        topIndex = (index > itemCount - visibleCount)
                ? (short)(itemCount - visibleCount)
                : index;
        syncCursor();
        if(selectMode)
            scrollbar.scrollTo(selectedIndex);
    }

    public final short[] getBounds()
    {
        short [] bounds = {(short)(x - 4),
                           (short)(y - 4),
                           (short)(width + 8),
                           (short)(height + checkHeight + 8)};
        return bounds;
    }

    public final short getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Moves neither the window nor cursorOffset; call syncCursor afterwards to restore
     * cursorOffset = selectedIndex - topIndex. setTopIndex below behaves the same way.
     */
    public final void setCursorIndex(short index) {
        selectedIndex = index;
    }

    public final short getTopIndex()
    {
        return topIndex;
    }

    public final void setTopIndex(short index) {
        topIndex = index;
    }

    public final void setAutoScrollEnabled(boolean enable)
    {
        autoScrollEnabled = enable;
    }

    public final short getItemCount()
    {
        return itemCount;
    }

    public final void syncCursor()
    {
        cursorOffset = (short)(selectedIndex - topIndex);
    }

    public final void resetScroll()
    {
        cursorOffset = 0;
        topIndex = 0;
        selectedIndex = 0;
    }

    public final short getVisibleCount()
    {
        return visibleCount;
    }

    /**
     * Also zeroes visibleCount. The layout methods set it again after calling this, and
     * recalcLayout recomputes it once items are set.
     */
    void reset()
    {
        itemCount = 0;
        topIndex = 0;
        visibleCount = 0;
        cursorOffset = 0;
        selectedIndex = 0;
        byteItems = null;
        intItems = null;
        handled = false;
    }

    /**
     * Builds the highlight bar once per layout. The selector tile is repeated across innerWidth,
     * and the two end images go at each end over strips painted in the backColor current at this
     * moment, so setBackColor must come before the layout call. The tile's height becomes
     * rowHeight.
     */
    private void buildSelectorImage()
    {
        Image[] arr = (Settings.menuStyle == 2)
                    ? book.imageUtil.loadImages("/mth.cn/mth.osdb", 2, false)
                    : book.imageUtil.loadImages("/mth.cn/mth.osd",  2, false);
        borderWidth = (short)arr[0].getWidth();
        Image selector = (Settings.menuStyle == 2)
                         ? book.imageUtil.loadImage("/mth.cn/mth.octb")
                         : book.imageUtil.loadImage("/mth.cn/mth.oct");
        int w = selector.getWidth();
        int h = selector.getHeight();
        // Example: width 200 with a 4-pixel strip gives innerWidth 200 - 8 - 4 = 188.
        innerWidth = (short)(width - 8);
        innerWidth = (selectMode || gridMode) ? (short)(innerWidth - checkWidth)
                                              : innerWidth;
        rowHeight = (short)h;
        selectorImage = Image.createImage(innerWidth, h);
        Graphics g = selectorImage.getGraphics();
        ImageUtil.fill(g, selector, innerWidth, h, 0, 0);
        g.setColor(backColor);
        g.fillRect(0, 0, borderWidth, h);
        g.fillRect(innerWidth - borderWidth, 0, borderWidth, h);
        g.drawImage(arr[0], 0, 0, 0);
        g.drawImage(arr[1], innerWidth - borderWidth, 0, 0);
    }

    private void updateScrollbar()
    {
        // Grid mode has no scroll bar, so nothing is updated there.
        if(!gridMode)
        {
            scrollbar.setItems(itemCount, visibleCount, rowHeight);
            scrollbar.scrollTo(selectedIndex);
        }
    }

    public final Image getCheckedIcon()
    {
        return checkImages[1];
    }

    private void recalcLayout()
    {
        // Afterwards visibleCount never exceeds itemCount, and an empty list gives 0 for both.
        visibleCount = (short)(height / rowHeight);
        int byteCount = (byteItems != null) ? byteItems.length : 0;
        int intCount = (intItems != null)  ? intItems.length  : 0;
        itemCount = (byteCount > 0) ? (short)byteCount : (short)intCount;
        if(itemCount < visibleCount)
            visibleCount = itemCount;
        // gridCapacity is how many bullets fit down the strip, capped at itemCount, and
        // gridColumns is the ceiling of itemCount / gridCapacity. Example: height 100, checkHeight
        // 12 and itemCount 19 give capacity 8, then 19 / 8 = 2 plus 1 for the remainder, so 3.
        if(gridMode)
        {
            gridCapacity = (byte)(height / checkHeight);
            if(itemCount < gridCapacity)
                gridCapacity = (byte)itemCount;
            gridColumns = (gridCapacity == 0)
                        ? (byte)0
                        : (byte)(itemCount / gridCapacity);
            if(gridCapacity != 0 && itemCount % gridCapacity != 0)
                gridColumns++;
        }
    }

    public final void cancelAutoScroll()
    {
        if(autoScrollTask != null)
        {
            autoScrollTask.cancel();
            // Nulling the field is what makes ensureAutoScrollTask build a new task.
            autoScrollTask = null;
        }
    }

    /**
     * Keeps the task's text, range and current offset, then stops the task, so restoreAutoScroll
     * can resume from the same offset. Without a running task nothing is saved.
     */
    public final void saveAutoScroll()
    {
        if(autoScrollTask != null)
        {
            savedBytes = autoScrollTask.getBuffer();
            savedRange = autoScrollTask.getRange();
            savedOffset = autoScrollTask.getOffset();
            cancelAutoScroll();
        }
    }

    /**
     * Resumes after 10 ms instead of paint's 500 ms and clears the snapshot, so a second call does
     * nothing.
     */
    public final void restoreAutoScroll()
    {
        if(savedBytes != null)
        {
            ensureAutoScrollTask();
            ScrollTimerTask.setBuffer(autoScrollTask, savedBytes);
            ScrollTimerTask.setOffset(autoScrollTask, savedOffset);
            ScrollTimerTask.setRange(autoScrollTask, savedRange);
            savedBytes = null;
            savedOffset = 0;
            savedRange = 0;
            timer.schedule(autoScrollTask, 10L, 100L);
        }
    }

    /**
     * Hit test in screen coordinates, with the edges counted as inside. A hit on a shown row also
     * moves the selection and cursor there. Example: y 45 pixels below this.y with rowHeight 20
     * gives offset 2, which is item topIndex + 2.
     */
    public final int itemAt(int x, int y)
    {
        if(x < this.x || x > this.x + width ||
                y < this.y || y > this.y + height)
            return -1;

        short offset = (short)((y - this.y) / rowHeight);
        if(offset + topIndex >= itemCount || offset >= visibleCount)
            return -1;

        selectedIndex = (short)(offset + topIndex);
        cursorOffset = offset;
        return selectedIndex;
    }

    private void ensureAutoScrollTask()
    {
        // cancelAutoScroll always leaves the field null, so a new task bound to this list is
        // created on every call.
        cancelAutoScroll();
        if(autoScrollTask == null)
            autoScrollTask = new ScrollTimerTask(this);
    }

    static boolean setHandled(ScrollList list, boolean flag)
    {
        list.handled = true;
        return true;
    }

    static Canvas canvasOf(ScrollList list)
    {
        return list.canvas;
    }
}
