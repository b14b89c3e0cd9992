/*
 * Lays out and draws one page of byte-encoded text with a bitmap font, reading each byte as a
 * glyph index (negative bytes plus 256). Callers set the text, width, page height, font and
 * graphics, then call repaint or redraw. These run layoutLines, which rewrites the text in place:
 * overflowing spaces become wrap marks (-32) and paragraph ends become -10. It also counts lines,
 * picks the line height from whether diacritics occur, and stores spare width per visible line.
 * paint walks the visible bytes in either direction, spreading each line's spare pixels over its
 * spaces. nextLine and previousLine scroll by moving the window bounds and shifting the justify
 * rows. A table of highlight rows is filled during paint.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextPager {
    /**
     * One strip holding all glyphs; a glyph's source x is its charWidths entry.
     */
    private Image fontImage;

    private MBook book;

    private Graphics graphics = null;

    private int startX;
    private int startY;

    /**
     * Pen position read by drawGlyph and drawHighlight and moved by setDrawPos.
     */
    private int drawX, drawY;

    /**
     * The caller's array itself; layoutLines writes break marks into it.
     */
    private byte[] text;

    /**
     * After setText the range runs from 0 to the last index; lineStart and lineEnd bound the
     * visible window by byte index.
     */
    private int startOffset;
    private int endOffset;
    private int lineStart;
    private int lineEnd;

    /**
     * Number of lines scrolled past since the last layout.
     */
    public int topLine;

    public byte lineCount;
    public byte lineHeight = 14;
    /**
     * Line count found by the last layout, used by nextLine to stop at the end.
     */
    public int totalLines;

    private int wordGap = 0;
    private int pageWidth = 0;

    /**
     * Last base glyph drawn, kept across paint calls; diacritics use it to pick their raise and
     * left-to-right position.
     */
    private int lastGlyph = -1;
    private byte[] glyphOffsets; // 'erab offsets

    /**
     * Set when the visible window reaches the text's last index.
     */
    protected boolean endReached = false;
    /**
     * Cumulative x positions: a glyph's width is the next entry minus its own.
     */
    private short[] charWidths;

    /**
     * Indexed by font 0 to 3; the taller heights are used when the text has diacritics, the
     * shorter ones otherwise.
     */
    public static byte[] fontHeights = { 28, 35, 40, 47 };
    public static byte[] fontLineHeights = { 16, 21, 24, 26 };

    /**
     * One row per visible line: count of spaces, then spare pixels to spread over them.
     */
    private int[][] justifyGaps;
    private boolean justifyEnabled = true;

    private boolean selecting = false;
    private int pageHeight = 0;

    /**
     * Index of the last used highlight row; -1 means none.
     */
    private short highlightIndex = -1;
    private int[][] highlights = null;

    /**
     * Marks written by the last layout; getBreakPositions uses it to size its result.
     */
    private short breakCount = 0;
    /**
     * Set once layoutLines has written its marks into the current text.
     */
    private boolean laidOut = false;
    /**
     * True when the last layout found diacritics and chose the taller line height.
     */
    private boolean pointed = false;

    public TextPager(MBook bookRef) {
        book = bookRef;
        highlights = new int[1000][3];
    }

    public final byte[] getText() {
        return this.text;
    }

    private void loadFont(byte index) {
        try {
            Settings.fontIndex = index;

            // layoutLines later overwrites this line height according to whether diacritics are
            // present.
            lineHeight = (byte) (fontLineHeights[Settings.fontIndex] + 2);

            // Font resources are numbered from 1, so index 0 loads the file ending in 1.
            fontImage = book.imageUtil.loadImage("/mth.fo/mth.nf/mth.nf" + (Settings.fontIndex + 1));
            charWidths = readWidths(Settings.fontIndex);
            glyphOffsets = readRaises(Settings.fontIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Font index's cumulative x positions, from its slot at index << 9 in the info resource.
     * TitleFont reads the same tables under its own index.
     */
    static short[] readWidths(int index) throws IOException {
        InputStream infoStream = TextPager.class.getResourceAsStream(
                "/mth.fo/mth.nf/mth.info");
        byte[] infoData = new byte[infoStream.available()];
        new DataInputStream(infoStream).readFully(infoData);
        infoStream.close();

        // Each font slot is 512 bytes of two-byte entries at index * 512; for example, a 2048-byte
        // resource gives 256 entries.
        short[] charWidths = new short[infoData.length / 8];

        int offset = index << 9;
        for (int i = 0; i < charWidths.length; i++) {
            charWidths[i] = ImageUtil.bytesToShort(infoData[offset + (i << 1)],
                    infoData[offset + (i << 1) + 1]);
        }
        return charWidths;
    }

    /**
     * Font index's diacritic raises, two per base glyph, from its slot in the erab resource.
     */
    static byte[] readRaises(int index) throws IOException {
        InputStream erabStream = TextPager.class.getResourceAsStream(
                "/mth.fo/mth.nf/mth.erab");
        byte[] erabData = new byte[erabStream.available()];
        new DataInputStream(erabStream).readFully(erabData);
        erabStream.close();

        // Each slot is 512 one-byte raises at index * 512, two per glyph; for example, a 2048-byte
        // resource gives 512 raises.
        byte[] glyphOffsets = new byte[erabData.length / 4];

        int offset = index << 9;
        for (int i = 0; i < glyphOffsets.length; i++) {
            glyphOffsets[i] = erabData[offset + i];
        }
        return glyphOffsets;
    }

    /**
     * Layout always starts at index 0 and ends at length - 1, so empty text gives -1; clearing
     * laidOut keeps the next layout from turning existing -32 bytes back into spaces.
     */
    public final void setText(byte[] txt, int from, int length) {
        this.text = txt;
        this.laidOut = false;
        this.startOffset = 0;
        this.endOffset = length - 1;
        this.lineStart = 0;
        this.lineEnd = this.endOffset;
    }

    public final void clearJustify() {
        this.justifyEnabled = false;
        this.justifyGaps = null;
    }

    /**
     * Returns {space count, pixels left over} for bytes start to end, counting one extra space
     * width at the start.
     */
    private int[] measureLine(byte[] textData, int start, int end) {
        int spCount = 0;
        int totalWidth = 0;
        int availWidth = this.pageWidth;
        int[] metrics = { 0, 0 };

        totalWidth += charWidth(-33);

        for (int i = start; i <= end; i++) {
            // A paragraph end makes the line count as full with no spaces, so paint leaves that
            // line unjustified.
            if (textData[i] == -33) {
                spCount++;
            } else if (textData[i] == -10) {
                totalWidth = availWidth;
                spCount = 0;
                break;
            }

            // Bytes from -23 to -1 (233 to 255, including the diacritics) add no width here.
            if (!(textData[i] < 0 && textData[i] > -24)) {
                totalWidth += charWidth(textData[i]);
            }
        }

        metrics[0] = spCount;
        metrics[1] = availWidth - totalWidth;
        return metrics;
    }

    /**
     * Widths build up per word: a space (223) closes the word and is counted with it, and a
     * paragraph end closes the line. nextSpacePos holds the index of the last space or break,
     * where a wrap can go.
     */
    private void layoutLines(int from, int to) {
        clearJustify();

        // Wrap marks from an earlier layout of this text read as 224 paragraph ends, so they go
        // back to spaces first.
        for (int i = from; laidOut && i <= to; i++) {
            if (text[i] == -32) {
                text[i] = -33;
            }
        }
        laidOut = true;

        int generalLineCount = 0;
        int diacriticCount = 0;
        int nextSpacePos = 0;
        int wordWidth = 0;
        int widthLeft = this.pageWidth;

        breakCount = 0;

        for (int i = from; i <= to; i++) {
            int glyphNum = text[i];
            if (glyphNum < 0) {
                glyphNum += 256;
            }

            // Diacritics are counted but take no width.
            if (glyphNum >= 233 && glyphNum <= 240) {
                diacriticCount++;
            } else {
                wordWidth += charWidth(glyphNum);

                if (glyphNum == 224 || glyphNum == 246) {
                    // paragraph end: forced break, and a wrap first if the last word overflows; a
                    // paragraph end closing the text starts no new line
                    if (i < to) generalLineCount++;

                    if (widthLeft - wordWidth < 0 && text[nextSpacePos] == -33) {
                        generalLineCount++;
                        // The break is put on the last space before the overflowing word; a first
                        // word with no space before it stays whole on its line.
                        text[nextSpacePos] = -32;
                        breakCount++;
                    }

                    // Each paragraph end is stored as -10 (246), so later scans look for just -32
                    // and -10.
                    text[i] = -10;
                    nextSpacePos = i;
                    wordWidth = 0;
                    widthLeft = pageWidth;
                    breakCount++;
                } else if (glyphNum == 223) {
                    // Example: 30 pixels left and a 40-pixel word force a wrap at the previous
                    // space, leaving 100 - 40 = 60 on a 100-pixel page.
                    if (widthLeft - wordWidth < 0 && text[nextSpacePos] == -33) {
                        // word does not fit: wrap at the previous space
                        text[nextSpacePos] = -32;
                        generalLineCount++;
                        breakCount++;
                        nextSpacePos = i;
                        widthLeft = pageWidth - wordWidth;
                        wordWidth = 0;
                    } else {
                        widthLeft -= wordWidth;
                        nextSpacePos = i;
                        wordWidth = 0;
                    }
                }
            }
        }

        // The final word after the last space gets the same overflow check.
        if (widthLeft - wordWidth < 0 && text[nextSpacePos] == -33) {
            text[nextSpacePos] = -32;
            generalLineCount++;
            breakCount++;
        }

        // Lines are wraps plus one; text whose last index is 0 or below counts as no lines.
        if (to > 0) {
            this.totalLines = generalLineCount + 1;
        } else {
            this.totalLines = 0;
        }

        if (diacriticCount > 0) {
            this.lineHeight = (byte) (fontHeights[Settings.fontIndex] + 2);
            // pageHeight is in pixels, so lineCount is how many lines fit, for example
            // 200 / 18 = 11 lines.
            setLineCount((byte) (pageHeight / this.lineHeight));
            pointed = true;
        } else {
            this.lineHeight = (byte) (fontLineHeights[Settings.fontIndex] + 2);

            setLineCount((byte) (pageHeight / this.lineHeight));

            pointed = false;
        }

        endReached = false;

        // Empty text leaves an empty window and no justify rows.
        if (endOffset < 0) {
            this.lineStart = startOffset;
            this.lineEnd = -1;

            return;
        }

        this.lineStart = startOffset;
        this.lineEnd = startOffset;
        this.topLine = 0;

        // Fills one justify row for each of the first lineCount lines; each line runs to the next
        // mark or to endOffset.
        if (lineCount != 0) {
            this.justifyGaps = new int[lineCount][2];
            this.justifyEnabled = true;

            int i = this.lineEnd;

            for (int j = 1; j <= lineCount; j++) {
                i = lineEnd;

                while (!(text[i] == -32 || text[i] == -10 || i >= endOffset)) {
                    i++;
                }

                int[] metrics = measureLine(text, lineEnd, i);

                justifyGaps[j - 1][0] = metrics[0];
                justifyGaps[j - 1][1] = metrics[1];

                // lineEnd points at the next line's start during the loop and is stepped back once
                // afterwards to the last visible index.
                lineEnd = i + 1;

                // The text's final line is zeroed so paint leaves it ragged.
                if (i == endOffset) {
                    lineEnd = endOffset + 1;
                    endReached = true;

                    justifyGaps[j - 1][0] = 0;
                    justifyGaps[j - 1][1] = 0;
                    break;
                }
            }

            lineEnd--;
        } else {
            // A line count of 0 makes the whole text visible.
            this.lineEnd = endOffset;
        }
    }

    public final int charWidth(int index) {
        return glyphWidth(charWidths, index);
    }

    /** charWidth for the cumulative x positions of any font, as TitleFont has its own. */
    static int glyphWidth(short[] charWidths, int index) {
        // Bytes are signed, so -33 becomes glyph 223.
        if (index < 0) {
            index += 256;
        }

        int result = charWidths[index + 1] - charWidths[index];

        // A space takes a quarter of its font slot (16 pixels gives 4), and paragraph marks take
        // no width.
        if (index == 223) {
            result /= 4;
        } else if (index == 224 || index == 246) {
            result = 0;
        }

        return result;
    }

    /**
     * Requires setGraphics and a prior layout.
     */
    public final void paint() {
        int extraSpaceOnLine = 0;
        int spareSpace = 0;
        int lineNo = 0;
        int penX = 0;
        int penY = 0;
        int i = 0;

        // Per-space extra pixels and a remainder handed out one pixel each to the first spaces;
        // for example, 13 spare pixels over 4 spaces give 3 each and one more to the first space.
        if (justifyGaps != null) {
            if (justifyGaps[0][0] != 0 && justifyEnabled) {
                spareSpace = justifyGaps[0][1] / justifyGaps[0][0];
                extraSpaceOnLine = justifyGaps[0][1] % justifyGaps[0][0];
            }
        }

        i = lineStart;

        // Right-to-left layout starts the pen at the right edge and moves it leftwards.
        penY = startY + 1;

        if (!Settings.rtlLayout) {
            penX = this.startX;
        } else {
            penX = this.startX + pageWidth;
        }

        setDrawPos(penX, penY);

        while (i <= lineEnd) {
            int glyph = text[i];

            if (glyph < 0) {
                glyph += 256;
            }

            drawHighlight(i, this.graphics);

            // -32 wrap marks and -10 paragraph ends (224 and 246) both start the next line and
            // load its justify row.
            if (glyph == 224 || glyph == 223 || glyph == 246) {
                if (glyph == 224 || glyph == 246) {
                    spareSpace = 0;
                    extraSpaceOnLine = 0;

                    lineNo++;

                    if (justifyEnabled && justifyGaps != null) {
                        if (lineNo < lineCount) {
                            if (justifyGaps[lineNo][0] != 0) {
                                spareSpace = (byte) (justifyGaps[lineNo][1] / justifyGaps[lineNo][0]);
                                extraSpaceOnLine = (byte) (justifyGaps[lineNo][1] % justifyGaps[lineNo][0]);
                            }
                        }
                    }

                    penY += lineHeight;

                    if (!Settings.rtlLayout) {
                        penX = this.startX;
                    } else {
                        penX = this.startX + pageWidth;
                    }

                    setDrawPos(penX, penY);
                } else if (glyph == 223) {
                    if (!Settings.rtlLayout) {
                        penX += charWidth(glyph);
                        penX += spareSpace;

                        if (extraSpaceOnLine > 0) {
                            penX++;
                            extraSpaceOnLine--;
                        }

                        setDrawPos(penX, penY);
                    } else {
                        penX -= charWidth(glyph);
                        penX -= spareSpace;

                        if (extraSpaceOnLine > 0) {
                            penX--;
                            extraSpaceOnLine--;
                        }

                        setDrawPos(penX, penY);
                    }
                }
            } else {
                // A diacritic is drawn where the base glyph just drawn starts, without moving the
                // pen, so it sits over that glyph; left to right, the pen has passed the glyph.
                if (glyph >= 233 && glyph <= 240) {
                    setDrawPos(Settings.rtlLayout || lastGlyph == -1 ? penX : penX - charWidth(lastGlyph), penY);
                    drawGlyph(fontImage, glyph, this.graphics);
                } else {
                    // Right to left, the pen moves left before drawing; left to right, the glyph
                    // is drawn first and the pen then advances.
                    if (Settings.rtlLayout) {
                        penX -= charWidth(glyph);
                        setDrawPos(penX, penY);
                        drawGlyph(fontImage, glyph, this.graphics);
                    } else {
                        drawGlyph(fontImage, glyph, this.graphics);
                        penX += charWidth(glyph);

                        setDrawPos(penX, penY);
                    }

                    // Remembered so that a following diacritic gets this glyph's raise.
                    this.lastGlyph = glyph;
                }
            }

            i++;
        }
    }

    /**
     * Discards highlights and lays out again from the top; redraw does the same but keeps the
     * highlights.
     */
    public final void repaint() {
        this.startY = 0;
        this.endReached = false;

        highlightIndex = -1;

        layoutLines(startOffset, endOffset);
    }

    public final void redraw() {
        this.startY = 0;
        this.endReached = false;

        layoutLines(startOffset, endOffset);
    }

    private void setDrawPos(int x, int y) {
        this.drawX = x;
        this.drawY = y;
    }

    /**
     * Copies the glyph's region from the strip: x from charWidths, its width, and the taller font
     * height.
     */
    private void drawGlyph(Image img, int index, Graphics g) {
        int arabicHeight = fontHeights[Settings.fontIndex];
        int arabicWidth = charWidth(index);

        int yPos = this.drawY;

        // diacritics are raised according to the glyph they sit on
        if (index >= 233 && index <= 240) {
            if (lastGlyph != -1) {
                // Glyphs 236 and 238 use the second raise of the base glyph's pair; the other
                // diacritics use the first.
                if (index == 236 || index == 238) {
                    yPos -= glyphOffsets[(this.lastGlyph << 1) + 1];
                } else {
                    yPos -= glyphOffsets[this.lastGlyph << 1];
                }
            }
        }

        g.drawRegion(img, charWidths[index], 0, arabicWidth, arabicHeight, Sprite.TRANS_NONE,
                this.drawX, yPos, 0);
    }

    /**
     * Forward moves rows 1 to lineCount - 1 up one, freeing the last row; backward moves rows 0 to
     * lineCount - 2 down one, freeing the first. With 3 rows going backward, row 2 takes row 1,
     * then row 1 takes row 0.
     */
    private void shiftJustify(boolean forward) {
        int dy = forward ? 1 : -1;
        int b0 = forward ? 1 : lineCount - 2;

        for (int i = 1; i < lineCount; i++) {
            justifyGaps[b0 - dy][0] = justifyGaps[b0][0];
            justifyGaps[b0 - dy][1] = justifyGaps[b0][1];

            b0 += dy;
        }
    }

    public final boolean nextLine() {
        if (endReached)
            return false;

        if (lineCount + topLine + 1 > totalLines) {
            return false;
        }

        int i = 0;

        topLine++;

        i = lineStart;

        // The new top line starts just after the old top line's first mark.
        while (!(text[i] == -32 || text[i] == -10)) {
            i++;
        }

        lineStart = i + 1;

        i = lineEnd + 1;

        // The new bottom line runs from just after the old window end to the next mark or to
        // endOffset.
        while (!(text[i] == -32 || text[i] == -10 || i >= endOffset)) {
            i++;
        }

        int[] metrics = measureLine(text, lineEnd + 1, i);

        if (justifyGaps != null && justifyEnabled) {
            shiftJustify(true);

            justifyGaps[lineCount - 1][0] = metrics[0];
            justifyGaps[lineCount - 1][1] = metrics[1];
        }

        lineEnd = i;

        if (i == endOffset) {
            this.endReached = true;
            this.lineEnd = endOffset;

            if (justifyEnabled) {
                justifyGaps[lineCount - 1][0] = 0;
                justifyGaps[lineCount - 1][1] = 0;
            }
        }

        return true;
    }

    public final boolean previousLine() {
        if (topLine == 0)
            return false;

        topLine--;

        int stopIdx = this.lineStart;

        // Two marks in a row, or a mark at index 0, mean the line above is empty, so lineStart
        // steps back by just one byte.
        if ((text[this.lineStart - 1] == -32 || text[this.lineStart - 1] == -10)
                && (this.lineStart == 1 || text[this.lineStart - 2] == -32 || text[this.lineStart - 2] == -10)) {
            this.lineStart--;
        } else {
            // Otherwise it scans back from before the mark ending the line above to the previous
            // mark.
            int i = this.lineStart - 2;

            stopIdx = i + 1;

            while (i > 0 && !(text[i] == -32 || text[i] == -10)) {
                i--;
            }

            this.lineStart = i + 1;

            // With no mark before it, the line above starts at index 0.
            if (i == 0 && !(text[i] == -32 || text[i] == -10)) {
                this.lineStart = i;
            }
        }

        int[] metrics = measureLine(text, this.lineStart, stopIdx);

        int j = 0;

        // The window end moves back to the previous mark, dropping the bottom line.
        for (j = lineEnd - 1; !(text[j] == -32 || text[j] == -10); j--) {
            ;
        }

        lineEnd = j;

        if (justifyGaps != null && justifyEnabled) {
            shiftJustify(false);

            justifyGaps[0][0] = metrics[0];
            justifyGaps[0][1] = metrics[1];
        }

        if (endReached) {
            endReached = false;
        }

        return true;
    }

    public final void clearHighlights(int index) {
        // Drops every highlight row by resetting the used count.
        highlightIndex = -1;
    }

    public final void setLineCount(int n) {
        // -1 maps to 0, which layoutLines treats as showing the whole text.
        if (n != -1) {
            lineCount = (byte) n;
        } else {
            lineCount = 0;
        }
    }

    public final void setWidth(int w) {
        pageWidth = w;
    }

    public final void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public final int getLineStart() {
        return this.lineStart;
    }

    public final void setFontIndex(byte index) {
        loadFont(index);
    }

    public final void nextFont() {
        // Cycles through fonts 0 to 3.
        byte n = (byte) ((Settings.fontIndex + 1) % 4);
        loadFont(n);
    }

    public final void setOrigin(int x, int y) {
        startX = x;
        startY = y;
    }

    public final void setGraphics(Graphics _g) {
        graphics = _g;
    }

    private void drawHighlight(int pos, Graphics g) {
        int highlightHeight = 0;
        int highlightY = 0;

        // While selecting, row highlightIndex's start and end bound the range, and each glyph
        // inside it is filled.
        if (selecting) {
            highlightHeight = pointed ? fontHeights[Settings.fontIndex]
                    : fontLineHeights[Settings.fontIndex] + 6;

            highlightY = pointed ? drawY : drawY + 6;

            if (highlights[highlightIndex][0] <= pos
                    && highlights[highlightIndex][1] >= pos) {
                g.setColor(Settings.colorHighlight);
                // the pen is at the glyph's right edge in right-to-left layout, else at its left
                g.fillRect(Settings.rtlLayout ? drawX - charWidth(text[pos]) : drawX, highlightY,
                        charWidth(text[pos]), highlightHeight);
            }
        } else {
            // Otherwise each row starting at this position fills the width of its count of base
            // glyphs, measured by imageUtil.textWidth.
            for (short i = 0; i <= highlightIndex; i++) {
                if (highlights[i][0] == pos) {
                    g.setColor(Settings.colorHighlight);

                    int n = highlights[i][2];
                    int charPos = pos;

                    // advance over n base glyphs, skipping diacritics
                    for (int j = 0; j < n; charPos++) {
                        // Bytes below -23 or from 0 up are base glyphs; diacritics are passed over
                        // without being counted.
                        if ((text[charPos] < -23) || (text[charPos] >= 0)) {
                            j++;
                        }
                    }

                    short wordWidth = book.imageUtil.textWidth(text, pos, charPos);

                    if (pointed) {
                        g.fillRect(Settings.rtlLayout ? drawX - wordWidth : drawX, drawY, wordWidth,
                                fontHeights[Settings.fontIndex]);
                    } else {
                        if (!Settings.rtlLayout) {
                            g.fillRect(drawX, drawY, wordWidth,
                                    fontHeights[Settings.fontIndex]);
                        } else {
                            g.fillRect(drawX - wordWidth, drawY + 6, wordWidth,
                                    fontLineHeights[Settings.fontIndex]);
                        }
                    }
                }
            }
        }
    }

    public final void addHighlight(int startPos, int endPos, int wordCount) {
        // When the table is full, new highlights are dropped.
        if (this.highlightIndex >= (this.highlights.length - 1)) {
            return;
        }

        for (short i = 0; i <= highlightIndex; i++) {
            if (highlights[i][0] == startPos) {
                // For a row with the same start, the larger word count wins; equal counts replace
                // the row.
                if (this.highlights[i][2] > wordCount) {
                    return;
                } else {
                    this.highlights[i][0] = startPos;
                    this.highlights[i][1] = endPos;
                    this.highlights[i][2] = wordCount;

                    return;
                }
            }
        }

        this.highlightIndex++;

        this.highlights[this.highlightIndex][0] = startPos;
        this.highlights[this.highlightIndex][1] = endPos;
        this.highlights[this.highlightIndex][2] = wordCount;
    }

    public final int getHighlightStart() {
        // Returns 9999999 when there are no rows.
        int minPos = 9999999;

        for (short i = 0; i <= highlightIndex; i++) {
            if (highlights[i][0] < minPos) {
                minPos = highlights[i][0];
            }
        }

        return minPos;
    }

    public final short[] getBreakPositions() {
        short[] breakPositions = null;

        // Returns null when the last layout placed no marks; otherwise it scans the whole array
        // for -32 and -10.
        if (breakCount > 0) {
            breakPositions = new short[breakCount];

            int index = 0;

            for (int i = 0; i < this.text.length; i++) {
                if (text[i] == -32 || text[i] == -10) {
                    breakPositions[index] = (short) i;
                    index++;
                }
            }
        }

        return breakPositions;
    }

    public final boolean isPointed() {
        return this.pointed;
    }

    /**
     * Starts a one-row table with start and end both at the press; extendSelection moves the end,
     * and endSelection clears the table.
     */
    public final void startSelection(int pressPos) {
        this.selecting = true;
        this.highlightIndex = 0;
        this.highlights[this.highlightIndex][0] = pressPos;
        this.highlights[this.highlightIndex][1] = pressPos;
    }

    public final void extendSelection(int dragPos) {
        this.highlights[this.highlightIndex][1] = dragPos;
    }

    public final void endSelection() {
        this.selecting = false;
        this.highlightIndex = -1;
    }
}
