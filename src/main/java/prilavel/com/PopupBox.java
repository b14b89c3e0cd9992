/*
 * Shows a centred message box over a host canvas. The constructor loads a corner image and border
 * strips, then pre-renders four edge images over a shadow fill. show stores the host, its type
 * code, the message (with a header in front when an icon type is set), the footer mode and an
 * optional delay, then asks the host to repaint. The host's paint path calls paint, which lays the
 * text out through the shared TitleFont to size the box before drawing it. dismiss cancels a
 * pending DelayTask and repaints. repaintHost casts the host by type code, so show's type must
 * match the host's class.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupBox {
    private MBook book;
    private Object host;
    private Image icon;

    /**
     * Message bytes handed to TitleFont; when an icon type is set this is a new array holding
     * header then message, so the caller's array is left untouched.
     */
    private byte[] text;

    /**
     * Selects the host cast in repaintHost; only 3, 8, 9, 10, 11 and 12 cause a repaint, and other
     * values repaint nothing.
     */
    private byte type;
    private byte iconType;
    /**
     * Chooses the footer labels drawn at the end of paint; 0 or any value outside 1 to 5 draws
     * none.
     */
    private byte footerMode;

    // encoded captions put in front of the message for icon types 1 and 2
    private byte[] alertHeader = { 0, 9, 81, 1, 12, -65, -32 };
    private byte[] infoHeader = { 5, 27, 8, 113, -32 };

    /**
     * Position and height are recomputed on every paint from the laid-out text; the width starts
     * as the screen width less 10 pixels on each side.
     */
    private int boxX, boxY, boxWidth, boxHeight;

    /**
     * Added to the box height on every paint; setExtraHeight accepts only positive values, so it
     * cannot be brought back to zero through that method.
     */
    private int extraHeight;

    /**
     * -1 until show is called; only a positive value schedules a task.
     */
    private int delay;
    /**
     * Non-null from scheduling until dismiss cancels it, and while set it stops later show calls
     * from scheduling another task.
     */
    private DelayTask task;

    private Timer timer;

    private Image cornerImage;
    private Image topEdge, bottomEdge, leftEdge, rightEdge;
    /**
     * Taken from the first top strip's height and the first side strip's width; paint uses them to
     * inset the text width and the icon.
     */
    private short borderHeight, borderWidth;

    private TitleFont titleFont;

    public PopupBox(MBook bookRef) {
        boxX = 0;
        boxY = 0;
        // Leaves a 10-pixel margin on each side; for example, a 240-pixel screen gives a 220-pixel
        // box.
        boxWidth = Settings.screenWidth - 20;
        boxHeight = 0;
        extraHeight = 0;
        iconType = -1;
        footerMode = 0;
        delay = -1;

        text = null;
        icon = null;
        book = bookRef;
        timer = new Timer();

        titleFont = book.titleFont;

        // A load failure is only printed, and any edge image not yet built stays unset.
        try {
            cornerImage = book.imageUtil.loadImage("/mth.al/mth.cr");
            Image[] sideStrips = book.imageUtil.loadImages("/mth.al/mth.lr", 2, false);
            Image[] topBottomStrips = book.imageUtil.loadImages("/mth.al/mth.ud", 2, true);
            borderHeight = (short) topBottomStrips[0].getHeight();
            borderWidth = (short) sideStrips[0].getWidth();

            // Side edges are made a full screen tall so that paint can clip any box height out of
            // them; top and bottom edges are made boxWidth wide here, so a later width change does
            // not resize them.
            leftEdge = Image.createImage(borderWidth, Settings.screenHeight);
            Graphics g = leftEdge.getGraphics();
            // The shadow colour is filled first so that it shows through wherever the strip drawn
            // by ImageUtil.fill leaves pixels uncovered.
            g.setColor(Settings.colorShadow);
            g.fillRect(0, 0, leftEdge.getWidth(), leftEdge.getHeight());
            ImageUtil.fill(g, sideStrips[0], borderWidth, Settings.screenHeight, 0, 0);

            rightEdge = Image.createImage(borderWidth, Settings.screenHeight);
            g = rightEdge.getGraphics();
            g.setColor(Settings.colorShadow);
            g.fillRect(0, 0, rightEdge.getWidth(), rightEdge.getHeight());
            ImageUtil.fill(g, sideStrips[1], borderWidth, Settings.screenHeight, 0, 0);

            topEdge = Image.createImage(boxWidth, borderHeight);
            g = topEdge.getGraphics();
            g.setColor(Settings.colorShadow);
            g.fillRect(0, 0, topEdge.getWidth(), topEdge.getHeight());
            ImageUtil.fill(g, topBottomStrips[0], boxWidth, borderHeight, 0, 0);

            bottomEdge = Image.createImage(boxWidth, borderHeight);
            g = bottomEdge.getGraphics();
            g.setColor(Settings.colorShadow);
            g.fillRect(0, 0, bottomEdge.getWidth(), bottomEdge.getHeight());
            ImageUtil.fill(g, topBottomStrips[1], boxWidth, borderHeight, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first delay schedules a timer. While a task is pending, a later show does not
     * reschedule it. iconMode 1 or 2 puts the matching header in front of the message; any other
     * nonzero value leaves header null.
     */
    public final void show(Object hostObj, byte typeCode, byte[] msgText,
            byte iconMode, byte footer, int delayMs) {
        host = hostObj;
        type = typeCode;
        iconType = iconMode;
        footerMode = footer;
        delay = delayMs;
        if (delay > 0) {
            if (task == null) {
                task = new DelayTask(this);
                timer.schedule(task, delay);
            }
        }

        if (iconType != 0) {
            String iconPath = "/mth.al/";
            byte[] header = null;

            switch (iconType) {
                case 1:
                    iconPath += "mth.ai";
                    header = alertHeader;
                    break;

                case 2:
                    iconPath += "mth.ii";
                    header = infoHeader;
                    break;

                default:
                    break;
            }

            // The icon image is reloaded on every show that has an icon type.
            icon = book.imageUtil.loadImage(iconPath);

            int msgLength = msgText.length;
            int headerLength = header.length;

            // Example: a 5-byte header and a 20-byte message give a 25-byte array, with the
            // message copied from index 5.
            text = new byte[headerLength + msgLength];

            System.arraycopy(header, 0, text, 0, headerLength);
            System.arraycopy(msgText, 0, text, headerLength, msgLength);
        } else {
            text = msgText;
        }

        repaintHost();
    }

    public final void setWidth(int w) {
        boxWidth = 160;
    }

    public final void setExtraHeight(int h) {
        // Zero or negative values leave the previous extra height in place.
        if (h > 0) {
            extraHeight = h;
        }
    }

    /**
     * Clearing task lets the next show with a positive delay schedule a new one; the text, icon
     * and footer mode are kept.
     */
    public final void dismiss() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        repaintHost();
    }

    public final void paint(Graphics g) {
        // Vertical room reserved for the icon: the icon's own height, or 25 pixels when the icon
        // type is 0.
        int iconHeight = 0;

        if (iconType != 0) {
            iconHeight = icon.getHeight();
        } else {
            iconHeight = 25;
        }

        // Each corner is drawn at half the corner image's width and height.
        int cornerWidth = cornerImage.getWidth() / 2;
        int cornerHeight = cornerImage.getHeight() / 2;
        titleFont.setGraphics(g);
        titleFont.setTextWidth(boxWidth - borderWidth * 2);
        // Caps the text at as many lines as fit on one screen; for example, 320 / 16 gives 20
        // lines.
        titleFont.setMaxLines(Settings.screenHeight / titleFont.lineHeight);
        titleFont.setText(text, 0, text.length);
        titleFont.layout();

        // Example: 3 text rows of 16 pixels, no extra height and a 25-pixel icon allowance give a
        // 73-pixel box.
        boxHeight = titleFont.rowCount * titleFont.lineHeight + extraHeight + iconHeight;

        // Centred on screen; for example, a 240-pixel screen and a 220-pixel box give x = 10.
        boxX = (Settings.screenWidth - boxWidth) / 2;
        boxY = (Settings.screenHeight - boxHeight) / 2;

        // clipRect narrows the current clip, so the background fill stays inside the box; each
        // edge below is clipped to the stretch between its corners, and the clip is reset to the
        // full screen after each one.
        g.clipRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(Settings.colorCream);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);

        g.clipRect(boxX + cornerWidth, boxY, boxWidth - cornerWidth * 2,
                topEdge.getHeight());
        g.drawImage(topEdge, boxX + cornerWidth, boxY, 0);
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        g.clipRect(boxX, boxY + cornerHeight, leftEdge.getWidth(), boxHeight
                - cornerHeight * 2);
        g.drawImage(leftEdge, boxX, boxY + cornerHeight, 0);
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        // The clip width uses the left edge's width, which equals the right edge's because both
        // were built borderWidth wide.
        g.clipRect(boxX + boxWidth - cornerWidth, boxY + cornerHeight,
                leftEdge.getWidth(), boxHeight - cornerHeight * 2);
        g.drawImage(rightEdge, boxX + boxWidth - rightEdge.getWidth(), boxY
                + cornerHeight, 0);
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        g.clipRect(boxX + cornerWidth, boxY + boxHeight - cornerHeight,
                boxWidth - cornerWidth * 2, bottomEdge.getHeight());

        // The bottom edge is placed so that its lower side meets the box's lower side.
        g.drawImage(bottomEdge, boxX + cornerWidth, boxY + boxHeight
                - bottomEdge.getHeight(), 0);

        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        // Corners are drawn after the edges, over the edges' ends.
        ImageUtil.drawCorner(g, cornerImage, boxX, boxY, boxX, boxY, cornerWidth, cornerHeight);
        ImageUtil.drawCorner(g, cornerImage, boxX, boxY + boxHeight - cornerHeight * 2, boxX,
                boxY + boxHeight - cornerHeight, cornerWidth, cornerHeight);
        ImageUtil.drawCorner(g, cornerImage, boxX + boxWidth - cornerWidth * 2, boxY, boxX
                + boxWidth - cornerWidth, boxY, cornerWidth, cornerHeight);
        ImageUtil.drawCorner(g, cornerImage, boxX + boxWidth - cornerWidth * 2, boxY
                + boxHeight - cornerHeight * 2, boxX + boxWidth - cornerWidth, boxY
                + boxHeight - cornerHeight, cornerWidth, cornerHeight);

        if (iconType != 0) {
            // The icon sits 5 pixels inside the top-left border.
            g.drawImage(icon, boxX + 5 + borderWidth, boxY + 5 + borderHeight, 0);
        }

        titleFont.setGraphics(g);
        titleFont.clearMarks();
        // The text reuses the layout made above for sizing and starts 5 pixels below the box top,
        // inset by the side border.
        titleFont.setPosition(boxX + borderWidth, boxY + 5);
        titleFont.draw();

        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        if (footerMode != 0) {
            switch (footerMode) {
                // Modes 4 and 5 draw the same labels.
                case 4:
                    book.mainMenu.drawFooterLabels(g, (byte) 0, (byte) 0, (byte) 0);
                    break;

                case 5:
                    book.mainMenu.drawFooterLabels(g, (byte) 0, (byte) 0, (byte) 0);
                    break;

                case 3:
                    book.mainMenu.drawFooterLabels(g, (byte) 1, (byte) 0, (byte) 2);
                    break;

                case 2:
                    book.mainMenu.drawFooterLabels(g, (byte) 0, (byte) 0, (byte) 2);
                    break;

                case 1:
                    book.mainMenu.drawFooterLabels(g, (byte) 1, (byte) 0, (byte) 0);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The host object is cast to the class matching type; a mismatched pair throws
     * ClassCastException.
     */
    private void repaintHost() {
        switch (type) {
            case 3:
                ((BookView) host).repaint();
                break;

            case 8:
                ((ReaderScreen) host).repaint();
                break;

            case 10:
                ((AboutScreen) host).repaint();
                break;

            case 12:
                ((MenuCanvas) host).repaint();
                break;

            case 11:
                ((FlashCanvas) host).repaint();
                break;

            case 9:
                ((NoteScreen) host).repaint();
                break;

            default:
                break;
        }
    }
    
    public final int getWidth2() {
        return this.boxWidth;
    }

    /**
     * Package-level readers of the type code and host, taking the box as an argument.
     */
    static byte typeOf(PopupBox box) {
        return box.type;
    }

    static Object hostOf(PopupBox box) {
        return box.host;
    }
}
