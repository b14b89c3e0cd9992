/*
 * Draws strings of digits and a few symbols from one glyph-strip image whose cell size depends on
 * Settings.fontSize. The constructor loads the image and picks the cell width and height. drawText
 * finds each character's column and copies one fixed-size cell per character. textWidth and
 * getCharHeight report sizes in the same fixed-width cells.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DigitFont {

    private final byte[] charWidths = {7, 12};
    private final byte[] charHeights = {11, 17};

    private byte charWidth = 7;
    private byte charHeight = 11;

    private final byte[][] glyphTable = {
        {0, 58}, // ':'
        {1, 47}  // '/'
    };

    private int glyphCount = 0;

    private Image fontImage = null;

    public DigitFont(MBook mBook) {
        // Settings.fontSize indexes the two-entry width and height arrays, so it must be 0 or 1;
        // the resource name ends in that value plus one.
        fontImage = mBook.imageUtil.loadImage(new StringBuffer().append("/mth.fo/mth.nuf/mth.nf").append(Settings.fontSize + 1).toString());
        charWidth = charWidths[Settings.fontSize];
        charHeight = charHeights[Settings.fontSize];
        glyphCount = glyphTable.length;
    }

    public final void drawText(Graphics g, String s, int x, int y, byte mode, byte row) {
        int strLen = s.length();
        for (int i = 0; i < strLen; i++) {
            char c = s.charAt(i);
            int index = 0;
            
            // Searches the special glyphs for the character; index ends as the match or -1, e.g.
            // ':' gives 0, '/' gives 1, '5' gives -1.
            for (int j = 0; j < glyphCount; j++) {
                if (c == glyphTable[j][1]) {
                    index = j;
                    break;
                }
                index = -1;
            }
            
            // digits start at glyph column 10, special glyphs at column 20
            int srcX = index == -1
                    ? (Character.digit(c, 10) + 10) * charWidth
                    : (index + 20) * charWidth;
            
            // row picks the vertical band of the image; e.g. at size 0 the digit '3' is copied
            // from x=(3+10)*7=91, y=row*11, and drawn at x+i*7. A character that is neither a
            // digit nor a glyph gets digit -1 and so column 9.
            g.drawRegion(fontImage, srcX, row * charHeight, charWidth, charHeight, Sprite.TRANS_NONE, x + i * charWidth, y, 0);
        }
    }

    public final int textWidth(String s) {
        int len = s.length();
        // Every character counts as one cell, so the width is the cell width times the length,
        // e.g. "12:30" at size 0 is 35.
        return charWidth * len;
    }

    public final byte getCharHeight() {
        return charHeight;
    }
}
