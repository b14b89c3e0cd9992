/*
 * Shows a sequence of full-screen slides, each an image centred over its own background colour,
 * and hides each one under black strips or eight wedges that a TransitionThread steps through the
 * static accessors at the bottom. The first paint measures the screen, publishes the size to
 * Settings, creates the off-screen buffer and title font, then calls startSlide, which draws the
 * slide into the buffer and computes the cover geometry for the slide's mode. A key or tap
 * advances only once ready is true. After the last slide it hands the canvas to a LoadingScreen,
 * loads settings, builds the main menu and switches the display.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas {
    /**
     * Screen-sized off-screen image holding the current slide; startSlide draws into it and paint
     * copies it, and it is dropped once the loading screen takes over.
     */
    private Image buffer;

    // --- Layout / Dimensions ---
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private int cols;
    private int rows;
    /**
     * Pixel pitch between the stripes of the column mode, kept because cols is then reduced to a
     * cell count.
     */
    private int savedCols;
    /**
     * Pixel pitch between the stripes of the step mode, kept for the same reason as savedCols.
     */
    private int savedRows;
    /**
     * Step size in pixels for the cover geometry; the wipe modes may increase it, and the increase
     * carries over to later slides.
     */
    private int cellSize = 10;
    private int stripWidth;
    private int stripHeight;
    /**
     * Number of stripes in the column and step modes; startSlide adds one when the screen size is
     * not a multiple of it, and that also persists.
     */
    private int stepCount = 5;

    // --- State Flags ---
    private boolean needsInit = true;

    // --- References & Timing ---
    private MBook book;
    private int frameDelay = 40;

    // --- Transition Mode Constants ---
    static int MODE_V_CENTRE = 0;
    static int MODE_V_SPLIT = 1;
    static int MODE_H_CENTRE = 2;
    static int MODE_H_SPLIT = 3;
    static int MODE_V_COLUMNS = 4;
    static int MODE_H_STEPS = 5;
    static int MODE_H_BOTTOM_WIPE = 6;
    static int MODE_H_TOP_WIPE = 7;
    static int MODE_UNSET = -1;
    static int MODE_V_RIGHT_WIPE = 8;
    static int MODE_V_LEFT_WIPE = 9;
    static int MODE_FAN = 10;

    /**
     * MODE_UNSET means no transition: startSlide marks the slide ready and repaints right away.
     */
    private int mode = MODE_UNSET;
    /**
     * One transition mode per slide, indexed by the same index as paths and colors.
     */
    private int[] modes;
    private boolean useModes = false;

    // --- Fan Animation Wedge Coordinates (8 control points) ---
    private int wedge0;
    private int wedge1;
    private int wedge2;
    private int wedge3;
    private int wedge4;
    private int wedge5;
    private int wedge6;
    private int wedge7;

    // --- Slideshow State ---
    private int[] colors;
    private String[] paths;
    private short index = 0;
    private short count;

    // --- Flags ---
    private boolean ready = false;
    /**
     * Once set, paint and sizeChanged delegate to book.loading and key presses are ignored.
     */
    private boolean showingLoading = false;

    // --- Constructors ---

    public ResourceLoader(MBook context, String[] images, int cellSize, int frameDelay, int[] modes) {
        book = context;
        useModes = true;
        this.modes = modes;
        paths = images;
        count = (short) paths.length;
        if (count != 0) {
            mode = this.modes[0];
        }

        this.cellSize = cellSize;
        this.frameDelay = frameDelay;
        setFullScreenMode(true);
        index = 0;
    }

    // --- Public API ---

    public final void setColors(int[] colors) {
        this.colors = colors;
    }

    // --- Rendering ---

    protected final void paint(Graphics g) {
        // Runs on the first paint and after sizeChanged; because startSlide runs again, a resize
        // also restarts the current slide's transition.
        if (needsInit) {
            needsInit = false;
            width = getWidth();
            height = getHeight();
            Settings.screenWidth = width;
            Settings.screenHeight = height;
            Settings.hasPointerEvents = hasPointerEvents();

            ImageUtil.refresh();
            buffer = Image.createImage(Settings.screenWidth, Settings.screenHeight);

            book.titleFont = new TitleFont(book);
            book.titleFont.setFontIndex(Settings.titleFontIndex);

            startSlide();

            // With no slides, startSlide has started a SoftKeyTask instead, so nothing else is
            // drawn.
            if (count == 0) {
                return;
            }
        }

        if (showingLoading) {
            book.loading.paint(g);
            return;
        }

        // Draw background color and buffer image
        if (useModes) {
            g.setColor(colors[index]);
            g.fillRect(0, 0, width, height);
        } else {
            g.setColor(colors[index]);
            g.fillRect(0, 0, width, height);
        }

        try {
            // Centres the buffer horizontally and aligns it to the top; x is 0 when the buffer is
            // as wide as the canvas.
            g.drawImage(buffer, (width - buffer.getWidth()) / 2, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("" + showingLoading);
        }

        // Draw transition cover based on current mode
        if (mode == MODE_V_CENTRE && stripWidth > 0) {
            // Single vertical strip
            g.setColor(0);
            g.fillRect(offsetX, offsetY, stripWidth, height);
        }
        if (mode == MODE_V_SPLIT && stripWidth > 0) {
            // Two vertical strips, one at the left edge
            g.setColor(0);
            g.fillRect(0, 0, stripWidth, height);
            g.fillRect(offsetX, 0, stripWidth, height);
        }
        if (mode == MODE_H_CENTRE && stripHeight > 0) {
            // Single horizontal strip
            g.setColor(0);
            g.fillRect(offsetX, offsetY, width, stripHeight);
        }
        if (mode == MODE_H_SPLIT && stripHeight > 0) {
            // Two horizontal strips, one at the top edge
            g.setColor(0);
            g.fillRect(0, 0, width, stripHeight);
            g.fillRect(0, offsetY, width, stripHeight);
        }
        // Draws stepCount strips, each stripWidth wide and spaced savedCols apart, starting at
        // offsetX.
        if (mode == MODE_V_COLUMNS && stripWidth > 0) {
            g.setColor(0);
            for (int i = 0; i < stepCount; i++) g.fillRect(offsetX + i * savedCols, 0, stripWidth, height);
        }
        if (mode == MODE_H_STEPS) {
            paintStripes(g);
        }
        if (mode == MODE_H_BOTTOM_WIPE && stripHeight > 0) {
            g.setColor(0);
            g.fillRect(0, offsetY, width, stripHeight);
        }
        if (mode == MODE_H_TOP_WIPE && stripHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, width, stripHeight);
        }
        if (mode == MODE_V_RIGHT_WIPE && stripWidth > 0) {
            g.setColor(0);
            g.fillRect(offsetX, 0, stripWidth, height);
        }
        if (mode == MODE_V_LEFT_WIPE && stripWidth > 0) {
            g.setColor(0);
            g.fillRect(0, 0, stripWidth, height);
        }
        // Each wedge control point has a limit, and if any point has passed its limit, no wedge is
        // drawn.
        if (mode == MODE_FAN && !ready) {
            g.setColor(0);

            // Validate wedge coordinates before drawing
            boolean valid = wedge0 <= width / 2
                    && wedge1 <= width
                    && wedge2 >= width / 2
                    & wedge3 >= 0
                    & wedge4 >= height / 2
                    && wedge5 > 0
                    & wedge6 <= height / 2
                    & wedge7 <= height;

            if (valid) {
                // Eight wedges meeting at the screen centre
                g.fillTriangle(width / 2, 0, width / 2, height / 2, wedge0, 0);
                g.fillTriangle(width, 0, width / 2, height / 2, wedge1, 0);
                g.fillTriangle(width / 2, height, width / 2, height / 2, wedge2, height);
                g.fillTriangle(0, height, width / 2, height / 2, wedge3, height);
                g.fillTriangle(0, wedge4, width / 2, height / 2, 0, height / 2);
                g.fillTriangle(0, 0, width / 2, height / 2, 0, wedge5);
                g.fillTriangle(width, wedge6, width / 2, height / 2, width, height / 2);
                g.fillTriangle(width, wedge7, width / 2, height / 2, width, height);
            }
        }
    }

    // --- Transition Animation Setup ---

    private void startSlide() {
        // Offsets and counts are reset for each slide, while each mode below sets its own strip
        // size.
        offsetX = 0; offsetY = 0;
        cols = 0; rows = 0;
        savedCols = 0; rows = 0;

        try {
            if (count == 0) {
                new Thread(new SoftKeyTask(this)).start();
                return;
            }

            // The slide image is centred in the buffer over the slide colour: a 200x100 image in a
            // 240x320 buffer gets dx 20 and dy 110. A load failure is only printed, and the cover
            // is still set up.
            if (index == modes.length - 1) {
                // Last slide
                String path = paths[index];
                Image img = book.imageUtil.loadImage(path);
                int dx = (buffer.getWidth() - img.getWidth()) / 2;
                int dy = (buffer.getHeight() - img.getHeight()) / 2;
                Graphics gfx = buffer.getGraphics();
                gfx.setColor(colors[index]);
                gfx.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
                gfx.drawImage(img, dx, dy, 0);
            } else {
                // Not last slide — load image
                String path = paths[index];
                Image img = book.imageUtil.loadImage(path);
                int dx = (buffer.getWidth() - img.getWidth()) / 2;
                int dy = (buffer.getHeight() - img.getHeight()) / 2;
                Graphics gfx = buffer.getGraphics();
                gfx.setColor(colors[index]);
                gfx.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
                gfx.drawImage(img, dx, dy, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Compute the strip geometry for the current mode and start its animation thread
        if (mode != MODE_UNSET) {
            if (mode == MODE_V_CENTRE) {
                // Example with width 240 and cellSize 10: cols = 240/22 = 10, offsetX = (240 %
                // 200)/2 = 20, stripWidth = 200, so one strip covers x 20 to 220.
                cols = width / ((cellSize + 1) << 1);
                offsetX = width % ((cellSize * cols) << 1);
                offsetX /= 2;
                offsetY = 0;
                stripWidth = 2 * cols * cellSize;
                new TransitionThread(this).start();
            }

            if (mode == MODE_V_SPLIT) {
                // With the same 240 and 10: remainder 40 gives offsetX = 200/2 + 40 = 140 and
                // stripWidth = 100, so paint covers x 0 to 100 and 140 to 240.
                cols = width / ((cellSize + 1) << 1);
                offsetX = width % ((cellSize * cols) << 1);
                offsetX = (width - offsetX) / 2 + offsetX;
                offsetY = 0;
                stripWidth = cols * cellSize;
                new TransitionThread(this).start();
            }

            if (mode == MODE_H_CENTRE) {
                // Height 320 and cellSize 10: rows = 14, offsetY = (320 % 280)/2 = 20, stripHeight
                // = 280, covering y 20 to 300.
                rows = height / ((cellSize + 1) << 1);
                offsetY = height % ((cellSize * rows) << 1);
                offsetY /= 2;
                offsetX = 0;
                stripHeight = 2 * rows * cellSize;
                new TransitionThread(this).start();
            }

            if (mode == MODE_H_SPLIT) {
                // Height 320: offsetY = 280/2 + 40 = 180 and stripHeight = 140, so paint covers y
                // 0 to 140 and 180 to 320.
                rows = height / ((cellSize + 1) << 1);
                offsetY = height % ((cellSize * rows) << 1);
                offsetY = (height - offsetY) / 2 + offsetY;
                offsetX = 0;
                stripHeight = rows * cellSize;
                new TransitionThread(this).start();
            }

            if (mode == MODE_V_COLUMNS) {
                // Width 240 with 5 steps gives a pitch of 48, a 4-cell strip and stripWidth 40;
                // width 241 leaves a remainder, so a sixth stripe covers the leftover column.
                offsetX = 0;
                cols = width / stepCount;
                if (width % stepCount != 0) {
                    stepCount++;
                }
                savedCols = cols;
                cols = cols / cellSize;
                offsetY = 0;
                stripWidth = cols * cellSize;
                new TransitionThread(this).start();
            }

            if (mode == MODE_H_STEPS) {
                // Height 320 with 5 steps: savedRows = 64, rows = 6 cells, stripHeight = 60.
                rows = height / stepCount;
                if (height % stepCount != 0) {
                    stepCount++;
                }
                savedRows = rows;
                rows = rows / cellSize;
                offsetX = 0;
                stripHeight = rows * cellSize;
                new TransitionThread(this).start();
            }

            if (mode == MODE_H_BOTTOM_WIPE) {
                // Height 320 and cellSize 10 give rows 32 and a full-height strip of 320. Height
                // 325 raises cellSize to 11, so stripHeight is 352 and still covers the whole
                // screen.
                rows = height / cellSize;
                if (height % cellSize != 0) {
                    cellSize++;
                }
                offsetX = 0;
                stripHeight = rows * cellSize;
                new TransitionThread(this).start();
            }

            if (mode == MODE_H_TOP_WIPE) {
                rows = height / cellSize;
                if (height % cellSize != 0) {
                    cellSize++;
                }
                offsetX = 0;
                stripHeight = rows * cellSize;
                new TransitionThread(this).start();
            }

            if (mode == MODE_V_RIGHT_WIPE) {
                // The strip starts at x 0 with roughly full width, ready to be narrowed or moved
                // by the animation thread.
                offsetX = 0;
                cols = width / cellSize;
                if (width % cellSize != 0) {
                    cellSize++;
                }
                offsetY = 0;
                stripWidth = cols * cellSize;
                new TransitionThread(this).start();
            }

            if (mode == MODE_V_LEFT_WIPE) {
                cols = width / cellSize;
                if (width % cellSize != 0) {
                    cellSize++;
                }
                offsetY = 0;
                stripWidth = cols * cellSize;
                new TransitionThread(this).start();
            }

            if (mode == MODE_FAN) {
                // cols and rows count cellSize steps across half the width and half the height,
                // and the wedge points start where their triangles cover the whole screen.
                cols = width / 2 / cellSize;
                rows = height / 2 / cellSize;
                wedge0 = 0;
                wedge1 = width / 2;
                wedge2 = width;
                wedge3 = width / 2;
                wedge4 = height;
                wedge5 = height / 2;
                wedge6 = 0;
                wedge7 = height / 2;
                new TransitionThread(this).start();
            }
        } else {
            // No transition — show immediately
            ready = true;
            repaint();
        }
    }

    // --- Horizontal Stripe Painting ---

    private void paintStripes(Graphics g) {
        // Horizontal counterpart of the column mode: stepCount bands, savedRows apart, each
        // stripHeight tall.
        if (stripHeight > 0) {
            g.setColor(0);
            for (int i = 0; i < stepCount; i++) {
                g.fillRect(0, offsetY + i * savedRows, width, stripHeight);
            }
        }
    }

    // --- Event Input ---

    protected final void keyPressed(int keyCode) {
        if (showingLoading) {
            return;
        }

        // The next slide's mode is read before index is incremented, because startSlide uses the
        // current mode field.
        if (index + 1 < paths.length && ready) {
            if (useModes) {
                mode = modes[index + 1];
            }
            index++;
            startSlide();
        } else if (index + 1 >= paths.length && ready) {
            // Last slide completed — transition to main menu
            Image loadingImg = book.imageUtil.loadImage("/mth.mm/mth.od");
            buffer = null;
            showingLoading = true;
            book.loading = new LoadingScreen(this, book, 8);
            book.loading.setImage(loadingImg, Settings.alphaMax, Settings.alphaMid, Settings.alphaLow);
            book.loading.begin();

            // Load saved settings
            SettingStore store = new SettingStore(book);
            store.load();
            store.close();

            // Create and initialize main menu
            book.mainMenu = new MainMenu(book);
            book.mainMenu.initialize();

            // Determine app name for file prefix
            String appName = book.getAppProperty("MIDlet-Name");
            if (appName == null) {
                appName = "Kateb";
            }
            Settings.filePrefix += (new StringBuffer()).append(appName).toString();

            // In this layout and level combination, a NoteScreen showing the app name and the
            // device platform property replaces the main menu, and it is given this canvas.
            if (Settings.layoutType == 1 && Settings.sizeLevel == Settings.speedLevel) {
                String platform = System.getProperty("microedition.platform");
                NoteScreen noteScreen = new NoteScreen(book);
                noteScreen.setMessage((new StringBuffer()).append("KatebVer1_").append(appName).append("@").append(platform).toString(), this, true);
                book.setCurrent(noteScreen);
                return;
            } else if (Settings.layoutType == 1) {
            }
            book.setCurrent(book.mainMenu);
        }
    }

    protected final void sizeChanged(int w, int h) {
        // Resizes are ignored unless this canvas is on display; otherwise the next paint rebuilds
        // the buffer for the new size.
        if (book.getCurrentDisplay() == this) {
            if (showingLoading) {
                book.loading.resize(w, h);
            } else {
                Settings.screenHeight = h;
                Settings.screenWidth = w;
                needsInit = true;
            }
            repaint();
        }
    }

    protected final void pointerPressed(int x, int y) {
        // keyPressed never reads its key code, so any tap acts like any key press.
        keyPressed(60);
    }

    // --- Static accessors ---

    static boolean setReady(ResourceLoader self, boolean val) {
        self.ready = val;
        return val;
    }

    static int getCellSize(ResourceLoader self) {
        return self.cellSize;
    }

    static int getFrameDelay(ResourceLoader self) {
        return self.frameDelay;
    }

    static int getMode(ResourceLoader self) {
        return self.mode;
    }

    /**
     * Like the other add and sub accessors, this returns the updated value, so a caller can step a
     * value and test it in one expression.
     */
    static int addOffsetX(ResourceLoader self, int delta) {
        return self.offsetX += delta;
    }

    static int getCols(ResourceLoader self) {
        return self.cols;
    }

    static int setStripWidth(ResourceLoader self, int val) {
        self.stripWidth = val;
        return val;
    }

    static int getOffsetX(ResourceLoader self) {
        return self.offsetX;
    }

    static int getHeight(ResourceLoader self) {
        return self.height;
    }

    static int getWidth(ResourceLoader self) {
        return self.width;
    }

    static int getStripWidth(ResourceLoader self) {
        return self.stripWidth;
    }

    static int addOffsetY(ResourceLoader self, int delta) {
        return self.offsetY += delta;
    }

    static int getRows(ResourceLoader self) {
        return self.rows;
    }

    static int setStripHeight(ResourceLoader self, int val) {
        self.stripHeight = val;
        return val;
    }

    static int getOffsetY(ResourceLoader self) {
        return self.offsetY;
    }

    static int getStripHeight(ResourceLoader self) {
        return self.stripHeight;
    }

    static int getStepCount(ResourceLoader self) {
        return self.stepCount;
    }

    static int getSavedCols(ResourceLoader self) {
        return self.savedCols;
    }

    static int getSavedRows(ResourceLoader self) {
        return self.savedRows;
    }

    /**
     * The wedge steppers move each point toward the limit checked in paint: wedge0, wedge1, wedge6
     * and wedge7 increase, while wedge2 to wedge5 decrease.
     */
    static int addWedge0(ResourceLoader self, int delta) {
        return self.wedge0 += delta;
    }

    static int addWedge1(ResourceLoader self, int delta) {
        return self.wedge1 += delta;
    }

    static int subWedge2(ResourceLoader self, int delta) {
        return self.wedge2 -= delta;
    }

    static int subWedge3(ResourceLoader self, int delta) {
        return self.wedge3 -= delta;
    }

    static int subWedge4(ResourceLoader self, int delta) {
        return self.wedge4 -= delta;
    }

    static int subWedge5(ResourceLoader self, int delta) {
        return self.wedge5 -= delta;
    }

    static int addWedge6(ResourceLoader self, int delta) {
        return self.wedge6 += delta;
    }

    static int addWedge7(ResourceLoader self, int delta) {
        return self.wedge7 += delta;
    }
}
