/*
 * Global defaults and mutable state shared by the reader as public static fields: screen size and
 * margins, orientation, resource paths, font and menu choices, and colors. Other classes read and
 * write these fields directly, so a change such as flipping isLandscape is seen everywhere at
 * once. Colors are 0xRRGGBB integers of the kind MIDP Graphics takes; for example, 16777215 is
 * 0xFFFFFF.
 */
package prilavel.com;

import javax.microedition.lcdui.Image;

public final class Settings
{
    public static byte viewMode = 0;
    public static boolean isFirstRun = true;
    public static byte layoutType = 1;
    /**
     * Index into the pager's per-font height tables; paintPage uses it to align text vertically.
     */
    public static byte fontIndex = 1;
    public static byte titleFontIndex = 0;
    public static final byte[][] letterFormsA = {{-33, -85, -32}, {-37, -48, -50, -41, -58, -57, -52, -84, -64, -59, -65, -43, -54, -51, -47, -63, -62, -61, -60, -56, -55, -46, -45, -44, -42}, {35, 38, 4, 42, -29, -83}, {0, -27, -25, 34, -31, 116, 115, -82}, {65, 67, 70, 74, -81}, {10, 59, 12, 61, 63, -80}, {7, 48, 52, 56, -79}, {23, 26, 28, 30, -78}, {93, 96, 100, 104, 108, 20, -77}, {78, 82, 85, 89, -76}};
    public static final byte[][] letterFormsB = {{-33, -85, -32}, {-51, -54, -52, -43, -65, -59, -41, -48, -47, -50, -58, -57, -37, -84}, {7, 48, 52, 56, -83}, {0, -27, -25, 34, 35, 38, 4, 42, -82}, {78, 82, 85, 89, -81}, {65, 67, 70, 74, -80}, {10, 59, 12, 61, 63, -79}, {26, 30, 116, 115, -31, -29, -78}, {20, 23, 28, -77}, {93, 96, 100, 104, 108, -76}};
    public static final byte[][] letterFormsC = {{-33, -75, -32}, {-51, -53, -42, -65, -74, -41, -59, -52, -37, -58, -57, -48, -47, -60, -50, -61, -56, -63, -55, -46, -45, -44, -64, -62, -36, -35, -43}, {-111, -110, -109, -73}, {-108, -107, -106, -72}, {-105, -104, -103, -71}, {-102, -101, -100, -70}, {-99, -98, -97, -69}, {-96, -95, -94, -93, -68}, {-92, -91, -90, -67}, {-89, -88, -87, -86, -66}};
    /**
     * Set from the picker menu position in PageView mode 7.
     */
    public static byte pageStyle = 0;
    public static boolean hasPointerEvents;
    public static Image keypadImage = null;
    /**
     * Defaults for a 240 by 320 portrait screen; landscape layouts use the two values swapped.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * The top and bottom margins frame the text area, whose height is screenHeight minus both, 280
     * by default.
     */
    public static int marginTop = 20;
    public static int marginBottom = 20;
    /**
     * Applied on both sides, so it is doubled wherever a width is derived, for example 240 - 10.
     */
    public static byte marginSide = 5;
    /**
     * Toggled by PageView; when true, the page is drawn rotated and the arrow keys are remapped.
     */
    public static boolean isLandscape = false;
    public static byte pageLayout = 0;
    /**
     * Chooses which drawing style the page counter uses.
     */
    public static boolean outlineText = true;
    public static String dataPathPrimary = "/mth.da/1/";
    /**
     * Prefix for the catalog resources: "info", "PIG" and chapter numbers are appended directly,
     * so it must end with a separator.
     */
    public static String catalogPath = "/mth.da/mth.cat/";
    public static String dataPathSecondary = "/mth.da/2/";
    public static String filePrefix = "MTH_";
    public static short pageCount = 458;
    public static int colorDarkBlue = 12037503;
    public static int colorTeal = 7564095;
    public static int colorLightBlue = 13427902;
    public static int colorPale = 14083323;
    public static int colorCream = 14935174;
    public static int colorWhite = 16777215;
    public static int colorBlack = 0;
    public static int colorGreenTint = 280970;
    public static int colorGray = 5786413;
    public static int colorLightGray = 15924947;
    public static int colorNone = 0;
    /**
     * Also used as the reader's scrollbar color.
     */
    public static int colorMenuBg = 8087579;
    public static int colorMenuSelected = 8087579;
    /**
     * Used as the border color of the reader's option menu.
     */
    public static int colorMenuText = 11061609;
    /**
     * Used as the background color of the reader's option menu.
     */
    public static int colorHighlight = 12772486;
    public static int colorBorder = 10343799;
    public static int colorSubtle = 8955468;
    public static int colorFocus = 14277241;
    public static int colorShadow = 9284179;
    public static int colorShadowAlt = 9284179;
    public static int colorFocusAlt = 14277241;
    public static int colorNote = 11654482;
    public static int colorTitle = 14937169;
    public static int themeColor1;
    public static int themeColor2;
    public static int themeColor3;
    public static int themeColor4;
    public static int themeColor5;
    public static int fontOffset = -14;
    public static int alphaMax = 255;
    public static int alphaMid = 204;
    public static int alphaLow = 204;
    public static byte[] pageBufferA = null;
    public static byte[] pageBufferB = null;
    public static byte[] pageBufferC = null;
    public static byte[] pageBufferD = null;
    public static byte scrollStep = 1;
    /**
     * A non-zero value fixes the option menu width at 180 pixels instead of the screen width less
     * the margins.
     */
    public static byte menuStyle = 1;
    public static final short[] fontSizes = {176, 240, 500};
    public static byte noMusic = -1;
    public static byte musicType = 1;
    public static byte itemHeight = 90;
    public static String codeTable = "30007654321100";
    public static byte speedLevel = 1;
    public static byte sizeLevel = 1;
    public static short defaultZoom = 1;
    public static boolean isSearchActive = false;
    public static short indexValue = 1;
    public static byte screenId = 0;
    public static byte sound = 0;
    public static byte vibration = 0;
    public static byte bookmarkMode = 0;
    public static byte reviewMode = 1;
    public static byte fontSize = 0;
    public static int musicVolume = 90;
    public static byte[][] menuTextParts = new byte[0][];
    public static byte[][] menuItems = null;
    public static boolean rtlLayout = true;
    public static boolean alignToSelector = true;
    public static boolean scrollForward = false;
    public static byte driveType = 0;

}
