/*
 * Shows the saved reminders as a full-screen menu. show records the canvas to go back to and
 * resets state; the first paint then lays out the list, fills it from ReminderList and draws
 * everything into mainMenu.cachedImage, and later paints just copy that image (plus any hint
 * popup). Keys move the selection, delete a reminder, open the review at its page and position, or
 * go back. Pointer gestures are turned into the same key codes, and an empty list shows a hint
 * whose accept keys leave the screen.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas {
	/**
	 * While true, paint draws only the loading indicator; it covers first-show setup and relayout
	 * after a size change.
	 */
	private boolean resizing = false;
	private PopupBox hintView;
	private ScrollList options;
	/**
	 * Stays true until the first paint has built the menu, and keyPressed ignores every key while
	 * it is true.
	 */
	private boolean firstShow = true;
	private short selected;
	/**
	 * Only state 1 has key handling while the hint is shown.
	 */
	private byte hintState;
	private Canvas returnCanvas = null;
	private boolean showingHint = false;
	private MBook book;
	private ReminderList reminder;

	public MenuCanvas(MBook book) {
		this.setFullScreenMode(true);

		this.book = book;
		this.options = this.book.selectOption;
		this.reminder = this.book.remind;
	}

	public final void show(Canvas canvas) {
		this.returnCanvas = canvas;
		this.firstShow = true;
		this.selected = 0;

		// With no reminders the hint is set up now, before the first paint builds the menu image
		// it is drawn over.
		if (this.reminder.count() == 0) {
			this.startHint();
		}
	}

	protected final void sizeChanged(int width, int height) {
		if (this.book.getCurrentDisplay() == this) {
			// Before the first paint has built the menu, nothing is rebuilt here; the first paint
			// uses the new size anyway.
			if (!this.firstShow) {
				this.resizing = true;
				this.book.mainMenu.relayout(width, height, this);
				this.layoutOptions();
				this.book.loading.advance();
				this.renderMenu();
				this.book.loading.advance();
				this.resizing = false;
				this.repaint();
			}
		}
	}

	public final void paint(Graphics g) {
		if (this.firstShow) {
			if (this.resizing) {
				this.book.loading.paint(g);
			} else {
				// Setup runs inside paint with resizing raised; repaint plus serviceRepaints then
				// forces a second paint that takes the cached-image branch.
				this.resizing = true;
				this.book.loading.show(this, 2);
				this.book.loading.advance();
				this.layoutOptions();
				this.setupData();
				this.options.setSelectedIndex(this.selected);
				this.renderMenu();
				this.firstShow = false;
				this.resizing = false;
				this.repaint();
				this.serviceRepaints();
			}
		} else if (this.resizing) {
			this.book.loading.paint(g);
		} else if (this.options.isHandled()) {
			this.options.drawScrollingText(g);
		} else {
			// paint never draws the menu itself, so any state change must call renderMenu before
			// repaint or the old image shows.
			g.drawImage(this.book.mainMenu.cachedImage, 0, 0, 0);

			if (this.showingHint) {
				this.hintView.paint(g);
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		if (!this.firstShow) {
			if (this.showingHint) {
				switch(hintState) {
				case 1:
					switch(keyCode) {
					case -21:
					case -6:
					case -5:
						this.hintView.dismiss();
						this.showingHint = false;
						this.hintView = null;
						this.hintState = 0;
						// The hint only appears when the list is empty, so closing it also leaves
						// the menu.
						exitToReturn();
					}

					break;
				}
			} else {
				// Default key pressed
				switch(keyCode) {
					case -22:
					case -7:
						// Back button
						this.exitToReturn();
						break;

					case -21:
					case -6:
						// Delete button
						this.options.cancelAutoScroll();

						// Remove selected reminder
						selected = options.getSelectedIndex();
						// Removes by array position; setupData then rebuilds the list rows from
						// the shortened arrays.
						this.book.remind.remove(selected);
						this.setupData();

						// Clamp selection afterward
						if (selected >= reminder.count()) {
							selected = (short) (reminder.count() - 1);
							selected = selected > 0 ? selected : 0;
						}
						this.options.setSelectedIndex(selected);
						this.renderMenu();

						if (reminder.count() == 0) {
							this.startHint();
						} else {
							this.repaint();
						}

						break;

					case -5:
						// OK button pressed
						options.cancelAutoScroll();
						// Makes the first paint after coming back from the review rebuild layout
						// and data, and blocks keys until then.
						firstShow = true;
						selected = options.getSelectedIndex();
						// Pages and values are parallel arrays, so the same index gives this
						// reminder's page and position.
						short page = reminder.getPages()[selected];
						int position = reminder.getValues()[selected];

						this.book.review.open(page, Settings.reviewMode, (short) 1, position, this);
						this.book.setCurrent(this.book.review);
						break;

					// Up button
					case -1:
						options.moveUp();
						this.renderMenu();
						this.repaint();
						break;

					// Down button
					case -2:
						options.moveDown();
						this.renderMenu();
						this.repaint();
						break;
				}
			}
		}
	}

	/**
	 * Only up and down repeat while held; other held keys do nothing more.
	 */
	protected final void keyRepeated(int keyCode) {
		switch(keyCode) {
			// Up or Down button held?
			case -2:
			case -1:
				keyPressed(keyCode);
		}
	}

	protected final void pointerDragged(int x, int y) {
		this.book.pointerManager.onMove(x, y);
		// Each recognized drag gesture is replayed as a key code, so dragging reuses keyPressed.
		switch(this.book.pointerManager.detectGesture()) {
			case 21:
				this.keyPressed(-2);
				break;
			case 22:
				this.keyPressed(-4);
				break;
			case 23:
				this.keyPressed(-1);
				break;
			case 24:
				this.keyPressed(-3);
				break;
		}
	}

	protected final void pointerPressed(int x, int y) {
		this.book.pointerManager.onPress(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		this.book.pointerManager.onRelease(x, y);
		switch(this.book.pointerManager.detectGesture()) {
		// Tapping the already selected row acts like OK; tapping another row only rerenders and
		// repaints.
		case 20:
			short current = this.options.getSelectedIndex();
			int index;
			if ((index = this.options.itemAt(x, y)) != -1) {
				if (index != current) {
					this.renderMenu();
					this.repaint();
				} else {
					this.keyPressed(-5);
				}
			}
			break;

		// These gestures stand for the delete, OK and back keys.
		case 31:
			this.keyPressed(-6);
			break;

		case 32:
			this.keyPressed(-5);
			break;

		case 33:
			this.keyPressed(-7);
			break;
		}
	}

	private void layoutOptions() {
		// The list fills the full width and the height between the margins, e.g. 320 high with
		// margins 20 and 30 gives 270.
		short width = (short) Settings.screenWidth;
		short height = (short) (Settings.screenHeight - (Settings.marginTop + Settings.marginBottom));

		this.options.setBackColor(Settings.colorHighlight);
		this.options.setBorderColor(Settings.colorMenuText);
		this.options.layoutWithBounds(this, (short) 0, (short) Settings.marginTop, width, height, true, false);
	}

	private void setupData() {
		// Create data for reminder list
		short remindCount = this.book.remind.count();
		// One row per reminder holding only its page number; positions are not shown.
		int[][] reminderData = new int[remindCount][1];

		for (int i = 0; i < remindCount; i++) {
			reminderData[i][0] = this.book.remind.getPages()[i];
		}

		this.options.setIndexedItems(reminderData);

		// Create data for option list
		byte[][] optionData = new byte[][]{{72, 95, 55, 113, -33}};

		this.options.setTextParts(optionData);
	}

	private void renderMenu() {
		// A new full-screen image is made on every render and becomes what paint copies to the
		// screen.
		this.book.mainMenu.cachedImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);

		Graphics g = this.book.mainMenu.cachedImage.getGraphics();
		this.book.mainMenu.drawBackground(g, false);
		this.book.mainMenu.drawTitle(g, 11);
		this.book.mainMenu.drawFooterLabels(g, (byte) 16, (byte) 5, (byte) 3);

		this.options.paint(g);
	}

	private void exitToReturn() {
		this.options.cancelAutoScroll();
		// Clears the list items; they are refilled by setupData on the next first paint.
		this.options.setItems(null);
		this.book.setCurrent(this.returnCanvas);
	}

	private void startHint() {
		byte[] message = new byte[] {29, 33, 49, -33, 21, 27, 12, 10, 30, -33,
				2, 113, -33, 32, 1, 10, 34, 26, 12, 30, -33, 0, 76, 1, 18, 113,
				-33, 24, 69, 11, 28, -33, 0, 15, 41, -51};
		// A fresh popup each time; hintState 1 turns on the hint branch of keyPressed.
		this.hintView = new PopupBox(this.book);
		this.showingHint = true;
		this.hintState = 1;
		this.hintView.show(this, (byte) 12, message, (byte) 2, (byte) 1, 0);
	}
}
