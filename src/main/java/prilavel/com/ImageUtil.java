package prilavel.com;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image loading and drawing helpers, the big-endian number decoders of the resource files, and
 * text measuring with the title font.
 */
public final class ImageUtil {
    private MBook book;

    public ImageUtil(MBook bookRef) {
        book = bookRef;
    }

    /**
     * A missing image is only printed, and null comes back.
     */
    public final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("image not loaded: " + path);
            return null;
        }
    }

    /**
     * Cuts one image into count equal frames, stacked top to bottom when vertical, otherwise side
     * by side.
     */
    public final Image[] loadImages(String path, int count, boolean vertical) {
        Image src = loadImage(path);
        Image[] frames = new Image[count];
        int w = vertical ? src.getWidth() : src.getWidth() / count;
        int h = vertical ? src.getHeight() / count : src.getHeight();

        for (int i = 0; i < count; i++) {
            frames[i] = Image.createImage(src, vertical ? 0 : i * w, vertical ? i * h : 0, w, h,
                    Sprite.TRANS_NONE);
        }
        return frames;
    }

    /**
     * Tiles whole copies of img over the w x h area at (x, y). The clip is left alone, so the last
     * row and column may run past the area unless the caller clips.
     */
    public static void fill(Graphics g, Image img, int w, int h, int x, int y) {
        int tileW = img.getWidth();
        int tileH = img.getHeight();

        for (int ty = y; ty < y + h; ty += tileH) {
            for (int tx = x; tx < x + w; tx += tileW) {
                g.drawImage(img, tx, ty, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Shows the w x h window at (clipX, clipY) of img placed at (imgX, imgY), without touching the
     * clip.
     */
    public static void drawCorner(Graphics g, Image img, int imgX, int imgY, int clipX, int clipY,
            int w, int h) {
        g.drawRegion(img, clipX - imgX, clipY - imgY, w, h, Sprite.TRANS_NONE, clipX, clipY,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Returns a new mutable image with src turned by a Sprite transform; 4..7 swap width and
     * height.
     */
    public static Image rotate(Image src, int transform) {
        int w = src.getWidth();
        int h = src.getHeight();
        boolean swap = transform >= 4;
        Image result = Image.createImage(swap ? h : w, swap ? w : h);

        result.getGraphics().drawRegion(src, 0, 0, w, h, transform, 0, 0,
                Graphics.LEFT | Graphics.TOP);
        return result;
    }

    public static int bytesToInt(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static short bytesToShort(byte hi, byte lo) {
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }

    /**
     * The inverse of SettingStore's record[0] * 127 + record[1].
     */
    public static byte[] encodeIndex(int value) {
        return new byte[] { (byte) (value / 127), (byte) (value % 127) };
    }

    /**
     * One digit glyph per decimal digit, digit d being code -85 + d as in the key rows of
     * Settings.letterFormsA. Right-to-left text is drawn from its first byte leftwards, so there
     * the least significant digit comes first.
     */
    public static byte[] toDigitGlyphs(int n) {
        String s = Integer.toString(n);
        int len = s.length();
        byte[] digits = new byte[len];

        for (int i = 0; i < len; i++) {
            digits[i] = (byte) (-85 + s.charAt(Settings.rtlLayout ? len - 1 - i : i) - '0');
        }
        return digits;
    }

    /**
     * Picks the size classes from the screen's short side against Settings.fontSizes: the image
     * set (menuStyle 0 small, 1, 2 big), the title font index and the digit font
     * (fontSize). Using the short side keeps them the same when the screen turns; 240 x 320 gives
     * 1, 0 and 0.
     */
    public static void refresh() {
        int side = Math.min(Settings.screenWidth, Settings.screenHeight);

        Settings.menuStyle = (byte) (side <= Settings.fontSizes[0] ? 0 : (side < Settings.fontSizes[2] ? 1 : 2));
        Settings.titleFontIndex = (byte) (side > Settings.fontSizes[1] ? 1 : 0);
        Settings.fontSize = Settings.titleFontIndex;
    }

    /**
     * Width of text[from .. to-1] in the title font. Codes 233..255 (signed -23..-1), the
     * diacritics and line ends, add nothing.
     */
    public final short textWidth(byte[] text, int from, int to) {
        int width = 0;

        for (int i = from; i < to; i++) {
            if (text[i] >= 0 || text[i] < -23) {
                width += book.titleFont.charWidth(text[i]);
            }
        }
        return (short) width;
    }

    /**
     * After book.textPager was laid out again from its first line, scrolls it down until its first
     * visible line holds text offset.
     */
    public final void goToLine(int offset) {
        TextPager pager = book.textPager;
        byte[] text = pager.getText();

        while (true) {
            int i = pager.getLineStart();

            // the same scan as TextPager.nextLine: the break that ends this line
            while (i < text.length && text[i] != -32 && text[i] != -10) {
                i++;
            }
            if (i + 1 > offset || !pager.nextLine()) {
                break;
            }
        }
    }
}
