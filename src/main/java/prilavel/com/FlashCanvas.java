package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Go to page (screen id 11): digits typed with the number keys (or the virtual keypad) are shown
 * in DigitFont with a cursor that BlinkTask2 blinks; clear or '*' deletes the last digit; select
 * opens the reader at that page, an empty or out-of-range number shows a message (the search's
 * "nothing found" text, PageScanTask's) until OK or select closes it, and back returns to the reader.
 */
public final class FlashCanvas extends Canvas {
    private MBook book;
    private ReaderScreen reader;
    private boolean firstPaint = true;
    private boolean loading = false;
    private boolean cursorVisible = true;
    /** Set when the number field has to be drawn again into the frame. */
    private boolean repaintNeeded = true;
    private StringBuffer digits = new StringBuffer();
    private Timer timer;
    private PopupBox popup;

    public FlashCanvas(MBook book, ReaderScreen reader) {
        setFullScreenMode(true);
        this.book = book;
        this.reader = reader;
    }

    protected final void showNotify() {
        // A new Timer on every show, since hideNotify cancels the old one and a cancelled Timer
        // cannot schedule again.
        timer = new Timer();
        timer.schedule(new BlinkTask2(this), 500, 500);
    }

    protected final void hideNotify() {
        timer.cancel();
    }

    public final void paint(Graphics g) {
        if (firstPaint) {
            // A paint during the build shows only the loading screen.
            if (loading) {
                book.loading.paint(g);
                return;
            }
            loading = true;
            book.loading.show(this, 1);
            book.mainMenu.cachedImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
            Graphics frame = book.mainMenu.cachedImage.getGraphics();
            book.mainMenu.drawBackground(frame, false);
            book.mainMenu.drawTitle(frame, 10);
            book.mainMenu.drawFooterLabels(frame, (byte) 5, (byte) 0, (byte) 3);
            book.loading.advance();
            loading = false;
            firstPaint = false;
        }
        if (repaintNeeded) {
            // The field is drawn into the shared frame only when the digits or the blink state
            // change, then the frame is blitted as a whole.
            repaintNeeded = false;
            // the field below the title, as wide as the largest page number plus the cursor
            Graphics frame = book.mainMenu.cachedImage.getGraphics();
            String number = digits.toString();
            // Sized for the longest page number plus 2 px for the cursor: with 350 pages it is the
            // width of "350" + 2.
            int w = book.numFont.textWidth(String.valueOf(Settings.pageCount)) + 2;
            int h = book.numFont.getCharHeight();
            int x = (Settings.screenWidth - w) / 2;
            int y = Settings.marginTop + 20;
            frame.setColor(Settings.colorWhite);
            // The white fill, 4 px larger on every side, wipes the old digits and cursor before
            // redrawing.
            frame.fillRect(x - 4, y - 4, w + 8, h + 8);
            book.numFont.drawText(frame, number, x, y, (byte) 1, (byte) 0);
            if (cursorVisible) {
                frame.setColor(Settings.colorBlack);
                // The cursor sits right after the last digit.
                frame.fillRect(x + book.numFont.textWidth(number), y, 2, h);
            }
        }
        g.drawImage(book.mainMenu.cachedImage, 0, 0, 0);
        if (book.virtualKeypad != null)
            book.virtualKeypad.paint(g);
        if (popup != null)
            popup.paint(g);
    }

    protected final void sizeChanged(int w, int h) {
        if (book.getCurrentDisplay() == this && !firstPaint) {
            book.mainMenu.relayout(w, h, this);
            // After a resize the frame is rebuilt and the field drawn again on the next paint.
            firstPaint = true;
            repaintNeeded = true;
            repaint();
        }
    }

    protected final void keyPressed(int key) {
        // Keys are ignored until the frame exists.
        if (firstPaint)
            return;
        // the popup (footer 1, OK) closes on the left soft key or select
        if (popup != null) {
            if (key == -6 || key == -21 || key == -5) {
                popup.dismiss();
                popup = null;
            }
            return;
        }
        switch (key) {
        case -5:
        case -6:
        case -21:
            // An empty field counts as 0 and so shows the message. Leading zeros are dropped:
            // "007" is page 7. The length limit below keeps parseInt from overflowing.
            int page = digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
            if (page >= 1 && page <= Settings.pageCount) {
                ReaderScreen.setPage(reader, page);
                book.setCurrent(reader);
            } else {
                popup = new PopupBox(book);
                popup.show(this, (byte) 11, new byte[] {29, 33, 49, -33, 21, 27, 12, 10, 30, -33, 3, 33, 11, 0, -33, 24, 107, 13, 10, 32, 11, -51}, (byte) 1, (byte) 1, 0);
            }
            return;
        case -8:
        case Canvas.KEY_STAR:
            if (digits.length() > 0) {
                digits.setLength(digits.length() - 1);
                repaintNeeded = true;
                repaint();
            }
            return;
        case -7:
        case -22:
            book.setCurrent(reader);
            return;
        }
        // Input stops at the digit count of the page count: with 350 pages up to 3 digits, so 999
        // can be typed and is caught by the range check above.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 && digits.length() < String.valueOf(Settings.pageCount).length()) {
            // KEY_NUM0..KEY_NUM9 are the character codes of '0'..'9', so the cast appends the
            // digit itself.
            digits.append((char) key);
            repaintNeeded = true;
            repaint();
        }
    }

    protected final void pointerPressed(int x, int y) {
        book.pointerManager.onPress(x, y);
        // A keypad key acts on press. The press is still passed to the pointer manager, so the
        // release gestures can also fire.
        int key = book.virtualKeypad == null ? 0 : book.virtualKeypad.keyAt(x, y);
        if (key != 0)
            keyPressed(key);
    }

    protected final void pointerReleased(int x, int y) {
        book.pointerManager.onRelease(x, y);
        switch (book.pointerManager.detectGesture()) {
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

    // Accessors used by BlinkTask2.

    static void setCursorVisible(FlashCanvas f, boolean visible) {
        f.cursorVisible = visible;
    }

    static boolean isCursorVisible(FlashCanvas f) {
        return f.cursorVisible;
    }

    static void setRepaintNeeded(FlashCanvas f, boolean needed) {
        f.repaintNeeded = needed;
    }
}
