/*
 * Canvas subclass that also implements Runnable, so it can be handed to a Thread such as the one
 * held in gameThread, and keeps in fields the state its screens share: images, fixed-size sprite,
 * effect and bullet pools, tile grids, menu and cursor positions, per-key flags, a RecordStore
 * handle and a Player with its VolumeControl. Many fields are static, so every instance sees and
 * changes the same value. The shown logic is text layout: splitText wraps a string into lines that
 * fit a pixel width, and drawTextBlock draws such an array centered on screen inside a clip that
 * keeps a strip at the bottom free.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * As a Canvas it receives paint and key callbacks from the MIDP display. Being final, no subclass
 * can override those callbacks.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private String baseUrl = "http://portal.example/";
    private Image frameImage;

    // number of lines counted by the last splitText call
    private static int activeTimer;
    private int menuIndex = 0;
    private String channelId;
    private boolean needsRedraw;
    private String statusText = "";
    private String accessCode = "102011033";

    private static byte actionCode;

    private byte lastAction;

    private int selectedIndex;

    private byte direction;

    private byte phase = 1;

    private long lastTickTime;

    private byte genderChoice;

    private Image frameImage2;

    private Image frameImage3;

    private int scrollY;

    private Image bossImage;

    /**
     * Public and static, so other classes read and replace this one shared instance without
     * holding a reference to the canvas.
     */
    public static QuestData questData;
    public static Image appIcon;
    public static Image keyImage;
    public static Image goldImage;
    public static Image iconImage2;
    private byte difficulty;
    /**
     * Two rows of six values. Final fixes only the array reference, so individual entries can
     * still be overwritten in place; the same holds for bagItemIds and advanceIds.
     */
    private final byte[][] mapData = {
            {1, 2, 3, 4, 5, 6},
            {11, 12, 13, 14, 15, 16}
    };

    private final byte[] bagItemIds = {21, 22, 23};

    private final byte[] advanceIds = {26, 27, 34};
    private int cooldown = 20;
    private Image buttonImage;

    private int[] cellIds;

    private int[] agilityPoints;
    private int frameIndex;
    private Image imageP2;
    private Image barImage2;

    private Image arrowImage;

    private int hitScore;

    private Image[] earnImages;
    public static boolean isMale;

    private Sprite cursorSprite;

    private Sprite[] animators;
    private Sprite[] extraSprites;
    private Image iconBg;
    private Image tileImage;
    private Image backgroundImage2;
    private Image rightImage;
    private int[] cellTypes;
    private int[] fighterY;

    private Image backgroundImage3;

    private Image hpImage;

    private Image mpImage;
    private Image icon35Image;
    private Image[] extraImages;

    /**
     * Eleven labels; the field is not final, so the whole array can be swapped at run time.
     */
    private String[] menuLabels2 = {
            "T\u0103\u0301t Thi\u00ean", "\u0110\u00e2\u0301t N\u01b0\u0301t", "Kh\u00f4ng Che\u0301m",
            "Th\u00e2\u0300n Th\u01b0\u0301", "C\u01a1n L\u00f4\u0301c", "Ma thu\u00e2\u0323t",
            "Th\u00e2\u0300n Tri\u0323ch", "Ca\u0300n kh\u00f4n", "Linh h\u00f4\u0300n kho\u0301c",
            "Quy\u0309 ba\u0323o", "Linh Ti\u00eau"
    };

    private int[] cooldowns;
    private boolean[] skillReady;
    private byte[] equipSlots;
    private byte[] skillLevels;

    private Image[] monsterImages;
    private Image boxImage;
    private boolean alertActive;
    private int animFrame;
    private Image barImage;

    private Image cursorImage;
    private Image dialogImage;
    private Image fontImage;

    private Image yesImage;
    private Image noImage;
    private RecordStore recordStore;
    private static int recordIndex = 0;
    private Player musicPlayer;
    private VolumeControl volumeControl;
    public static int volumeLevel;
    private Image hudImage;

    private Image iconBuffer;

    private Graphics g2;
    private Graphics bufferGraphics;

    /**
     * Six texts with embedded '\n' characters, the form splitText handles: each '\n' forces a line
     * break, and two in a row give an empty line.
     */
    private String[] helpTexts = {
            "Tr\u01a1\u0323 giu\u0301p:\n\u3010Phi\u0301m m\u00ea\u0300m Tra\u0301i\u3011: Xa\u0301c nh\u00e2\u0323n; B\u00e2\u0323t Menu h\u00ea\u0323 th\u00f4\u0301ng khi ch\u01a1i\n\u3010Phi\u0301m m\u00ea\u0300m Pha\u0309i\u3011: Hu\u0309y bo\u0309; Trong Tro\u0300 ch\u01a1i b\u00e2\u0323t ba\u0309ng thu\u00f4\u0323c ti\u0301nh nh\u00e2n v\u00e2\u0323t\n\u3010Phi\u0301m OK/5\u3011: T\u00e2\u0301n c\u00f4ng\n\u3010Phi\u0301m 1\u3011: Trong Tro\u0300 ch\u01a1i s\u01b0\u0309 du\u0323ng Thu\u00f4\u0301c h\u00f4\u0300i ma\u0301u\n\u3010Phi\u0301m 2 \u3011: Trong Tro\u0300 ch\u01a1i s\u01b0\u0309 du\u0323ng Thu\u00f4\u0301c h\u00f4\u0300i n\u0103ng l\u01b0\u01a1\u0323ng\n\u3010Phi\u0301m < ho\u0103\u0323c 4\u3011: Di chuy\u00ea\u0309n sang Tra\u0301i\n\u3010Phi\u0301m > ho\u0103\u0323c 6\u3011: Di chuy\u00ea\u0309n sang Pha\u0309i\nPhi\u0301m t\u0103\u0301t c\u00e1c k\u1ef9 n\u0103ng t\u1ea5n c\u00f4ng quan tr\u1ecdng c\u00f3 th\u1ec3 t\u1ef1 do thi\u1ebft l\u1eadp\nTr\u00ean \u0111\u00e2\u0300u NPC \u201c?\u201d chi\u0309 ra nhi\u00ea\u0323m vu\u0323 li\u00ean quan, \u201c!\u201d cho bi\u00ea\u0301t nhi\u00ea\u0323m vu\u0323 hoa\u0300n tha\u0300nh.\nT\u1ea1i \u0111i\u1ec3m truy\u00ea\u0300n t\u00f4\u0301ng trong th\u00e0nh ph\u1ed1 ch\u00ednh, b\u1ea1n c\u00f3 th\u1ec3 l\u01b0u tr\u00f2 ch\u01a1i. Nh\u00e2n v\u1eadt ch\u00ednh t\u1ef1 \u0111\u1ed9ng ph\u1ee5c h\u1ed3i ma\u0301u va\u0300 n\u0103ng l\u01b0\u01a1\u0323ng t\u1ea1i \u0111i\u1ec3m truy\u00ea\u0300n t\u00f4\u0301ng",
            "Vi\u00ea\u0323t ho\u0301a b\u01a1\u0309i\uff1aN.H.Q\nPha\u0301t ha\u0300nh: PQR\nTh\u00eam nhi\u00ea\u0300u Game hay ta\u0323i\uff1aportal.example",
            "Pha\u0301 \u0111a\u0309o !!!\nVi\u00ea\u0323t ho\u0301a by N.H.Q",
            " B\u1ea1n \u0111ang tr\u1ea3i nghi\u1ec7m c\u00f4\u0301t truy\u00ea\u0323n v\u00e0 b\u1ea3n \u0111\u1ed3 chi\u00ea\u0301m 5% t\u1ea5t c\u1ea3 tr\u00f2 ch\u01a1i, nhi\u1ec1u c\u00f4\u0301t truy\u00ea\u0323n hay v\u00ea\u0300 chi\u1ebfn \u0111\u1ea5u \u0111ang ch\u1edd b\u1ea1n kh\u00e1m ph\u00e1 v\u00e0 tr\u1ea3i nghi\u1ec7m th\u00fa v\u1ecb. \u00c2\u0301n \u201cXa\u0301c nh\u00e2\u0323n\u201d m\u01a1\u0309 vi\u0303nh vi\u00ea\u0303n Tro\u0300 ch\u01a1i 45% ba\u0309n \u0111\u00f4\u0300 va\u0300 c\u00f4\u0301t truy\u00ea\u0323n. \u0110a\u0303 Crack mi\u00ea\u0303n phi\u0301 hoa\u0300n toa\u0300n. Vi\u00ea\u0323t ho\u0301a b\u01a1\u0309i: N.H.Q [portal.example].",
            " B\u1ea1n \u0111ang tr\u1ea3i nghi\u1ec7m c\u00f4\u0301t truy\u00ea\u0323n v\u00e0 b\u1ea3n \u0111\u1ed3 chi\u00ea\u0301m 45% t\u1ea5t c\u1ea3 tr\u00f2 ch\u01a1i, nhi\u1ec1u c\u00f4\u0301t truy\u00ea\u0323n hay v\u00ea\u0300 chi\u1ebfn \u0111\u1ea5u \u0111ang ch\u1edd b\u1ea1n kh\u00e1m ph\u00e1 v\u00e0 tr\u1ea3i nghi\u1ec7m th\u00fa v\u1ecb. \u00c2\u0301n \u201cXa\u0301c nh\u00e2\u0323n\u201d m\u01a1\u0309 vi\u0303nh vi\u00ea\u0303n Tro\u0300 ch\u01a1i 85% ba\u0309n \u0111\u00f4\u0300 va\u0300 c\u00f4\u0301t truy\u00ea\u0323n. \u0110a\u0303 Crack mi\u00ea\u0303n phi\u0301 hoa\u0300n toa\u0300n. Vi\u00ea\u0323t ho\u0301a b\u01a1\u0309i: N.H.Q [portal.example].",
            " Nhi\u00ea\u0323m vu\u0323 ti\u1ebfp theo l\u00e0 m\u1ed9t ba\u0300i ki\u00ea\u0309m tra ho\u1ea1t \u0111\u1ed9ng ti\u0300nh ba\u0301o va\u0300 tri\u0301 th\u00f4ng minh c\u1ee7a b\u1ea1n. \u00c2\u0301n \u201cXa\u0301c nh\u00e2\u0323n\u201d m\u01a1\u0309 vi\u0303nh vi\u00ea\u0303n t\u00e2\u0301t ca\u0309 Tro\u0300 ch\u01a1i ba\u0309n \u0111\u00f4\u0300 va\u0300 c\u00f4\u0301t truy\u00ea\u0323n. \u0110a\u0303 Crack mi\u00ea\u0303n phi\u0301 hoa\u0300n toa\u0300n. Vi\u00ea\u0323t ho\u0301a b\u01a1\u0309i: N.H.Q [portal.example]."
    };

    private String promptText = "V\u00e2\u0323t ph\u00e2\u0309m kh\u00f4ng thay \u0111\u00f4\u0309i";

    private String hintText = "Thu\u00f4\u0323c ti\u0301nh v\u00e2\u0323t ph\u00e2\u0309m gia t\u0103ng";

    private String doneText = "V\u00e2\u0323t ph\u00e2\u0309m \u0111a\u0303 \u0111\u00e2\u0300y";

    private String[] menuLabels;

    /**
     * Holds 34 names, the same count as the rows of levelTable, so an index from 0 to 33 is in
     * range for both arrays.
     */
    static final String swordNames[] = {"Di\u0323ch Thu\u0309y ki\u00ea\u0301m", "Li\u00ea\u0323t Ho\u0309a Ki\u00ea\u0301m",
            "Huy\u00ea\u0300n B\u0103ng Ki\u00ea\u0301m", "T\u01b0\u0309 Long Ki\u00ea\u0301m",
            "Ng\u00f4\u0301c \u01afng Ki\u00ea\u0301m", "Xi\u0301ch Long \u0110ao",
            "H\u0103\u0301c Phong Ki\u00ea\u0301m", "H\u00f4\u0300ng li\u00eam tra\u0309m",
            "Minh V\u01b0\u01a1ng Ki\u00ea\u0301m", "La sa\u0301t \u0110ao", "Thi\u00ean Y ch\u00e2u",
            "Cung Long C\u00e2\u0300u", "Tia ch\u01a1\u0301p C\u00e2\u0300u", "H\u00f4\u0300ng Long Hoa\u0300n",
            "Xi\u0301ch Tho\u0309 C\u00e2\u0300u", "S\u01b0 Long Hoa\u0300n", "\u0110\u00f4\u0300 Ma Th\u00ea\u0301",
            "Pha\u0301ch tu\u0300 c\u01a1\u0300", "Minh V\u01b0\u01a1ng Ch\u00e2u",
            "Th\u00e2\u0300n Tha\u0301nh ch\u00e2u", "Hu\u0300ng Bi\u0300 Gia\u0301p", "Lam Quang Khi\u00ean",
            "Khi\u00ean Truy\u00ea\u0300n thuy\u00ea\u0301t", "H\u0103\u0301c A\u0301m gia\u0301p",
            "Ky\u0300 L\u00e2n khi\u00ean", "Ba\u0309o Tha\u0323ch Truy\u00ea\u0300n thuy\u00ea\u0301t",
            "Th\u00e2\u0300n Tha\u0301nh Ba\u0309o tha\u0323ch", "Ha\u0323nh V\u00e2\u0323n Ba\u0309o tha\u0323ch",
            "Chu\u0301c phu\u0301c Ba\u0309o tha\u0323ch", "A\u0301c Ma Ba\u0309o tha\u0323ch",
            "Tra\u0301c Tuy\u00ea\u0323t Ba\u0309o tha\u0323ch", "Sinh m\u00ea\u0323nh Ba\u0309o tha\u0323ch",
            "Linh h\u00f4\u0300n Ba\u0309o tha\u0323ch", "V\u00ea\u0300 Tha\u0300nh tha\u0323ch"};

    private static String statusMessage = "";

    private static String categoryNames[] = {"Chi\u00ea\u0301n th\u00e2\u0300n", "Ma T\u00f4n",
            "Th\u00f4ng th\u01b0\u01a1\u0300ng"};

    private static String equipmentNames[] = {"Vu\u0303 khi\u0301 \u0111\u0103\u0323c bi\u00ea\u0323t",
            "Pho\u0300ng cu\u0323 \u0111\u0103\u0323c bi\u00ea\u0323t", "Th\u00f4ng th\u01b0\u01a1\u0300ng"};

    /**
     * Eight entries, and entries 1 to 7 are the same strings as buildHints entries 2 to 8, so
     * buildHints[i + 1] equals dropRateTexts[i] for i from 1 to 7.
     */
    private static String dropRateTexts[] = {"", "May m\u0103\u0301n ti\u0309 l\u00ea\u0323 5%",
            "Ti\u0309 l\u00ea\u0323 r\u01a1\u0301t 3%", "Hu\u0301t ma\u0301u ti\u0309 l\u00ea\u0323 3%",
            "Ti\u0309 l\u00ea\u0323 Ba\u0323o ki\u0301ch 4%", "Ma\u0301u+100", "Tinh khi\u0301+100",
            "V\u00ea\u0300 Tha\u0300nh"};

    private static String buildHints[] = {"N\u00e2ng c\u00e2\u0301p v\u00e2\u0323t ph\u00e2\u0309m (1-6)",
            "N\u00e2ng c\u00e2\u0301p v\u00e2\u0323t ph\u00e2\u0309m (7-9)",
            "May m\u0103\u0301n ti\u0309 l\u00ea\u0323 5%", "Ti\u0309 l\u00ea\u0323 r\u01a1\u0301t 3%",
            "Hu\u0301t ma\u0301u ti\u0309 l\u00ea\u0323 3%", "Ti\u0309 l\u00ea\u0323 Ba\u0323o ki\u0301ch 4%",
            "Ma\u0301u+100", "Tinh khi\u0301+100", "V\u00ea\u0300 Tha\u0300nh"};

    public static String[] spriteNames;

    public static String[] spriteSpecs;

    /**
     * Thirty-four rows of seven values each. Rows are grouped by their first two columns: rows 0-9
     * start 0,0; rows 10-19 start 0,1; rows 20-24 start 1,2; rows 25-33 start with 2 and then 0 to
     * 7. So a scan filtering on those columns meets contiguous runs. Every value stays within byte
     * range (the largest is 100); a literal above 127 would need a cast and would wrap negative.
     */
    private static byte[][] levelTable = {
            {0, 0, 1, 8, 0, 1, 4}, {0, 0, 5, 16, 0, 1, 9}, {0, 0, 10, 24, 0, 1, 14},
            {0, 0, 15, 32, 0, 1, 20}, {0, 0, 20, 40, 0, 1, 28}, {0, 0, 25, 48, 0, 1, 35},
            {0, 0, 30, 56, 0, 1, 40}, {0, 0, 35, 64, 0, 1, 45},
            {0, 0, 40, 72, 0, 1, 55}, {0, 0, 45, 80, 0, 1, 70}, {0, 1, 1, 10, 0, 1, 4},
            {0, 1, 5, 20, 0, 1, 9}, {0, 1, 10, 30, 0, 1, 14},
            {0, 1, 15, 40, 0, 1, 20}, {0, 1, 20, 50, 0, 1, 28}, {0, 1, 25, 60, 0, 1, 35},
            {0, 1, 30, 70, 0, 1, 40}, {0, 1, 35, 80, 0, 1, 45}, {0, 1, 40, 90, 0, 1, 55},
            {0, 1, 45, 100, 0, 1, 70}, {1, 2, 1, 10, 10, 1, 10},
            {1, 2, 10, 20, 20, 1, 20}, {1, 2, 20, 30, 30, 1, 30},
            {1, 2, 30, 40, 40, 1, 40}, {1, 2, 40, 50, 50, 1, 50}, {2, 0, 2, 85, 2, 0, 35},
            {2, 1, 2, 50, 2, 0, 35}, {2, 2, 2, 50, 5, 0, 35},
            {2, 3, 2, 50, 3, 0, 35}, {2, 4, 0, 50, 3, 0, 35}, {2, 5, 0, 50, 5, 0, 35},
            {2, 6, 1, 50, 100, 0, 35}, {2, 7, 1, 50, 100, 0, 35}, {2, 7, 2, 50, 100, 0, 10}
    };

    private byte bossState;

    private static byte screenState;

    private int[] counters;

    /**
     * Key flags are plain booleans with no synchronization, so any reader on another thread may
     * see a change late.
     */
    private boolean fireKeyDown;
    private boolean backPressed;
    private boolean upHeld;
    private boolean downHeld;
    private boolean fireHeld;
    private boolean jumpHeld;
    private boolean potionKeyDown, potionKeyPressed;
    private boolean key1Pressed;
    private boolean key2Pressed;
    private boolean key3Pressed;
    private boolean key4Pressed;
    private boolean key7Pressed;
    private boolean key8Pressed;
    private boolean key9Pressed;
    private byte animStep;

    private byte animTick2;

    /**
     * A blank final with no initializer here, so the language requires every constructor to assign
     * it exactly once; the same holds for comboB, comboC and comboD.
     */
    private final int comboA[];

    private final int comboB[];

    private final int comboC[];

    private final int comboD[];


    private Font largeFont;
    private Font textFont;
    private int lineHeight;
    private int charWidth;
    private Thread gameThread;
    private int frameDelay;

    static ResourceLoader mainTextBank;

    static ResourceLoader commonPack;

    public static int screenWidth;

    public static int screenHeight;

    private Random random;

    private Image effectImage;
    private static Image introImage;

    private static Image backgroundTop;

    private static Image levelIcons[];

    private static Image loadingImages[];

    private static Image redImage;
    private static Image anyKeyImage;

    static Image digitFont;

    private static Image countdownDigits;

    static Image jobIcon1;

    static Image jobIcon2;

    static Image jobIcon3;

    static Image jobIcon4;

    static Image jobIcon5;

    static int activeMenu;

    private byte baseTiles[][];

    private byte overlayTiles[][];

    /**
     * Public, static and not final, so any class can change this shared upper value while the
     * program runs.
     */
    public static byte maxLevel = 30;

    /**
     * Stays null until something assigns it; anything reading it before that must check for null.
     */
    public static byte spriteData[] = null;
    private Image overlayImage;

    private static PlayerData player;

    private static int spriteCount;

    private static int bulletCount;

    private static int effectCount2;
    /**
     * Fixed capacity of 30 slots, all null until filled; nothing shown grows the array, so the
     * pool never holds more than 30 entries.
     */
    private static PlayerData activeSprites[] = new PlayerData[30];

    /**
     * Twenty slots, null until filled, with no growth in the shown code.
     */
    private static Effect effects[] = new Effect[20];

    /**
     * Twenty slots, null until filled, with no growth in the shown code.
     */
    private static Bullet bullets[] = new Bullet[20];
    private byte effectCount;

    private static int cameraX2;

    private static int cameraY2;

    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int viewColumns;
    private int viewRows;
    private static byte imageCacheCount;
    /**
     * Declared before the two arrays below, so its value 20 is already set when their static
     * initializers run. Declaring it after them would leave both arrays at length 0. Changing the
     * value later does not resize arrays that already exist.
     */
    private static byte imageCacheSize = 20;
    /**
     * Parallel arrays: a key and its image share an index, so both must be written and cleared
     * together.
     */
    private static String[] imageCacheKeys = new String[imageCacheSize];
    private static Image[] imageCacheValues = new Image[imageCacheSize];


    private int readPos;
    private int hpAmount;
    private int spriteSeq;

    private static int animTick;

    private int loadStep;

    private static String[] dialogLines;

    private static String infoLines[];

    private byte menuHighlight;

    private int eventIndex;
    private boolean keyHeld;

    private int lastKeyCode;

    private int lastTileX;
    private int lastTileY;

    private boolean fullRedraw;

    /**
     * Seven entries, matching the seven in negKeyMap, so one index reaches both tables.
     */
    private static byte keyMap[] = {1, 6, 2, 5, 20, 21, 22};
    private static byte negKeyMap[] = {-1, -2, -3, -4, -5, -6, -7};

    private byte bagSlots[];
    private byte bagItems[];
    private static byte bagItems2[];
    private static byte bagItemX[];
    private static byte bagItemY[];
    private byte heroTypes[];
    private byte bonusFlags[];
    private byte altSnapshot[];
    private byte equipItems[];
    private byte equipLevels[];
    private byte equipY[];

    private byte packedSprites[];

    private byte saveBuf8[];

    private int columnIndex;
    private int cursorRow;
    private int bagIndex;

    private int bagOffset;
    private int dialogTimer;

    private int frameReady;
    private boolean ready;

    private static int mapIndex;

    private String lines[];
    private int rowOffset;
    private int cursorIndex;

    /**
     * Four slots, null until filled.
     */
    public static ActionSlot actionSlots[] = new ActionSlot[4];

    private int elapsedTicks;

    private int killCount;
    private String[] labelNames;

    private int labelPos[];
    private String pendingMessage;
    private String pendingArgs[];

    private byte previousMenu;
    private int pendingAction;

    private int lastKeyCode2;

    private boolean loaded;

    private Image[] iconImages2;
    private int bonusDamage;
    private Image scratchImage;
    private Graphics scratchGraphics;
    private int scratchX;
    private int scratchY;
    private int scratchWidth;
    private int scratchHeight;
    private int scratchOffsetX;
    private int scratchOffsetY;
    private int scratchFrame;

    // Wraps text into lines no wider than dotW, also breaking at '\n'.
    private static String[] splitText(final String str, final int dotW, final Font font, final char c) {
        // Reset so the count reflects only this call. Each pass of the loop below adds exactly one
        // line, so after the call it equals the length of the returned array.
        activeTimer = 0;
        Vector wrappedLines = new Vector();
        int end = 0;
        int len = str.length();
        int counter = 0;
        boolean broke = false;

        // The loop ends when end reaches len. An empty string never enters it and yields an empty
        // array.
        for (counter = 0; end < len; ) {
            activeTimer++;

            // A '\n' at the start of a line produces an empty line and is consumed. This is how
            // "\n\n" gives a blank line between two texts.
            if (str.charAt(end) == '\n') {
                wrappedLines.addElement("");
                counter = 0;
                end++;
                broke = false;
                continue;
            }

            broke = false;
            // counter starts at 1, so a line always takes at least one character, even when that
            // character alone is wider than dotW. That keeps end moving forward and the loop
            // finite.
            for (counter = 1; end + counter < len; counter++) {
                // The line stops before the '\n', and end skips past it so it never appears in the
                // output. A trailing '\n', as in "ab\n", ends the loop without adding an empty
                // last line.
                if (str.charAt(end + counter) == '\n') {
                    wrappedLines.addElement(str.substring(end, end + counter));
                    end = end + counter + 1;
                    broke = true;
                    break;
                }
                // The width of counter + 1 characters is tested, and only the first counter
                // characters are kept once it overflows. Example with dotW 30 and 10-pixel
                // characters on "abcdef": the widths 20 and 30 pass, 40 fails at counter 3, so
                // "abc" is emitted and end becomes 3. The next pass runs out of text and emits
                // "def".
                if (font.charsWidth(str.toCharArray(), end, counter + 1) > dotW) {
                    wrappedLines.addElement(str.substring(end, end + counter));
                    end = end + counter;
                    broke = true;
                    break;
                }
            }

            // No break means the rest of the string fits on one line with no '\n' left, so it
            // becomes the last line and the loop stops.
            if (broke == false) {
                wrappedLines.addElement(str.substring(end));
                break;
            }
        }

        // Copies the Vector into a typed array, keeping the order in which the lines were added.
        String[] result = new String[wrappedLines.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String) wrappedLines.elementAt(i);
        }

        return result;
    }

    /**
     * Draws each string horizontally centered at dotW / 2, starting 20 pixels above the vertical
     * middle, with one textFont height between lines. Example with dotH 320 and a 16-pixel font:
     * the clip height is 299, the first line is at y 140 and the second at y 156. textFont must
     * already be set, or getHeight throws. There is no scrolling, so lines past the clip are cut
     * off.
     */
    private void drawTextBlock(Graphics g, int dotW, int dotH, String lines[]) {
        // Leaves a strip one font height plus 5 pixels tall at the bottom that the text cannot
        // reach. This replaces any clip the caller had set rather than intersecting with it.
        g.setClip(0, 0, dotW, dotH - textFont.getHeight() - 5);
        int lineCount = 0;

        for (lineCount = 0; lineCount < lines.length; lineCount++) {
            // TOP anchoring puts each y at the top edge of its line, so the block grows downward
            // from the middle of the screen.
            g.drawString(lines[lineCount], dotW >> 1, (dotH >> 1) - 20 + (lineCount * textFont.getHeight()), Graphics.HCENTER | Graphics.TOP);
        }
        // Restores a clip over the whole dotW by dotH area. Without this, later drawing on the
        // same Graphics would still lose the bottom strip.
        g.setClip(0, 0, dotW, dotH);

    }

}
