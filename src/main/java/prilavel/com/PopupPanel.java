package prilavel.com;

import javax.microedition.lcdui.Graphics;

/**
 * The progress bar shown while a search runs: a frame filled from the left by the percentage
 * done.
 */
public final class PopupPanel {
    private short x, y, width, height;
    private byte progress;

    public PopupPanel(MBook book) {
    }

    public final void setSize(short w, short h) {
        width = w;
        height = h;
    }

    public final void setPosition(short left, short top) {
        x = left;
        y = top;
    }

    public final int getWidth() {
        return width;
    }

    public final void setProgress(byte percent) {
        progress = percent;
    }

    public final void paint(Graphics g) {
        g.setColor(Settings.colorCream);
        g.fillRect(x, y, width, height);
        g.setColor(Settings.colorMenuBg);
        g.fillRect(x, y, width * progress / 100, height);
        g.setColor(Settings.colorBorder);
        g.drawRect(x, y, width - 1, height - 1);
    }
}
