package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The about screen (id 10). After its first paint a LoaderThread reads the program's two
 * information texts (those of menu items 3 and 2) and shows them in a popup for 4 s; DelayTask
 * then closes it through setShowing and the screen that opened this one comes back.
 */
public final class AboutScreen extends Canvas {
    /**
     * The frame shared through book.mainMenu.cachedImage is rebuilt here on the first paint and
     * again after a resize.
     */
    private MBook book;
    private Canvas back;
    private boolean firstPaint = true;
    private boolean loading = false;
    private boolean showing = false;
    private boolean waiting = false;
    private byte[] data;
    private PopupBox popup;

    public AboutScreen(MBook book, Canvas back) {
        setFullScreenMode(true);
        this.book = book;
        this.back = back;
    }

    public final void paint(Graphics g) {
        if (firstPaint) {
            // A paint that arrives while the frame is still being built shows the loading screen
            // instead of starting a second build.
            if (loading) {
                book.loading.paint(g);
                return;
            }
            loading = true;
            book.loading.show(this, 1);
            render();
            book.loading.advance();
            loading = false;
            // firstPaint is cleared before the repaint so the next paint blits the finished frame.
            // LoaderThread is started here only, so it runs once for this screen.
            firstPaint = false;
            repaint();
            serviceRepaints();
            new LoaderThread(this).start();
            return;
        }
        g.drawImage(book.mainMenu.cachedImage, 0, 0, 0);
        if (showing && popup != null)
            popup.paint(g);
    }

    protected final void sizeChanged(int w, int h) {
        // Before the first paint there is no frame to redo, and that paint lays out at the current
        // size anyway.
        if (book.getCurrentDisplay() == this && !firstPaint) {
            book.mainMenu.relayout(w, h, this);
            render();
            repaint();
        }
    }

    private void render() {
        // This replaces the frame other screens share, so each of them redraws its own on its next
        // first paint.
        book.mainMenu.cachedImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        Graphics frame = book.mainMenu.cachedImage.getGraphics();
        book.mainMenu.drawBackground(frame, false);
        book.mainMenu.drawTitle(frame, 7);
        book.mainMenu.drawFooterLabels(frame, (byte) 0, (byte) 0, (byte) 3);
    }

    protected final void keyPressed(int key) {
        // Both right soft key codes act as back.
        if (key == -7 || key == -22) {
            if (popup != null)
                popup.dismiss();
            book.setCurrent(back);
        }
    }

    protected final void pointerPressed(int x, int y) {
        book.pointerManager.onPress(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        book.pointerManager.onRelease(x, y);
        if (book.pointerManager.detectGesture() == 33)
            keyPressed(-7);
    }

    /**
     * Source entry 0 is the text of menu item 3 (/mth.da/2/2 entry 1), entry 1 that of item 2
     * (/mth.da/mth.com, empty when missing).
     */
    final byte[] get(int i) {
        if (i == 0)
            return book.dataReader.readEntry(1, Settings.dataPathSecondary + 2);
        // stream.available() is taken as the whole length. A missing resource makes
        // getResourceAsStream return null, and the NullPointerException lands in the catch, so the
        // text is empty.
        try {
            InputStream stream = getClass().getResourceAsStream("/mth.da/mth.com");
            byte[] text = new byte[stream.available()];
            new DataInputStream(stream).readFully(text);
            stream.close();
            return text;
        } catch (Exception ex) {
            return new byte[0];
        }
    }

    // Accessors used by LoaderThread and DelayTask.

    static AboutScreen getSource(AboutScreen a) {
        return a;
    }

    /** The line end between the two entries. */
    static byte getSeparator(AboutScreen a) {
        return -32;
    }

    /**
     * The result is one byte longer than both parts together: parts of 3 and 4 bytes give 8 bytes,
     * with the separator at index 3.
     */
    static byte[] buildData(AboutScreen a, byte[] first, byte[] second, byte separator) {
        byte[] text = new byte[first.length + 1 + second.length];
        System.arraycopy(first, 0, text, 0, first.length);
        text[first.length] = separator;
        System.arraycopy(second, 0, text, first.length + 1, second.length);
        return text;
    }

    static void setData(AboutScreen a, byte[] data) {
        a.data = data;
    }

    static byte[] getData(AboutScreen a) {
        return a.data;
    }

    static boolean isWaiting(AboutScreen a) {
        return a.waiting;
    }

    static void setWaiting(AboutScreen a, boolean waiting) {
        a.waiting = waiting;
    }

    /**
     * false comes from DelayTask once the popup is closed: the screen that opened this one comes
     * back, unless the user already left.
     */
    static void setShowing(AboutScreen a, boolean showing) {
        a.showing = showing;
        // Goes back only while this screen is still shown, so a screen the user has already moved
        // to is not replaced.
        if (!showing && a.book.getCurrentDisplay() == a)
            a.book.setCurrent(a.back);
    }

    static void setPopup(AboutScreen a, PopupBox popup) {
        a.popup = popup;
    }

    static PopupBox getPopup(AboutScreen a) {
        return a.popup;
    }

    static MBook getBook(AboutScreen a) {
        return a.book;
    }

    static AboutScreen getTarget(AboutScreen a) {
        return a;
    }
}
