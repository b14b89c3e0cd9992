package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The multi-tap text field drawn inside a host canvas. Keys 0 to 9 cycle through the rows of the
 * keypad tables in Settings (A, B or C, switched with '#'); a different key or a pause of a second
 * commits the letter. The text is kept in base letters and shaped only for drawing. BlinkTask
 * flips the cursor and repaints the host.
 */
final class BlinkCanvas {

    private MBook book;
    private Canvas canvas;
    private PersianShaper shaper = new PersianShaper();
    private Timer timer;
    private boolean cursorVisible = false;
    private byte[] text = new byte[0];
    private int cursor = 0;
    // key of the letter still cycling, 0 when the last letter is committed
    private int lastKey = 0;
    private int tapIndex;
    private long lastTime;
    private byte layout = 0;
    private int x, y, width, height;

    BlinkCanvas(MBook book, Canvas canvas) {
        this.book = book;
        this.canvas = canvas;
    }

    final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    final void start() {
        // Calling start twice never adds a second blink task. The first flip comes after 500 ms,
        // then one every 500 ms.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new BlinkTask(this), 500L, 500L);
        }
    }

    final void stop() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot schedule again, so it is dropped and start makes a new one.
            timer = null;
        }
    }

    /**
     * Number keys type, '#' switches the keypad table, clear (-8) and '*' delete the letter before
     * the cursor. Returns false for any other key.
     */
    final boolean keyPressed(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // layout 0, 1 and 2 pick tables A, B and C. Each table needs a row for every key from
            // 0 to 9.
            byte[][] table = layout == 0 ? Settings.letterFormsA : layout == 1 ? Settings.letterFormsB : Settings.letterFormsC;
            byte[] row = table[key - Canvas.KEY_NUM0];
            long now = System.currentTimeMillis();
            // The same key within a second replaces the letter before the cursor with the next
            // form in the row, wrapping around: a 3-form row goes 0, 1, 2, 0.
            if (key == lastKey && now - lastTime < 1000L) {
                tapIndex = (tapIndex + 1) % row.length;
                text[cursor - 1] = row[tapIndex];
            } else {
                tapIndex = 0;
                // Insert at the cursor: with text of 4 bytes and the cursor at 2, the new array
                // has 5 bytes and the letter goes to index 2.
                byte[] grown = new byte[text.length + 1];
                System.arraycopy(text, 0, grown, 0, cursor);
                grown[cursor] = row[0];
                System.arraycopy(text, cursor, grown, cursor + 1, text.length - cursor);
                text = grown;
                cursor++;
            }
            lastKey = key;
            lastTime = now;
        } else if (key == Canvas.KEY_POUND) {
            layout = (byte) ((layout + 1) % 3);
            // Any key that is not a number ends the cycling, so the next number key starts a new
            // letter.
            lastKey = 0;
        } else if (key == -8 || key == Canvas.KEY_STAR) {
            if (cursor > 0) {
                // Deletes the byte before the cursor: with 5 bytes and the cursor at 3, index 2
                // goes. At the start of the text nothing happens.
                byte[] shrunk = new byte[text.length - 1];
                System.arraycopy(text, 0, shrunk, 0, cursor - 1);
                System.arraycopy(text, cursor, shrunk, cursor - 1, text.length - cursor);
                text = shrunk;
                cursor--;
            }
            lastKey = 0;
        } else {
            return false;
        }
        // The cursor is shown at once after a handled key, so it never blinks off while the user
        // types.
        cursorVisible = true;
        canvas.repaint();
        return true;
    }

    final byte[] getText() {
        return text;
    }

    final int getCursor() {
        return cursor;
    }

    /**
     * Moves the cursor; unless tapping goes on, the letter still cycling is committed.
     */
    final void setCursor(int position, boolean tapping) {
        // Clamped to 0..text.length.
        cursor = position < 0 ? 0 : position > text.length ? text.length : position;
        if (!tapping) {
            lastKey = 0;
        }
    }

    /**
     * Shapes a copy one byte longer than the text (the shaper reads one past its end) and draws it
     * with the title font, right-aligned when the layout is right to left.
     */
    final void paint(Graphics g) {
        g.setColor(Settings.colorHighlight);
        g.fillRect(x, y, width, height);
        g.setColor(Settings.colorMenuText);
        g.drawRect(x, y, width - 1, height - 1);
        byte[] shown = new byte[text.length + 1];
        System.arraycopy(text, 0, shown, 0, text.length);
        shaper.shape(shown, text.length);
        TitleFont font = book.titleFont;
        // The clip keeps long text inside the field. Afterwards it is reset to the full screen,
        // not to the clip it had before.
        g.clipRect(x, y, width, height);
        if (text.length > 0) {
            font.setGraphics(g);
            font.setMaxLines(1);
            font.setTextWidth(width - 8);
            font.setText(shown, 0, text.length);
            font.setPosition(x + 4, y + (height - font.lineHeight) / 2);
            font.draw();
        }
        if (cursorVisible) {
            // The cursor offset is measured on the shaped bytes up to the cursor, so it matches
            // the drawn glyphs.
            int w = book.imageUtil.textWidth(shown, 0, cursor);
            int cx = Settings.rtlLayout ? x + width - 4 - w : x + 4 + w;
            g.setColor(Settings.colorBlack);
            g.drawLine(cx, y + 3, cx, y + height - 4);
        }
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    static void setCursorVisible(BlinkCanvas field, boolean on) {
        field.cursorVisible = on;
    }

    static boolean isCursorVisible(BlinkCanvas field) {
        return field.cursorVisible;
    }

    static Canvas getCanvas(BlinkCanvas field) {
        return field.canvas;
    }
}
