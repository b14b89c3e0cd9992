package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Progress painted by whichever canvas is busy: that canvas's paint hands its Graphics to paint
 * while its own work runs on the UI thread, and advance forces that nested paint.
 */
public final class LoadingScreen {
    private Canvas owner;
    private Canvas firstOwner;
    private int firstTotal;
    private int total;
    private int done;
    private int width, height;

    private Image image;
    /**
     * Alpha of the blocks for finished steps, the next step and the steps after it.
     */
    private int alphaDone, alphaNext, alphaRest;

    public LoadingScreen(Canvas canvas, MBook book, int steps) {
        firstOwner = canvas;
        firstTotal = steps;
    }

    public final void setImage(Image img, int doneAlpha, int nextAlpha, int restAlpha) {
        image = img;
        alphaDone = doneAlpha;
        alphaNext = nextAlpha;
        alphaRest = restAlpha;
    }

    /**
     * Starts over with the canvas and step count given to the constructor.
     */
    public final void begin() {
        show(firstOwner, firstTotal);
    }

    public final void show(Canvas canvas, int steps) {
        owner = canvas;
        total = steps;
        done = 0;
        width = Settings.screenWidth;
        height = Settings.screenHeight;
    }

    /**
     * One step done, at most total; the owner is painted at once, since the work holds the UI
     * thread.
     */
    public final void advance() {
        if (done < total) {
            done++;
        }
        owner.repaint();
        owner.serviceRepaints();
    }

    /**
     * The image in the middle of the screen and one 8 x 8 block per step under it: filled for the
     * finished steps, a frame for the others.
     */
    public final void paint(Graphics g) {
        g.setColor(Settings.colorPale);
        g.fillRect(0, 0, width, height);
        g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);

        int x = (width - total * 10) / 2;
        int y = (height + image.getHeight()) / 2 + 10;

        for (int i = 0; i < total; i++) {
            int alpha = i < done ? alphaDone : (i == done ? alphaNext : alphaRest);
            g.setColor(blend(Settings.colorMenuBg, Settings.colorPale, alpha));
            if (i < done) {
                g.fillRect(x + i * 10, y, 8, 8);
            } else {
                g.drawRect(x + i * 10, y, 7, 7);
            }
        }
    }

    /**
     * color over background at alpha 0..255.
     */
    private static int blend(int color, int background, int alpha) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = (color >> shift) & 0xFF;
            int b = (background >> shift) & 0xFF;
            result |= ((c * alpha + b * (255 - alpha)) / 255) << shift;
        }
        return result;
    }

    public final void resize(int w, int h) {
        width = w;
        height = h;
    }
}
