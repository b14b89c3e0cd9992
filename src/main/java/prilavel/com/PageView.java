/*
 * A full-screen reader canvas shows one text page at a time, with a scrollbar, page arrows, a page
 * counter and a two-item option menu. openPage sets the page range and data path and lays out the
 * canvas. The first paint then loads the text into the shared pager behind a loading screen and
 * renders everything into book.mainMenu.cachedImage; later paints only copy that image. Keys and
 * touch gestures, which are turned into the same key codes, scroll, turn pages, change the font or
 * flip orientation, and each path re-renders the cached image before repainting. In landscape the
 * page is drawn sideways and rotated by 90 degrees.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PageView extends Canvas
{
	private MBook book;
	/**
	 * Until the first paint has loaded and rendered the page, keys are ignored and paint runs the
	 * loading sequence.
	 */
	private boolean firstPaint = true;	
	private boolean menuOpen = false;
	/**
	 * Guards the first-paint sequence against re-entry: a paint arriving while it runs only draws
	 * the loading screen.
	 */
	private boolean loading = false;
	private Object returnScreen;	
	/**
	 * Mode 7 makes the canvas a page-style picker whose menu opens at once; modes 5, 6 and 13
	 * choose the title and let the right soft key go back.
	 */
	private byte mode;
	private int topOffset = 0;
	private int bottomOffset = 0;
	private int viewHeight;
	private int textWidth;
	private int listHeight;
	/**
	 * The page shown, kept between firstIndex and lastIndex by prevPage and nextPage and used for
	 * the counter.
	 */
	private int currentIndex;	
	private int firstIndex;		
	private int lastIndex;		
	private TextPager pager;
	private ScrollList optionMenu;	
	/**
	 * Resource path of the page text, or the argument passed to dataReader.readEntry.
	 */
	private String dataPath;		
	private boolean useDataReader = false;
	
	public PageView(MBook context, Object returnTo, byte mode)
	{
		setFullScreenMode(true);
		book = context;
		returnScreen = returnTo;
		
		pager = book.textPager;
		
		this.mode = mode;
		optionMenu = book.selectOption;
	}
	
	protected final void sizeChanged(int newWidth, int newHeight)
	{
		if(book.getCurrentDisplay() != this)
			return;
		// the screen was turned: rebuild the layout for landscape
		if(newWidth == Settings.screenHeight && newHeight == Settings.screenWidth && !firstPaint)
		{
			book.mainMenu.relayout(newWidth, newHeight, this);
			initLayout();
			initOptionMenu();
			book.loading.advance();
			loading = false;			
			// isLandscape is set true so that toggleOrientation flips it back to false, laying out
			// and painting through the non-rotated branches.
			Settings.isLandscape = true;
			toggleOrientation();
		}
	}
	
	public final void paint(Graphics gfx)
	{
		if(firstPaint)
		{
			if(loading)
			{
				book.loading.paint(gfx);
				return;
			}
			// This is set before the loading screen appears, so any paint arriving during the
			// steps below only draws that screen.
			loading = true;
			
			book.loading.show(this, 4);
			
			book.loading.advance();
			updateScrollbar();							
			book.loading.advance();
			
			paintPage();			
			
			book.loading.advance();
			loading = false;
			firstPaint = false;
			// The page is already rendered into cachedImage, so repaint plus serviceRepaints shows
			// it at once through the else branch.
			repaint();
			serviceRepaints();
		}
		else
		{
			// While optionMenu.isHandled() is true, only its scrolling text is drawn and the
			// cached page is left untouched.
			if(optionMenu.isHandled())
			{
				optionMenu.drawScrollingText(gfx);
				return;
			}
			
			// Every later frame copies the cached page, and an open menu is drawn over it.
			gfx.drawImage(book.mainMenu.cachedImage, 0, 0, 0);
			if(menuOpen)
				optionMenu.paint(gfx);
		}
	}
	
	// raw device key codes: -1..-4 arrows, -5 select, -6/-21 and -7/-22 soft keys
	protected final void keyPressed(int key)
	{
		if(firstPaint)
			return;
		
		// KEY_POUND (35) to KEY_NUM9 (57) spans pound, star and the digits, but only pound and
		// star act here; the key still reaches the switches below.
		if(key >= Canvas.KEY_POUND && key <= Canvas.KEY_NUM9 && mode != 7)
		{
			switch(key)
			{
			case Canvas.KEY_POUND:
					menuOpen = false;
					toggleOrientation();
					break;
			case Canvas.KEY_STAR:
					menuOpen = false;
					reloadLayout();
					break;
			}
		}
		
		// While the menu is open it takes every key, and the method returns afterwards.
		if(menuOpen)
		{
			switch(key)
			{
			case -1:
					optionMenu.moveUp();
					repaint();
					return;
			case -2:
					optionMenu.moveDown();
					repaint();
					return;
			case -5:
			case -6:
			case -21:
					short sel = optionMenu.getSelectedIndex();
					optionMenu.cancelAutoScroll();
					
					menuOpen = false;
					if(mode == 7)
					{
						// The menu position becomes the page style directly, so the item order
						// must match the pageStyle values.
						Settings.pageStyle = (byte)sel;
						book.setCurrent((MainMenu)returnScreen);
					}
					else
					{
						// Item 0 cycles the font and item 1 flips orientation; both re-render and
						// repaint.
						switch(sel)
						{
						case 0:
								reloadLayout();
								break;
						case 1:
								toggleOrientation();
								break;
						}
						
					}										
					break;
			// Any other key, digits included, closes the menu: in mode 7 by leaving the screen,
			// otherwise by re-rendering the page without it.
			default:
					optionMenu.cancelAutoScroll();
					if(mode == 7)
						book.setCurrent((MainMenu)returnScreen);
					else
					{
						menuOpen = false;
						paintPage();
						repaint();
					}
					break;
			
			}			
			return;
		}
		
		switch(key)
		{
		case -7:
		case -22:
				if(!menuOpen)
				{
					optionMenu.cancelAutoScroll();
					// Only modes 5, 6 and 13 go back; other modes ignore the key.
					switch(mode)
					{
					case 6:
					case 13:
							book.setCurrent((MainMenu)returnScreen);
							break;
					case 5: 
							book.setCurrent((MainMenu)returnScreen);
							break;					
					}
					return;
				}
				menuOpen = false;
				repaint();
				break;
		case -6:
		case -21:
				if(!menuOpen)
				{
					// paintPage checks menuOpen, so the footer is redrawn with the menu labels.
					menuOpen = true;
					paintPage();
					repaint();
				}
				return;
		case -5:
				if(!menuOpen)
				{
					menuOpen = true;
					paintPage();
					repaint();
				}
				return;
		// Arrows follow the rotated picture: in landscape, up and down turn pages and left and
		// right scroll; in portrait it is the reverse.
		case -1:
				if(Settings.isLandscape)
					prevPage();
				else
					scrollUp();
				return;
		case -2:
				if(Settings.isLandscape)
					nextPage();
				else
					scrollDown();
				return;
		case -3:
				if(Settings.isLandscape)
					scrollDown();
				else
					prevPage();
				return;
		case -4:
				if(Settings.isLandscape)
					scrollUp();
				else
					nextPage();
				return;
		}
	}
	
	/**
	 * Loads entry currentIndex into pager and returns its length in bytes.
	 */
	private int loadPageData()
	{
		byte[] pageData = null;
		// With dataReader the entry is chosen by currentIndex; the resource branch reads the whole
		// resource at dataPath regardless of currentIndex.
		if(useDataReader)
		{
			pageData = book.dataReader.readEntry(currentIndex, dataPath);
		}
		else
		{
			try
			{
				InputStream stream = getClass().getResourceAsStream(dataPath);
				if(stream != null && stream.available() > 0)
				{
					// available() is taken as the whole resource length, which readFully then
					// fills in one call.
					pageData = new byte[stream.available()];
					new DataInputStream(stream).readFully(pageData);
					stream.close();
				}
				else
				{
					// This built-in byte array is shown when the resource is missing or empty.
					byte[] buffer = new byte[]{2, 13, 0, 30, -33, 0, 32, 112, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12, -33, 21, 81, 110, 37, 31, -33, 10, 12, -33, 24, 17, 13, -33, 106, 13, 18, 6, 113, -33, 24, 69, 11, 28, -33, 0, 15, 41, -33, -51};
					pageData = new byte[buffer.length];
					System.arraycopy(buffer, 0, pageData, 0, pageData.length);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		pager.setText(pageData, 0, pageData.length);
		return pageData.length;
	}
	
	/**
	 * Cycles to the next font while keeping the reading position. updateScrollbar rewraps the text
	 * and resets the view to the top, so the top line's start is saved first and restored through
	 * book.imageUtil.goToLine afterwards.
	 */
	private void reloadLayout()
	{		
		int oldOffset = pager.getLineStart();
		pager.nextFont();
		updateScrollbar();
		
		book.imageUtil.goToLine(oldOffset);
		book.scrollbar.scrollTo(pager.topLine);
		
		paintPage();
		repaint();
	}
	
	/**
	 * Applies the current layout to the pager, reloads the page text, resets to the top and
	 * rebuilds the scrollbar; it depends on values set by layoutCanvas and discards the scroll
	 * position.
	 */
	private void updateScrollbar()
	{
		// textWidth and viewHeight, the visible text size, are both set by
		// layoutCanvas.
		pager.setWidth(textWidth);
		pager.setPageHeight(viewHeight);
		
		loadPageData();
		pager.repaint();
		pager.setLineCount(pager.lineCount);
		book.scrollbar.scrollTo(0);
		
		if(Settings.isLandscape)
		{	
			book.scrollbar.setBarColor(Settings.colorMenuBg);
			book.scrollbar.resetBorder(false);
			book.scrollbar.setOrigin(0, Settings.marginSide);
			// In landscape the bar runs along the screen width less both side margins, 240 - 10 =
			// 230 by default.
			book.scrollbar.setBarSize(4, Settings.screenWidth - (Settings.marginSide<<1));
			// Visible lines are viewHeight / lineHeight, for example 230 / 20 = 11 with 20-pixel
			// lines.
			book.scrollbar.setItems(pager.totalLines, viewHeight / pager.lineHeight, pager.lineHeight);
			book.scrollbar.scrollTo(pager.topLine);
			
		}
		else
		{	
			book.scrollbar.setBarColor(Settings.colorMenuBg);
			book.scrollbar.resetBorder(false);
			
			// Places the 4-pixel bar in the left margin; with marginSide 5 this gives (5 - 4) / 2
			// + 3 = 3.
			book.scrollbar.setOrigin((Settings.marginSide - 4)/2+3, Settings.marginTop);			
			book.scrollbar.setBarSize(4, listHeight);
			book.scrollbar.setItems(pager.totalLines, viewHeight / pager.lineHeight, pager.lineHeight);
			book.scrollbar.scrollTo(pager.topLine);
			
		}
	}
	
	/**
	 * Flips Settings.isLandscape, then lays out, reloads and restores the reading position as
	 * reloadLayout does.
	 */
	private void toggleOrientation()
	{
		int oldOffset = pager.getLineStart();
		
		Settings.isLandscape = !Settings.isLandscape;
		
		layoutCanvas();
		
		updateScrollbar();
		
		book.imageUtil.goToLine(oldOffset);
		book.scrollbar.scrollTo(pager.topLine);
		
		paintPage();
		repaint();
	}
	
	private void layoutCanvas()
	{
		if(Settings.isLandscape)
		{
			// Rotated text runs along the screen height: with the defaults it is 280 + 20 - 9 =
			// 291 wide and 240 - 10 = 230 tall.
			textWidth = listHeight + topOffset - 4 - 5;
			viewHeight = Settings.screenWidth - (Settings.marginSide<<1);
		}
		else
		{
			// Portrait leaves room for the 4-pixel scrollbar: 240 - 10 - 4 = 226 wide and 280
			// tall.
			textWidth = Settings.screenWidth - (Settings.marginSide<<1) - 4;
			viewHeight = listHeight;
		}
		
		// Dropping the old image first lets it be collected before the new one is allocated.
		book.mainMenu.cachedImage = null;
		if(Settings.isLandscape)
			book.mainMenu.cachedImage = Image.createImage(Settings.screenHeight, Settings.screenWidth);
		else
			book.mainMenu.cachedImage = Image.createImage(Settings.screenWidth, Settings.screenHeight);
	}
	
	private void paintPage()
	{
		int fontAlign = 0;
		// Text without diacritics is shifted up by half the gap between glyph and line height,
		// e.g. (16 - 12) / 2 = 2.
		if(!pager.isPointed())
			fontAlign = (pager.fontHeights[Settings.fontIndex] - pager.fontLineHeights[Settings.fontIndex]) / 2;
		
		if(Settings.isLandscape)
			book.mainMenu.cachedImage = Image.createImage(Settings.screenHeight, Settings.screenWidth);
		
		Graphics gfx = book.mainMenu.cachedImage.getGraphics();
		
		book.mainMenu.drawBackground(gfx, Settings.isLandscape);
		
		if(Settings.isLandscape)
			pager.setOrigin(5, Settings.marginSide - fontAlign);
		else
			pager.setOrigin(Settings.marginSide, topOffset - fontAlign);
		
		book.scrollbar.paint(gfx);
		pager.setGraphics(gfx);
		pager.paint();
		
		if(Settings.isLandscape)//for rotation
			book.mainMenu.cachedImage = ImageUtil.rotate(book.mainMenu.cachedImage, Sprite.TRANS_ROT90);
		// A new Graphics is needed because rotation may have replaced the image; the title, footer
		// and counter are drawn upright on top.
		gfx = book.mainMenu.cachedImage.getGraphics();
		
		if(!Settings.isLandscape)
		{
			switch(mode)
			{
			case 6:
					book.mainMenu.drawTitle(gfx, 5);
					break;
			case 7:
					book.mainMenu.drawTitle(gfx, 9);
					break;
			case 13:
					book.mainMenu.drawTitle(gfx, 12);
					break;
			case 5: 
					book.mainMenu.drawTitle(gfx, 4);
					break;
			}
		}
		
		if(mode == 7 || menuOpen)
			book.mainMenu.drawFooterLabels(gfx, (byte)5, (byte)0, (byte)3);
		else
			book.mainMenu.drawFooterLabels(gfx, (byte)4, (byte)0, (byte)3);
		
		// A single page gets no arrows and no counter.
		if(firstIndex == lastIndex)
			return;
		
		// The first drawArrows flag is false on the first page, and the second is false on the
		// last page.
		if(currentIndex == firstIndex)
			book.mainMenu.drawArrows(gfx, false, true);
		else if(currentIndex == lastIndex)
			book.mainMenu.drawArrows(gfx, true, false);
		else
			book.mainMenu.drawArrows(gfx, true, true);
		
		// The counter is relative to firstIndex: first 1, current 3 and last 7 give "3/7".
		String pageInfo = new StringBuffer().append(currentIndex - firstIndex + 1).append("/").append(lastIndex - firstIndex + 1).toString();
		int tX = (Settings.screenWidth - book.numFont.textWidth(pageInfo)) / 2;
		// Centers the counter in the bottom margin: with marginBottom 20 and 10-pixel digits, 320
		// - 5 - 10 = 305.
		int tY = Settings.screenHeight - (Settings.marginBottom - book.numFont.getCharHeight()) / 2 - book.numFont.getCharHeight();
		
		if(Settings.outlineText)
			book.numFont.drawText(gfx, pageInfo, tX, tY, (byte)1, (byte)0);
		else
			book.numFont.drawText(gfx, pageInfo, tX, tY, (byte)1, (byte)2);
	}
		
	/**
	 * Turning a page reloads its text through updateScrollbar, so it opens scrolled to the top; at
	 * the ends of the range nothing happens.
	 */
	private void prevPage()
	{
		if(currentIndex > firstIndex)
		{
			currentIndex--;
			updateScrollbar();
			paintPage();
			repaint();
		}
	}

	private void nextPage()
	{
		if(currentIndex < lastIndex)
		{
			currentIndex++;
			updateScrollbar();
			paintPage();
			repaint();
		}
	}	

	/**
	 * Pager and scrollbar move one step together, so the thumb tracks the top line.
	 */
	private void scrollUp()
	{
		pager.previousLine();
		book.scrollbar.scrollUp();
		
		paintPage();
		repaint();
	}

	private void scrollDown()
	{
		pager.nextLine();
		book.scrollbar.scrollDown();
		
		paintPage();
		repaint();
	}
	
	/**
	 * Held keys repeat the press action, so scrolling and page turns auto-repeat.
	 */
	protected final void keyRepeated(int key)
	{
		keyPressed(key);
	}
	
	protected final void pointerPressed(int x, int y)
	{
		book.pointerManager.onPress(x, y);
	}

	// touch actions are turned into the matching key codes
	protected final void pointerReleased(int x, int y)
	{
		// Release completes the gesture begun in pointerPressed, after which detectGesture reports
		// its code.
		book.pointerManager.onRelease(x, y);
		
		byte eventType = book.pointerManager.detectGesture();
		
		// With the menu open, tapping the item already selected acts as select, while tapping
		// another item only repaints.
		switch(eventType)
		{
		 case 20:
			 if(menuOpen)
			 {
				short sel = optionMenu.getSelectedIndex();
				
				int idx = optionMenu.itemAt(x, y);
				if(idx != -1)
				{
					if(idx == sel)
						keyPressed(-5);	
					else
						repaint();
				}					
			 }
			 break;
		case 31:
			keyPressed(-6);
			break;
		case 32:
			keyPressed(-5);
			break;
		case 33:
			keyPressed(-7);
			break;
		
		default:
			break;
		}
	}
	
	protected final void pointerDragged(int x, int y)
	{
		book.pointerManager.onMove(x, y);	
		
		byte dir = book.pointerManager.detectGesture();
		
		// Drag gestures become arrow codes, so keyPressed's orientation mapping applies to swipes
		// too.
		switch(dir)
		{
		case 21:
			keyPressed(-2);
			break;
		case 22:
			keyPressed(-4);
			break;
		case 23:
			keyPressed(-1);
			break;
		case 24:
			keyPressed(-3);
			break;
		default:
			break;
		}
	}
	
	private void initLayout()
	{
		topOffset = Settings.marginTop;
		bottomOffset = Settings.marginBottom;
		
		// With the defaults, 320 - 20 - 20 = 280; this is the portrait text height and also feeds
		// the landscape width in layoutCanvas.
		listHeight = Settings.screenHeight - topOffset - bottomOffset;
		
		layoutCanvas();	
	}
	
	private void initOptionMenu()
	{
		optionMenu.setBackColor(Settings.colorHighlight);
		optionMenu.setBorderColor(Settings.colorMenuText);
		
		// The box spans the screen width less both side margins, or 180 when menuStyle is
		// non-zero. It is 90 high and centered, for example y = (320 - 90) / 2 = 115.
		short w = (short)(Settings.screenWidth - (Settings.marginSide << 1));
		if(Settings.menuStyle != 0)
			w = 180;
		
		optionMenu.layoutWithBounds(this, (short)((Settings.screenWidth - w) / 2), (short)((Settings.screenHeight - 90) / 2), w, (short)90, false, true);
		optionMenu.resetScroll();
		
		if(mode == 7)
		{
			byte[][] labels = new byte[][]{
					new byte[]{24, 27, 102, 33, 1},
					new byte[]{15, 27, 24, 31, -33, 0, 12, 32, 103, 66, 27, 23}
			};
			optionMenu.setItems(labels);
			
			// The picker's cursor starts on the current page style.
			optionMenu.setCursorIndex((short)Settings.pageStyle);
			optionMenu.syncCursor();
		}
		else
		{
			byte[][] labels = new byte[][]{
					new byte[]{5, 92, 33, 33, 13, -33, 18, 27, 24, 41, -33, -57, -56, -58},
					new byte[]{50, 13, 9, 16, -33, 21, 6, 112, -33, -57, -63, -58}
			};
			optionMenu.setItems(labels);
		}
		
	}
	
	/**
	 * Must run before the canvas is shown, since the first paint relies on the range, data path,
	 * layout and menu set here; pages and the counter run from 1 to last.
	 */
	public final void openPage(int first, int last, int startIndex, String path, boolean useDataReader)
	{
		this.useDataReader = useDataReader;
		
		lastIndex = last;
		firstIndex = 1;
		currentIndex = 1;
		dataPath = path;		
		
		initLayout();	
		initOptionMenu();
		
		// In mode 7 the menu is open from the first frame.
		if(mode == 7)
			menuOpen = true;
	}
}
