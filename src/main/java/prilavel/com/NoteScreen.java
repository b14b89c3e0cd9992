package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sends a text by SMS through ChunkSender, one SmsSender per chunk, with a wait popup up while it
 * runs. In server mode it is the registration of the purchase check: the text goes to the service
 * number, a failure exits and a success opens the main menu. Otherwise it sends to the number
 * typed into its field and goes back.
 */
public final class NoteScreen extends Canvas {

    private MBook book;
    private Canvas back;
    private String text;
    private boolean serverMode;
    private boolean sending = false;
    private boolean firstPaint = true;
    private boolean loading = false;
    private StringBuffer number = new StringBuffer();
    private PopupBox waitBox;
    private SmsSender smsSender;
    private ChunkSender chunkSender;

    public NoteScreen(MBook book) {
        setFullScreenMode(true);
        this.book = book;
    }

    /**
     * The text is sent as it is. A page's glyph bytes go in one char 0..255 per byte (b & 0xFF, as
     * new String(bytes, "ISO-8859-1") makes them), and getBytes("ISO-8859-1") on the received text
     * gives the same bytes back.
     */
    public final void setMessage(String text, Canvas back, boolean serverMode) {
        this.text = text;
        this.back = back;
        this.serverMode = serverMode;
        firstPaint = true;
    }

    protected final void sizeChanged(int w, int h) {
        if (book.getCurrentDisplay() == this && !firstPaint) {
            book.mainMenu.relayout(w, h, this);
            firstPaint = true;
            repaint();
        }
    }

    public final void paint(Graphics g) {
        if (firstPaint) {
            if (loading) {
                book.loading.paint(g);
                return;
            }
            loading = true;
            book.loading.show(this, 2);
            book.loading.advance();
            if (waitBox == null) {
                waitBox = new PopupBox(book);
            }
            render();
            book.loading.advance();
            firstPaint = false;
            loading = false;
            repaint();
            serviceRepaints();
            return;
        }
        g.drawImage(book.mainMenu.cachedImage, 0, 0, 0);
        if (!serverMode && book.virtualKeypad != null) {
            book.virtualKeypad.paint(g);
        }
        if (sending) {
            waitBox.paint(g);
        }
    }

    /**
     * Left soft key or select sends, the right soft key exits (server mode) or goes back, number
     * keys type the number and clear or '*' deletes its last digit.
     */
    protected final void keyPressed(int key) {
        if (firstPaint || sending) {
            return;
        }
        switch (key) {
            case -21:
            case -6:
            case -5:
                sending = true;
                waitBox.show(this, (byte) 9, new byte[0], (byte) 2, (byte) 0, 0);
                chunkSender = new ChunkSender(this);
                chunkSender.start();
                break;
            case -22:
            case -7:
                if (serverMode) {
                    book.finalexit();
                } else {
                    book.setCurrent(back);
                }
                break;
            case -8:
            case Canvas.KEY_STAR:
                if (number.length() > 0) {
                    number.setLength(number.length() - 1);
                    render();
                    repaint();
                }
                break;
            default:
                if (!serverMode && key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    number.append((char) key);
                    render();
                    repaint();
                }
                break;
        }
    }

    protected final void pointerPressed(int x, int y) {
        int k = book.virtualKeypad == null ? 0 : book.virtualKeypad.keyAt(x, y);
        if (k != 0) {
            keyPressed(k);
            return;
        }
        book.pointerManager.onPress(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        if (book.virtualKeypad != null && book.virtualKeypad.keyAt(x, y) != 0) {
            return;
        }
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

    /**
     * The number field sits under the title (plain mode only), its digits in the digit font.
     */
    private void render() {
        Image frame = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        Graphics g = frame.getGraphics();
        book.mainMenu.drawBackground(g, false);
        book.mainMenu.drawTitle(g, 7);
        book.mainMenu.drawFooterLabels(g, (byte) 12, (byte) 0, (byte) (serverMode ? 13 : 3));
        if (!serverMode) {
            int h = book.numFont.getCharHeight() + 10;
            int w = Settings.screenWidth - (Settings.marginSide << 1);
            int y = Settings.marginTop + 10;
            g.setColor(Settings.colorCream);
            g.fillRect(Settings.marginSide, y, w, h);
            g.setColor(Settings.colorBorder);
            g.drawRect(Settings.marginSide, y, w - 1, h - 1);
            String s = number.toString();
            book.numFont.drawText(g, s, (Settings.screenWidth - book.numFont.textWidth(s)) / 2, y + 5, (byte) 0, (byte) 0);
        }
        book.mainMenu.cachedImage = frame;
    }

    /**
     * Ends a run: on success after the last chunk, or again on ChunkSender's exception path. The
     * plain mode goes back.
     */
    final void finish() {
        sending = false;
        repaint();
        if (!serverMode) {
            book.setCurrent(back);
        }
    }

    /**
     * The wait popup's hide, run by SmsSender after each chunk: it wakes ChunkSender for the next
     * one unless a failure has already cleared the sending state.
     */
    final void hide() {
        waitBox.dismiss();
        if (sending && chunkSender != null) {
            chunkSender.wake();
        }
    }

    /**
     * The field holds one number, so the current index is always 0.
     */
    final String getNumber(int index) {
        return number.toString();
    }

    final int getCurrentIndex() {
        return 0;
    }

    static boolean isLongMode(NoteScreen screen) {
        return screen.serverMode;
    }

    static boolean isServerMode(NoteScreen screen) {
        return screen.serverMode;
    }

    static String textOf(NoteScreen screen) {
        return screen.text;
    }

    static boolean isRunning(NoteScreen screen) {
        return screen.sending;
    }

    static void setSending(NoteScreen screen, boolean value) {
        screen.sending = value;
    }

    static SmsSender getSmsSender(NoteScreen screen) {
        return screen.smsSender;
    }

    static void setSmsSender(NoteScreen screen, SmsSender sender) {
        screen.smsSender = sender;
    }

    static ChunkSender getChunkSender(NoteScreen screen) {
        return screen.chunkSender;
    }

    static void setChunkSender(NoteScreen screen, ChunkSender sender) {
        screen.chunkSender = sender;
    }

    static MBook getDisplay(NoteScreen screen) {
        return screen.book;
    }

    static MBook getBook(NoteScreen screen) {
        return screen.book;
    }

    static NoteScreen getRecipients(NoteScreen screen) {
        return screen;
    }

    static NoteScreen getWaitDialog(NoteScreen screen) {
        return screen;
    }
}
