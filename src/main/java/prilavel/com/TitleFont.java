package prilavel.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws labels, list rows and popup text with TextPager's rules: 223 is a space, 224 and 246 end
 * a line, 233..240 are diacritics drawn over the previous glyph. It reads the body font's strips
 * and tables under its own font index, so Settings.fontIndex is never touched.
 */
public final class TitleFont {
    private MBook book;
    private Graphics graphics;
    private Image fontImage;
    /**
     * Cumulative x positions in the strip, as in TextPager.
     */
    private short[] charWidths;
    /**
     * Two raises per base glyph, for ordinary diacritics and for 236 and 238, as in TextPager.
     */
    private byte[] glyphOffsets;
    private int fontIndex;
    private int lastGlyph = -1;

    private byte[] text;
    private int start;
    private int length;
    private int startX, startY;
    private int textWidth;
    private int maxLines = 1;
    private boolean outline = true;

    /**
     * The font's line height plus 2, set as soon as a font is loaded.
     */
    public int lineHeight = 14;
    /**
     * Rows found by layout, at most maxLines.
     */
    public int rowCount;

    public TitleFont(MBook bookRef) {
        book = bookRef;
    }

    /**
     * Loads strip index + 1 and slot index of the body font's tables. A failure is only printed.
     */
    public final void setFontIndex(int index) {
        try {
            fontIndex = index;
            // lineHeight is set before the strip loads. If a later step throws, the previous image
            // and tables stay in use.
            lineHeight = TextPager.fontLineHeights[index] + 2;
            fontImage = book.imageUtil.loadImage("/mth.fo/mth.nf/mth.nf" + (index + 1));
            charWidths = TextPager.readWidths(index);
            glyphOffsets = TextPager.readRaises(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setMaxLines(int rows) {
        maxLines = rows;
    }

    public final void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Drops any earlier layout: the text is drawn as it is, breaking only at 224 and 246.
     */
    public final void setText(byte[] txt, int from, int len) {
        text = txt;
        start = from;
        length = len;
    }

    /**
     * The wrap width; right-to-left text starts at x + width.
     */
    public final void setTextWidth(int w) {
        textWidth = w;
    }

    public final void setPosition(int x, int y) {
        startX = x;
        startY = y;
    }

    /**
     * While on, each glyph is first drawn one pixel right and down as its outline.
     */
    public final void setOutline(boolean on) {
        outline = on;
    }

    /**
     * Wraps at the last space before a word that runs past the width, on a copy of the text, so
     * the caller's array keeps no break marks. A word wider than the whole width stays on its row.
     */
    public final void layout() {
        // The copy is exactly length bytes and start moves to 0, so the 224 marks written below
        // never reach the caller's array.
        byte[] copy = new byte[length];
        System.arraycopy(text, start, copy, 0, length);
        text = copy;
        start = 0;

        // Empty text lays out as zero rows. Otherwise the first row exists before any glyph is
        // seen.
        int rows = length > 0 ? 1 : 0;
        int rowWidth = 0;
        int wordWidth = 0;
        int space = -1;

        for (int i = 0; i < length; i++) {
            // Bytes are signed, so the mask maps them to 0..255. For example, -32 becomes 224.
            int glyph = text[i] & 0xFF;

            if (glyph == 224 || glyph == 246) {
                rows++;
                rowWidth = 0;
                wordWidth = 0;
                space = -1;
            } else if (glyph == 223) {
                // rowWidth holds the word just ended but not its space. If that overflows, the row
                // breaks at the previous space and the finished word opens the new row. With no
                // earlier space on the row, nothing breaks.
                if (rowWidth > textWidth && space >= 0) {
                    // -32 is 224 as a signed byte, so draw() starts a new row here.
                    text[space] = -32;
                    rows++;
                    rowWidth = wordWidth;
                }
                space = i;
                rowWidth += charWidth(glyph);
                wordWidth = 0;
            } else if (glyph < 233 || glyph > 240) {
                rowWidth += charWidth(glyph);
                wordWidth += charWidth(glyph);
            }
        }

        // The last word has no space after it, so its overflow is checked once the loop ends.
        if (rowWidth > textWidth && space >= 0) {
            text[space] = -32;
            rows++;
        }
        // Rows past maxLines are still marked but never drawn.
        rowCount = rows < maxLines ? rows : maxLines;
    }

    /**
     * Forgets the last base glyph drawn, so a diacritic at the start of the next text is not
     * raised for it.
     */
    public final void clearMarks() {
        lastGlyph = -1;
    }

    /**
     * Accepts signed bytes or 0..255. A space is a quarter of its strip width and a line end
     * takes none.
     */
    public final int charWidth(int index) {
        return TextPager.glyphWidth(charWidths, index);
    }

    /**
     * Draws at most maxLines rows, lineHeight apart. In right-to-left layout the pen starts at
     * x + width and moves left.
     */
    public final void draw() {
        int row = 0;
        int y = startY + 1;
        int x = Settings.rtlLayout ? startX + textWidth : startX;

        for (int i = start; i < start + length; i++) {
            int glyph = text[i] & 0xFF;

            if (glyph == 224 || glyph == 246) {
                row++;
                // Rows past maxLines are not drawn at all, so the loop stops at that line end.
                if (row >= maxLines) {
                    break;
                }
                y += lineHeight;
                x = Settings.rtlLayout ? startX + textWidth : startX;
            } else if (glyph == 223) {
                x += Settings.rtlLayout ? -charWidth(glyph) : charWidth(glyph);
            } else if (glyph >= 233 && glyph <= 240) {
                // drawn where the base glyph just drawn starts, without moving the pen
                int raise = 0;
                if (lastGlyph != -1) {
                    // Two raises per base glyph. For example, base 5 with 236 reads index 11, and
                    // with 233 reads index 10.
                    raise = glyphOffsets[(lastGlyph << 1) + (glyph == 236 || glyph == 238 ? 1 : 0)];
                }
                // Left to right, the pen already stands past the base glyph, so it steps back by
                // the glyph's width. Right to left, the pen already sits at the glyph's start.
                drawGlyph(glyph, Settings.rtlLayout || lastGlyph == -1 ? x : x - charWidth(lastGlyph), y - raise);
            } else {
                if (Settings.rtlLayout) {
                    x -= charWidth(glyph);
                    drawGlyph(glyph, x, y);
                } else {
                    drawGlyph(glyph, x, y);
                    x += charWidth(glyph);
                }
                // lastGlyph survives between draw() calls until clearMarks().
                lastGlyph = glyph;
            }
        }
    }

    private void drawGlyph(int glyph, int x, int y) {
        int w = charWidth(glyph);
        int h = TextPager.fontHeights[fontIndex];

        if (outline) {
            // The outline is drawn first so the glyph itself lands on top of it.
            graphics.drawRegion(fontImage, charWidths[glyph], 0, w, h, Sprite.TRANS_NONE, x + 1, y + 1, 0);
        }
        graphics.drawRegion(fontImage, charWidths[glyph], 0, w, h, Sprite.TRANS_NONE, x, y, 0);
    }
}
