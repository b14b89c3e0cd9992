/*
 * Starts the MIDlet and switches between its screens. On the first startApp it gets the display,
 * reads the optional /mth.set resource for the slide count, two colours, music type, size level
 * and code table, then reads theme values from /mth.sc into static Settings fields. It then builds
 * the slide file names and transition modes and shows a ResourceLoader as the first screen.
 * setCurrent records a screen id in Settings for each canvas it shows. finalexit stores the
 * reminder and highlight data, stops music and ends the MIDlet.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MBook extends MIDlet {

    /**
     * These public screen and helper fields are not assigned in this class. remind, highlight,
     * musicPlayer and virtualKeypad must be set before finalexit or a pointer-enabled setCurrent
     * uses them.
     */
    public NavigationCanvas category;
    public MainMenu mainMenu;
    public MenuCanvas remindUI;
    public ReminderList remind;
    public PageSelection highlight;
    public VirtualKeypad virtualKeypad;
    public ImageUtil imageUtil;
    public DigitFont numFont;
    public TitleFont titleFont;
    public TextPager textPager;
    public GestureDetector pointerManager;
    public LoadingScreen loading;
    public ReaderScreen review;
    public ScrollList selectOption;
    public ScrollBar scrollbar;
    public DataReader dataReader;
    public MusicPlayer musicPlayer;
    public LoadList loadlist;
    private Display display;
    /**
     * Number of slide files, read from /mth.set; it stays 0 when that resource is absent, so no
     * slides are listed.
     */
    private int spCount = 0;
    /**
     * Three colours handed to the ResourceLoader; readSetting can replace the first two.
     */
    private int colors[] = {0x0515, 0xF1F8FE, 0xD4C993};

    public void startApp() {
        // A resume after pauseApp finds the display set and keeps the screens as they are.
        if (this.display != null) {
            return;
        }
        // Setting display first is what lets the resume check above skip all later initialisation.
        this.display = Display.getDisplay(this);
        this.imageUtil = new ImageUtil(this);
        // readSetting must run before the arrays below, because they are sized from the spCount it
        // sets.
        this.readSetting();
        try {

            // The fields are read in a fixed order: one boolean then 33 ints, or 133 bytes.
            // Reordering or dropping a read shifts every later field.
            InputStream in = getClass().getResourceAsStream("/mth.mm/mth.sc");
            DataInputStream dis = new DataInputStream(in);
            Settings.outlineText = dis.readBoolean();
            Settings.fontOffset = dis.readInt();
            Settings.colorDarkBlue = dis.readInt();
            Settings.colorTeal = dis.readInt();
            Settings.colorLightBlue = dis.readInt();
            Settings.colorPale = dis.readInt();
            Settings.colorCream = dis.readInt();
            Settings.colorWhite = dis.readInt();
            Settings.colorBlack = dis.readInt();
            Settings.colorGreenTint = dis.readInt();
            Settings.colorGray = dis.readInt();
            Settings.colorLightGray = dis.readInt();
            // This value is skipped
            dis.readInt();
            Settings.colorNone = dis.readInt();
            Settings.colorMenuBg = dis.readInt();
            Settings.colorMenuSelected = dis.readInt();
            Settings.colorMenuText = dis.readInt();
            Settings.colorHighlight = dis.readInt();
            Settings.colorBorder = dis.readInt();
            Settings.colorSubtle = dis.readInt();
            Settings.colorFocus = dis.readInt();
            Settings.colorShadow = dis.readInt();
            Settings.colorShadowAlt = dis.readInt();
            Settings.colorFocusAlt = dis.readInt();
            Settings.colorNote = dis.readInt();
            Settings.colorTitle = dis.readInt();
            Settings.themeColor1 = dis.readInt();
            Settings.themeColor2 = dis.readInt();
            Settings.themeColor3 = dis.readInt();
            Settings.themeColor4 = dis.readInt();
            Settings.themeColor5 = dis.readInt();
            Settings.alphaMax = dis.readInt();
            Settings.alphaMid = dis.readInt();
            Settings.alphaLow = dis.readInt();
            in.close();

        } catch (Exception exception) {

            // A missing resource or a short stream fails part-way. Fields already read keep their
            // new values, later ones keep their old values, and startup goes on.
            exception.printStackTrace();

        }
        // With spCount 0 both arrays are empty, and the loader still gets them.
        String file[] = new String[spCount];
        int modes[] = new int[spCount];
        Random rand = new Random();
        if (spCount != 0) {
            for (int i = 0; i < spCount; i++) {
                // Names are 1-based: with spCount 3 they are /mth.sp/mth.sp1, mth.sp2 and mth.sp3.
                file[i] = "/mth.sp/mth.sp" + (i + 1);
                // Each transition mode is 1 to 10: the remainder of a negative int is -9 to 0, so
                // abs gives 0 to 9, then plus one.
                modes[i] = Math.abs(rand.nextInt() % 10) + 1;
            }
            // The first slide always gets the centred strip transition instead of a random one.
            modes[0] = ResourceLoader.MODE_V_CENTRE;
        }
        // File names and modes are passed as parallel arrays, so modes[i] goes with file[i].
        ResourceLoader loader = new ResourceLoader(this, file, 10, 60, modes);
        loader.setColors(this.colors);
        this.display.setCurrent(loader);
    }

    public Display getDisplay() {
        return this.display;
    }

    public void pauseApp() {
    }

    /**
     * Shows the canvas, then records an id for its type. The first matching instanceof check
     * decides the id, so a ReaderScreen records 8, and any canvas not listed records 0.
     */
    public void setCurrent(Canvas canvas) {
        display.setCurrent(canvas);
        if (canvas instanceof MainMenu) {
            Settings.screenId = 1;
        } else if (canvas instanceof ReaderScreen) {
            Settings.screenId = 8;
        } else if (canvas instanceof PageView) {
            Settings.screenId = 2;
        } else if (canvas instanceof BookView) {
            Settings.screenId = 3;
        } else if (canvas instanceof NavigationCanvas) {
            Settings.screenId = 4;
        } else if (canvas instanceof NoteScreen) {
            Settings.screenId = 9;
        } else if (canvas instanceof AboutScreen) {
            Settings.screenId = 10;
        } else if (canvas instanceof FlashCanvas) Settings.screenId = 11;
        else Settings.screenId = 0;

        // The virtual keypad is refreshed only on devices with pointer events, using the id just
        // chosen.
        if (Settings.hasPointerEvents) {
            virtualKeypad.show(canvas, Settings.screenId);
        }
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
        this.display = null;
    }

    /**
     * The four page buffers must be copied into Settings before store.save, or the save would
     * write stale buffers; close follows the save.
     */
    public void finalexit() {
        SettingStore store = new SettingStore(this);
        Settings.pageBufferA = remind.savePages();
        Settings.pageBufferB = remind.saveValues();
        Settings.pageBufferC = highlight.savePages();
        Settings.pageBufferD = highlight.saveRanges();
        store.save();
        store.close();

        // Music is stopped only when a music type other than noMusic was set.
        if (Settings.musicType != Settings.noMusic)
            musicPlayer.stop();

        this.destroyApp(true);
    }

    /**
     * Reads /mth.set as a run of 4-byte values, each turned into an int by ImageUtil.bytesToInt:
     * slide count, colour 0, colour 1, music type, size level, then an optional code table. If the
     * resource is missing it returns and the defaults stay.
     */
    public void readSetting() {
        byte[] dataArray4 = new byte[4];
        try {

            InputStream dis;
            if ((dis = this.getClass().getResourceAsStream("/mth.set")) == null) {
                return;
            }

            dis.read(dataArray4, 0, dataArray4.length);
            this.spCount = ImageUtil.bytesToInt(dataArray4);

            // -1 keeps the default colour
            dis.read(dataArray4, 0, dataArray4.length);
            int temp1 = ImageUtil.bytesToInt(dataArray4);
            if (temp1 != 0xFFFFFFFF) this.colors[0] = temp1;

            dis.read(dataArray4, 0, dataArray4.length);
            temp1 = ImageUtil.bytesToInt(dataArray4);
            if (temp1 != 0xFFFFFFFF) this.colors[1] = temp1;

            dis.read(dataArray4, 0, dataArray4.length);
            temp1 = ImageUtil.bytesToInt(dataArray4);
            // Only the low byte survives the cast: a stored value of 0x105 gives 5.
            Settings.musicType = (byte)temp1;

            dis.read(dataArray4, 0, dataArray4.length);
            temp1 = ImageUtil.bytesToInt(dataArray4);
            Settings.sizeLevel = (byte)temp1;

            // The language name is present only when this flag matches speedLevel; otherwise nothing
            // more is read.
            if (Settings.sizeLevel == Settings.speedLevel) {
                dis.read(dataArray4, 0, dataArray4.length);
                int length = ImageUtil.bytesToInt(dataArray4);
                // The table length is also a 4-byte value. A length of 3 reads 12 more bytes and
                // keeps the low byte of each.
                byte[] nameLang = new byte[length];

                // Each character is stored as a 4-byte value
                for (int i = 0; i < length; i++) {
                    dis.read(dataArray4, 0, dataArray4.length);
                    temp1 = ImageUtil.bytesToInt(dataArray4);
                    nameLang[i] = (byte)temp1;
                }
                // Bytes are turned into text with the platform default encoding.
                Settings.codeTable = new String(nameLang);
            }
            dis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever the display shows, including screens set without setCurrent, whose id is
     * then not recorded.
     */
    public Displayable getCurrentDisplay() {
        return display.getCurrent();
    }
}
