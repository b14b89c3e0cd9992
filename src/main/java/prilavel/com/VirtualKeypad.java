package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The on-screen keypad of touch devices: the text-entry screens (ids 3, 9 and 11) draw the
 * keypad image Settings.keypadImage at the bottom, above the footer, and turn a tap on it
 * into a key code. The image holds the keys as a 3 x 4 grid: 1 2 3 / 4 5 6 / 7 8 9 / * 0 #.
 */
public final class VirtualKeypad {
    private static final int[] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
            Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
            Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND };

    private Canvas canvas;
    private int screenId;

    public VirtualKeypad(MBook book) {
    }

    /**
     * Called for every screen change with the new canvas and its screen id.
     */
    public final void show(Canvas c, int id) {
        canvas = c;
        screenId = id;
    }

    private boolean isShown() {
        return screenId == 3 || screenId == 9 || screenId == 11;
    }

    private int left() {
        // Centred horizontally; an odd leftover pixel goes to the right.
        return (canvas.getWidth() - Settings.keypadImage.getWidth()) / 2;
    }

    private int top() {
        // The keypad's bottom edge sits on top of the footer margin.
        return canvas.getHeight() - Settings.marginBottom - Settings.keypadImage.getHeight();
    }

    public final void paint(Graphics g) {
        if (isShown()) {
            g.drawImage(Settings.keypadImage, left(), top(), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The key code under (x, y), or 0 off the keypad.
     */
    public final int keyAt(int x, int y) {
        int dx = x - left();
        int dy = y - top();
        int w = Settings.keypadImage.getWidth();
        int h = Settings.keypadImage.getHeight();

        // Off the screens that show the keypad, every tap misses.
        if (!isShown() || dx < 0 || dy < 0 || dx >= w || dy >= h) {
            return 0;
        }
        // Row is dy * 4 / h and column is dx * 3 / w. For example, with a 120 x 160 image, a tap
        // at dx 50, dy 130 gives row 3, column 1, index 10, which is KEY_NUM0.
        return keys[dy * 4 / h * 3 + dx * 3 / w];
    }
}
