/*
 * Full-screen canvas that shows a hierarchical list of entries, loaded one level at a time from
 * book.loadlist and drawn through the shared ScrollList into a cached menu image. The first paint
 * after it is shown does the layout: either a fresh start at level 0 with an empty history, or,
 * after returning from an opened entry, a goBack that restores the saved level and row. Keys and
 * pointer gestures from book.pointerManager move the selection, descend into sub-levels, open a
 * range in a BookView or an entry in book.review, and go back. history keeps level and row pairs
 * so back steps retrace the path, and going back from the root shows the return canvas.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NavigationCanvas extends Canvas {

    // fields
    private boolean rendering = false;
    /**
     * True until the next paint has laid out the list; set again whenever the canvas is left, so
     * coming back rebuilds the list.
     */
    private boolean firstShow;
    /**
     * When set, the next first paint calls goBack to return to the level and row that were left
     * instead of starting at the root.
     */
    private boolean restoring;

    /**
     * Level and selected-row pairs at even and odd indices; the 200 slots hold 100 steps, and
     * historyIndex is -1 when empty.
     */
    private short[] history;
    private short historyIndex;
    private short currentLevel;
    /**
     * Row to reselect on a fresh first paint or after a relayout.
     */
    private short savedRow;

    private Canvas returnCanvas = null;

    // navigation state
    private short[][] rows = null;

    // helpers
    private ScrollList selector;
    private MBook book;

    public NavigationCanvas(MBook mBook) {
        firstShow = true;
        restoring = false;
        savedRow = 0;
        rendering = false;
        historyIndex = -1;
        currentLevel = 0;
        history = null;
        setFullScreenMode(true);
        book = mBook;
        selector = book.selectOption;
    }

    /**
     * Resets the flags so the next paint starts a fresh list at level 0 with row 0 selected.
     */
    public final void setReturnCanvas(Canvas caller, short parent) {
        returnCanvas = caller;
        savedRow = 0;
        restoring = false;
        firstShow = true;
    }

    protected final void sizeChanged(int width, int height) {
        // Relayouts only while this canvas is shown and already laid out; rendering makes paint
        // show the loading screen meanwhile, and the selected row is kept across the reload.
        if (book.getCurrentDisplay() == this && !firstShow) {
            rendering = true;
            savedRow = selector.getSelectedIndex();
            book.mainMenu.relayout(width, height, this);
            layoutMenu();
            loadList(currentLevel);
            book.loading.advance();
            selector.setSelectedIndex(savedRow);
            renderMenu();
            book.loading.advance();
            rendering = false;
            repaint();
        }
    }

    public final void paint(Graphics g) {
        if (firstShow) {
            // rendering guards against re-entry: a paint that arrives while the first layout is
            // under way draws the loading screen.
            if (!rendering) {
                rendering = true;
                book.loading.show(this, 3);
                book.loading.advance();
                layoutMenu();
                selector.resetScroll();
                if (!restoring) {
                    // A fresh first show starts with an empty history of 100 level and row pairs.
                    history = new short[200];
                    currentLevel = 0;
                    historyIndex = -1;
                    loadList(currentLevel);
                    selector.setCursorIndex(savedRow);
                    renderMenu();
                } else {
                    // goBack pops the pair pushed before leaving and restores that level and row.
                    goBack();
                    restoring = false;
                }
                firstShow = false;
                rendering = false;
                // This paint only did the layout, so it asks for another paint at once to show the
                // finished menu.
                repaint();
                serviceRepaints();
            } else {
                book.loading.paint(g);
            }
        } else if (rendering) {
            book.loading.paint(g);
        } else {
            // The normal case copies the cached menu image, then overlays the selected item's
            // scrolling text when the selector has some.
            g.drawImage(book.mainMenu.cachedImage, 0, 0, 0);
            if (selector.isHandled()) {
                selector.drawScrollingText(g);
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // Keys are ignored while a layout is under way; -7 and -22 go back, -6 and -21 open a
        // range, -2 and -1 move, -5 selects.
        if (!rendering) {
            switch (keyCode) {
                case -22:
                case -7:
                    goBack();
                    break;
                case -21:
                case -6: {
                    final short sel = selector.getSelectedIndex();
                    // rows[sel] gives the start, an end from which one is subtracted before it is
                    // passed on, and a level.
                    final short itemStart = rows[sel][0];
                    final short end = (short) (rows[sel][1] - 1);
                    // With restoring and firstShow set, the return from the BookView pops the
                    // history pushed here and lands on this row again.
                    restoring = true;
                    firstShow = true;
                    pushHistory(sel);
                    selector.cancelAutoScroll();
                    final BookView bookView = new BookView(book);
                    bookView.showRange(this, itemStart, end);
                    book.setCurrent(bookView);
                    break;
                }
                case -2:
                    selector.moveDown();
                    renderMenu();
                    repaint();
                    break;
                case -1:
                    selector.moveUp();
                    renderMenu();
                    repaint();
                    break;
                case -5: {
                    final short sel = selector.getSelectedIndex();
                    // History is pushed before either branch, so back returns to this row both
                    // from the review screen and from a sub-level.
                    pushHistory(sel);
                    final short level = rows[sel][2];
                    // A value of zero or more opens the entry at rows[sel][0] in the review
                    // screen.
                    if (level >= 0) {
                        selector.cancelAutoScroll();
                        restoring = true;
                        firstShow = true;
                        book.review.showEntry(rows[sel][0], Settings.reviewMode, (short) 1, this);
                        book.setCurrent(book.review);
                    } else {
                        // a negative value points to a sub-level
                        selector.resetScroll();
                        // e.g. a value of -4 loads level 4.
                        currentLevel = (short) -level;
                        loadList(currentLevel);
                        renderMenu();
                        repaint();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Only up and down repeat while a key is held.
        switch (keyCode) {
            case -2:
            case -1:
                keyPressed(keyCode);
                break;
            default:
                break;
        }
    }

    protected final void pointerDragged(int x, int y) {
        book.pointerManager.onMove(x, y);
        // While dragging, swipe 21 acts as down and 23 as up; 22 and 24 send -4 and -3, which
        // reach the default case of keyPressed.
        switch (book.pointerManager.detectGesture()) {
            case 21:
                keyPressed(-2);
                return;
            case 22:
                keyPressed(-4);
                return;
            case 23:
                keyPressed(-1);
                return;
            case 24:
                keyPressed(-3);
                return;
        }
    }

    protected final void pointerPressed(int x, int y) {
        book.pointerManager.onPress(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        book.pointerManager.onRelease(x, y);
        // On release a tap (20) hits a row through itemAt: the already selected row acts as -5,
        // any other row redraws the menu; bottom-band hits 31, 32 and 33 act as -6, -5 and -7.
        switch (book.pointerManager.detectGesture()) {
            case 20:
                final short prevSel = selector.getSelectedIndex();
                final int item = selector.itemAt(x, y);
                if (item != -1) {
                    if (item == prevSel) {
                        keyPressed(-5);
                        return;
                    }
                    renderMenu();
                    repaint();
                }
                break;
            case 31:
                keyPressed(-6);
                return;
            case 32:
                keyPressed(-5);
                return;
            case 33:
                keyPressed(-7);
                return;
        }
    }

    private void layoutMenu() {
        // The list fills the screen between the top and bottom margins.
        final short w = (short) Settings.screenWidth;
        final short h = (short) (Settings.screenHeight - (Settings.marginTop + Settings.marginBottom));
        selector.setTextParts(Settings.menuTextParts);
        selector.layoutWithBounds(this, (short) 0, (short) Settings.marginTop, w, h, true, false);
        selector.setItems(Settings.menuItems);
    }

    private void loadList(int nodeId) {
        // rows is cleared, then read from getPageTable after getPage for the same node, so its
        // entries line up with the item texts given to the selector.
        rows = null;
        final byte[][] items = book.loadlist.getPage(nodeId);
        rows = book.loadlist.getPageTable();
        selector.setItems(items);
    }

    /**
     * Redraws the whole menu into a new screen-sized image that paint copies, drawing background,
     * title, footer labels and list in that order.
     */
    private void renderMenu() {
        book.mainMenu.cachedImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        final Graphics g = book.mainMenu.cachedImage.getGraphics();
        book.mainMenu.drawBackground(g, false);
        book.mainMenu.drawTitle(g, 0);
        book.mainMenu.drawFooterLabels(g, (byte) 14, (byte) 5, (byte) 3);
        selector.paint(g);
    }

    private void goBack() {
    	// Pops one level and row pair; with an empty history the list state is dropped and the
    	// return canvas is shown, with firstShow set so a later show starts over.
    	if (historyIndex >= 0) {
			currentLevel = history[(historyIndex << 1) + 0];
			loadList(currentLevel);
			selector.setSelectedIndex(history[(historyIndex << 1) + 1]);
			historyIndex--;
			renderMenu();
			repaint();
		} else {
			rows = null;
			history = null;
			selector.cancelAutoScroll();
			firstShow = true;
			book.setCurrent(returnCanvas);
		}
	}

    /**
     * history must already exist, as it does after a fresh first paint; each push fills two slots.
     */
    private void pushHistory(short row) {
        historyIndex++;
        history[(historyIndex << 1) + 0] = currentLevel;
        history[(historyIndex << 1) + 1] = row;
    }
}
