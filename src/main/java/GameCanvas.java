import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/*
 * Canvas subclass that also implements Runnable, so it can be handed to a Thread such as the one
 * held in gameThread, and keeps in fields the state its screens share: images, fixed-size sprite,
 * effect and bullet pools, tile grids, menu and cursor positions, per-key flags, a RecordStore
 * handle and a Player with its VolumeControl. Many fields are static, so every instance sees and
 * changes the same value. The shown logic is text layout: splitText wraps a string into lines that
 * fit a pixel width, and drawTextBlock draws such an array centered on screen inside a clip that
 * keeps a strip at the bottom free.
 */
/**
 * As a Canvas it receives paint and key callbacks from the MIDP display. Being final, no subclass
 * can override those callbacks.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ---- Networking / Session ----
    // field :
    private String baseUrl = "http://portal.example/";

    private Image frameImage;


    // number of lines counted by the last splitText call
    private static int splitLineCount;

    private int menuIndex = 0;

    /**
     * Decimal text of the channel code chosen from the model table in the constructor, or "0" when
     * the model is not listed.
     */
    private String channelId;

    private boolean needsRedraw;

    private String statusText = "";

    private String accessCode = "102011033";

    /**
     * First byte of record 1 in store "wjrw2", or 0 when that store does not exist yet.
     */
    private static byte actionCode;


    private byte lastAction;

    /**
	 * Counted down by one on each gameplay pass while positive, so a value set elsewhere runs out
	 * after that many passes.
	 */
    private int invulnerableTicks;

    /**
     * First byte of record 1 in store "exptimes2", or 0 when the store is absent.
     */
    private byte direction;

    /**
	 * Starts at 1. While it is 2, the gameplay pass compares the frame start time with
	 * lastTickTime to decide when to drop back to 1.
	 */
    /**
     * phase and direction scale experience in awardExperience: the gain is multiplied by 1 +
     * (direction + 1) * phase.
     */
    private byte phase = 1;

    /**
	 * Millisecond timestamp that is checked only while phase is 2, and set to 0 when phase returns
	 * to 1.
	 */
    private long lastTickTime;

    /**
     * First byte of record 1 in store "selwhat2", or 0 when the store is absent.
     */
    private byte genderChoice;

    // ---- Images ----
    private Image portraitImage;


    private int scrollY;


    private Image bossImage;


    /**
     * Public and static, so other classes read and replace this one shared instance without
     * holding a reference to the canvas.
     */
    public static QuestData questData;

    // ===== Static/shared UI data =====
    public static Image appIcon;

    public static Image keyImage;

    /** 图片资源。 */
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

    /**
     * Set to 20 here; the hit delays in handleAttack use the same count.
     */
    private int cooldown = 20;

    private Image buttonImage;

    /**
     * Two entries: index 0 is written and read for the male save and index 1 for the female save.
     */
    /**
	 * Per-character counters indexed 0 when isMale and 1 otherwise; handleInput takes one away
	 * each time key1 restores through addHp(80).
	 */
    /**
     * Holds two numbers shown in the HUD's first box: index 0 is read when isMale is true, index 1
     * otherwise, so the array needs at least two entries.
     */
    private int[] hpPotions;


    private int frameIndex;

    private Image imageP2;

    private Image selectFontImage;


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


    private Image gaugeBackImage;


    private Image hpImage;

    /**
     * Fields from here on hold the canvas state; the static ones are shared by the static helpers,
     * such as the on-screen tests and addItem, which can't reach instance fields.
     */
    private Image mpImage;

    private Image manaPotionIcon;

    private Image[] extraImages;


    /**
     * Eleven labels; the field is not final, so the whole array can be swapped at run time.
     */
    private String[] skillNames = {
            "T\u0103\u0301t Thi\u00ean", "\u0110\u00e2\u0301t N\u01b0\u0301t", "Kh\u00f4ng Che\u0301m",
            "Th\u00e2\u0300n Th\u01b0\u0301", "C\u01a1n L\u00f4\u0301c", "Ma thu\u00e2\u0323t",
            "Th\u00e2\u0300n Tri\u0323ch", "Ca\u0300n kh\u00f4n", "Linh h\u00f4\u0300n kho\u0301c",
            "Quy\u0309 ba\u0323o", "Linh Ti\u00eau"
    };

    /**
     * Per-slot pixel height of the cooldown overlay; drawBuildBar counts it down and sets it back
     * to 16, the icon height, once it reaches zero.
     */
    private int[] cooldowns;

    /**
	 * Parallel to equipSlots and skillLevels by slot index; castSkill sets an entry to false after
	 * a cast.
	 */
    /**
     * False while a slot's cooldown overlay is showing; drawBuildBar sets it back to true when the
     * overlay height runs out.
     */
    private boolean[] skillReady;

    /**
     * initGame sizes this and the three arrays above it to 5 entries for a male hero and 6 for a
     * female one.
     */
    /**
     * Per slot, an index into levelIndexes, giving the number printed on that skill icon.
     */
    private byte[] equipSlots;

    private byte[] skillLevels;


    private Image[] monsterImages;

    private Image boxImage;

    /**
	 * Actors of kinds 2, 7, 8 and 9 with aggro set walk only while this is true and the player is
	 * in state 10 with subState 6 to 14.
	 */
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

    /**
     * Off-screen tile buffer: redraw sizes its clears and clips to this image and shifts its
     * pixels when scrolling, and drawView draws it to the given graphics.
     */
    private Image tileBuffer;


    private Image iconBuffer;


    private Graphics g2;

    /**
     * Graphics for the scratch strip; each use first blanks the whole of iconImage with fillRect,
     * so pixels from the previous strip never show through.
     */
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

    /**
	 * Replaced by each pickup and by each quest counter update, so only the last such event in a
	 * pass survives.
	 */
    /**
     * Text centred at the top of the skill strip; addReward replaces it with the level-up or
     * experience message.
     */
    private static String statusMessage = "";

    /**
     * Indexed by levelTable[idx][1] in buildInfoText for item codes 1 to 25, so that column may
     * only hold 0, 1 or 2.
     */
    private static String categoryNames[] = {"Chi\u00ea\u0301n th\u00e2\u0300n", "Ma T\u00f4n",
            "Th\u00f4ng th\u01b0\u01a1\u0300ng"};

    /**
     * Indexed by levelTable[idx][2] in buildInfoText for item codes 26 and up, so that column may
     * only hold 0, 1 or 2 for those rows.
     */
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

    /**
     * Receives screenState just before each setMessage call in resolveAction, and also on the
     * equip path, so the screen that was active when the outcome was decided stays recorded.
     */
    private byte bossState;

    /**
     * Current screen id; loadTitleImages sets 5, loadLevelImages sets 2, hideNotify sets 0x6f, and
     * setStage stores the stage byte it was given.
     */
    /**
	 * Picks the branch of run. 1 runs the first splash and moves to 101. 101 runs the second
	 * splash, loads the menu images and moves to 102. 6 and 30 run gameplay, which can move to 13.
	 * 9 advances eventIndex. Any other value only repaints and paces.
	 */
    /**
     * Screen selector that pointerPressed branches on (2, 5, 6 and 15) and that the menu loaders
     * set to 106 or 105.
     */
    /**
	 * A byte holds every value setMessage assigns, from -2 up to 99.
	 */
    /**
     * Selects the active screen; updateTile and checkZoneAction switch it to event or
     * building-menu screens.
     */
    /**
     * Selects the current screen; drawButton shows the soft keys only for the listed states,
     * drawSplash tests for 101, drawTextBlock tests for 3 and 44, and showMessage sets 9.
     */
    /**
     * buildInfoText reads from different source arrays when this is 17, 81, 69, 57, 67 or 19; any
     * other value keeps the array the caller passed.
     */
    private static byte screenState;


    private int[] counters;


    /**
     * Key flags are plain booleans with no synchronization, so any reader on another thread may
     * see a change late.
     */
    private boolean fireKeyDown;

    private boolean backPressed;

    private boolean rightHeld;

    private boolean leftHeld;

    private boolean fireHeld;

    /**
     * Set by taps in the top strip of screen 6 in pointerPressed; this code never clears them.
     */
    private boolean attackHeld;

    private boolean dashRight, dashLeft;

    private boolean key0Pressed;

    private boolean key1Pressed;

    private boolean key2Pressed;

    private boolean key3Pressed;

    private boolean key7Pressed;

    private boolean key8Pressed;

    private boolean key9Pressed;

    /**
	 * comboStep indexes the combo tables and only ever holds 0 or 1 at the time of lookup, so each
	 * table needs at least two entries.
	 */
    private byte comboStep;

    /**
	 * Incremented on each gameplay pass. When it reaches 8, it and comboStep are both reset to 0,
	 * so comboStep is cleared on every eighth pass.
	 */
    private byte comboTicks;


    /**
     * A blank final with no initializer here, so the language requires every constructor to assign
     * it exactly once; the same holds for comboB, comboC and comboD.
     */
    private final int comboA[];//52
    private final int comboB[];


    private final int comboC[];//54
    private final int comboD[];



    private Font largeFont;

    private Font textFont;

    /** Height of one line */
    private int lineHeight;

    /** Width of one character */
    private int charWidth;

    private Thread gameThread;

    /**
	 * Minimum length of one loop pass in milliseconds, measured from the start time of that pass.
	 */
    private int frameDelay;

    // ---- Resource loaders ----
    static ResourceLoader mainTextBank;


    static ResourceLoader commonPack;

    /**
	 * Together with screenHeight, this bounds the area passed to player.startAttack. In state 11
	 * the width passed is 40 less than this.
	 */
    /**
     * Screen size, shared by all instances: the clip for drawView and the clip restored after a
     * full redraw.
     */
    /**
     * Set elsewhere; every full-screen clip and the strip width are taken from these.
     */
    public static int screenWidth;


    public static int screenHeight;


    private Random random;


    private Image effectImage;

    /**
	 * Holds one splash image at a time. It is set to null and followed by System.gc() before the
	 * next splash loads, so the two are never held together.
	 */
    private static Image introImage;


    private static Image backgroundTop;


    private static Image levelIcons[];

    /**
     * updateTile replaces this with a fresh one-element array before each label event, so that
     * event's loading image is loaded anew every time.
     */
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

    /**
	 * Passed to loadMusic on the fourth tick of the intro state.
	 */
    static int musicTrack;

    /**
     * Both tile layers are indexed [x][y] and sized mapCols by mapRows, one byte per cell each.
     */
    /**
     * Base tile layer indexed [column][row]. The absolute value of a cell is a 1-based index into
     * tileSheet, and 0 draws nothing, leaving the black fill.
     */
    /**
     * Tile grid indexed [column][row]; isWalkable treats a value of zero or less as blocked.
     */
    private byte baseTiles[][];

    /**
     * Second layer with the same indexing and encoding, drawn over the base tile of the same cell.
     */
    /**
     * Second grid with the same indexing; any negative value blocks the cell even when the base
     * tile is walkable.
     */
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

    /**
	 * The loop reads its state, subState, facing and positions to steer actors and enemies, and
	 * adds gold to its money.
	 */
    // ---- World state ----
    private static PlayerData player;

    /**
	 * Number of leading activeSprites entries the loops visit. Each of those entries must be
	 * non-null, because the loops read dead without a null check.
	 */
    private static int spriteCount;

    /**
	 * Number of leading bullets slots scanned. Slots in that range may be null and are skipped.
	 */
    private static int bulletCount;


    private static int effectCount;

    /**
     * Fixed capacity of 30 slots, all null until filled; nothing shown grows the array, so the
     * pool never holds more than 30 entries.
     */
    /**
     * Fixed pool of 30 slots; only the first spriteCount entries are searched by findSpriteById,
     * so live entries must be packed at the front.
     */
    /**
     * Holds up to 30 sprites, with spriteCount as the next free index; map loading appends the
     * player and CMD_SPR_LIB appends each new sprite.
     */
    /**
     * Fixed pool of 30; spriteCount is the next free index and only clearImageCache resets it.
     */
    /**
     * Fixed pool; only slots below spriteCount are live. handleAttack expects index 0 to be taken
     * and monsters of type 10 or more to follow it in one unbroken run.
     */
    private static PlayerData activeSprites[] = new PlayerData[30];


    /**
     * Twenty slots, null until filled, with no growth in the shown code.
     */
    /**
     * Holds up to 20 effects indexed by effectCount, while the separate byte lastEffectId supplies
     * each effect's id.
     */
    private static Effect effects[] = new Effect[20];


    /**
     * Twenty slots, null until filled, with no growth in the shown code.
     */
    /**
	 * Capacity 20. Finished bullets are removed by setting their slot to null, without compacting
	 * the array.
	 */
    /**
     * Slots below bulletCount are live or null; addItem refills null holes before it appends.
     */
    private static Bullet bullets[] = new Bullet[20];

    private byte lastEffectId;

    /**
     * Camera offset in pixels, stored negated: -37 puts the view 37 pixels into the map, giving
     * first column 37>>4 = 2, with 5 pixels left over for drawView.
     */
    /**
     * Map scroll offset in pixels; scrollCamera keeps it between screen size minus map size and 0,
     * so it never goes above zero, and the on-screen tests use its absolute value.
     */
    private static int cameraX2;


    private static int cameraY2;

    /**
     * readPos is the read cursor into the map byte stream; viewColumns and viewRows are the
     * visible tile counts derived from the screen size.
     */
    /**
     * Map size in tiles; columns and rows outside 0..mapCols-1 and 0..mapRows-1 are skipped, so
     * areas beyond the map stay black.
     */
    /**
     * A tile index is row * mapCols + column, with pixel positions divided by tileHeight and
     * tileWidth, so both sizes must be nonzero before updateTile or checkZoneAction run.
     */
    private int mapCols;

    private int mapRows;

    /**
     * Cell size for clips, cleared cells and shift distances, while grid positions are always
     * computed with shifts of 4 (16 pixels); both must agree for cells to line up with what is
     * drawn.
     */
    private int tileWidth;

    private int tileHeight;

    /**
     * Tiles the view spans; redraw paints one more column and row than this, so a partly scrolled
     * edge tile is still covered.
     */
    private int viewColumns;

    private int viewRows;

    /**
     * Number of cache slots in use; keys and images at the same index form one entry.
     */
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
    /**
     * Key array for the image cache, parallel to imageCacheValues; getCachedImage appends past
     * imageCacheCount without checking the 20-slot capacity.
     */
    private static String[] imageCacheKeys = new String[imageCacheSize];

    private static Image[] imageCacheValues = new Image[imageCacheSize];



    private int readPos;

    /**
     * updateTile stores the last tile index the player stood on here; a label event fires only
     * when the current tile differs from it.
     */
    private int lastTileIndex;

    private int spriteSeq;

    /**
     * Drives cooldown pacing in drawBuildBar: slot i shrinks only on ticks divisible by i + 1.
     */
    private static int animTick;

    // ---- Menu state ----
    private int menuCursor;

    /**
     * dialogLines holds menu entries wrapped to screenWidth - 35; infoLines holds quest dialogue
     * wrapped to screenWidth - 10.
     */
    private static String[] dialogLines;


    private static String infoLines[];

    /**
     * Tier 0 to 4 derived from a level code; resolveAction resets it to 0 and buildInfoText
     * recomputes it before choosing effect lines.
     */
    private byte itemTier;

    /**
     * Reset to 0 when updateTile starts a label event.
     */
    /**
	 * The stage currently entering
	 */
    private int eventIndex;

    private boolean keyHeld;


    private int lastKeyCode;

    /**
     * Map tile at the buffer's top-left corner as of the last redraw; compared with the camera's
     * current tile to decide whether, and which way, to shift.
     */
    private int lastTileX;

    private int lastTileY;

    /**
     * When set, the next redraw repaints the whole buffer and clears the flag. The incremental
     * path only shifts by one tile and repaints exposed edges, so a larger camera jump or a map
     * change needs this.
     */
    private boolean fullRedraw;


    /**
     * Seven entries, matching the seven in negKeyMap, so one index reaches both tables.
     */
    private static byte keyMap[] = {1, 6, 2, 5, 20, 21, 22};

    private static byte negKeyMap[] = {-1, -2, -3, -4, -5, -6, -7};

    /**
     * Equipped state indexed by slot. wornIds holds a 1-based item id, where 0 means empty and
     * id-1 is the levelTable row; wornLevels and wornUpgrades hold that item's level code and
     * upgrade level.
     */
    private byte wornIds[];

    private byte bagItems[];

    /**
	 * Parallel arrays indexed by bag slot. A 0 in bagItems2 marks a free slot, so a pickup fills
	 * the first zero slot and resets the X and Y entries at that same index to 0.
	 */
    // ---- Inventory / bag ----
    /**
	 * A temporary array for the received items
	 */
    /**
     * Bag entries are spread over three parallel arrays (item code, level code, equipY-like value)
     * addressed by bagIndex; a code of 0 or less marks an empty entry.
     */
    /**
     * Backpack entries, kept index-aligned with bagItemX (type) and bagItemY (upgrade level);
     * every move copies or clears all three together.
     */
    private static byte bagItems2[];

    private static byte bagItemX[];

    private static byte bagItemY[];

    private byte wornLevels[];

    private byte wornUpgrades[];

    private byte storageUpgrades[];

    /**
     * Parallel per-slot arrays for the two equip slots: item code (0 means empty), level code and
     * the equipY value; resolveAction clears all three together.
     */
    private byte equipItems[];

    private byte equipLevels[];

    private byte equipY[];


    private byte storageIds[];


    private byte storageLevels[];


    private int columnIndex;

    /**
     * Rows 0 and 1 address the equip slots; rows 2 and up address the bag, which changes both the
     * resolveAction path and the arrays buildInfoText reads.
     */
    private int cursorRow;

    private int bagIndex;


    private int bagOffset;

    private int dialogTimer;

    /**
	 * Handshake flag: after repaint, run spins until this becomes nonzero, then clears it. Updates
	 * therefore never get more than one pass ahead of painting.
	 */
    private volatile int frameReady;

    private boolean ready;

    /**
     * runScript only acts while this is 3 and sets it to 5 once every script line has been
     * consumed.
     */
    /**
     * Value 5 arms the label events in updateTile; starting an event sets it to 3, so it cannot
     * fire again until something sets it back to 5.
     */
    private static int scriptState;

    /**
     * Script lines for runScript; lineCount marks how many are filled and cursorIndex is the next
     * line to run.
     */
    /**
     * Script lines from loadText; lineCount counts the used entries and cursorIndex is the line
     * being executed.
     */
    private String lines[];

    private int rowOffset;

    private int cursorIndex;


    /**
     * Four slots, null until filled.
     */
    /**
     * Slots searched by findSpriteIndex and getSpriteIdByName; variableCount bounds how many of
     * the four are examined.
     */
    /**
     * Four slots, filled in order through variableCount by CMD_WAIT_TYPE and overwritten by
     * index in CMD_ATTRIBUTE; CMD_ADOPTIVE reads slot 2, so that slot must already exist when it
     * runs.
     */
    /**
	 * Slot 2's state picks the quest step, the gold rate per pickup and the loot drop height, so
	 * slot 2 must be non-null in gameplay.
	 */
    /**
     * Four slots; drawStageNpcs only acts when slot 2 has type 0, so slot 2 must be filled before
     * the stage is drawn.
     */
    // ---- Zone / quest actions ----
    /**
     * Four entries that stay null until assigned; buildInfoText reads actionSlots[2].state
     * whenever screenState is 19, so that entry must be set before then.
     */
    public static ActionSlot actionSlots[] = new ActionSlot[4];


    private int elapsedTicks;


    private int variableCount;

    /**
     * Parallel to labelPos: entry i pairs a label name from the map file with its two-byte
     * position.
     */
    /**
     * Parallel to labelPos: labelNames[i] names the text resource for the label at tile
     * labelPos[i], and a null name turns that label off.
     */
    private String[] labelNames;


    private int labelPos[];

    private String pendingMessage;

    private String pendingArgs[];


    private byte previousMenu;

    private int pendingAction;


    private int translatedKey;


    private boolean loaded;


    private Image[] systemMenuIcons;

    /**
     * Added to the player's attack for each hit on a monster.
     */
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
        splitLineCount = 0;
        Vector wrappedLines = new Vector();
        int end = 0;
        int len = str.length();
        int counter = 0;
        boolean broke = false;

        // The loop ends when end reaches len. An empty string never enters it and yields an empty
        // array.
        for (counter = 0; end < len; ) {
            splitLineCount++;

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

/*
 * Builds the game's startup state in the constructor: it maps a model string to a numeric channel
 * code, reads saved flags from small record stores, loads cursor sprite data and images, starts
 * background music, and launches a thread that runs this object. Screen flow is driven by the
 * static screenState byte, which loadTitleImages, loadLevelImages, setStage and hideNotify each
 * overwrite; hideNotify first saves the old value in returnState. A small text-script layer sits
 * on top: runScript walks the lines array through executeCommand, while evalExpression,
 * evalCondition, getFieldArg and splitFieldAt parse comma-separated arguments and comparisons
 * whose names resolve through actionSlots.
 */

    /**
	 * Must be non-null whenever an enemy of kind 12 to 20 finishes in state 4, because the quest
	 * counter checks read it without a null test.
	 */
    // ---- Quest data ----
    public static QuestData currentStage;

    public static Image sharedImage;

    
    // Menu
    private final byte mT[][] = {
            {1, 2, 3, 4, 5, 6},
            {11, 12, 13, 14, 15, 16}
    };

    public static int musicVolume;

    /**
     * Looked up through equipSlots, so it must cover every value stored there.
     */
    private int[] levelIndexes;

    private int lineCount;

    /**
     * Screen id saved by hideNotify so the previous screen can be restored after the pause screen.
     */
    private byte returnState;

    /**
     * Any non-zero value stops hideNotify from switching to the pause screen.
     */
    private int pauseBlock;

    /**
     * cursorX/cursorY and cameraX/cameraY also serve as the fade grid's cell offset and size in
     * drawFadeTransition.
     */
    private int cursorX;

    private int cursorY;

    // ---- Game rendering canvas ----
    private int cameraX;

    private int cameraY;


    public GameCanvas() {
        String onOffLabels[] = {"\u0110o\u0301ng", "M\u01a1\u0309"};
        menuLabels = new String[] {"T\u00e2\u0301n c\u00f4ng", "Pho\u0300ng thu\u0309",
                "C\u00e2\u0301p V\u00e2\u0323t ph\u00e2\u0309m", "Y\u00eau c\u00e2\u0300u C\u00e2\u0301p", "Gia\u0301"};
        levelIndexes = new int[] {0, 3, 5, 7, 8, 9};
        comboA = new int[] {0x34, 0x34};
        comboB = new int[] {-3, -3};
        comboC = new int[] {0x36, 0x36};
        comboD = new int[] {-4, -4};
        // In MIDP terms 64, 0 and 8 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_MEDIUM, so both
        // fonts are the same medium plain font.
        largeFont = Font.getFont(64, 0, 8);
        textFont = Font.getFont(64, 0, 8);
        lineHeight = textFont.getHeight();
        // Width of one wide CJK character, used as a per-character width for text layout.
        charWidth = textFont.charWidth('\u4E2D');
        random = new Random();
        dialogTimer = 0;
        frameReady = 0;
        ready = true;
        lines = new String[100];
        pendingArgs = (new String[] {
            "", ""
        });
        loaded = false;
        cursorX = 8;
        cursorY = 8;
        cameraX = 0;
        cameraY = 0;
        setFullScreenMode(true);
        if(textFont.charWidth('\u4E2D') != 0)
            textFont.charWidth('\u4E2D');
        screenWidth = getWidth();
        screenHeight = getHeight();
        new ChannelInfo("/qy", "n73");
        ((MIDlet)ARPGMIDlet.instance).getAppProperty("SINA_CHANNEL_1ST");
        // The model string is fixed here, so the table below always yields the same code;
        // lowercasing makes matching case-insensitive.
        String model = "n73";
        String s1 = model.toLowerCase();
        // Map the handset model to its channel code
        int code;
        // Several models share a code and any unmatched model falls through to 0; for "n73" the
        // chain stops at 381, so channelId becomes "381".
        if(s1.equals("n7210")) code = 146;
        else if(s1.equals("n7260")) code = 369;
        else if(s1.equals("n6101")) code = 375;
        else if(s1.equals("n7610")) code = 333;
        else if(s1.equals("qd")) code = 131;
        else if(s1.equals("n7370")) code = 377;
        else if(s1.equals("n73")) code = 381;
        else if(s1.equals("n6230i") || s1.equals("n6230")) code = 376;
        else if(s1.equals("n5500")) code = 380;
        else if(s1.equals("n3650")) code = 332;
        else if(s1.equals("e62")) code = 388;
        else if(s1.equals("5800xm")) code = 394;
        else if(s1.equals("c650")) code = 350;
        else if(s1.equals("l6")) code = 370;
        else if(s1.equals("v600")) code = 321;
        else if(s1.equals("e398")) code = 334;
        else if(s1.equals("k1")) code = 382;
        else if(s1.equals("l7")) code = 372;
        else if(s1.equals("e680")) code = 352;
        else if(s1.equals("e6")) code = 385;
        else if(s1.equals("e2")) code = 378;
        else if(s1.equals("v8")) code = 378;
        else if(s1.equals("k300")) code = 365;
        else if(s1.equals("k506")) code = 366;
        else if(s1.equals("k700c") || s1.equals("k700")) code = 335;
        else if(s1.equals("s700")) code = 374;
        else if(s1.equals("k790") || s1.equals("k790c")) code = 408;
        else if(s1.equals("w958") || s1.equals("w958c")) code = 392;
        else if(s1.equals("x108")) code = 349;
        else if(s1.equals("e108")) code = 348;
        else if(s1.equals("e258")) code = 383;
        else if(s1.equals("d508")) code = 371;
        else if(s1.equals("d608")) code = 386;
        else if(s1.equals("p318")) code = 390;
        else if(s1.equals("w629")) code = 390;
        else if(s1.equals("x800")) code = 367;
        else if(s1.equals("mx6")) code = 389;
        else if(s1.equals("s1")) code = 406;
        else if(s1.equals("kg90n")) code = 403;
        else if(s1.equals("kg70")) code = 403;
        else if(s1.equals("kg90")) code = 402;
        else if(s1.equals("kg77")) code = 402;
        else if(s1.equals("p908")) code = 390;
        else if(s1.equals("a760")) code = 351;
        else if(s1.equals("a668")) code = 396;
        else if(s1.equals("v878")) code = 343;
        else if(s1.equals("v800")) code = 391;
        else if(s1.equals("s9")) code = 406;
        else if(s1.equals("el71")) code = 402;
        else if(s1.equals("e767")) code = 402;
        else code = 0;
        channelId = Integer.toString(code);
        statusText = "11";
        // redImage is static, so it is loaded once and reused by later instances.
        if(redImage == null)
        {
            redImage = loadImage("/red.png");
        }
        try
        {
            // Opening with createIfNecessary false throws when the store is missing, which lands
            // in the catch and leaves the default 0; the same pattern repeats for the next stores.
            RecordStore store = RecordStore.openRecordStore("wjrw2", false);
            byte record[] = store.getRecord(1);
            actionCode = record[0];
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            actionCode = 0;
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore("selwhat2", false);
            genderChoice = store.getRecord(1)[0];
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            genderChoice = 0;
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore("exptimes2", false);
            direction = store.getRecord(1)[0];
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            direction = 0;
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore("levelwj", false);
            store.getRecord(1);
            store.closeRecordStore();
        }
        catch(RecordStoreException e) { }
        cursorSprite = new Sprite();
        // Cursor sprite data must load before the first frame; a missing "/spr.dat" would make the
        // stream null and the load call receives a stream over null.
        cursorSprite.load(new DataInputStream(getClass().getResourceAsStream("/spr.dat")));
        iconBg = loadImage("/spr.png");
        wornIds = new byte[2];
        wornLevels = new byte[2];
        wornUpgrades = new byte[2];
        equipItems = new byte[2];
        equipLevels = new byte[2];
        equipY = new byte[2];
        // These bag arrays are static, so each construction replaces any contents left by an
        // earlier instance.
        bagItems2 = new byte[36];
        bagItemX = new byte[36];
        bagItemY = new byte[36];
        bagItems = new byte[4];
        storageIds = new byte[36];
        storageLevels = new byte[36];
        storageUpgrades = new byte[36];
        // playMusic returns early when musicVolume is 0, so the player created here is then
        // realized but never started.
        loadMusic(musicTrack);
        playMusic(musicTrack);

        if(dialogImage == null)
        {
            dialogImage = loadImage("/music_1.png");
        }
        if(fontImage == null){
            fontImage = loadImage("/music_2.png");
        }
        if(yesImage == null){
            yesImage = loadImage("/yes.png");
        }
        if(noImage == null){
            noImage = loadImage("/no.png");
        }
        // Also sets screenState to 5; the intro splashes come first, so the thread started below
        // begins on screen 1, which counts animTick from 0.
        loadTitleImages();
        screenState = 1;
        animTick = 0;
        // The sprite, bullet and effect pools are static and would otherwise keep objects from a
        // previous instance.
        for (int j5 = 0; j5 < activeSprites.length; j5++) {
            activeSprites[j5] = null;
        }

        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = null;
        }

        for (int l = 0; l < effects.length; l++) {
            effects[l] = null;
        }

        // The thread is started last so run sees every field above already initialized.
        frameDelay = 20;
        (gameThread = new Thread(this)).start();
    }


    /**
     * Creates a looping MIDI player: index 0 selects "0.mid", any other value "1.mid"; every
     * failure is swallowed and can leave musicPlayer null.
     */
    private void loadMusic(int index)
    {
        if(index == 0)
        {
            musicPlayer = null;
            try
            {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("0.mid"), "audio/midi");
                musicPlayer.realize();
            }
            catch (Exception e) {  }
            // Kept in its own try so that a null player from a failed creation only raises an
            // exception that is caught here; a loop count of -1 repeats indefinitely.
            try
            {
                musicPlayer.setLoopCount(-1);
            }
            catch (Exception e) {  }
        }
        else{
            musicPlayer = null;
            try
            {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("1.mid"), "audio/midi");
                musicPlayer.realize();
            }
            catch (Exception e) {  }
            try
            {
                musicPlayer.setLoopCount(-1);
            }
            catch (Exception e) {  }
        }
    }


    /**
     * Restarts music from scratch: closes the current player, builds a new one for index i, finds
     * its VolumeControl and starts playback at musicVolume; with volume 0 nothing at all changes,
     * including music already playing.
     */
    private void playMusic(int i)
    {
    	if(musicVolume == 0)
    		return;
        // Closing the old player first keeps two players from holding the audio device at once.
        stopMusic();
        loadMusic(i);
        // loadMusic leaves no player when the tune cannot be played.
        if (musicPlayer == null) return;
        Control control[] = ((Controllable) musicPlayer).getControls();
        // Some players, MicroEmulator's among them, list no controls but still answer getControl.
        if (control == null) control = new Control[] {musicPlayer.getControl("VolumeControl")};
        // Scans every control of the new player; if several are VolumeControl instances the last
        // one wins.
        for(int j = 0; j < control.length; j++)
            if(control[j] instanceof VolumeControl)
                volumeControl = (VolumeControl)control[j];

        if (volumeControl != null) volumeControl.setLevel(musicVolume);
        try
        {
            musicPlayer.start();
        }
        catch (Exception e) {  }
    }


    /**
     * Closing releases the player's resources; nulling it makes a second call return immediately.
     */
    private void stopMusic()
    {
    	if(musicPlayer == null)
    		return ;
        try
        {
            musicPlayer.close();
            musicPlayer = null;
        }
        catch (Exception e) {  }
    }


    /**
     * Called by the platform when the canvas leaves the screen; it parks the game on the pause
     * screen unless it is already on 0x6f, 0x6d or 0x6b or pauseBlock is set.
     */
    protected final void hideNotify()
    {
        // Remember the current screen and switch to the pause screen
        if(screenState != 0x6f && screenState != 0x6d && screenState != 0x6b && pauseBlock == 0)
        {
            returnState = screenState;
            screenState = 0x6f;
        }
        // Music is closed rather than paused, so resuming needs playMusic to build a new player.
        stopMusic();
        // Clearing every held-key flag keeps a key that was down when the screen was hidden from
        // staying pressed after return.
        keyHeld = false;
        attackHeld = false;
        fireHeld = false;
        leftHeld = false;
        rightHeld = false;
        backPressed = false;
        fireKeyDown = false;
        frameReady = 1;
        // Delivers a release for the last key pressed, since its real release event may never
        // arrive while hidden.
        keyReleased(lastKeyCode);
    }


    /**
     * Loads sprite bytes and the name/spec table; the array size comes from the first two bytes of
     * the sprite data.
     */
    private void loadSpriteData()
    {
        spriteData = mainTextBank.loadBytes("/spr.spr");
        // Big-endian 16-bit count: bytes 0x01 and 0x02 give (1 << 8) | 2 = 258, and masking keeps
        // the low byte non-negative.
        int i = spriteData[0] << 8 | spriteData[1] & 0xff;
        spriteNames = new String[i];
        spriteSpecs = new String[i];
        String name = "/spr.sps";
        String body = null;
        if(mainTextBank != null)
            body = mainTextBank.loadText(name);
        if(body == null)
            body = commonPack.loadText(name);

        // Entries are separated by '|' and alternate between name and spec
        int j = 0;
        int count = 0;
        // Text after the last '|' is ignored, so the file must end with a separator; "a|x|b|y|"
        // yields names {a, b} and specs {x, y}.
        for(int l = 0; l < body.length(); l++){
            if(body.charAt(l) == '|'){
                if(count % 2 == 0)
                    spriteNames[count / 2] = new String(body.substring(j, l));
                else
                    spriteSpecs[count / 2] = new String(body.substring(j, l));
                count++;
                j = l + 1;
            }
        }
    }


    /**
     * Returns null instead of throwing when the image is missing or unreadable, so every caller
     * must tolerate a null image.
     */
    public static Image loadImage(String path){
        Image image = null;
        try{
            image = Image.createImage(path);
        }catch(Exception e){
            System.out.println("Not find Image " + path);
            return null;
        }
        return image;

    }


    /**
     * Drops the intro image and requests garbage collection before loading, keeping peak image
     * memory lower; cached images are not reloaded.
     */
    private static void loadTitleImages(){
        introImage = null;
        System.gc();
        if(backgroundTop == null)
            backgroundTop = loadImage("/title.png");
        if(anyKeyImage == null)
            anyKeyImage = loadImage("/anykey.png");
    	screenState = 5;
    }


    /**
     * Frees the title-only images, then loads the seven icons "/m0.png" to "/m6.png" afresh on
     * every call and resets animTick and menuCursor for the new screen.
     */
    private void loadLevelImages()
    {
        animTick = 0;
        anyKeyImage = null;
        introImage = null;
        System.gc();
        levelIcons = new Image[7];
        for(int j = 0; j < levelIcons.length; j++)
            levelIcons[j] = loadImage("/m" + j + ".png");

        if(backgroundTop == null){
            backgroundTop = loadImage("/title.png");
        }
        if(effectImage == null){
            effectImage = loadImage("/arr1.png");
        }
        menuCursor = 0;
        screenState = 2;
    }


    /**
     * Returns the slot position of a case-insensitive name match, unlike getSpriteIdByName, which
     * returns the slot's id.
     */
    private int findSpriteIndex(String s)
    {
        for(int i = 0; i < variableCount; i++)
            if(actionSlots[i].name.toLowerCase().toString().compareTo(s.toLowerCase()) == 0)
                return i;

        return -1;
    }


    // Evaluates "left op right" where op is one of < = > ! (not equal) ] (>=) [ (<=)
    private boolean evalCondition(String s)
    {
        // Operators are tried in this list order, not by position in the text, so the first listed
        // operator present decides the split.
        String s1[] = {
            "<", "=", ">", "!", "]", "["
        };
        int k = 0;
        int l = -1;
        for(int i = 0; i < s1.length; i++)
        {
            l = s.indexOf(s1[i]);
            if(l >= 0)
            {
                k = i;
                break;
            }
        }

        if(l == -1)
            return false;
        String s3 = s.substring(0, l);
        // The left side is only ever a slot name; an unknown name becomes -1 and is never parsed
        // as a number.
        int j = getSpriteIdByName(s3);
        s3 = s.substring(l + 1, s.length());
        int i1 = getSpriteIdByName(s3);
        // A right side that is neither a slot name nor an integer throws NumberFormatException.
        // Example "hp<5" with hp a slot of id 7: 7 < 5 is false.
        if(getSpriteIdByName(s3) == -1)
            i1 = Integer.valueOf(s3).intValue();
        switch(k)
        {
        case 0: // '\0'
            if(j < i1)
                return true;
            else
                return false;

        case 1: // '\001'
            if(j == i1)
                return true;
            else
                return false;

        case 2: // '\002'
            if(j > i1)
                return true;
            else
                return false;

        case 3: // '\003'
            if(j != i1)
                return true;
            else
                return false;

        case 4: // '\004'
            if(j >= i1)
                return true;
            else
                return false;

        case 5: // '\005'
            if(j <= i1)
                return true;
            else
                return false;
        }
        return true;
    }


    /**
     * Handles at most one connective, checking "&&" before "||"; each side goes straight to
     * evalCondition, so nesting is not supported.
     */
    private boolean evalExpression(String s)
    {
        String s1[] = {
            "&&", "||"
        };
        int i = -1;
        int j = -1;
        for(int k = 0; k < s1.length; k++)
        {
            i = s.indexOf(s1[k]);
            if(i >= 0)
            {
                j = k;
                break;
            }
        }

        if(j < 0)
            return evalCondition(s);
        // The left part ends one character before the operator, so the text needs a space there:
        // "a<1 && b>2" gives "a<1" and "b>2".
        String s3 = s.substring(0, i - 1).trim();
        String s4 = s.substring(i + 2, s.length()).trim();
        if(j == 0)
        {
            // Java's short-circuit means the right condition is not evaluated when the left
            // already decides the result.
            if(evalCondition(s3) && evalCondition(s4))
                return true;
            else
                return false;
        }
        if(evalCondition(s3) || evalCondition(s4))
            return true;
        else
            return false;
    }


    /**
     * Maps "u_l" to 1, "d_r" to 2, "l" to 3 and "r" to 4; any other text gets the default 3, the
     * same as "l".
     */
    private static int parseDirection(String s)
    {
        int i = 3;
        if(s.compareTo("u_l") == 0)
            i = 1;
        else
        if(s.compareTo("r") == 0)
            i = 4;
        else
        if(s.compareTo("l") == 0)
            i = 3;
        else
        if(s.compareTo("d_r") == 0)
            i = 2;
        return i;
    }


    /**
     * Negative ids short-circuit to null; otherwise the first of spriteCount active entries with a
     * matching id is returned.
     */
    private static PlayerData findSpriteById(int i)
    {
        if(i < 0)
            return null;
        for(int j = 0; j < spriteCount; j++)
            if(activeSprites[j].id == i)
                return activeSprites[j];

        return null;
    }


    private int getSpriteIdByName(String s)
    {
        for(int i = 0; i < variableCount; i++)
            if(actionSlots[i].name.toLowerCase().compareTo(s.toLowerCase()) == 0)
                return actionSlots[i].state;

        return -1;
    }


    // Returns the i-th comma-separated argument after the leading command character
    private static String getFieldArg(String s, int i)
    {
        // Drops the leading command character and surrounding spaces; an empty remainder returns
        // null.
        s = new String(s.substring(1, s.length()).trim());
        if(s.length() <= 0)
            return null;
        // The appended comma gives the last field a terminating separator. Example "m 3,foo,7"
        // with i 2: "3,foo,7," gives "foo".
        s = (new StringBuffer(String.valueOf(s))).append(",").toString();
        s = splitFieldAt(s, i, ",");
        return s;
    }


    /**
     * A field matching a slot name yields that slot's id; anything else must parse as an integer.
     */
    private int getIntArg(String s, int i)
    {
        String s1 = getFieldArg(s, i).trim();
        if(findSpriteIndex(s1) >= 0)
            return getSpriteIdByName(s1);
        else
            return Integer.valueOf(s1).intValue();
    }


    /**
     * Returns the 1-based i-th field of s between separators s1; fields keep their surrounding
     * spaces.
     */
    private static String splitFieldAt(String s, int i, String s1)
    {
        // Start of the i-th field: just past the (i-1)-th separator, -1 if there is none
        int k = 0;
        // Example "3,foo,7," with i 2: the first comma is at 1, so the field starts at 2.
        if(i != 1)
        {
            int l = 0;
            int n = 1;
            do
            {
                int found = s.indexOf(s1, l);
                if(found == -1)
                {
                    l = -1;
                    break;
                }
                n++;
                l = found + s1.length();
            } while(n != i);
            k = l;
        }
        // End of the i-th field: the i-th separator, or the end of the string
        int j;
        int count = 0;
        int from = 0;
        // Continuing that example, the second comma is at 5, so the result is "foo"; without an
        // i-th separator the field runs to the end of the string.
        while(true)
        {
            int found = s.indexOf(s1, from);
            if(found == -1)
            {
                j = s.length();
                break;
            }
            if(++count == i)
            {
                j = found;
                break;
            }
            from = found + s1.length();
        }
        return new String(s.substring(k, j));
    }


    /**
     * Picks the boss image for a stage byte; bytes without a case, such as 88, keep the previous
     * bossImage while the rest still resets.
     */
    private void setStage(byte state)
    {
        switch(state)
        {
        case -1: // '\377'
            bossImage = loadImage("/h11.png");
            break;

        case 82: // 'R'
            bossImage = loadImage("/h3.png");
            break;

        case 83: // 'S'
            bossImage = loadImage("/h4.png");
            break;

        case 84: // 'T'
            bossImage = loadImage("/h6.png");
            break;

        case 85: // 'U'
            bossImage = loadImage("/h10.png");
            break;

        case 86: // 'V'
            bossImage = loadImage("/h2.png");
            break;

        case 87: // 'W'
            bossImage = loadImage("/h5.png");
            break;

        case 89: // 'Y'
            bossImage = loadImage("/h7.png");
            break;

        case 90: // 'Z'
            bossImage = loadImage("/h9.png");
            break;

        case 91: // '['
            bossImage = loadImage("/h8.png");
            break;
        }
        // Every stage starts from bossState 6 and scrollY 40, whatever state came before.
        bossState = 6;
        scrollY = 40;
        arrowImage = loadImage("/arr.png");
        // The stage byte itself becomes the screen id, so stage values share the same number space
        // as other screens.
        screenState = state;
        
    }


    /**
     * Runs one script line per call while scriptState is 3; the caller is expected to call it
     * repeatedly.
     */
    private void runScript()
    {
        if(scriptState == 3)
        {
        	if(cursorIndex < lineCount)
            {
                // Lines starting with '1' stay on the current line
                if(lines[cursorIndex].charAt(0) == '1')
                {
                	executeCommand(lines[cursorIndex]);
                } else{
                	executeCommand(lines[cursorIndex]);
                    cursorIndex++;
                }
                return;
            }
            // Once every line is consumed the script is cleared and scriptState becomes 5, so later
            // calls do nothing.
            clearLines();
            scriptState = 5;
        }
    }

/*
 * A script-driven game screen: executeCommand reads one script line and dispatches on its first
 * character. Commands load config and text, build a tile map from a byte stream, spawn sprites and
 * effects, assign integer variables into actionSlots, and jump between labelled lines. loadText
 * splits a text resource into the lines array, and seekLabel moves cursorIndex to a line reading
 * "name:". Most of this state is static and shared, so map, sprite and variable commands all write
 * the same arrays. A map must be loaded before sprite or effect commands, because those scale grid
 * coordinates by tileWidth and tileHeight.
 */

    /**
     * Offscreen strip drawn through textGraphics by drawBuildBar and blitted by drawHud; it is
     * drawn 56 pixels high.
     */
    private Image textImage;

    private Graphics textGraphics;

    private int spriteIds[];
    private static int loadProgress;

    private int frameCounter;

    private Image backgroundImage;

    /**
     * Scratch strip for redraw's scroll shifts: one row of the buffer is copied into it through
     * bufferGraphics, then drawn back one tile away.
     */
    private Image iconImage;

    private Image panelImage;

    /**
     * Graphics that redraw paints tiles through; its clears and clips are sized to tileBuffer, and
     * the shifted strips from iconImage are drawn back onto it.
     */
    private Graphics currentGraphics;


    /** 程序指令加载，跳转等。 */
    private static final int CMD_LOAD_CONFIG = '0';

    /**
     * Command codes are consecutive ASCII characters from '0' to 'H', matched against the first
     * character of a script line.
     */
    private static final int CMD_LOADTEXT = '1';

    private static final int CMD_MESSAGE = '2';

    private static final int CMD_MAP_LIB = '3';

    private static final int CMD_SPR_LIB = '4';

    private static final int CMD_CHANGE_NPC_TYPE = '5';

    private static final int CMD_CHANGE_NPC_TYPE2 = '6';

    private static final int CMD_ADOPTIVE = '7';

    private static final int CMD_SCREEN = '8';

    private static final int CMD_MUSIC = '9';

    private static final int CMD_ATTRIBUTE = ':';

    private static final int CMD_STRING = ';';

    private static final int CMD_TALK = '<';

    private static final int CMD_LABEL = '=';

    private static final int CMD_BEGIN = '>';

    private static final int CMD_WAIT_TYPE = '?';

    private static final int CMD_COMMAND = '@';

    private static final int CMD_ACTION_MENU = 'A';

    private static final int CMD_ACTION_BACKGROUD = 'B';

    private static final int CMD_ACTION_ICONS = 'C';

    private static final int CMD_ACTION_TXT = 'D';

    private static final int CMD_ACTION_AGREEMENT = 'E';

    private static final int CMD_ACTION_LOADING = 'F';

    private static final int CMD_ACTION_FONT = 'G';

    private static final int CMD_VARIABLE = 'H';


    /**
     * 执行程序指令。
     */
    private void executeCommand(String command) {
        // Lines ending in ':' are label markers that seekLabel jumps to; executing one does
        // nothing.
        if (command.charAt(command.length() - 1) == ':') {
            return;
        }

        switch (command.charAt(0)) {

            case CMD_LOAD_CONFIG:          //加载配置文件
            {
                loadConfig(getFieldArg(command, 1));
                return;
            }
            case CMD_LOADTEXT:          //加载文本
            {
                loadText(mainTextBank, getFieldArg(command, 1));
                return;
            }
            case CMD_MESSAGE:
            {
                showMessage(getFieldArg(command, 1));
                return;
            }
            case CMD_MAP_LIB:
            {
                // Argument 1 names the map data resource and argument 2 the tileset image.
                String mapFile = getFieldArg(command, 1);
                String tileFile = getFieldArg(command, 2);
                splitLineCount = 0;
                animTick = 0;
                fullRedraw = true;

                clearImageCache();
                clearSprites();

                System.gc();

                spriteSeq = 0;
                // The player object is created once and kept across maps, so later maps reuse it
                // with its current state.
                if (player == null) {
                    player = new PlayerData(0, 0);

                    activeSprites[spriteCount++] = player;
                    player.reset();
                    player.subState = 0;
                } else {
                    activeSprites[spriteCount++] = player;
                }

                // Map layout: four header bytes (columns, rows, tile width, tile height), then one
                // base and one overlay byte per cell row by row, then a label count, then for each
                // label a two-byte big-endian position, a length byte and the name bytes.
                readPos = 0;
                tileSheet = loadImage(tileFile);
                final byte[] data = mainTextBank.loadBytes(mapFile);
                mapCols = data[readPos++];
                mapRows = data[readPos++];
                tileWidth = data[readPos++];

                tileHeight = data[readPos++];
                baseTiles = new byte[mapCols][mapRows];
                overlayTiles = new byte[mapCols][mapRows];
                for (int y = 0; y < mapRows; y++) {
                    for (int x = 0; x < mapCols; x++) {
                        baseTiles[x][y] = data[readPos++];
                        overlayTiles[x][y] = data[readPos++];
                    }
                }
                final int numLabels = data[readPos++];
                labelNames = new String[numLabels];
                labelPos = new int[numLabels];
                for (int i = 0; i < numLabels; i++) {
                    // The low byte is masked so its sign bit is not extended; for example bytes
                    // 0x01 and 0x90 give 256 + 144 = 400.
                    final int tokPos = (data[readPos++] << 8) | (data[readPos++] & 0xff);
                    final int labelLen = data[readPos++];
                    labelPos[i] = tokPos;
                    // Builds the label from the next labelLen bytes using the platform default
                    // encoding; readPos is then advanced past them.
                    labelNames[i] = new String(data, readPos, labelLen);
                    readPos += labelLen;
                }
                // Example: screenWidth 176 and tileWidth 16 give 11, which is non-zero, so
                // viewColumns becomes 12; a quotient of 0 stays 0.
                if ((screenWidth / tileWidth) == 0) {
                    viewColumns = screenWidth / tileWidth;
                } else {
                    viewColumns = (screenWidth / tileWidth) + 1;
                }

                // Rows are counted from the screen height less 53 pixels; for example a height of
                // 208 and tileHeight 16 give 155 / 16 = 9, so viewRows becomes 10.
                if (((screenHeight - 53) / tileHeight) == 0) {
                    viewRows = (screenHeight - 53) / tileHeight;
                } else {
                    viewRows = ((screenHeight - 53) / tileHeight) + 1;
                }
                // Buffer widths are (viewColumns + 1) * 16 through the shift by 4; 12 columns give
                // 208 pixels. They are made only when null, so later maps keep the sizes from the
                // first load.
                if (tileBuffer == null) {
                    tileBuffer = Image.createImage(((viewColumns + 1) << 4), ((viewRows + 1) << 4));
                }
                if (iconImage == null) {
                    iconImage = Image.createImage(((viewColumns + 1) << 4), tileHeight);
                }
                currentGraphics = tileBuffer.getGraphics();
                bufferGraphics = iconImage.getGraphics();

                // The text strip is rebuilt on every map load at full screen width and 56 pixels
                // high.
                textImage = Image.createImage(screenWidth, 56);
                textGraphics = textImage.getGraphics();

                tileSheet.getWidth();
                tileSheet.getHeight();
                return;
            }
            case CMD_SPR_LIB:
            {
                // Seven integer arguments in order: kind, facing flag, grid x, grid y, flip flag,
                // animation speed and draw order.
                int kind = getIntArg(command, 1);
                int fx = getIntArg(command, 2);
                int x = getIntArg(command, 3);
                int y = getIntArg(command, 4);
                int type = getIntArg(command, 5);
                int time = getIntArg(command, 6);
                int index = getIntArg(command, 7);

                PlayerData data = new PlayerData(kind, ++spriteSeq);
                data.flag = fx;
                // A flag of 1 selects animation 3; any other value selects animation 4.
                data.setAnim(fx == 1 ? 3 : 4);
                data.posX = x * tileWidth;
                // Sprite y is shifted down six tile rows; for example grid y 2 with tileHeight 16
                // gives 8 * 16 = 128.
                data.posY = (y + 6) * tileHeight;
                data.flip = type == 1 ? true : false;
                // Speed is applied only to sprites whose frames value is non-zero.
                if (data.frames != 0) {
                    data.speed = time;
                }
                data.order = index;
                activeSprites[spriteCount] = data;
                spriteCount++;
                return;
            }
            case CMD_CHANGE_NPC_TYPE:
                // Direction names are lowercased before parsing, so matching ignores case; this
                // case uses break, which also leaves the method.
                int param = parseDirection(getFieldArg(command, 1).toLowerCase());
                player.setAnim(param);
                break;
            case CMD_CHANGE_NPC_TYPE2:
                int id = getIntArg(command, 1);
                int state = parseDirection(getFieldArg(command, 2).toLowerCase());
                // Looks up the sprite by the id it received from spriteSeq when spawned; the
                // parsed state is narrowed to a byte.
                PlayerData entity = findSpriteById(id);
                entity.state = (byte) state;
                return;
            case CMD_ADOPTIVE:
            {
                // Releases the loading images and the common pack before garbage collection, then
                // uses slot 2: values 0 and 1 both prepare the scene and any other value skips it,
                // before screenState is set to 6.
                loadingImages = null;
                commonPack = null;
                System.gc();
                eventIndex = 0;
                loadProgress = 0;
                statusMessage = channelId;
                barImage = null;
                stageNpcs = null;
                if (actionSlots[2].state == 0) {
                    prepareScene();
                } else if (actionSlots[2].state == 1) {
                    prepareScene();
                }
                arrowImage = null;
                tileImage = null;
                screenState = 6;
                return;
            }
            case CMD_SCREEN:
            {
                moveTo(getIntArg(command, 1), getIntArg(command, 2));
                return;
            }
            case CMD_MUSIC:
            {
                pendingArgs[0] = getFieldArg(command, 1);
                pendingArgs[1] = getFieldArg(command, 2);
                pendingAction = getIntArg(command, 3);
                // The text, the label to go to on confirm and the state to return to are kept;
                // screenState becomes 8 and scriptState 4.
                screenState = 8;
                scriptState = 4;
                return;
            }
            // 变量赋值：name = a op b 或 name = value
            case CMD_ATTRIBUTE:

                // The text after the command character has the form "name = a op b" or "name =
                // value", and the left name is resolved to a slot index by findSpriteIndex.
                // The operator is the first one in the text after the right side's first
                // character, so a minus sign in front of an operand, as in "x = -3 * -4", is
                // part of that operand.
                String operators[] = {"+", "-", "*", "/", "%"};
                String epression = command.substring(1, command.length());
                int aid = findSpriteIndex(splitFieldAt(epression, 1, "=").trim()); //忽略左边空格

                int index = epression.indexOf('=');
                int oper = -1;
                int sindex = 0;
                int start = epression.indexOf(epression.substring(index + 1).trim(), index + 1) + 1;
                for (int i = 0; i < operators.length; ++i) {
                    int found = epression.indexOf(operators[i], start);
                    if (found >= 0 && (oper < 0 || found < sindex)) {
                        sindex = found;
                        oper = i;
                    }
                }
                // Example: "x = 3 * 4" finds '*' at sindex, so name1 is "3" and name2 is "4", and
                // 12 is stored in x's slot. Each operand is a name when getSpriteIdByName returns
                // other than -1; otherwise it is parsed as an integer literal, which throws on
                // non-numeric text.
                if (oper >= 0) {
                    String name1 = epression.substring(index + 1, sindex).trim();
                    String name2 = epression.substring(sindex + 1, epression.length()).trim();
                    int a;
                    int b;
                    int a__ = getSpriteIdByName(name1);
                    if (a__ == -1) {
                        a = (Integer.valueOf(name1)).intValue();
                    } else {
                        a = a__;
                    }
                    int b__ = getSpriteIdByName(name2);
                    if (b__ == -1) {
                        b = (Integer.valueOf(name2)).intValue();
                    } else {
                        b = b__;
                    }
                    index = 0;
                    switch (oper) {
                        case 0:
                            index = (a + b);
                            break;
                        case 1:
                            index = (a - b);
                            break;
                        case 2:
                            index = (a * b);
                            break;
                        case 3:
                            // On division or modulo by zero a message is printed and the result
                            // stays 0; that 0 is still stored in the slot.
                            if (b != 0) {
                                index = a / b;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            if (b != 0) {
                                index = (a % b);
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        default:
                            break;
                    }
                    actionSlots[aid].state = index;
                } else {
                    // With no operator the right side is one operand: a known name gives its id,
                    // and anything else is parsed as an integer.
                    String data = epression.substring(index + 1, epression.length()).trim();
                    if (findSpriteIndex(data) >= 0) {
                        actionSlots[aid].state = getSpriteIdByName(data);
                    } else {
                        actionSlots[aid].state = (Integer.valueOf(data)).intValue();
                    }
                }
                break;
            // 条件不成立时跳到下一个 "<" 行
            case CMD_STRING:
                // When the condition is false, cursorIndex advances until a line that is exactly
                // "<" or the end of the script. That line then runs as CMD_TALK, which does
                // nothing.
                if (evalExpression(getFieldArg(command, 1))) {
                } else {
                    for (int i = cursorIndex; i < lineCount; i++) {
                        if ((lines[i]).compareTo("<") == 0) {
                            break;
                        }
                        cursorIndex++;
                    }
                }
                break;
            case CMD_TALK: {
                return;
            }
            case CMD_LABEL:             //跳转到label

                // Moves the cursor to the matching "name:" line; an unknown label leaves the
                // cursor where it is.
                seekLabel(getFieldArg(command, 1));
                return;
            case CMD_BEGIN:
            {
                // Sets scriptState to 5 and empties the script lines.
                scriptState = 4 + 1;
                clearLines();
                return;
            }
            case CMD_WAIT_TYPE: {
                // Creates a named slot with an integer and puts it at variableCount; a fifth such
                // command overflows the four-element actionSlots array.
                String name = getFieldArg(command, 1);
                int seconds = getIntArg(command, 2);
                ActionSlot element = new ActionSlot();
                element.name = name;
                element.state = seconds;
                actionSlots[variableCount++] = element;
                return;
            }
            case CMD_COMMAND:
            {
                int kind = getIntArg(command, 1);
                int x = getIntArg(command, 2);
                int y = getIntArg(command, 3);
                // lastEffectId is incremented before construction, so the first effect gets id 1.
                // Effects use grid times tile size with no six-row offset.
                lastEffectId++;
                Effect effect = new Effect(kind, lastEffectId);
                effect.x = x * tileWidth;
                effect.y = y * tileHeight;
                effects[effectCount] = effect;
                effectCount++;
                return;
            }
            // Commands 'A' to 'G' are accepted and ignored.
            case CMD_ACTION_MENU:
                return;
            case CMD_ACTION_BACKGROUD:
                return;
            case CMD_ACTION_ICONS:
                return;
            case CMD_ACTION_TXT:
                return;
            case CMD_ACTION_AGREEMENT:
                return;
            case CMD_ACTION_LOADING:
                return;
            case CMD_ACTION_FONT:
                return;
            case CMD_VARIABLE:
            {
                // Sets the screen state directly from the argument, narrowed to a byte.
                screenState = (byte) getIntArg(command, 1);
                break;
            }
            default:
                break;

        }
    }


    /**
     * Clears the used entries so the old strings can be collected, then resets the cursor and
     * count to zero.
     */
    private void clearLines() {
        for (int i = 0; i < lineCount; i++) {
            lines[i] = null;
        }
        cursorIndex = 0;
        lineCount = 0;
    }


    /**
     * 加载指定文本并按行拆分。
     */
    private boolean loadText(ResourceLoader resource, String name) {
        // A null or blank name returns false and leaves the current lines untouched.
        if (name == null || name.trim().length() <= 0) {
            return false;
        }
        // Names missing from the given resource are read from commonPack instead.
        if (resource.findIndex(name) < 0) {
            resource = commonPack;
        }
        // The appended '\r' makes the last line end on a separator. wordPos is set to the
        // separator itself, so each later substring starts with '\r', which trim removes along
        // with any '\n'; for example "a\r\nb" yields "a" then "b", and blank lines are dropped.
        String text = resource.loadText(name) + '\r';
        int wordPos = 0;
        clearLines();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(wordPos, i).trim());
                wordPos = i;
                if (line.trim().length() > 0) {
                    lines[lineCount++] = line;
                }
            }
        }
        // scriptState is set to 3 only after a successful load.
        scriptState = 3;
        return true;
    }


    private void seekLabel(String string) {
        //查询指定的label
        for (int i = 0; i < lineCount; i++) {
            if (lines[i].toLowerCase().compareTo(string.toLowerCase() + ":") == 0) {
                cursorIndex = i;
                return;
            }
        }
    }

/*
 * Drives the game as one endless loop on a Canvas: each pass takes a start time, advances the
 * shared tick counter, runs the script and key handlers, then does the work for the current
 * screenState. The intro states load music and splash images a few at a time. The gameplay states
 * (6 and 30) run these steps in order: bag pickups, per-sprite reactions, enemy AI, bullet upkeep,
 * player movement and camera scrolling, then regeneration. Almost all game state lives in static
 * fields shared by these steps. Every pass ends with a repaint, a wait until frameReady turns
 * nonzero, and a wait that pads the pass to frameDelay milliseconds.
 */
/**
 * run loops forever and never returns, so whichever thread calls it is taken over by the game
 * loop.
 */



	private static int frameTicks;



	private Image extraImage;



	private int spareIndex;



	/**
	 * Ends each splash: the first moves on once this exceeds 160 and the second once it exceeds
	 * 140. It is reset to 0 when the first splash ends.
	 */
    private int sceneTimer;


	public final void run()
	{
		while (true)
		{
			// Used twice: for the phase timeout and for padding this pass to frameDelay.
			long currentTimeMillis = System.currentTimeMillis();
			// Counts passes in every state. The intro tests exact values 4 and 5, gameplay uses
			// multiples of 2, 17 and 31 to throttle actions, and the end of state 11 resets it to
			// 0.
			++animTick;
			// Script and key handling run before the state switch, so a screenState change they
			// make takes effect in this same pass.
			this.runScript();
			this.dispatchKeyAction();
			switch (screenState)
			{
			case 1:
				// Ticks 4 and 5 each do one load on separate passes, spreading the work out. Each
				// breaks early, so the timeout test is skipped on those passes.
				if (animTick == 4)
				{
					loadMusic(musicTrack);
					break;
				}

				if (animTick == 5)
				{
					introImage = loadImage("/net.png");
					break;
				}

				if (sceneTimer > 160)
				{
					screenState = 101;
					introImage = null;
					sceneTimer = 0;
					System.gc();
				}
				break;
			case 6:
			case 30:
				{
					// sprites touching a bullet's hitbox collect its item or gold
					for (int si = 0; si < spriteCount; ++si)
					{
						// Bullets that are done are skipped here, and a dead sprite collects
						// nothing.
						if (!activeSprites[si].dead)
						{
							for (int bi = 0; bi < bulletCount; ++bi)
							{
								if (bullets[bi] != null)
								{
									Bullet bullet = bullets[bi];
									PlayerData target = activeSprites[si];
									if (!bullet.done)
									{
										int hi = 0;
										while (hi < bullet.hitboxes.length)
										{
											// A hitbox matches when the target's range holds
											// either its x or its x plus the bullet's offset. Only
											// the first matching hitbox is used, because of the
											// break after it is marked.
											int hraw = bullet.hitboxes[hi].x;
											if (!target.inRange(hraw) && !target.inRange(hraw + bullet.offset))
											{
												++hi;
												continue;
											}

											byte itemId;
											// The low byte of damageType is the item id. Nonzero
											// stores an item in the bag; zero pays gold instead.
											if ((itemId = (byte)bullet.damageType) != 0)
											{
												int found = 0;
												int slot = 0;
												// Looks for the first empty slot. If every slot is
												// filled, found stays 0 and the full-bag message is
												// set instead.
												while (slot < bagItems2.length)
												{
													if (bagItems2[slot] != 0)
													{
														++slot;
														continue;
													}

													bagItems2[slot] = itemId;
													bagItemX[slot] = 0;
													bagItemY[slot] = 0;
													// Item ids start at 1, so id 1 looks up
													// swordNames[0].
													statusMessage = (new StringBuffer()).append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c ").append(swordNames[itemId - 1]).toString();
													found = 1;
													break;
												}

												if (found == 0)
												{
													statusMessage = "Tu\u0301i \u0111a\u0303 \u0111\u00e2\u0300y";
												}
											}
											else
											{
												// Gold scales with slot 2's state; for example,
												// state 3 gives 3 * 20 = 60 added to player.money.
												int reward = actionSlots[2].state * 20;
												statusMessage = (new StringBuffer()).append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c Va\u0300ng").append(reward).toString();
												player.gold += reward;
											}

											// Set whether or not the bag had room, so a full bag
											// still uses up the pickup.
											bullet.hitboxes[hi].hit = true;
											break;
										}
									}
								}
							}
						}
					}

					// Input is handled after pickups and before the sprites react, so the
					// reactions below see this pass's player state.
					this.handleInput();
					// phase 2 expires after 30 minutes
					if (phase == 2 && currentTimeMillis - lastTickTime > 1800000L)
					{
						phase = 1;
						lastTickTime = 0L;
					}

					for (int si = 0; si < spriteCount; ++si)
					{
						if (!activeSprites[si].dead)
						{
							// handleAttack can kill the actor, which is why dead is tested again
							// just below.
							this.handleAttack(activeSprites[si]);
							PlayerData actor = activeSprites[si];
							if (!actor.dead && actor.active)
							{
								// Walking actors set nextAnim to 2, or to 4 when facing is -1 and
								// 3 otherwise. Most moves also need posX and posY non-negative,
								// posX plus half the width inside mapCols*tileWidth, and posY plus
								// height inside mapRows*tileHeight. Example: with 10 columns of 16
								// px, posX + width/2 must stay below 160.
								switch (actor.kind)
								{
								case 2:
									// A kind 2 actor in state 9 switches to state 10 when the
									// player is in state 7.
									if (actor.state == 9 && player.state == 7)
									{
										actor.setState(10);
									}

									if (!actor.busy && (actor.state != 4 || actor.subState <= 0 || actor.busy))
									{
										if (actor.state != 7 && actor.state != 8 && actor.state != 11 || actor.subState <= 0 || actor.subState >= 5 || actor.busy)
										{
											// In state 11 with subState 1 to 4, the actor walks
											// using animation 2.
											if (actor.state == 11 && actor.subState > 0 && actor.subState < 5 && !actor.busy)
											{
												actor.nextAnim = 2;
												if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
												{
													this.moveActor(actor);
												}
												break;
											}

											if (player.state == 10 && player.subState > 5 && player.subState < 15 && this.alertActive && actor.aggro)
											{
												actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
												if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
												{
													this.moveActor(actor);
												}
											}
											break;
										}

										// Reached in states 7, 8 or 11 with subState 1 to 4 when
										// not busy.
										actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
										if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
										{
											this.moveActor(actor);
										}
									}
									break;
								case 7:
									// A busy actor's state is settled here. State 8 kills it;
									// state 7 moves it to state 4 and activates activeSprites[2],
									// which must therefore exist. Any other state returns to 0 and
									// clears aggro. After that, nextAnim uses the reverse of the
									// walking mapping (facing 1 gives 4) and busy is cleared.
									if (actor.busy)
									{
										if (actor.state == 8)
										{
											actor.dead = true;
										}
										else if (actor.state == 7)
										{
											actor.setState(4);
											if (!activeSprites[2].active)
											{
												activeSprites[2].active = true;
											}
										}
										else
										{
											actor.setState(0);
											actor.aggro = false;
										}
										actor.nextAnim = actor.facing == 1 ? (byte)4 : (byte)3;
										actor.busy = false;
										break;
									}

									if (actor.state != 7 && actor.state != 8 || actor.subState <= 0 || actor.subState >= 5 || actor.busy)
									{
										if (actor.state == 11 && actor.subState > 0 && actor.subState < 7)
										{
											actor.nextAnim = 2;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
											break;
										}

										if (player.state == 10 && player.subState > 5 && player.subState < 15 && this.alertActive && actor.aggro)
										{
											actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
										}
										break;
									}

									actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
									// This move uses a different bound: posX must be at least
									// twice the width, and posX plus width must lie inside the map
									// width. The y position is not checked.
									if (actor.posX >= 2 * actor.width && actor.posX + actor.width < this.mapCols * this.tileWidth)
									{
										this.moveActor(actor);
									}
									break;
								case 8:
									if (actor.busy)
									{
										if (actor.state == 8)
										{
											actor.dead = true;
										}
										else if (actor.state == 7)
										{
											actor.setState(4);
											if (!activeSprites[2].active)
											{
												activeSprites[2].active = true;
											}
										}
										else
										{
											// Unlike kind 7, kind 8 keeps state 2 when settling,
											// though aggro is still cleared.
											if (actor.state != 2)
											{
												actor.setState(0);
											}

											actor.aggro = false;
										}
										actor.nextAnim = actor.facing == 1 ? (byte)4 : (byte)3;
										actor.busy = false;
										break;
									}

									if (actor.state != 7 && actor.state != 8 || actor.subState <= 0 || actor.subState >= 5 || actor.busy)
									{
										// Kind 8 walks with animation 2 in state 9, not 11, with
										// subState 1 to 6.
										if (actor.state == 9 && actor.subState > 0 && actor.subState < 7)
										{
											actor.nextAnim = 2;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
											break;
										}

										if (player.state == 10 && this.alertActive && player.subState > 5 && player.subState < 15 && actor.aggro)
										{
											actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
										}
										break;
									}

									actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
									if (actor.posX >= 2 * actor.width && actor.posX + actor.width < this.mapCols * this.tileWidth)
									{
										this.moveActor(actor);
									}
									break;
								case 9:
									if (actor.busy)
									{
										if (actor.state == 8)
										{
											actor.dead = true;
										}
										else if (actor.state == 7)
										{
											// Kind 9 goes to state 3 after state 7. A busy kind 9
											// in state 9 keeps both its state and its aggro.
											actor.setState(3);
										}
										else if (actor.state != 9)
										{
											actor.setState(0);
											actor.aggro = false;
										}
										actor.nextAnim = actor.facing == 1 ? (byte)4 : (byte)3;
										actor.busy = false;
										break;
									}

									if (actor.state != 7 && actor.state != 8 || actor.subState <= 0 || actor.subState >= 5)
									{
										if (actor.state == 11 && actor.subState > 0 && actor.subState < 5)
										{
											actor.nextAnim = 2;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
											break;
										}

										if (player.state == 10 && this.alertActive && player.subState > 5 && player.subState < 15 && actor.aggro)
										{
											actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
											if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
											{
												this.moveActor(actor);
											}
										}
										break;
									}

									actor.nextAnim = actor.facing == -1 ? (byte)4 : (byte)3;
									if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapCols * this.tileWidth && actor.posY + actor.height < this.mapRows * this.tileHeight)
									{
										this.moveActor(actor);
									}
									break;
								case 12:
								case 13:
								case 14:
								case 15:
								case 16:
								case 17:
								case 18:
								case 19:
								case 20:
									// Kinds 12 to 20 act in this switch only while busy. Their
									// movement is handled by the AI block below.
									if (actor.busy)
									{
										actor.aggro = false;
										// State 4 here means defeat: the enemy is marked dead,
										// then its kill is credited and it may drop loot.
										if (actor.state == 4)
										{
											actor.dead = true;
											// quest kill counters
											if (actionSlots[2].state != 2 && actionSlots[2].state != 3 || actor.kind != 12 || currentStage.level != 2 || currentStage.marker <= 0 || currentStage.marker >= currentStage.category)
											{
												if (currentStage.marker > 0 && actionSlots[2].state > 3 && actionSlots[2].state < 7 && actor.kind == 19 && currentStage.level == 3 && currentStage.marker < currentStage.category)
												{
													// Every branch has the same shape: add 1 to
													// extraBytes[0], report count/target, and when the
													// count reaches itemAmounts[0], set marker to
													// category. That makes marker < category false,
													// which stops further counting. Example: with a
													// target of 5, the fifth kill closes the step.
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i T\u01b0\u0309 linh Vi\u00ean qu\u00e2n").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[1] = true;
													}
												}
												else if (currentStage.marker > 0 && actionSlots[2].state == 9 && actor.kind == 14 && currentStage.level == 4 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Nguy\u00ea\u0300n ru\u0309a Pha\u0301p s\u01b0").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[2] = true;
													}
												}
												else if (currentStage.marker > 0 && actionSlots[2].state == 12 && actor.kind == 20 && currentStage.level == 5 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Thu\u0301 nh\u00e2n T\u01b0\u0309 h\u00f4\u0323 pha\u0301p").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[0] = true;
													}
												}
												else if (currentStage.marker > 0 && actionSlots[2].state >= 13 && actionSlots[2].state <= 16 && actor.kind == 13 && currentStage.level == 6 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c N\u01b0\u01a1\u0301c Tha\u0301nh Pho\u0300ng ng\u01b0\u0323").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														// On completion the first dialogue is replaced with
														// entry 7, as well as the flag being set.
														currentStage.dialogues[0] = currentStage.dialogues[7];
														currentStage.flags[0] = true;
													}
												}
												else if (currentStage.marker > 0 && actionSlots[2].state >= 17 && actionSlots[2].state <= 20 && actor.kind == 17 && currentStage.level == 7 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c N\u01b0\u01a1\u0301c Tha\u0301nh C\u00f4ng ki\u0301ch").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.dialogues[0] = currentStage.dialogues[7];
														currentStage.flags[0] = true;
													}
												}
												else if (currentStage.unusedByte == 2 && actionSlots[2].state == 24 && actor.kind == 20 && currentStage.level == 8 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Thu\u0301 nh\u00e2n Lu\u0323c h\u00f4\u0323 pha\u0301p").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[5] = true;
														currentStage.unusedByte++;
													}
												}
												else if (currentStage.unusedByte == 2 && currentStage.level == 9 && actionSlots[2].state >= 25 && actionSlots[2].state <= 28 && actor.kind == 17 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c Phi Long Chi D\u01b0\u0323c").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[7] = true;
														currentStage.active = true;
														currentStage.unusedByte++;
													}
												}
												else if (currentStage.unusedByte == 2 && currentStage.level == 10 && actionSlots[2].state >= 29 && actionSlots[2].state <= 32 && actor.kind == 15 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i T\u01b0\u0309 vong \u0110ao thu\u0309").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[6] = true;
														currentStage.active = true;
														currentStage.unusedByte++;
													}
												}
												else if (currentStage.unusedByte == 2 && currentStage.level == 11 && actionSlots[2].state >= 35 && actionSlots[2].state <= 38 && actor.kind == 12 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Cao c\u00e2\u0301p Thu\u0301 tru\u0300ng").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[3] = true;
														currentStage.active = true;
														currentStage.unusedByte++;
													}
												}
												else if (currentStage.unusedByte == 2 && actionSlots[2].state == 41 && actor.kind == 20 && currentStage.level == 12 && currentStage.marker < currentStage.category)
												{
													currentStage.extraBytes[0]++;
													statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Thu\u0301 nh\u00e2n Chu h\u00f4\u0323 pha\u0301p").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
													if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
													{
														currentStage.marker = currentStage.category;
														currentStage.flags[4] = true;
														currentStage.active = true;
														currentStage.unusedByte++;
													}
												}
											}
											else
											{
												currentStage.extraBytes[0]++;
												statusMessage = (new StringBuffer()).append("\u0110a\u0301nh ba\u0323i Sa Vu").append(currentStage.extraBytes[0]).append("/").append(currentStage.itemAmounts[0]).toString();
												if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0])
												{
													currentStage.marker = currentStage.category;
													currentStage.flags[5] = true;
												}
											}

											// sometimes drop the defeated enemy's loot
											if (actor.dropItem >= 0 && this.nextRandom(4) == 0)
											{
												int dropY;
												// Slot states 4 to 34 and 39 to 41 place the drop 35
												// below the enemy's posY; every other state drops it
												// at posY.
												switch (actionSlots[2].state)
												{
												case 2:
												case 3:
												case 35:
												case 36:
												case 37:
												case 38:
												case 42:
												case 43:
												case 44:
												case 45:
													dropY = actor.posY;
													break;
												case 4:
												case 5:
												case 6:
												case 7:
												case 8:
												case 9:
												case 10:
												case 11:
												case 12:
												case 13:
												case 14:
												case 15:
												case 16:
												case 17:
												case 18:
												case 19:
												case 20:
												case 21:
												case 22:
												case 23:
												case 24:
												case 25:
												case 26:
												case 27:
												case 28:
												case 29:
												case 30:
												case 31:
												case 32:
												case 33:
												case 34:
												case 39:
												case 40:
												case 41:
													dropY = actor.posY + 35;
													break;
												default:
													dropY = actor.posY;
													break;
												}

												// The drop goes through addItem at the enemy's posX
												// and the chosen y.
												this.addItem(new Bullet(actor.posX, dropY, 0, actor.dropItem, actor.damage));
											}
										}
										else if (actor.state == 3)
										{
											// A state 3 enemy goes to state 2 only when the
											// player's state is below 3, the player is within 30
											// world units horizontally and nextRandom(4) returns
											// 1. Otherwise it resets to state 0 without aggro.
											if (player.state < 3 && Math.abs(player.posX - actor.posX) < 30 && this.nextRandom(4) == 1)
											{
												actor.setState(2);
											}
											else
											{
												actor.aggro = false;
												actor.setState(0);
											}
										}

										actor.nextAnim = actor.facing == 1 ? (byte)4 : (byte)3;
										actor.busy = false;
									}
									break;
								default:
									break;
								}
							}

							// enemy AI, every second frame
							if (activeSprites[si].kind > 11 && animTick % 2 == 0)
							{
								PlayerData enemy = activeSprites[si];
								if (!enemy.dead && enemy.hp > 0 && enemy.active)
								{
									// The outer test already requires an even tick, so this runs
									// only on multiples of 34. A non-aggro enemy then calls
									// turn() based on its facing and the sign of the vertical
									// offset between its half-width edge and the player's.
									if (animTick % 17 == 0 && !enemy.aggro)
									{
										if (player.facing > 0)
										{
											if (enemy.facing < 0 && enemy.posY + (enemy.width >> 1) - player.posY - (player.width >> 1) > 0)
											{
												enemy.turn();
											}
											else if (enemy.facing > 0 && enemy.posY - (enemy.width >> 1) - player.posY - (player.width >> 1) < 0)
											{
												enemy.turn();
											}
										}
										else if (enemy.facing < 0 && enemy.posY + (enemy.width >> 1) - player.posY + (player.width >> 1) > 0)
										{
											enemy.turn();
										}
										else if (enemy.facing > 0 && enemy.posY - (enemy.width >> 1) - player.posY + (player.width >> 1) < 0)
										{
											enemy.turn();
										}
									}

									// turn() is called whenever the enemy faces away from the
									// player on the x axis, meaning it faces right (facing < 0)
									// while to the player's right, or left while to his left.
									if (player.facing > 0)
									{
										if (enemy.facing < 0 && enemy.posX - player.posX > 0)
										{
											enemy.turn();
										}
										else if (enemy.facing > 0 && enemy.posX - player.posX < 0)
										{
											enemy.turn();
										}
									}
									else if (enemy.facing < 0 && enemy.posX - player.posX > 0)
									{
										enemy.turn();
									}
									else if (enemy.facing > 0 && enemy.posX - player.posX < 0)
									{
										enemy.turn();
									}

									switch (enemy.kind)
									{
									case 12:
									case 13:
									case 14:
									case 15:
									case 16:
									case 17:
									case 18:
									case 19:
									case 20:
										// The aiMode machine runs only in states 0 to 3, and state
										// 3 first chooses setHeroState 8 or 7.
										if (enemy.state <= 3)
										{
											if (enemy.state == 3)
											{
												// Mode 8 is chosen when the even-result check on
												// nextRandom passes and either the player is in
												// state 0 or the kind is above 15; otherwise mode 7.
												if (this.nextRandom(4) % 2 == 0 && (player.state == 0 || enemy.kind > 15))
												{
													setHeroState(enemy, 8);
													break;
												}

												setHeroState(enemy, 7);
												break;
											}

											// aiTimer counts AI passes, which happen only on even
											// ticks. Mode 0 goes to mode 1 once aiTimer exceeds
											// 40. Mode 1 goes to 2 after 20, mode 2 to 3 after 20,
											// mode 3 to 6, mode 4 to 5, mode 5 to 6, mode 6 to 0,
											// mode 7 to 1 and mode 8 to 1. In modes 0, 2 and 3,
											// being within 30 units of the player sends the enemy
											// to mode 8.
											switch (enemy.aiMode)
											{
											case 0:
												if (Math.abs(enemy.posX - player.posX) < 30)
												{
													setHeroState(enemy, 8);
													break;
												}
												if (++enemy.aiTimer > 40)
												{
													setHeroState(enemy, 1);
												}
												break;
											case 1:
												if (enemy.state != 0)
												{
													enemy.setState(0);
												}
												if (++enemy.aiTimer > 20)
												{
													setHeroState(enemy, 2);
												}
												break;
											case 2:
												if (++enemy.aiTimer < 20)
												{
													if (Math.abs(enemy.posX - player.posX) < 30)
													{
														setHeroState(enemy, 8);
														break;
													}

													this.turnRight(enemy);
													break;
												}

												setHeroState(enemy, 3);
												break;
											case 3:
												if (Math.abs(enemy.posX - player.posX) < 30)
												{
													setHeroState(enemy, 8);
													break;
												}

												// On a pass that fails the first test, aiTimer is
												// incremented a second time by the next test.
												if (++enemy.aiTimer < 10)
												{
													this.turnRight(enemy);
													break;
												}

												if (++enemy.aiTimer < 17)
												{
													this.turnLeft(enemy);
													break;
												}

												if (Math.abs(enemy.posX - player.posX) < 30)
												{
													setHeroState(enemy, 8);
													break;
												}

												setHeroState(enemy, 6);
												break;
											case 4:
												if (++enemy.aiTimer < 10)
												{
													this.turnLeft(enemy);
													break;
												}

												setHeroState(enemy, 5);
												break;
											case 5:
												if (++enemy.aiTimer > 14)
												{
													setHeroState(enemy, 6);
												}
												break;
											case 6:
												// While the player is in states 3 to 8 and faces the
												// same way as the enemy, mode 6 turns left and then
												// falls back to mode 5.
												if (player.state > 2 && player.state < 9 && player.facing == enemy.facing)
												{
													if (++enemy.aiTimer < 10)
													{
														this.turnLeft(enemy);
														break;
													}

													setHeroState(enemy, 5);
													break;
												}

												if (++enemy.aiTimer < 44)
												{
													this.turnRight(enemy);
													break;
												}

												setHeroState(enemy, 0);
												break;
											case 7:
												if (++enemy.aiTimer < 10)
												{
													this.turnLeft(enemy);
													break;
												}

												setHeroState(enemy, 1);
												break;
											case 8:
												if (enemy.state != 2)
												{
													enemy.setState(2);
												}

												// Kinds 18 to 20 hold mode 8 until aiTimer exceeds
												// 11; lower kinds leave once it exceeds 7.
												if (enemy.kind < 18)
												{
													if (++enemy.aiTimer > 7)
													{
														setHeroState(enemy, 1);
													}
													break;
												}

												if (++enemy.aiTimer > 11)
												{
													setHeroState(enemy, 1);
												}
												break;
											default:
												break;
											}
										}
										break;
									default:
										break;
									}
								}
							}
						}
					}

					// Done bullets are removed from their slots, and triggered bullets step once
					// per pass.
					for (int bi = 0; bi < bulletCount; ++bi)
					{
						if (bullets[bi] != null)
						{
							if (bullets[bi].done)
							{
								bullets[bi] = null;
							}
							else
							{
								if (bullets[bi].triggered)
								{
									bullets[bi].step();
								}

								// A bullet with damageType of 100 or more is triggered once it
								// comes within 30 horizontally and 100 vertically of the player's
								// posX or posY plus its offset. It stays triggered afterwards.
								if (bullets[bi].damageType >= 100 && Math.abs(bullets[bi].x - player.posX - player.boxOffsetX) < 30 && Math.abs(bullets[bi].y - player.posY - player.boxOffsetY) < 100)
								{
									bullets[bi].triggered = true;
								}
							}
						}
					}

					// State 11 moves toward 3 when facing is -1 and toward 4 otherwise. At the
					// screen edge it first tries to scroll the camera by 2; if that succeeds the
					// player only turns, and if it fails the player moves inside a width 40 less
					// than the screen.
					if (player.state == 11 && player.subState > 0 && player.subState < 5 && !player.busy)
					{
						if (isPlayerBeyondEdge(player.facing == -1 ? 3 : 4))
						{
							if (this.scrollCamera(player.facing == -1 ? 3 : 4, 2))
							{
								player.updateDirection(player.facing == -1 ? 3 : 4);
							}
							else
							{
								player.moveInBounds(player.facing == -1 ? 3 : 4, 0, 0, screenWidth - 40, screenHeight, 2);
							}
						}
						else if (this.canMoveActor(player))
						{
							player.moveInBounds(player.facing == -1 ? 3 : 4, 0, 0, screenWidth - 40, screenHeight, 2);
						}
					}
					else if (player.state == 11 && player.subState > 6)
					{
						// animTick is reset together with the switch to state 13, so that state
						// counts ticks from zero.
						animTick = 0;
						screenState = 13;
					}
					else if (player.state == 10 && (player.subState > 7 && player.subState < 18 || player.subState > 20) && !player.busy)
					{
						// State 10 uses the reverse direction mapping of state 11: facing 1 goes
						// toward 3.
						player.nextAnim = player.facing == 1 ? (byte)3 : (byte)4;
						if (this.canMoveActor(player))
						{
							if (isPlayerBeyondEdge(player.facing == 1 ? 3 : 4))
							{
								if (this.scrollCamera(player.facing == 1 ? 3 : 4, 2))
								{
									player.updateDirection(player.facing == 1 ? 3 : 4);
								}
								else
								{
									player.moveInBounds(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
								}
							}
							else
							{
								player.moveInBounds(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
							}
						}
					}
					else if (player.state != 14 || player.subState <= 0 || player.subState >= 6 || player.busy)
					{
						if (player.state == 16)
						{
							if (player.subState == 4)
							{
							}
						}
						else if (player.state == 20)
						{
							// While the player is in state 20, updateTile(4) runs on every
							// gameplay pass.
							this.updateTile(4);
						}
					}

					++this.comboTicks;
					if (this.comboTicks > 7)
					{
						this.comboStep = 0;
						this.comboTicks = 0;
					}

					// Because && binds tighter than ||, regeneration happens when slot 2's state
					// is 1 and the player is in tile columns 45 to 47, or on every multiple of 31
					// ticks. With 16 px tiles, those columns cover posX 720 to 767.
					if (actionSlots[2].state == 1 && player.posX / this.tileWidth >= 45 && player.posX / this.tileWidth <= 47 || animTick % 31 == 0)
					{
						this.addHp(1);
						this.addMana(1);
					}

					if (this.invulnerableTicks > 0)
					{
						--this.invulnerableTicks;
					}
					break;
				}
			case 9:
				++this.eventIndex;
				break;
			case 101:
				// The first pass only loads the image and breaks. Later passes wait for sceneTimer
				// to pass 140.
				if (introImage == null)
				{
					introImage = loadImage("/sp.png");
					break;
				}

				if (sceneTimer > 140)
				{
					introImage = null;
					System.gc();
					// Each menu image loads only if it is still null, so entering this state again
					// does not reload images already held.
					if (dialogImage == null)
					{
						dialogImage = loadImage("/music_1.png");
					}

					if (fontImage == null)
					{
						fontImage = loadImage("/music_2.png");
					}

					if (yesImage == null)
					{
						yesImage = loadImage("/yes.png");
					}

					if (noImage == null)
					{
						noImage = loadImage("/no.png");
					}

					screenState = 102;
				}
				break;
			default:
				break;
			}

			((Canvas)this).repaint();

			// wait until the frame has been painted
			while (this.frameReady == 0)
			{
				// Until frameReady becomes nonzero, this thread gives up its slice on every spin.
				Thread.yield();
			}

			// Cleared so the next pass waits for another frame.
			this.frameReady = 0;

			// Pads the pass to frameDelay. For example, with a frameDelay of 50 and 30 ms already
			// spent on update and paint, the loop yields for about 20 ms more.
			while (System.currentTimeMillis() - currentTimeMillis < this.frameDelay)
			{
				Thread.yield();
			}
		}
	}

/*
 * Runs the game's main screen on a MIDP Canvas: it loads images and resource packs, draws and
 * animates the stage's NPCs, keeps a small keyed image cache, saves and loads progress in the
 * record store, and turns key and touch input into the game's own key codes. Most state is held in
 * static fields that many methods share, such as the sprite, bullet and effect pools with their
 * counts, the image cache, screenState and recordId. initGame must run before saveData, loadData
 * or stage drawing, because it allocates the bag, stage and skill arrays those methods read and
 * write. saveData and loadData use one fixed byte layout, so the two must change together.
 */


    private String homeUrl = "http://portal.example/";

    private Image logoImage;

    /**
     * Static, so the count is shared by every instance.
     */
    private static int tickCount;

    private String inputText;

    private String messageText = "";

    private String productId = "102011033";

    private byte menuState;

    private int selectIndex;

    private Image npcImage;

    private int optionIndex;

    private Image titleImage;

    private Image hpPotionIcon;

    /**
	 * Per-character counters indexed like hpPotions; handleInput takes one away each time key2
	 * restores through addMana(50).
	 */
    /**
     * Same two-entry layout as hpPotions, chosen by isMale, and drawn in the HUD's second box.
     */
    private int[] manaPotions;

    /**
     * drawStageNpcs draws, restarts and updates this array, using at least indices 0 to 2.
     */
    private Sprite[] stageNpcs;

    /**
     * The length of this array sets how many skill slots drawBuildBar draws; cooldowns, skillReady
     * and equipSlots are indexed by the same slot number, so each must be at least this long.
     */
    private Image[] iconImages;

    private Image[] tileImages;

    /**
     * Shared by loadData, which sets it to the newest record id, and saveData, which overwrites
     * that record when the store still has one.
     */
    private static int recordId = 0;

    private Image stageImage;

    private int npcSpacing;

    /**
     * Picks the record loadData reads: 1 selects the female store and any other value the male
     * store.
     */
    private int loadGender;


    /**
     * Builds the tile image table from tile ids, loading "/<id>.png" once per distinct positive
     * id; ids of zero or below get no image.
     */
    private void loadTileImages(byte[] tileIds) {
        int[] ids = new int[tileIds.length];
        int size = tileIds.length;
        for (int i = 0; i < tileIds.length; ++i) {
            if (tileIds[i] > 0) {
                ids[i] = tileIds[i];
                size = Math.max(size, ids[i] + 1);
            }
        }
        // The table is indexed by tile id, with room for the largest, so a repeated id is loaded
        // only once: ids {3,3,0,1} load /3.png and /1.png.
        tileImages = new Image[size];
        for (int i = 0; i < tileIds.length; ++i) {
            if (ids[i] > 0 && tileImages[ids[i]] == null) {
                tileImages[ids[i]] = loadImage("/" + ids[i] + ".png");
            }
        }
    }


    /**
     * Draws and animates three NPCs; it does nothing unless action slot 2 has type 0, and each NPC
     * is drawn only while its current cycle is still running.
     */
    private void drawStageNpcs(Graphics graphics) {
        switch (actionSlots[2].state) {
            case 0:
                if (!stageNpcs[0].cycleDone) {
                    // X is a fixed multiple of npcSpacing (30, 10 and 50) shifted by the camera,
                    // so the NPCs scroll with the scene; the frame table is read at twice the
                    // frame number.
                    stageNpcs[0].draw(graphics, npcImage, 30 * npcSpacing + cameraX2, 40, stageNpcs[0].frameData[stageNpcs[0].action][stageNpcs[0].frame << 1], 1);
                }
                if (!stageNpcs[1].cycleDone) {
                    stageNpcs[1].draw(graphics, npcImage, 10 * npcSpacing + cameraX2, 40, stageNpcs[1].frameData[stageNpcs[1].action][stageNpcs[1].frame << 1], 1);
                }
                if (!stageNpcs[2].cycleDone) {
                    stageNpcs[2].draw(graphics, npcImage, 50 * npcSpacing + cameraX2, 40, stageNpcs[2].frameData[stageNpcs[2].action][stageNpcs[2].frame << 1], 1);
                }
                // restart finished npcs periodically
                if (stageNpcs[2].cycleDone && frameCounter % 177 == 0) {
                    stageNpcs[2].cycleDone = false;
                    resetAnimator(stageNpcs[2], 3);
                }
                if (stageNpcs[0].cycleDone && frameCounter % 177 == 0) {
                    stageNpcs[0].cycleDone = false;
                    resetAnimator(stageNpcs[0], 0);
                }
                if (stageNpcs[1].cycleDone && frameCounter % 377 == 0) {
                    stageNpcs[1].cycleDone = false;
                    resetAnimator(stageNpcs[1], 0);
                }
                // These checks run before updateSprite, so an NPC restarted here is first advanced
                // in this same call.
                for (byte i = 0; i < stageNpcs.length; ++i) {
                    advanceAnimator(stageNpcs[i]);
                }
                // NPC 1 cycles as a small state machine: action 0 runs twice, then action 2 runs
                // until counters[0] reaches 5, then action 3 plays once and stays finished until
                // the 377-frame restart. Trace: 0 ends (count 1), 0 ends (2, switch to 2), 2 ends
                // at 3, 4, then 5, switching to 3.
                if (stageNpcs[1].cycleDone) {
                    stageNpcs[1].cycleDone = false;
                    if (stageNpcs[1].action == 3) {
                        // Setting cycleDone back to true keeps NPC 1 hidden after action 3 and
                        // lets the restart check above fire later; the counter reset makes the
                        // next round start again at action 0 counting from zero.
                        stageNpcs[1].cycleDone = true;
                        stageNpcs[1].counters[0] = 0;
                        return;
                    }
                    if (stageNpcs[1].action == 0 || stageNpcs[1].action == 2) {
                        stageNpcs[1].counters[0]++;
                    }
                    if (stageNpcs[1].counters[0] > 1 && stageNpcs[1].action == 0) {
                        resetAnimator(stageNpcs[1], 2);
                    }
                    if (stageNpcs[1].counters[0] == 5) {
                        resetAnimator(stageNpcs[1], 3);
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Reports whether a record store with exactly this name exists; listRecordStores returns null
     * when the MIDlet has no stores, and that case yields false.
     */
    private static boolean hasRecordStore(String name) {
        String[] list;
        if ((list = RecordStore.listRecordStores()) != null) {
            for (byte i = 0; i < list.length; ++i) {
                if (list[i].equals(name)) return true;
            }
        }
        return false;
    }


    /**
     * Writes the player's progress to the "MAN" or "WOMEN" store chosen by isMale. The layout is
     * 16 ints, the difficulty byte, two ints, three stage bytes, one boolean per stage flag, two
     * more bytes, three 2-entry byte arrays and six 36-entry byte arrays: 300 bytes plus the
     * number of stage flags.
     */
    private void saveData() {
        String recordName = "MAN";
        if (!isMale) {
            recordName = "WOMEN";
        }
        try {
            // Deleting the old store first means the reopened store is normally empty, so the save
            // takes the addRecord branch and replaces the whole record.
            RecordStore.deleteRecordStore(recordName);
        } catch (RecordStoreException rse) {
            // A failed delete, for example when the store does not exist yet, is only logged and
            // the save goes on.
            System.out.println("delete RMS MAN failure");
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeInt(player.level);
            dos.writeInt(player.exp);
            dos.writeInt(player.gold);
            dos.writeInt(player.mana);
            dos.writeInt(player.maxMana);
            dos.writeInt(player.hp);
            dos.writeInt(player.maxHp);
            dos.writeInt(player.strength);
            dos.writeInt(player.agility);
            dos.writeInt(player.intellect);
            dos.writeInt(player.stamina);
            dos.writeInt(player.luck);
            dos.writeInt(player.charm);
            dos.writeInt(player.wisdom);
            dos.writeInt(player.points);
            dos.writeInt(player.age);
            dos.writeByte(difficulty);
            // The cell pair is saved only for the current gender's index, matching what loadData
            // reads back into the same index.
            dos.writeInt(hpPotions[isMale ? 0 : 1]);
            dos.writeInt(manaPotions[isMale ? 0 : 1]);
            dos.writeByte(currentStage.level);
            dos.writeByte(currentStage.category);
            dos.writeByte(currentStage.marker);
            for (int i = 0; i < currentStage.flags.length; ++i) {
                dos.writeBoolean(currentStage.flags[i]);
            }
            dos.writeByte(currentStage.extraBytes[0]);
            dos.writeByte(currentStage.unusedByte);
            for (int i = 0; i < wornIds.length; ++i) {
                dos.writeByte(wornIds[i]);
            }
            // These loops run over wornIds.length, so wornLevels and wornUpgrades must be at least
            // that long; loadData reads back a fixed 2 of each.
            for (int i = 0; i < wornIds.length; ++i) {
                dos.writeByte(wornLevels[i]);
            }
            for (int i = 0; i < wornIds.length; ++i) {
                dos.writeByte(wornUpgrades[i]);
            }
            for (int i = 0; i < bagItems2.length; ++i) {
                dos.writeByte(bagItems2[i]);
            }
            for (int i = 0; i < bagItems2.length; ++i) {
                dos.writeByte(bagItemX[i]);
            }
            for (int i = 0; i < bagItems2.length; ++i) {
                dos.writeByte(bagItemY[i]);
            }
            for (int i = 0; i < bagItems2.length; ++i) {
                dos.writeByte(storageIds[i]);
            }
            for (int i = 0; i < bagItems2.length; ++i) {
                dos.writeByte(storageLevels[i]);
            }
            for (int i = 0; i < bagItems2.length; ++i) {
                dos.writeByte(storageUpgrades[i]);
            }
            recordStore = RecordStore.openRecordStore(recordName, true);
            byte[] data = os.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordId = recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(recordId, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            dos.close();
            os.close();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception rse) {
            }
            System.out.println("DataSave() exception");
        }
    }


    /**
     * Reads progress back from the store picked by loadGender, in exactly the field order saveData
     * writes. A store with no records gets a 4-byte zero placeholder and the current values stay
     * as they are.
     */
    private void loadData() {
        String recordName = "MAN";
        if (loadGender == 1) {
            recordName = "WOMEN";
        }
        byte[] temp = new byte[4];
        for (int i = 0; i < 4; ++i) {
            temp[i] = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            // The record to read is taken to be the one just before the next free id, the newest
            // record: if the next id is 2, record 1 is read.
            recordId = recordStore.getNextRecordID();
            if (recordId > 0) --recordId;
            if (recordStore.getNumRecords() == 0) {
                // The placeholder makes the store non-empty; a later load finds only its 4 bytes
                // and, as here, keeps the current values.
                recordId = recordStore.addRecord(temp, 0, temp.length);
            } else if (recordStore.getRecordSize(recordId) > temp.length) {
                byte[] data = recordStore.getRecord(recordId);
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(is);
                player.level = dis.readInt();
                player.exp = dis.readInt();
                player.gold = dis.readInt();
                player.mana = dis.readInt();
                player.maxMana = dis.readInt();
                player.hp = dis.readInt();
                player.maxHp = dis.readInt();
                player.strength = dis.readInt();
                player.agility = dis.readInt();
                player.intellect = dis.readInt();
                player.stamina = dis.readInt();
                player.luck = dis.readInt();
                player.charm = dis.readInt();
                player.wisdom = dis.readInt();
                player.points = dis.readInt();
                player.age = dis.readInt();
                difficulty = dis.readByte();
                hpPotions[loadGender == 0 ? 0 : 1] = dis.readInt();
                manaPotions[loadGender == 0 ? 0 : 1] = dis.readInt();
                // The saved level is read into the old stage object and then a new QuestData is
                // built from it, and the remaining stage fields are read into the new object.
                currentStage.level = dis.readByte();
                byte tmp = currentStage.level;
                currentStage = new QuestData(tmp);
                currentStage.category = dis.readByte();
                currentStage.marker = dis.readByte();
                for (int i = 0; i < currentStage.flags.length; ++i) {
                    currentStage.flags[i] = dis.readBoolean();
                }
                currentStage.extraBytes[0] = dis.readByte();
                currentStage.unusedByte = dis.readByte();
                // Counts here are fixed at 2 and 36 and must match the array sizes initGame
                // allocates and saveData writes.
                for (int i = 0; i < 2; ++i) {
                    wornIds[i] = dis.readByte();
                }
                for (int i = 0; i < 2; ++i) {
                    wornLevels[i] = dis.readByte();
                }
                for (int i = 0; i < 2; ++i) {
                    wornUpgrades[i] = dis.readByte();
                }
                for (int i = 0; i < 36; ++i) {
                    bagItems2[i] = dis.readByte();
                }
                for (int i = 0; i < 36; ++i) {
                    bagItemX[i] = dis.readByte();
                }
                for (int i = 0; i < 36; ++i) {
                    bagItemY[i] = dis.readByte();
                }
                for (int i = 0; i < 36; ++i) {
                    storageIds[i] = dis.readByte();
                }
                for (int i = 0; i < 36; ++i) {
                    storageLevels[i] = dis.readByte();
                }
                for (int i = 0; i < 36; ++i) {
                    storageUpgrades[i] = dis.readByte();
                }
                dis.close();
                is.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception rse) {
            }
            System.out.println("DataLoad() exception");
        }
    }


    /**
     * Drops the menu images, sprites and icon tables so their memory can be reclaimed; the loaders
     * below must run again before the menu is drawn.
     */
    private void releaseMenuImages() {
        buttonImage = null;
        arrowImage = null;
        selectFontImage = null;
        boxImage = null;
        iconImages = null;
        animators = null;
        earnImages = null;
    }


    /**
     * Loads the shared menu assets: icon slots 0 to 4 come from jn0 to jn4 and slots 5 to 10 from
     * jnm0 to jnm5. Both character animations are loaded, then screen 106 is selected.
     */
    private void loadMenuAssetsMan() {
        buttonImage = loadImage("/selback.png");
        arrowImage = loadImage("/selarr.png");
        selectFontImage = loadImage("/selfont.png");
        boxImage = loadImage("/box.png");
        iconImages = new Image[11];
        for (int i = 0; i < 5; ++i) {
            iconImages[i] = loadImage("/jn" + i + ".png");
        }
        for (int i = 5; i < iconImages.length; ++i) {
            iconImages[i] = loadImage("/jnm" + (i - 5) + ".png");
        }
        animators = new Sprite[2];
        animators[0] = new Sprite();
        animators[0].load(new DataInputStream(this.getClass().getResourceAsStream("/m.dat")));
        animators[1] = new Sprite();
        animators[1].load(new DataInputStream(this.getClass().getResourceAsStream("/w.dat")));
        earnImages = new Image[2];
        earnImages[0] = loadImage("/man.png");
        earnImages[1] = loadImage("/women.png");
        screenState = 106;
    }


    /**
     * Loads the same assets as loadMenuAssetsMan; the only difference is that it selects screen
     * 105.
     */
    private void loadMenuAssetsWoman() {
        buttonImage = loadImage("/selback.png");
        arrowImage = loadImage("/selarr.png");
        selectFontImage = loadImage("/selfont.png");
        boxImage = loadImage("/box.png");
        iconImages = new Image[11];
        for (int i = 0; i < 5; ++i) {
            iconImages[i] = loadImage("/jn" + i + ".png");
        }
        for (int i = 5; i < iconImages.length; ++i) {
            iconImages[i] = loadImage("/jnm" + (i - 5) + ".png");
        }
        animators = new Sprite[2];
        animators[0] = new Sprite();
        animators[0].load(new DataInputStream(this.getClass().getResourceAsStream("/m.dat")));
        animators[1] = new Sprite();
        animators[1].load(new DataInputStream(this.getClass().getResourceAsStream("/w.dat")));
        earnImages = new Image[2];
        earnImages[0] = loadImage("/man.png");
        earnImages[1] = loadImage("/women.png");
        screenState = 105;
    }


    /**
     * Sets up a new or resumed game: sizes skill and equipment tables by gender, loads the HUD
     * images, opens the resource packs, allocates stage and bag arrays, registers the player and
     * runs the start scripts. Mode 0 starts fresh with start.s, mode 1 loads the save and runs
     * start1.s, and any other mode runs neither.
     */
    private void initGame(byte mode) {
        difficulty = 1;
        hpPotions = new int[2];
        manaPotions = new int[2];
        // A male hero gets 5 skill slots and a female hero 6, and every per-skill array below uses
        // the same size.
        skillReady = new boolean[isMale ? 5 : 6];
        cooldowns = new int[isMale ? 5 : 6];
        equipSlots = new byte[isMale ? 5 : 6];
        skillLevels = new byte[isMale ? 5 : 6];
        if (isMale) {
            equipSlots[0] = 2;
            equipSlots[1] = 1;
            equipSlots[2] = 3;
            equipSlots[3] = 4;
            equipSlots[4] = 5;
            skillLevels[0] = 3;
            skillLevels[1] = 4;
            skillLevels[2] = 5;
            skillLevels[3] = 6;
            skillLevels[4] = 7;
        } else {
            equipSlots[0] = 2;
            equipSlots[1] = 1;
            equipSlots[2] = 3;
            equipSlots[3] = 4;
            equipSlots[4] = 5;
            equipSlots[5] = 0;
            skillLevels[0] = 3;
            skillLevels[1] = 4;
            skillLevels[2] = 5;
            skillLevels[3] = 6;
            skillLevels[4] = 7;
            skillLevels[5] = 8;
        }
        // Every skill starts ready with a cooldown value of 16.
        for (int i = 0; i < skillReady.length; ++i) {
            skillReady[i] = true;
            cooldowns[i] = 16;
        }
        iconImages = new Image[isMale ? 5 : 6];
        for (int i = 0; i < iconImages.length; ++i) {
            // Replaces the menu's 11-entry icon table with one per skill: jn0 to jn4 for a male
            // hero, jnm0 to jnm5 for a female one.
            iconImages[i] = loadImage("/jn" + (isMale ? "" : "m") + i + ".png");
        }
        scrollY = 40;
        portraitImage = loadImage(isMale ? "/h0.png" : "/h1.png");
        goldImage = loadImage("/gold.png");
        iconImage2 = loadImage("/star.png");
        boxImage = loadImage("/box.png");
        gaugeBackImage = loadImage("/back.png");
        manaPotionIcon = loadImage("/35.png");
        hpPotionIcon = loadImage("/36.png");
        hpImage = loadImage("/hp.png");
        mpImage = loadImage("/mp.png");
        // The digit font is static and loaded only once, so it survives later calls.
        if (digitFont == null) digitFont = loadImage("/number.png");
        clearLines();
        scriptState = 5;
        elapsedTicks = 0;
        variableCount = 0;
        actionSlots = new ActionSlot[4];
        loadingImages = new Image[1];
        for (int i = 0; i < loadingImages.length; ++i) {
            loadingImages[i] = loadImage("/load" + i + ".png");
        }
        appIcon = loadImage("/why");
        keyImage = loadImage("/oh");
        showMessage("");
        dialogLines = null;
        mainTextBank = new ResourceLoader("/m.pak");
        loadSpriteData();
        mainTextBank.open();
        commonPack = new ResourceLoader("/co");
        cameraY2 = 0;
        cameraX2 = 0;
        currentStage = new QuestData((byte) 1);
        wornIds = new byte[2];
        wornLevels = new byte[2];
        wornUpgrades = new byte[2];
        // The six 36-entry arrays and three 2-entry arrays are allocated before loadData, which
        // writes into them without allocating.
        bagItems2 = new byte[36];
        bagItemX = new byte[36];
        bagItemY = new byte[36];
        bagItems = new byte[4];
        storageIds = new byte[36];
        storageLevels = new byte[36];
        storageUpgrades = new byte[36];
        // The first bag item differs by gender (1 or 11), and the second is always 21.
        if (isMale) {
            bagItems2[0] = 1;
        } else {
            bagItems2[0] = 11;
        }
        bagItems2[1] = 21;
        // The player object is created and reset only once; later calls reuse it, but it is still
        // added to activeSprites again, so spriteCount must have been reset by clearImageCache
        // first.
        if (player == null) {
            player = new PlayerData(isMale ? 0 : 1, 0);
            activeSprites[spriteCount++] = player;
            player.reset();
            player.startMap = 0;
        } else {
            activeSprites[spriteCount++] = player;
        }
        loadText(commonPack, "/var.s");
        // Runs every line of var.s after loading it and before the start script is chosen.
        for (int i = 0; i < lineCount; ++i) runScript();
        if (mode == 0) {
            loadText(commonPack, "/start.s");
        } else if (mode == 1) {
            // loadData runs after all arrays exist and overwrites the defaults set above.
            loadData();
            loadText(commonPack, "/start1.s");
        }
    }


    /**
     * Empties the sprite pool and the image cache. The cache arrays are dropped and garbage
     * collection is requested before new arrays of imageCacheSize are made, so the old images can
     * be freed before new ones load.
     */
    private static void clearImageCache() {
        for (int i = 0; i < spriteCount; ++i) {
            activeSprites[i] = null;
        }
        if (jobIcon1 != null) jobIcon1 = null;
        if (jobIcon2 != null) jobIcon2 = null;
        if (jobIcon3 != null) jobIcon3 = null;
        if (jobIcon4 != null) jobIcon4 = null;
        if (jobIcon5 != null) jobIcon5 = null;
        spriteCount = 0;
        imageCacheKeys = null;
        imageCacheValues = null;
        System.gc();
        imageCacheKeys = new String[imageCacheSize];
        imageCacheValues = new Image[imageCacheSize];
        imageCacheCount = 0;
    }


    /**
     * Returns the image for a path, loading it on the first request; the key is both the cache key
     * and the resource path passed to loadImage.
     */
    public static Image getCachedImage(ResourceLoader pack, String key) {
        int foundId = -1;
        for (int i = 0; i < imageCacheCount; ++i) {
            if (key.compareTo(imageCacheKeys[i]) == 0) {
                foundId = i; break;
            }
        }
        if (foundId != -1) return imageCacheValues[foundId];
        // reuse a freed slot if there is one, else append
        int insertTo = -1;
        // If several slots hold an empty key, the last one found is reused.
        for (int i = 0; i < imageCacheCount; ++i) {
            if (imageCacheKeys[i] == "") insertTo = i;
        }
        int slot = imageCacheCount;
        if (insertTo != -1) {
            slot = insertTo;
        }
        imageCacheKeys[slot] = key;
        imageCacheValues[slot] = loadImage(key);
        // On an append the count grows by one and the new last entry is returned: with 3 entries,
        // a miss stores at index 3, the count becomes 4, and imageCacheValues[3] is returned.
        if (insertTo == -1) {
            ++imageCacheCount;
            return imageCacheValues[imageCacheCount - 1];
        }
        return imageCacheValues[slot];
    }


    /**
     * Frees cached images, sprites and effects before opening the named pack, so nothing loaded
     * from the old pack stays referenced.
     */
    private void switchResourcePack(String name) {
        clearImageCache();
        clearSprites();
        mainTextBank = new ResourceLoader(name);
    }


    /**
     * Prepares stage id: loads the loading-screen image, resets the load step, sets map index 3,
     * switches to pack "/<id>" (id 7 gives "/7") and runs that pack's /1.s script.
     */
    private void enterStage(int id) {
        clearImageCache();
        clearSprites();
        loadingImages = new Image[1];
        for (int i = 0; i < loadingImages.length; ++i) {
            loadingImages[i] = loadImage("/load" + i + ".png");
        }
        menuCursor = 0;
        scriptState = 3;
        switchResourcePack("/" + id);
        loadText(mainTextBank, "/1.s");
    }


    /**
     * Clears the bullet slots in use, every effect slot and the stage image, then resets the
     * counts so the pools fill again from index 0.
     */
    private void clearSprites() {
        for (int i = 0; i < bulletCount; ++i) {
            bullets[i] = null;
        }
        for (int i = 0; i < effects.length; ++i) {
            effects[i] = null;
        }
        effectCount = 0;
        lastEffectId = 0;
        bulletCount = 0;
        stageImage = null;
        System.gc();
    }


    /**
     * Folds key codes into the direction and soft-key set: keypad 5 (53) and -6 become -5, 6 (54)
     * becomes -4, 4 (52) -3, 8 (56) -2 and 2 (50) -1. Any other code also yields -1.
     */
    private static int normalizeSoftKey(int keyCode) {
        int ret = -1;
        switch (keyCode) {
            case -5: case -6: case 53: ret = -5; break;
            case -7: ret = -7; break;
            case -4: case 54: ret = -4; break;
            case -3: case 52: ret = -3; break;
            case -2: case 56: ret = -2; break;
            case -1: case 50: ret = -1; break;
        }
        return ret;
    }


    // maps device key codes to the game's own key codes
    private int translateKeyCode(int keyCode) {
        // Works on the absolute value, so a device that reports soft keys as positive or negative
        // numbers is handled the same way.
        translatedKey = Math.abs(keyCode);
        int abs = translatedKey;
        try {
            // getGameAction can throw for a code the device does not know; the exception is
            // ignored and the plain value is kept.
            switch (getGameAction(keyCode)) {
                case UP: translatedKey = -1; break;
                case DOWN: translatedKey = -2; break;
                case LEFT: translatedKey = -3; break;
                case RIGHT: translatedKey = -4; break;
            }
        } catch (Exception e) {
        }
        // Applied to the result so far, so a value of 6, 7 or 8 that was not turned into a
        // direction becomes a soft-key or fire code.
        switch (translatedKey) {
            case 6: case 21: translatedKey = -6; break;
            case 7: case 22: translatedKey = -7; break;
            case 5: case 20: case 8: translatedKey = -5; break;
        }
        // Runs last and overrides earlier results, so digit, star and hash codes always come back
        // unchanged even when the device also maps them to a game action; the letter codes listed
        // fold onto them, for example 116 gives 50.
        switch (abs) {
            case 42: case 117: translatedKey = 42; break;
            case 35: case 106: translatedKey = 35; break;
            case 48: case 109: translatedKey = 48; break;
            case 49: case 114: translatedKey = 49; break;
            case 50: case 116: translatedKey = 50; break;
            case 51: case 121: translatedKey = 51; break;
            case 52: case 102: translatedKey = 52; break;
            case 53: case 103: translatedKey = 53; break;
            case 54: case 104: translatedKey = 54; break;
            case 55: case 118: translatedKey = 55; break;
            case 56: case 98: translatedKey = 56; break;
            case 57: case 110: translatedKey = 57; break;
        }
        return translatedKey;
    }


    /**
     * Turns taps into key events using fixed regions inside a 240-by-320 area; all bounds are
     * strict, so a tap exactly on an edge such as x = 42 hits nothing. Screen 5 uses any tap to
     * load level images and ignores the rest.
     */
    public final void pointerPressed(int pointX, int pointY) {
        if (screenState == 5) {
            loadLevelImages();
            return;
        } else if (screenState == 6) {
            // On screen 6 the top strip holds eight buttons side by side; a tap in a gap between
            // their ranges sets no flag.
            if (pointY < 25) {
                if (pointX > 19 && pointX < 42) {
                    attackHeld = true;
                } else if (pointX > 47 && pointX < 70) {
                    key3Pressed = true;
                } else if (pointX > 75 && pointX < 97) {
                    key7Pressed = true;
                } else if (pointX > 102 && pointX < 124) {
                    key8Pressed = true;
                } else if (pointX > 129 && pointX < 152) {
                    key9Pressed = true;
                } else if (pointX > 155 && pointX < 177) {
                    key0Pressed = true;
                } else if (pointX > 190 && pointX < 212) {
                    key1Pressed = true;
                } else if (pointX > 215 && pointX < 237) {
                    key2Pressed = true;
                }
            }
            if (pointX > 0 && pointX < 40 && pointY > 255 && pointY < 320) {
                keyPressed(-6);
            } else if (pointX > 170 && pointX < 240 && pointY > 255 && pointY < 320) {
                keyPressed(-7);
            }
        } else if (screenState == 15) {
            if (pointX > 0 && pointX < 40 && pointY > 255 && pointY < 320) {
                keyPressed(-6);
            } else if (pointX > 170 && pointX < 240 && pointY > 255 && pointY < 320) {
                keyPressed(-7);
            }
        }
        // This corner check runs on every screen but 5, 6 and 15, whose own checks above cover it:
        // the left corner sends -6 and the right corner -7.
        else if (pointX > 0 && pointX < 40 && pointY > 280 && pointY < 320) {
            keyPressed(-6);
        } else if (pointX > 170 && pointX < 240 && pointY > 280 && pointY < 320) {
            keyPressed(-7);
        }
        // Screen 2 has a centre button that sends -6 and small left and right arrows that send -3
        // and -4.
        if (screenState == 2) {
            if (pointX > 86 && pointX < 155 && pointY > 280 && pointY < 320) {
                keyPressed(-6);
            }
            if (pointX > 68 && pointX < 85 && pointY > 280 && pointY < 320) {
                keyPressed(-3);
            } else if (pointX > 158 && pointX < 173 && pointY > 280 && pointY < 320) {
                keyPressed(-4);
            }
        }
    }

/*
 * A game screen built on the MIDP Canvas that turns key events into actions for the shared static
 * player and draws number readouts from a digit strip. keyReleased clears the held-key flags and
 * follows two-key sequences through the four combo tables, raising one-shot flags that handleInput
 * reads on its next pass. handleInput turns or moves the player, spends per-character potion
 * counters, or casts a skill through castSkill once hasSkillSlot and findSkillSlot have found its
 * equipped slot. The static screenState records the current screen, and setMessage, loadAssets and
 * loadProImage each move it to a new value. isMale picks index 0 or 1 in the counter arrays and
 * which movement rules apply.
 */


	// Picks the screen state that goes with the given message id.
	private void setMessage(int id)
	{
		// Ids outside the listed cases, such as 5 and 6, leave screenState unchanged; only ids 0
		// and -1 also reset animTick.
		switch(id){
			case 0:
				animTick = 0;
				messageText = "Nhi\u00ea\u0323m vu\u0323 th\u00e2\u0301t ba\u0323i";
				screenState = 13;
			break;
			case 1:
				messageText = "Thi\u00ea\u0301u ti\u00ea\u0300n";
				screenState = 26;
			break;
			case 2:
				messageText = "Kh\u00f4ng \u0111u\u0309 c\u00e2\u0301p";
				screenState = 27;
			break;
			case 3:
				messageText = "Tu\u0301i \u0111a\u0303 \u0111\u00e2\u0300y";
				screenState = 28;
			break;
			case 4:
				messageText = "L\u01b0u d\u01b0\u0303 li\u00ea\u0323u...";
				screenState = 29;
			break;
			case 7:
				messageText = doneText;
				screenState = 35;
			break;
			case 8:
				messageText = "Ch\u01b0a \u0111u\u0309";
				screenState = 32;
			break;
			case 9:
				messageText = promptText;
				screenState = 36;
			break;
			case 10:
				messageText = hintText;
				screenState = 37;
			break;
			case 11:
				messageText = "Thi\u00ea\u0301u ti\u00ea\u0300n";
				screenState = 41;
			break;
			case 12:
				messageText = "\u0110a\u0303 co\u0301 Ky\u0303 n\u0103ng na\u0300y";
				screenState = 12;
			break;
			case 13:
				messageText = "C\u00e2\u0301p ma\u0300 kh\u00f4ng c\u00e2\u0300n pha\u0309i co\u0301 Ky\u0303 n\u0103ng";
				screenState = 14;
			break;
			case 14:
				messageText = "Ho\u0323c Ky\u0303 n\u0103ng tha\u0300nh c\u00f4ng!";
				screenState = 7;
			break;
			case 15:
				messageText = "Tha\u0300nh c\u00f4ng";
				screenState = 68;
			break;
			case 16:
				messageText = "Ba\u0301n xong";
				screenState = 18;
			break;
			case 17:
				messageText = "Kh\u00f4ng th\u00ea\u0309 Trang bi\u0323";
				screenState = 45;
			break;
			case 18:
				messageText = "L\u01b0u Tha\u0300nh c\u00f4ng";
				screenState = 71;
			break;
			case 19:
				messageText = "Kho \u0111a\u0303 \u0111\u00e2\u0300y";
				screenState = 70;
			break;
			case 20:
				messageText = "L\u00e2\u0301y tha\u0300nh c\u00f4ng";
				screenState = 72;
			break;
			case 21:
				messageText = "Tu\u0301i \u0111a\u0303 \u0111\u00e2\u0300y";
				screenState = 73;
			break;
			case 22:
				messageText = "T\u00e2\u0309y \u0111i\u00ea\u0309m tha\u0300nh c\u00f4ng";
				screenState = 76;
			break;
			case 23:
				messageText = "Thi\u00ea\u0301u ti\u00ea\u0300n";
				screenState = 75;
			break;
			case 24:
				messageText = "Kh\u00f4ng kh\u01a1\u0301p";
				screenState = 79;
			break;
			case 25:
				messageText = "Kh\u00f4ng \u0111u\u0309 c\u00e2\u0301p";
				screenState = 78;
			break;
			case 26:
				messageText = "Tu\u0301i \u0111a\u0303 \u0111\u00e2\u0300y";
				screenState = 80;
			break;
			case 27:
				messageText = "Kh\u00f4ng kh\u01a1\u0301p";
				screenState = 33;
			break;
			case 28:
				messageText = "C\u00e2\u0301p \u0111\u00f4\u0323 V\u00e2\u0323t ph\u00e2\u0309m \u0111a\u0303 \u0111a\u0323t m\u01b0\u0301c t\u00f4\u0301i \u0111a";
				screenState = 34;
			break;
			case 29:
				messageText = "\u0110a\u0303 co\u0301 Thu\u00f4\u0323c ti\u0301nh na\u0300y";
				screenState = 31;
			break;
			case 30:
				messageText = "Thi\u00ea\u0301t l\u00e2\u0323p tha\u0300nh c\u00f4ng";
				screenState = 4;
			break;
			case 31:
				messageText = "L\u01b0u Tha\u0300nh c\u00f4ng";
				screenState = 96;
			break;
			case 32:
				messageText = "Thi\u00ea\u0301u ti\u00ea\u0300n";
				screenState = 98;
			break;
			case 33:
				messageText = "Kh\u00f4ng \u0111u\u0309 c\u00e2\u0301p";
				screenState = 99;
			break;
			case 34:
				messageText = "Ha\u0303y tha\u0301o bo\u0309 trang bi\u0323";
				// Id 34 is the only case that gives screenState a negative value.
				screenState = -2;
			break;
			case -1:
				animTick = 0;
				messageText = "Nhi\u1ec7m v\u1ee5 ho\u00e0n th\u00e0nh";
				screenState = 30;
			break;
		}
	}


	// Draws each digit by clipping its cell out of a strip of ten digit images.
	public static void drawDigits(Graphics graphics,
			String numberString, Image lcdImage, int x, int y) {
		int numberHeight = lcdImage.getHeight();
		// The strip must be ten cells of equal width, since integer division drops any remainder.
		int digitWidth = lcdImage.getWidth() / 10;

		for (int i = 0; i < numberString.length(); i++) {
			// The character's offset from '0' picks the cell; for example '7' gives 7.
			int currentDigit = numberString.charAt(i) - '0';
			graphics.setClip(x + i * digitWidth, y, digitWidth, numberHeight);
			// The whole strip is shifted left so that the wanted cell falls inside the clip: with
			// digitWidth 8, i = 2 and digit 7, the clip starts at x+16 and the strip at x-40, so
			// cell 7 begins at x-40+56 = x+16. The clip stays on the last cell afterwards, so the
			// caller has to reset it before drawing anything else.
			graphics.drawImage(lcdImage, x + (i - currentDigit) * digitWidth, y,
					0);
		}
	}


	private void loadAssets() {
		menuCursor = 0;
		systemMenuIcons = new Image[5];
		systemMenuIcons[0] = loadImage("/m9.png");
		systemMenuIcons[1] = loadImage("/m3.png");
		systemMenuIcons[2] = loadImage("/m4.png");
		systemMenuIcons[3] = loadImage("/m7.png");
		systemMenuIcons[4] = loadImage("/m8.png");
		// Splits the newline-separated menu labels for text that fits in screenWidth - 35 with
		// textFont.
		dialogLines = splitText(
				"Tr\u01a1\u0309 v\u00ea\u0300 Game\nCa\u0300i \u0111\u0103\u0323t \u00c2m\nTr\u01a1\u0323 giu\u0301p\nCa\u0300i \u0111\u0103\u0323t phi\u0301m t\u0103\u0301t\nV\u00ea\u0300 Menu chi\u0301nh\n",
				screenWidth - 35, textFont, '\n');
		// Switches to state 11 and restarts animTick so the new screen animates from zero.
		screenState = 11;
		animTick = 0;
	}


	private void loadProImage() {
		// The image is loaded only on the first call and kept for later calls.
		if (barImage == null)
			barImage = loadImage("/pro.png");
		screenState = 15;
		menuCursor = animTick = 0;
	}


	protected final void keyReleased(int keyCode) {
		// The key is translated first, so the combo tables have to hold translated codes.
		keyCode = translateKeyCode(keyCode);
		// Releasing any key clears every held flag, not just the one for that key.
		keyHeld = attackHeld = fireHeld = leftHeld = rightHeld = backPressed = fireKeyDown = false;
		// Two keys pressed in sequence from the combo tables raise a one-shot flag.
		if (comboA[comboStep] == keyCode || comboB[comboStep] == keyCode) {
			comboStep++;
			if (comboStep > 1) {
				dashLeft = true;
				comboStep = 0;
			}
		} else if (comboC[comboStep] == keyCode || comboD[comboStep] == keyCode) {
			comboStep++;
			if (comboStep > 1) {
				dashRight = true;
				comboStep = 0;
			}
		} else {
			comboStep = 0;
		}
		comboTicks = 0;
	}


	private void handleInput() {
		// Holding left acts in this order: turn if the player faces away while idle or walking
		// (action 0 or 1), else start walking, else step toward direction 4.
		if (leftHeld) {
			if (player.facing < 0
					&& (player.state == 0 || player.state == 1)) {
				player.turn();
			} else if (player.state == 0) {
				player.setState(1);
			} else if (player.state == 2
					&& isMale
					|| player.state == 1) {
				updateTile(4);
			}
			// The one-shot flag from keyReleased is consumed here and switches the player to
			// action 2.
			if (dashLeft) {
				dashLeft = false;
				player.setState(2);
			} else if (player.state == 2 && isMale
					&& player.facing > 0) {
				updateTile(4);
				// animFrame cycles through 0 to 10.
				animFrame++;
				if (animFrame > 10) {
					animFrame = 0;
				}
			}
			player.heading = 4;
			// leftHeld stays set, so the move repeats on the next call, only while walking or, for
			// the male character, in action 2 with a non-negative direction.
			if (player.state != 2 && player.state != 1
					|| player.state == 2 && !isMale) {
				leftHeld = false;
				return;
			}
			if (player.state == 2 && isMale
					&& player.facing < 0) {
				leftHeld = false;
				return;
			}
		} else if (rightHeld) {
			// Mirrors the left branch with opposite direction checks, tile 3 and dashRight.
			if (player.facing > 0
					&& (player.state == 0 || player.state == 1)) {
				player.turn();
			} else if (player.state == 0) {
				player.setState(1);
			} else if (player.state == 2
					&& isMale
					|| player.state == 1) {
				updateTile(3);
			}
			if (dashRight) {
				dashRight = false;
				player.setState(2);
			} else if (player.state == 2 && isMale
					&& player.facing < 0) {
				updateTile(3);
				animFrame++;
				if (animFrame > 10) {
					animFrame = 0;
				}
			}
			player.heading = 3;
			if (player.state != 2 && player.state != 1
					|| player.state == 2 && !isMale) {
				rightHeld = false;
				return;
			}
			if (player.state == 2 && isMale
					&& player.facing > 0) {
				rightHeld = false;
				return;
			}
		} else {
			// Potion and skill keys are read only when neither up nor down is held, and only one
			// of them per call, in this order.
			if (key2Pressed) {
				key2Pressed = false;
				// Restores only when a counter is left and mana is below maxMana; otherwise
				// statusMessage is set and the counter is kept.
				if (manaPotions[isMale ? 0 : 1] > 0) {
					if (player.mana < player.maxMana) {
						manaPotions[isMale ? 0 : 1]--;
						addMana(50);
					} else {
						statusMessage = "Mana \u0111a\u0303 \u0111\u00e2\u0300y";
					}
				} else {
					statusMessage = "Kh\u00f4ng co\u0301 Thu\u00f4\u0301c t\u0103ng mana";
				}
			} else if (key1Pressed) {
				key1Pressed = false;
				if (hpPotions[isMale ? 0 : 1] > 0) {
					if (player.hp < player.maxHp) {
						hpPotions[isMale ? 0 : 1]--;
						addHp(80);
					} else {
						statusMessage = "Ma\u0301u \u0111a\u0303 \u0111\u00e2\u0300y";
					}
				} else {
					statusMessage = "Kh\u00f4ng co\u0301 Thu\u00f4\u0301c t\u0103ng ma\u0301u";
				}
			} else if (key3Pressed) {
				key3Pressed = false;
				// key3 casts skill 1; its flag is cleared before the checks, unlike keys 0, 7, 8,
				// 9 and attack, which clear it on every exit.
				if (hasSkillSlot(1)) {
					int slot = findSkillSlot(1);
					if (skillReady[slot]) {
						// A ready skill is not cast unless the player is idle (action 0).
						if (player.state != 0) {
							return;
						}
						castSkill(slot);
					}
				}
			} else if (attackHeld) {
				// Skills map to keys as follows: attack 2, key0 0, key3 1, key7 3, key8 4, key9 5.
				if (hasSkillSlot(2)) {
					int slot = findSkillSlot(2);
					if (skillReady[slot]) {
						if (player.state != 0) {
							attackHeld = false;
							return;
						}
						castSkill(slot);
					}
				}
				attackHeld = false;
				return;
			} else if (key0Pressed) {
				if (hasSkillSlot(0)) {
					int slot = findSkillSlot(0);
					if (skillReady[slot]) {
						if (player.state != 0) {
							key0Pressed = false;
							return;
						}
						castSkill(slot);
					}
				}
				key0Pressed = false;
				return;
			} else if (key7Pressed) {
				if (hasSkillSlot(3)) {
					int slot = findSkillSlot(3);
					if (skillReady[slot]) {
						if (player.state != 0) {
							key7Pressed = false;
							return;
						}
						castSkill(slot);
					}
				}
				key7Pressed = false;
				return;
			} else if (key8Pressed) {
				if (hasSkillSlot(4)) {
					int slot = findSkillSlot(4);
					if (skillReady[slot]) {
						if (player.state != 0) {
							key8Pressed = false;
							return;
						}
						castSkill(slot);
					}
				}
				key8Pressed = false;
				return;
			} else if (key9Pressed) {
				if (hasSkillSlot(5)) {
					int slot = findSkillSlot(5);
					if (skillReady[slot]) {
						if (player.state != 0) {
							key9Pressed = false;
							return;
						}
						castSkill(slot);
					}
				}
				key9Pressed = false;
				return;
			} else if (player.releasePending) {
				// For the non-male character in action 2, the release carries the player ten steps
				// of 2 pixels in direction 3 or 4, with a redraw after each step, then sets action
				// 13.
				if (player.state == 2 && !isMale) {
					for (int i = 0; i < 10; i++) {
						// At a screen edge the camera scrolls first; the player steps only if the
						// scroll worked, otherwise moves within the screen bounds.
						if (isPlayerBeyondEdge(player.facing == 1 ? 3 : 4)) {
							if (scrollCamera(player.facing == 1 ? 3 : 4,
									2)) {
								player.updateDirection(player.facing == 1 ? 3 : 4);
							} else {
								player.moveInBounds(player.facing == 1 ? 3 : 4,
										0, 0,
										screenWidth, screenHeight,
										2);
							}
						} else if (canMoveActor(player)) {
							player.moveInBounds(player.facing == 1 ? 3 : 4,
									0, 0,
									screenWidth, screenHeight,
									2);
						}
						redraw();
					}
					player.setState(13);
				} else {
					player.setState(0);
					player.moving = false;
				}
				// The heading is reset to match facing (1 gives 4, anything else gives 3) so the
				// next press continues the same way.
				player.heading = player.facing == 1 ? (byte) 4
						: (byte) 3;
				player.releasePending = false;
			}
		}
	}


	private void castSkill(int slot) {
		// Skill level 3 costs no mana and gives no bonus damage.
		if (skillLevels[slot] == 3) {
			player.setState(skillLevels[slot]);
			skillReady[slot] = false;
			bonusDamage = 0;
		} else {
			// The player must reach skill level - 3; for example, level 2 can use skills up to
			// level 5.
			if (player.level + 3 < skillLevels[slot]) {
				statusMessage = "Ky\u0303 n\u0103ng ch\u01b0a ho\u0323c";
				return;
			}
			// Cost is (skill level - 3) * 3 + 5 mana: level 5 costs 11 and sets bonusDamage to 20.
			// When mana falls short, nothing is spent and the slot stays ready.
			if (player.mana >= (skillLevels[slot] - 3) * 3 + 5) {
				player.setState(skillLevels[slot]);
				player.mana -= (skillLevels[slot] - 3) * 3 + 5;
				skillReady[slot] = false;
				bonusDamage = 10 * (skillLevels[slot] - 3);
			} else {
				statusMessage = "Thi\u00ea\u0301u Mana";
				return;
			}
		}
	}


	/**
	 * Callers check this before findSkillSlot, so its -1 result never reaches an index into
	 * skillReady.
	 */
	private boolean hasSkillSlot(int skill) {
		for (int i = 0; i < equipSlots.length; i++) {
			if (equipSlots[i] == skill) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Linear scan that returns the first slot holding the skill, or -1 when no slot holds it.
	 */
	private int findSkillSlot(int skill) {
		for (int i = 0; i < equipSlots.length; i++) {
			if (equipSlots[i] == skill) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Sets the enemy's AI mode to the given value and starts its AI timer again from zero.
	 */
	private static void setHeroState(PlayerData hero, int state) {
		hero.aiMode = state;
		hero.aiTimer = 0;
	}

/*
 * Renders a scrolling tile map into an off-screen buffer and shows a screen-sized window of it.
 * The negated camera offset cameraX2/cameraY2 picks the top-left map tile. redraw keeps the buffer
 * (tileBuffer, drawn through currentGraphics) holding the tiles from that origin onward. It either
 * repaints everything when fullRedraw is set, or, when the top-left tile changes, shifts the old
 * pixels one tile and paints only the newly exposed column and/or row. drawView then draws the
 * buffer shifted by the leftover sub-tile offset, so redraw has to run before drawView for the
 * picture to match the camera.
 */


    private int cursorFrame;


    /**
     * Tile atlas read in 16-pixel cells, left to right then top to bottom; its width divided by 16
     * gives the number of cells per sheet row.
     */
    private Image tileSheet;


    /**
     * Brings the buffer up to date with the camera's tile origin. Full mode clears and repaints
     * every visible cell. Otherwise nothing happens unless the top-left tile changed; each of the
     * eight direction cases then moves existing pixels one tile and paints the exposed edge cells
     * one by one, clearing each to black first. lastTileX/lastTileY are updated so the next call
     * compares against the buffer's new origin.
     */
    private void redraw() {
        if (this.fullRedraw) {
            this.currentGraphics.setColor(0);
            // Clear the whole buffer to black, so cells off the map, or with 0 in both layers,
            // stay black; the clip is opened first, as an earlier call leaves it on one cell.
            this.currentGraphics.setClip(0, 0, this.tileBuffer.getWidth(), this.tileBuffer.getHeight());
            this.currentGraphics.fillRect(0, 0, this.tileBuffer.getWidth(), this.tileBuffer.getHeight());
            // Arithmetic shift floors, so a positive camera value gives a negative first column:
            // cameraX2 = 5 gives -5>>4 = -1.
            int firstCol = -cameraX2 >> 4;
            int firstRow = -cameraY2 >> 4;
            // Exclusive bound, so viewColumns+1 columns and viewRows+1 rows are painted.
            int endCol = firstCol + this.viewColumns + 1;
            int endRow = firstRow + this.viewRows + 1;
            int sheetCols = this.tileSheet.getWidth() >> 4;
            for (int row = firstRow; row < endRow; row++) {
                int y = row - firstRow << 4;
                if (row >= 0 && row < this.mapRows) {
                    for (int col = firstCol; col < endCol; col++) {
                        if (col >= 0 && col < this.mapCols) {
                            int base = Math.abs(this.baseTiles[col][row]);
                            int x = col - firstCol << 4;
                            // Clip to this cell, so drawing the whole sheet shows only the chosen
                            // 16x16 cell.
                            this.currentGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
                            if (base != 0) {
                                // Shift the sheet so the chosen cell lands on (x, y). With 8 cells
                                // per sheet row, tile 11 is cell 10, at sheet column 2 and row 1,
                                // so the sheet is drawn at (x-32, y-16).
                                this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                            }

                            // Drawn after the base, so the overlay's opaque pixels cover it.
                            int overlay = Math.abs(this.overlayTiles[col][row]);
                            if (overlay != 0) {
                                this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                            }
                        }
                    }
                }
            }

            // Record the origin the buffer now holds, and widen the clip back from the last
            // painted cell.
            this.lastTileX = firstCol;
            this.lastTileY = firstRow;
            this.currentGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.fullRedraw = false;
            return;
        }
        int firstCol = -cameraX2 >> 4;
        int firstRow = -cameraY2 >> 4;
        int visibleCols = this.viewColumns + 1;
        int visibleRows = this.viewRows + 1;
        // Nothing to do if the top-left tile is unchanged; movement within a tile is handled by
        // drawView's offset alone.
        if (this.lastTileX != firstCol || this.lastTileY != firstRow) {
            // Tile coordinates of the buffer's bottom row and right column, the edges exposed when
            // the origin moves right or down.
            int lastRow = firstRow + visibleRows - 1;
            int lastCol = firstCol + visibleCols - 1;
            int sheetCols = this.tileSheet.getWidth() >> 4;
            // Open the clip to the whole buffer, so the shift draws are not cut down to a cell
            // clip left from an earlier call.
            this.currentGraphics.setClip(0, 0, this.tileBuffer.getWidth(), this.tileBuffer.getHeight());
            if (this.lastTileX != firstCol && this.lastTileY != firstRow) {
                // Diagonal scroll: shift the buffer by one tile both ways, then fill the exposed column and row.
                this.currentGraphics.setColor(0);
                // Black is used both for clearing exposed cells and for blanking the scratch
                // strip.
                this.bufferGraphics.setColor(0);
                // Origin moved up and left: existing pixels move one tile right and one tile down.
                if (this.lastTileX > firstCol && this.lastTileY > firstRow) {
                    // Strips go bottom-first, so each row is copied out before the row above is
                    // drawn onto it. Rows 0..viewRows-1 land on rows 1..viewRows, and the old last
                    // row drops off.
                    for (int strip = this.viewRows - 1; strip >= 0; strip--) {
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        this.bufferGraphics.drawImage(this.tileBuffer, 0, -strip * this.tileHeight, 0);
                        this.currentGraphics.drawImage(this.iconImage, this.tileWidth, (strip + 1) * this.tileHeight, 0);
                    }

                    // Exposed left column, all visible rows, at x = 0.
                    if (firstCol >= 0 && firstCol < this.mapCols) {
                        for (int row = firstRow; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(0, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(0, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[firstCol][row]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[firstCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    // Exposed top row; the firstCol cell was painted by the column loop above, so
                    // this starts one column later.
                    if (firstRow >= 0 && firstRow < this.mapRows) {
                        for (int col = firstCol + 1; col < firstCol + visibleCols; col++) {
                            if (col >= 0 && col < this.mapCols) {
                                int x = col - firstCol << 4;
                                this.currentGraphics.setClip(x, 0, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, 0, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[col][firstRow]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), -((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[col][firstRow]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), -((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.lastTileX < firstCol && this.lastTileY > firstRow) {
                    // Origin moved up and right: pixels move one tile left and one tile down,
                    // again bottom-first.
                    for (int strip = this.viewRows - 1; strip >= 0; strip--) {
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        // Reading the buffer at -tileWidth drops its first column, so the strip
                        // drawn at x = 0 comes out shifted left.
                        this.bufferGraphics.drawImage(this.tileBuffer, -this.tileWidth, -strip * this.tileHeight, 0);
                        this.currentGraphics.drawImage(this.iconImage, 0, (strip + 1) * this.tileHeight, 0);
                    }

                    // Exposed right column, starting below the top row, which the next loop paints
                    // in full.
                    if (lastCol >= 0 && lastCol < this.mapCols) {
                        for (int row = firstRow + 1; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int x = lastCol - firstCol << 4;
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[lastCol][row]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[lastCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    // Exposed top row across every visible column.
                    if (firstRow >= 0 && firstRow < this.mapRows) {
                        for (int col = firstCol; col < firstCol + visibleCols; col++) {
                            if (col >= 0 && col < this.mapCols) {
                                int x = col - firstCol << 4;
                                this.currentGraphics.setClip(x, 0, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, 0, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[col][firstRow]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), -((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[col][firstRow]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), -((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.lastTileX > firstCol && this.lastTileY < firstRow) {
                    // Origin moved down and left: pixels move one tile right and one tile up,
                    // through the scratch strip top-first, as a buffer drawn onto itself is
                    // undefined.
                    for (int strip = 1; strip <= this.viewRows; strip++) {
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        this.bufferGraphics.drawImage(this.tileBuffer, 0, -strip * this.tileHeight, 0);
                        this.currentGraphics.drawImage(this.iconImage, this.tileWidth, (strip - 1) * this.tileHeight, 0);
                    }
                    // Exposed left column, all visible rows.
                    if (firstCol >= 0 && firstCol < this.mapCols) {
                        for (int row = firstRow; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(0, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(0, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[firstCol][row]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[firstCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    // Exposed bottom row from the second column on, since the left-column loop
                    // already covered its first cell.
                    if (lastRow >= 0 && lastRow < this.mapRows) {
                        for (int col = firstCol + 1; col < firstCol + visibleCols; col++) {
                            if (col >= 0 && col < this.mapCols) {
                                int x = col - firstCol << 4;
                                int y = lastRow - firstRow << 4;
                                this.currentGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[col][lastRow]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[col][lastRow]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.lastTileX < firstCol && this.lastTileY < firstRow) {
                    // Origin moved down and right: pixels move one tile left and one tile up,
                    // through the scratch strip top-first.
                    for (int strip = 1; strip <= this.viewRows; strip++) {
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        this.bufferGraphics.drawImage(this.tileBuffer, -this.tileWidth, -strip * this.tileHeight, 0);
                        this.currentGraphics.drawImage(this.iconImage, 0, (strip - 1) * this.tileHeight, 0);
                    }
                    // Exposed right column, all visible rows.
                    if (lastCol >= 0 && lastCol < this.mapCols) {
                        for (int row = firstRow; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int x = lastCol - firstCol << 4;
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[lastCol][row]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[lastCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    if (lastRow >= 0 && lastRow < this.mapRows) {
                        // Stops before lastCol, whose bottom cell the right-column loop already
                        // painted.
                        for (int col = firstCol; col < lastCol; col++) {
                            if (col >= 0 && col < this.mapCols) {
                                int x = col - firstCol << 4;
                                int y = lastRow - firstRow << 4;
                                this.currentGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[col][lastRow]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[col][lastRow]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }
                }

                // Only X is recorded here; lastTileY is set after the if/else, a step shared with
                // the upward straight case.
                this.lastTileX = firstCol;
            } else {
                // Straight scroll: shift the buffer one tile and fill only the exposed column or row.
                if (this.lastTileX < firstCol) {
                    // Origin moved right: all viewRows+1 buffer rows are copied shifted left by
                    // one tile. Their vertical position is unchanged, so row order does not matter
                    // here.
                    for (int strip = this.viewRows; strip >= 0; strip--) {
                        int y = strip * this.tileWidth;
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        this.bufferGraphics.drawImage(this.tileBuffer, -this.tileWidth, -y, 0);
                        this.currentGraphics.drawImage(this.iconImage, 0, y, 0);
                    }

                    // Exposed right column, all visible rows.
                    if (lastCol >= 0 && lastCol < this.mapCols) {
                        for (int row = firstRow; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int base = Math.abs(this.baseTiles[lastCol][row]);
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(lastCol - firstCol << 4, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(lastCol - firstCol << 4, y, this.tileWidth, this.tileHeight);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, (lastCol - firstCol << 4) - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[lastCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, (lastCol - firstCol << 4) - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    // Y is unchanged in this branch, so returning before the lastTileY update
                    // leaves it matching the buffer.
                    this.lastTileX = firstCol;
                    return;
                }

                // Origin moved left: rows are copied unshifted and drawn back one tile to the
                // right, exposing the column at x = 0.
                if (this.lastTileX > firstCol) {
                    for (int strip = this.viewRows; strip >= 0; strip--) {
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        this.bufferGraphics.drawImage(this.tileBuffer, 0, -(strip << 4), 0);
                        this.currentGraphics.drawImage(this.iconImage, this.tileWidth, strip << 4, 0);
                    }

                    // Exposed left column, all visible rows.
                    if (firstCol >= 0 && firstCol < this.mapCols) {
                        for (int row = firstRow; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int base = Math.abs(this.baseTiles[firstCol][row]);
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(0, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(0, y, this.tileWidth, this.tileHeight);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[firstCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    this.lastTileX = firstCol;
                    return;
                }

                // Origin moved down: strips go top-first, each read from row strip and drawn at
                // row strip-1. Rows 1..viewRows move up one, and row 0 is discarded.
                if (this.lastTileY < firstRow) {
                    for (int strip = 1; strip <= this.viewRows; strip++) {
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        this.bufferGraphics.drawImage(this.tileBuffer, 0, -strip * this.tileHeight, 0);
                        this.currentGraphics.drawImage(this.iconImage, 0, (strip - 1) * this.tileHeight, 0);
                    }

                    // Exposed bottom row across every visible column.
                    if (lastRow >= 0 && lastRow < this.mapRows) {
                        for (int col = firstCol; col < firstCol + visibleCols; col++) {
                            if (col >= 0 && col < this.mapCols) {
                                int base = Math.abs(this.baseTiles[col][lastRow]);
                                int y = lastRow - firstRow << 4;
                                this.currentGraphics.setClip(col - firstCol << 4, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(col - firstCol << 4, y, this.tileWidth, this.tileHeight);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, (col - firstCol << 4) - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[col][lastRow]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, (col - firstCol << 4) - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    this.lastTileY = firstRow;
                    return;
                }

                // Here X is unchanged and Y differs without having increased, so only the upward
                // move remains; this guard returns in any other case.
                if (this.lastTileY <= firstRow) {
                    return;
                }

                // Origin moved up: bottom-first copies move each row down one tile.
                for (int strip = this.viewRows; strip >= 0; strip--) {
                    this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                    this.bufferGraphics.drawImage(this.tileBuffer, 0, -(strip << 4), 0);
                    // Precedence makes this (strip + 1) << 4, the top of the next row down.
                    this.currentGraphics.drawImage(this.iconImage, 0, strip + 1 << 4, 0);
                }

                // Exposed top row across every visible column.
                if (firstRow >= 0 && firstRow < this.mapRows) {
                    for (int col = firstCol; col < firstCol + visibleCols; col++) {
                        if (col >= 0 && col < this.mapCols) {
                            int base = Math.abs(this.baseTiles[col][firstRow]);
                            this.currentGraphics.setClip(col - firstCol << 4, 0, this.tileWidth, this.tileHeight);
                            this.currentGraphics.fillRect(col - firstCol << 4, 0, this.tileWidth, this.tileHeight);
                            if (base != 0) {
                                this.currentGraphics.drawImage(this.tileSheet, (col - firstCol << 4) - ((base - 1) % sheetCols << 4), -((base - 1) / sheetCols << 4), 0);
                            }

                            int overlay = Math.abs(this.overlayTiles[col][firstRow]);
                            if (overlay != 0) {
                                this.currentGraphics.drawImage(this.tileSheet, (col - firstCol << 4) - ((overlay - 1) % sheetCols << 4), -((overlay - 1) / sheetCols << 4), 0);
                            }
                        }
                    }
                }
            }

            // Reached by the diagonal cases and the upward case, all of which changed Y.
            this.lastTileY = firstRow;
        }
    }


    /**
     * Shows the buffer through a screen-sized clip, offset by how far the camera sits inside its
     * top-left tile, so movement smaller than a tile scrolls smoothly without redraw shifting
     * anything.
     */
    private void drawView(Graphics graphics) {
        // Sub-tile part of the camera offset
        int offsetX = cameraX2 + (-cameraX2 >> 4 << 4);
        // Each offset falls in -15..0. With cameraX2 = -37 the first column is 2, so offsetX = -37
        // + 32 = -5, and the buffer is drawn 5 pixels left; with cameraX2 = 5, offsetX = 5 - 16 =
        // -11.
        int offsetY = cameraY2 + (-cameraY2 >> 4 << 4);
        // Clip to the screen, so the part of the extra buffer column and row that overhangs the
        // view is cut off.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(this.tileBuffer, offsetX, offsetY, 0);
    }

/*
 * Draws the in-game HUD and skill bar, turns the player's position into map tiles to fire label
 * events and camera pans, and runs a town quest chain in which walking into a building's columns
 * either advances the current stage or opens that building's menu. drawHud paints the HP/MP gauges
 * straight to the screen, then blits an offscreen strip that drawBuildBar has just repainted, so
 * drawBuildBar also advances the skill cooldowns once per HUD frame. updateTile and
 * checkZoneAction share the static player and currentStage. Quest steps flip currentStage.flags to
 * hand the next step to another building and bump unusedByte, which getTipText and checkTipState
 * use to choose tip text. addReward closes a stage by filing two reward items into free bag slots
 * and granting gold and experience.
 */

    private Graphics g;


    /**
     * Paints the portrait frame, the two numeric boxes and the HP/MP gauges, then the skill strip;
     * it assumes player, textImage and every image field are already loaded.
     */
    private void drawHud(Graphics g) {
        g.drawImage(portraitImage, 11, 7, Graphics.TOP | Graphics.LEFT);
        g.drawImage(gaugeBackImage, 38, 7, Graphics.TOP | Graphics.LEFT);
        g.drawImage(gaugeBackImage, 38, 16, Graphics.TOP | Graphics.LEFT);
        g.drawImage(boxImage, 39, 25, Graphics.TOP | Graphics.LEFT);
        g.drawImage(boxImage, 61, 25, Graphics.TOP | Graphics.LEFT);
        g.drawImage(hpPotionIcon, 42, 28, Graphics.TOP | Graphics.LEFT);
        g.drawImage(manaPotionIcon, 64, 28, Graphics.TOP | Graphics.LEFT);
        // isMale picks entry 0 or 1; appending to an empty string only turns the int into text for
        // drawDigits.
        drawDigits(g, new StringBuffer().append("").append(hpPotions[isMale ? 0 : 1]).toString(), digitFont, 43, 38);
        drawDigits(g, new StringBuffer().append("").append(manaPotions[isMale ? 0 : 1]).toString(), digitFont, 65, 38);
        // The clip width scales the 40-pixel HP bar to the health ratio: hp 30 of maxHp 120 gives
        // 30 * 40 / 120 = 10 pixels, so only the left quarter of hpImage shows.
        g.setClip(41, 10, player.hp * 40 / player.maxHp, 16);
        g.drawImage(hpImage, 41, 10, Graphics.TOP | Graphics.LEFT);
        // Same scaling for MP; the clip cuts mpImage at the current ratio, and integer division
        // rounds the width down.
        g.setClip(41, 19, player.mana * 40 / player.maxMana, 16);
        g.drawImage(mpImage, 41, 19, Graphics.TOP | Graphics.LEFT);
        // The strip must be repainted before the blit below; otherwise drawHud would show the
        // previous frame's cooldowns and status text.
        drawBuildBar();
        g.setColor(16513030);
        // Restores a full-screen clip, or textImage would be cut to the narrow MP-bar rectangle
        // set above.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Places the strip 53 pixels above the bottom edge of the screen.
        g.drawImage(textImage, 0, screenHeight - 53, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Repaints the offscreen skill strip: background, optional phase label, status text, then one
     * slot per icon with its level number, a lock hatch and a cooldown overlay. Each call also
     * advances the cooldowns, so their speed depends on how often the HUD is drawn.
     */
    private void drawBuildBar() {
        // Full clip first so the background button fills the whole strip.
        textGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawButton(textGraphics, 0, 0, screenWidth, 56);
        // The extra label at the top left appears only while phase is 2.
        if (phase == 2) {
            textGraphics.setColor(16774656);
            textGraphics.drawString("\u0110\u00f4i", 7, 3, Graphics.TOP | Graphics.LEFT);
        }
        textGraphics.setColor(16513030);
        textGraphics.drawString(statusMessage, screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
        // Bounds all slot drawing to the 56-pixel strip height.
        textGraphics.setClip(0, 0, screenWidth, 56);
        for (int index = 0; index < iconImages.length; index++) {
            // Slots sit 22 + cameraX pixels apart starting at x 22; with cameraX 0, slot 2's box
            // is at 66 and its icon, inset by 3, at 69.
            textGraphics.drawImage(boxImage, 22 + (22 + cameraX) * index, 26, Graphics.TOP | Graphics.LEFT);
            textGraphics.drawImage(iconImages[index], 25 + (22 + cameraX) * index, 29, Graphics.TOP | Graphics.LEFT);
            // The number shown on the icon is levelIndexes[equipSlots[index]], drawn 13 pixels
            // right of the box edge.
            drawDigits(textGraphics, new StringBuffer().append("").append(levelIndexes[equipSlots[index]]).toString(), digitFont, 35 + (22 + cameraX) * index, 36);
            // Sets the strip clip again so the hatch and overlay below stay inside the strip
            // whatever clip was left after the digits.
            textGraphics.setClip(0, 0, screenWidth, 56);
            // locked slots are hatched with horizontal lines
            if (player.unlocked < index) {
                textGraphics.setColor(0);
                // Eight lines at every second row (offsets 0, 2 … 14) hatch the 16-by-16 icon of a
                // slot numbered above player.unlocked.
                for (int lineOffset = 0; lineOffset < 16; lineOffset += 2) {
                    textGraphics.drawLine(25 + (22 + cameraX) * index, lineOffset + 29, 25 + (22 + cameraX) * index + 16, lineOffset + 29);
                }
            }
            // cooldown overlay shrinks until the skill is ready again
            if (!skillReady[index]) {
                textGraphics.setColor(15522522);
                // The overlay is drawn from the icon's top edge with a height equal to the
                // remaining cooldown, so it shrinks upward toward the top as the value falls.
                textGraphics.fillRect(25 + (22 + cameraX) * index, 29, 16, cooldowns[index]);
                // Higher slots recover more slowly: slot 0 loses a pixel every tick, while slot 3
                // loses one only when animTick is a multiple of 4, so its 16 pixels take 64 ticks.
                if (animTick % (index + 1) == 0) {
                    cooldowns[index]--;
                }
                // When the overlay is used up the slot becomes ready and the height is preset to
                // 16 for its next cooldown.
                if (cooldowns[index] <= 0) {
                    skillReady[index] = true;
                    cooldowns[index] = 16;
                }
            }
        }
    }


    /**
     * Works out the player's tile, may start a label event, then tries a camera pan; the heading
     * passed in is applied first and is still the player's heading when the method returns.
     */
    private void updateTile(int heading) {
        player.setHeading(heading);
        // The row comes from the player's vertical middle (posY + offsetY + height / 2) and the
        // column from posX + 3. With tileHeight 16, posY 40, offsetY 0, height 16 and mapCols 20,
        // the row is 3, and posX 37 with tileWidth 16 gives column 2, so the tile is 3 * 20 + 2 =
        // 62.
        int tile = (player.posY + player.boxOffsetY + player.height / 2) / tileHeight * mapCols + (player.posX + 3) / tileWidth;
        int tileCopy = tile;
        int idx = 0;
        int found;

        // look up a label placed on the tile the player stands on
        while (true) {
            // Running past the end of labelPos means no label is on this tile, marked as -1.
            if (idx >= labelPos.length) {
                found = -1;
                break;
            }
            // The first matching tile with a non-null name wins; later duplicates at the same tile
            // are never reached.
            if (tileCopy == labelPos[idx] && labelNames[idx] != null) {
                found = idx;
                break;
            }
            idx++;
        }
        int foundIndex = found;
        // Fires only on a newly entered labelled tile while scriptState is 5, and only when the
        // player is moving away from column 10: left of it moving left, or right of it moving
        // right. Standing in column 10 itself never fires.
        if (found != -1 && lastTileIndex != tile && scriptState == 5 && (player.posX / tileWidth < 10 && player.speedX < 0 || player.posX / tileWidth > 10 && player.speedX > 0)) {
            int labelIndex = foundIndex;
            screenState = 42;
            // Because the array is new, the null check below always passes and image "/load0.png"
            // is loaded for this event.
            loadingImages = new Image[1];
            for (int loadIndex = 0; loadIndex < loadingImages.length; loadIndex++) {
                if (loadingImages[loadIndex] == null) {
                    loadingImages[loadIndex] = GameCanvas.loadImage(new StringBuffer().append("/load").append(loadIndex).append(".png").toString());
                }
            }
            eventIndex = 0;
            // The event text is loaded from a resource path made of "/" plus the label's name.
            loadText(mainTextBank, new StringBuffer().append("/").append(labelNames[labelIndex]).toString());
            // Switching scriptState off 5 stops the same event from firing again on later moves.
            scriptState = 3;
        }
        // Recording the tile afterward means a label fires once on entry, not on every frame spent
        // standing on it.
        lastTileIndex = tile;
        // The heading is saved because turnHeading may change it; it is restored after the pan
        // check.
        byte savedHeading = player.heading;
        player.turnHeading(player.heading);
        // The camera pans only when canMoveActor allows the move.
        if (canMoveActor(player)) {
            panCamera(player.heading);
        }
        player.setHeading(savedHeading);
    }


    /**
     * Returns the stage title picked by unusedByte, with a progress line added when the code's
     * group matches the current step: codes 2–7 when unusedByte is 1, codes 8–12 when it is 2.
     */
    private static String getTipText(byte code) {
        // unusedByte must be a valid index into choices, since it is read before any check.
        String tip = currentStage.choices[currentStage.unusedByte];
        if (currentStage.unusedByte > 0) {
            switch (code) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    if (currentStage.unusedByte == 1) {
                        // The progress line is item name, collected count and required amount; for
                        // example itemNames[0] "Herb", extraBytes[0] 3 and itemAmounts[0] 5 give
                        // "title\nHerb3/5".
                        tip = new StringBuffer().append(currentStage.choices[currentStage.unusedByte]).append("\n").append(currentStage.itemNames[0]).append(currentStage.extraBytes[0])
                                .append("/").append(currentStage.itemAmounts[0]).toString();
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    if (currentStage.unusedByte == 2) {
                        tip = new StringBuffer().append(currentStage.choices[currentStage.unusedByte]).append("\n").append(currentStage.itemNames[0]).append(currentStage.extraBytes[0])
                                .append("/").append(currentStage.itemAmounts[0]).toString();
                    }
                    break;
                // Codes outside 2–12 return the plain title; this gives the same result as falling
                // out of the switch.
                default:
                    return tip;
            }
        }
        return tip;
    }


    /**
     * Returns 1 for exactly the code and unusedByte combinations for which getTipText adds a
     * progress line, and -1 otherwise.
     */
    private static byte checkTipState(byte code) {
        int state = -1;
        switch (code) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (currentStage.unusedByte == 1) {
                    state = 1;
                }
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if (currentStage.unusedByte == 2) {
                    state = 1;
                }
                break;
            default:
                break;
        }
        return (byte) state;
    }


    /**
     * Files the stage's two reward items into the first two empty bag slots, places them by the
     * code passed in, then adds gold and experience and sets the status message.
     */
    private void addReward(byte code) {
        int first = 0;
        while (true) {
            // A zero in bagItems2 marks an empty slot; if no slot is empty the item is skipped,
            // but gold and experience are still granted below.
            if (first < bagItems2.length) {
                if (bagItems2[first] != 0) {
                    first++;
                } else {
                    // This scan and the one after run one after another, so the second reward
                    // lands in the next empty slot. If rewardIndices[0] is 0, though, that slot
                    // still reads as empty and rewardIndices[1] is written into the same slot.
                    bagItems2[first] = currentStage.rewardIndices[0];
                    // Codes 3 and 7–12 set a bag position; any other code leaves the slot's
                    // previous X and Y in place, and code 3 sets only X.
                    switch (code) {
                        case 3:
                            bagItemX[first] = 10;
                            break;
                        case 7:
                            bagItemX[first] = 36;
                            bagItemY[first] = 2;
                            break;
                        case 8:
                            bagItemX[first] = 37;
                            bagItemY[first] = 3;
                            break;
                        case 9:
                            bagItemX[first] = 37;
                            bagItemY[first] = 4;
                            break;
                        case 10:
                            bagItemX[first] = 39;
                            bagItemY[first] = 5;
                            break;
                        case 11:
                            bagItemX[first] = 39;
                            bagItemY[first] = 6;
                            break;
                        case 12:
                            bagItemX[first] = 39;
                            bagItemY[first] = 8;
                            break;
                    }
                    break;
                }
            } else {
                break;
            }
        }
        // Second scan, run after the first reward has been placed.
        int second = 0;
        while (true) {
            if (second < bagItems2.length) {
                if (bagItems2[second] != 0) {
                    second++;
                } else {
                    bagItems2[second] = currentStage.rewardIndices[1];
                    switch (code) {
                        case 3:
                            bagItemX[second] = 28;
                            break;
                        case 7:
                            bagItemX[second] = 21;
                            bagItemY[second] = 2;
                            break;
                        case 8:
                            bagItemX[second] = 20;
                            bagItemY[second] = 4;
                            break;
                        case 9:
                            bagItemX[second] = 20;
                            bagItemY[second] = 5;
                            break;
                        case 10:
                            bagItemX[second] = 24;
                            bagItemY[second] = 5;
                            break;
                        case 11:
                            bagItemX[second] = 24;
                            bagItemY[second] = 7;
                            break;
                        case 12:
                            bagItemX[second] = 24;
                            bagItemY[second] = 8;
                            break;
                    }
                    break;
                }
            } else {
                break;
            }
        }
        // Gold and experience are added even if both bag scans found no free slot.
        player.gold += currentStage.goldReward;
        player.exp += currentStage.expReward;
        // A level-up replaces the experience message with a level message and applies effect 12;
        // only one of the two messages is ever set.
        if (tryLevelUp()) {
            player.playEffect(12);
            String message;
            // The message is the fixed text followed by the new player.level; the local variable
            // only mirrors statusMessage.
            statusMessage = message = new StringBuffer().append("L\u00ean c\u00e2\u0301p").append(player.level).toString();
            return;
        }
        String message;
        // Without a level-up, the message puts the experience gained between the two fixed texts.
        statusMessage = message = new StringBuffer().append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c ").append(currentStage.expReward)
                .append("Kinh nghi\u00ea\u0323m").toString();
    }


    // Handles the player reaching an NPC/building column: advances the quest or opens its menu
    private boolean checkZoneAction(int minColumn, int maxColumn) {
        // column is the player's tile column, posX / tileWidth; nothing happens unless it lies
        // within minColumn–maxColumn.
        int column;
        if ((column = player.posX / tileWidth) >= minColumn && column <= maxColumn) {
            // actionSlots[2].state selects one of two sets of five buildings. Each building spans
            // three columns (6–8, 17–19, 29–31, 38–40, 45–47), and states other than 0 and 1 do
            // nothing.
            switch (actionSlots[2].state) {
                case 0:
                    // Every building follows the same rule: if its stage flag is set, a quest step
                    // runs and setStage is called with that building's code; otherwise its menu
                    // opens.
                    if (column >= 29 && column <= 31) {
                        // On level 1 the flags form one chain walked building by building: 4, 3,
                        // 2, 1, 0 in set 0, then 5, 6, 7, 8, 9 in set 1. Each step clears its own
                        // flag, sets the next one and bumps unusedByte; flag 9 completes the
                        // stage.
                        if (currentStage.flags[2]) {
                            if (currentStage.level == 1) {
                                // Quest dialogue is wrapped 10 pixels narrower than the screen
                                // into infoLines; menus below use 35 and dialogLines.
                                infoLines = splitText(currentStage.dialogues[2], screenWidth - 10, this.textFont, '\n');
                                currentStage.unusedByte++;
                                currentStage.flags[2] = false;
                                currentStage.flags[1] = true;
                            } else if (currentStage.level == 4) {
                                infoLines = splitText(currentStage.dialogues[2], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[2] = false;
                                currentStage.active = true;
                                addReward(currentStage.level);
                            } else if (currentStage.level == 5) {
                                infoLines = splitText(currentStage.dialogues[2], screenWidth - 10, this.textFont, '\n');
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                currentStage.marker++;
                                currentStage.flags[2] = false;
                            }
                            // setStage is called even when the level matches none of the branches
                            // above, in which case no stage field has changed.
                            setStage((byte) 83);
                            break;
                        } else {
                            // With no quest step pending the building opens its menu; menuCursor is
                            // reset so the menu starts fresh, and screenState selects which menu.
                            menuCursor = 0;
                            dialogLines = splitText("Ho\u0323c Ky\u0303 n\u0103ng\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 58;
                            break;
                        }
                    } else if (column >= 45 && column <= 47) {
                        if (currentStage.flags[0]) {
                            if (currentStage.level == 1) {
                                currentStage.flags[0] = false;
                                currentStage.flags[5] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                infoLines = splitText(currentStage.dialogues[0], screenWidth - 10, this.textFont, '\n');
                            } else if (currentStage.level == 5) {
                                infoLines = splitText(currentStage.dialogues[0], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[0] = false;
                                currentStage.active = true;
                                addReward(currentStage.level);
                            } else if (currentStage.level == 6 || currentStage.level == 7) {
                                currentStage.flags[0] = false;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                currentStage.marker++;
                                infoLines = splitText(currentStage.dialogues[0], screenWidth - 10, this.textFont, '\n');
                                // On levels 6 and 7 the step always advances, but the stage
                                // completes only once the collected count extraBytes[0] reaches
                                // the required itemAmounts[0].
                                if (currentStage.extraBytes[0] >= currentStage.itemAmounts[0]) {
                                    currentStage.active = true;
                                    addReward(currentStage.level);
                                }
                            } else if (currentStage.level == 8) {
                                currentStage.flags[0] = false;
                                currentStage.flags[9] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                infoLines = splitText(currentStage.dialogues[0], screenWidth - 10, this.textFont, '\n');
                            }
                            setStage((byte) 86);
                            break;
                        } else {
                            menuCursor = 0;
                            dialogLines = splitText("Mua Thu\u00f4\u0301c h\u00f4\u0300i ma\u0301u\nMua Thu\u00f4\u0301c h\u00f4\u0300i nana\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\nN\u00e2ng c\u00e2\u0301p Thu\u00f4\u0301c n\u01b0\u01a1\u0301c\n", screenWidth - 35, this.textFont, '\n');
                            // From level 6 this menu gains an extra leading entry, which moves
                            // every other entry down one position.
                            if (currentStage.level >= 6) {
                                dialogLines = splitText("\u0110\u00ea\u0301n Thi\u00ean Chi Tha\u0300nh\nMua Thu\u00f4\u0301c h\u00f4\u0300i ma\u0301u\nMua Thu\u00f4\u0301c h\u00f4\u0300i nana\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\nN\u00e2ng c\u00e2\u0301p Thu\u00f4\u0301c n\u01b0\u01a1\u0301c\n", screenWidth - 35, this.textFont, '\n');
                            }
                            screenState = 54;
                            break;
                        }
                    } else if (column >= 38 && column <= 40) {
                        if (currentStage.flags[1]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[1], screenWidth - 10, this.textFont, '\n');
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                currentStage.flags[1] = false;
                                currentStage.flags[0] = true;
                            } else if (currentStage.level == 3) {
                                infoLines = splitText(currentStage.dialogues[1], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[1] = false;
                                currentStage.active = true;
                                addReward(currentStage.level);
                            } else if (currentStage.level == 4) {
                                infoLines = splitText(currentStage.dialogues[1], screenWidth - 10, this.textFont, '\n');
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                currentStage.marker++;
                                currentStage.flags[1] = false;
                            }
                            setStage((byte) 82);
                            break;
                        } else {
                            menuCursor = 0;
                            dialogLines = splitText("Mua Trang bi\u0323\nBa\u0301n V\u00e2\u0323t ph\u00e2\u0309m\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 23;
                            break;
                        }
                    } else if (column >= 6 && column <= 8) {
                        if (currentStage.flags[4]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[4], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[4] = false;
                                currentStage.flags[3] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 12) {
                                infoLines = splitText(currentStage.dialogues[4], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[4] = false;
                                currentStage.marker++;
                                // Levels 9–12 share this shape: before the stage is active the
                                // visit only advances the tip index; once active it shows dialogue
                                // 8 instead and pays the reward.
                                if (!currentStage.active) {
                                    currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                } else {
                                    infoLines = splitText(currentStage.dialogues[8], screenWidth - 10, this.textFont, '\n');
                                    addReward(currentStage.level);
                                }
                            }
                            setStage((byte) 84);
                            break;
                        } else {
                            menuCursor = 0;
                            dialogLines = splitText("Kho L\u01b0u tr\u01b0\u0303\nKho Thu h\u00f4\u0300i\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 56;
                            break;
                        }
                    } else if (column >= 17 && column <= 19) {
                        if (currentStage.flags[3]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[3], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[3] = false;
                                currentStage.flags[2] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 11) {
                                infoLines = splitText(currentStage.dialogues[3], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[3] = false;
                                currentStage.marker++;
                                if (!currentStage.active) {
                                    currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                } else {
                                    infoLines = splitText(currentStage.dialogues[8], screenWidth - 10, this.textFont, '\n');
                                    addReward(currentStage.level);
                                }
                            } else if (currentStage.level == 12) {
                                infoLines = splitText(currentStage.dialogues[3], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[3] = false;
                                currentStage.flags[4] = true;
                                currentStage.marker++;
                                currentStage.unusedByte++;
                            }
                            setStage((byte) 87);
                            break;
                        } else {
                            menuCursor = 0;
                            dialogLines = splitText("H\u01a1\u0323p tha\u0300nh\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 61;
                            break;
                        }
                    }
                    break;
                case 1:
                    if (column >= 45 && column <= 47) {
                        if (currentStage.flags[5]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[5], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[5] = false;
                                currentStage.flags[6] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 2) {
                                infoLines = splitText(currentStage.dialogues[5], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[5] = false;
                                currentStage.active = true;
                                addReward(currentStage.level);
                            } else if (currentStage.level == 3) {
                                infoLines = splitText(currentStage.dialogues[5], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[5] = false;
                                currentStage.marker++;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 8) {
                                infoLines = splitText(currentStage.dialogues[5], screenWidth - 10, this.textFont, '\n');
                                currentStage.active = true;
                                currentStage.flags[5] = false;
                                addReward(currentStage.level);
                            } else if (currentStage.level == 9) {
                                infoLines = splitText(currentStage.dialogues[5], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[5] = false;
                                currentStage.flags[7] = true;
                                currentStage.marker++;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            }
                            setStage((byte) 89);
                            break;
                        } else {
                            menuCursor = 0;
                            // From level 9 the save menu gains an extra leading entry, which moves
                            // the other entries down one position.
                            if (currentStage.level >= 9) {
                                dialogLines = splitText("Truy\u00ea\u0300n t\u00f4\u0301ng \u0111\u00ea\u0301n Ba Mite\nL\u01b0u Tro\u0300 ch\u01a1i\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            } else {
                                dialogLines = splitText("L\u01b0u Tro\u0300 ch\u01a1i\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            }
                            screenState = 55;
                            break;
                        }
                    } else if (column >= 38 && column <= 40) {
                        if (currentStage.flags[6]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[6], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[6] = false;
                                currentStage.flags[7] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 10) {
                                infoLines = splitText(currentStage.dialogues[6], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[6] = false;
                                currentStage.marker++;
                                if (!currentStage.active) {
                                    currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                } else {
                                    infoLines = splitText(currentStage.dialogues[8], screenWidth - 10, this.textFont, '\n');
                                    addReward(currentStage.level);
                                }
                            } else if (currentStage.level == 11) {
                                infoLines = splitText(currentStage.dialogues[6], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[6] = false;
                                currentStage.flags[3] = true;
                                currentStage.marker++;
                                currentStage.unusedByte++;
                            }
                            setStage((byte) 91);
                            break;
                        } else {
                            menuCursor = 0;
                            dialogLines = splitText("Ch\u01a1i B\u00e2\u0301m nhanh co\u0301 th\u01b0\u01a1\u0309ng\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 50;
                            break;
                        }
                    } else if (column >= 29 && column <= 31) {
                        if (currentStage.flags[7]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[7], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[7] = false;
                                currentStage.flags[8] = true;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            } else if (currentStage.level == 9) {
                                infoLines = splitText(currentStage.dialogues[7], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[7] = false;
                                currentStage.marker++;
                                if (!currentStage.active) {
                                    currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                } else {
                                    infoLines = splitText(currentStage.dialogues[8], screenWidth - 10, this.textFont, '\n');
                                    addReward(currentStage.level);
                                }
                            } else if (currentStage.level == 10) {
                                infoLines = splitText(currentStage.dialogues[7], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[7] = false;
                                currentStage.flags[6] = true;
                                currentStage.marker++;
                                currentStage.unusedByte++;
                            }
                            setStage((byte) 90);
                            break;
                        } else {
                            menuCursor = 0;
                            dialogLines = splitText("Ch\u01a1i \u0110ua r\u00f4\u0300ng\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 47;
                            break;
                        }
                    } else if (column >= 6 && column <= 8) {
                        if (currentStage.flags[9]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[9], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[9] = false;
                                currentStage.active = true;
                                // The last link of the level-1 chain: the stage becomes active and
                                // its rewards are paid.
                                addReward(currentStage.level);
                            } else if (currentStage.level == 2) {
                                infoLines = splitText(currentStage.dialogues[9], screenWidth - 10, this.textFont, '\n');
                                currentStage.marker++;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                currentStage.flags[9] = false;
                            } else if (currentStage.level == 8) {
                                currentStage.flags[9] = false;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                                infoLines = splitText(currentStage.dialogues[9], screenWidth - 10, this.textFont, '\n');
                            }
                            // This building passes -1 to setStage, where every other building
                            // passes its own code.
                            setStage((byte) -1);
                            break;
                        } else {
                            menuCursor = 0;
                            dialogLines = splitText("Nhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 77;
                            break;
                        }
                    } else if (column >= 17 && column <= 19) {
                        if (currentStage.flags[8]) {
                            if (currentStage.level == 1) {
                                infoLines = splitText(currentStage.dialogues[8], screenWidth - 10, this.textFont, '\n');
                                currentStage.flags[8] = false;
                                currentStage.flags[9] = true;
                                // Level 1's next-to-last step sets marker to the stage's category
                                // and hands off to flag 9.
                                currentStage.marker = currentStage.category;
                                currentStage.unusedByte = (byte) (currentStage.unusedByte + 1);
                            }
                            setStage((byte) 85);
                            break;
                        } else {
                            menuCursor = 0;
                            dialogLines = splitText("T\u00e2\u0309y \u0111i\u00ea\u0309m\nNhi\u00ea\u0323m vu\u0323 li\u00ean quan\n", screenWidth - 35, this.textFont, '\n');
                            screenState = 60;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Every path returns false, whether a quest step ran, a menu opened or nothing
            // matched; callers learn the outcome only through screenState and the stage fields.
            return false;
        }
        return false;
    }

/**
 * Game canvas
 *
 */

    private static int gameAction;


    private int eventCount;

    private int[] stageInfo;

    /**
     * Number of 6-pixel bands the splash is split into; splashStep is how many pixel rows of each
     * band are shown.
     */
    private int splashRows;

    private int splashStep;

    
    
    ////////////////////////////////////////////////////////////////////////////////
    // Function Movement
    ////////////////////////////////////////////////////////////////////////////////
    	private boolean canMoveActor(PlayerData actor) {
		// Probe origin is the actor's collision box rather than its sprite position; the padding
		// values track the raw position for the map-bounds test.
		int nextX = actor.posX + actor.boxOffsetX;
		int nextY = actor.posY + actor.boxOffsetY;
		
		int paddingY2 = actor.posY;
		int paddingX2 = actor.posX;
		
		//Check direction and get new posititon of controlled monster
		switch (actor.nextAnim) {
			// moving up
			case (byte) 1:
				// Type 0 actors probe with the sign reversed; all other types probe 2 pixels
				// vertically or 4 horizontally in the direction of travel, matching the step
				// moveActor takes.
				nextY += (actor.type == 0 ? 2 : -2);
				paddingY2 += (actor.type == 0 ? 2 : -2);
				break;

			// moving downn
			case (byte) 2:
				nextY += (actor.type == 0 ? -2 : 2);
				paddingY2 += (actor.type == 0 ? -2 : 2);
				break;

			// moving left
			case (byte) 3:
				nextX += (actor.type == 0 ? 4 : -4);
				paddingX2 += (actor.type == 0 ? 4 : -4);
				break;

			// moving right
			case (byte) 4:
				nextX += (actor.type == 0 ? -4 : 4);
				paddingX2 += (actor.type == 0 ? -4 : 4);
				break;
		}
		//Check if the new position leaves the map
		if (paddingX2 < 4 || paddingY2 < 0
				|| paddingX2 >= mapCols * tileWidth
				|| paddingY2 + actor.height >= mapRows * tileHeight) {
			// The left edge keeps a 4-pixel margin, and the bottom test uses the actor's height so
			// the feet stay inside. Example: 20 rows of 16 pixels with height 24 allows y up to
			// 295.
			return false;
		}

		// check wall horizontal
		if (!isWalkable((nextX + actor.boxWidth / 2) / tileWidth, (nextY) / tileHeight))
			return false;
		// Nine probe points in total: edge midpoints, corners and centre, each turned into a tile
		// index. Example with tileWidth 16, nextX 30 and boxWidth 12: columns 30/16=1, 36/16=2 and
		// 42/16=2.
		if (!isWalkable((nextX + actor.boxWidth / 2) / tileWidth, (nextY + actor.boxHeight) / tileHeight))
			return false;

		//check wall vertical
		if (!isWalkable((nextX) / tileWidth, (nextY + actor.boxHeight / 2) / tileHeight))
			return false;
		if (!isWalkable((nextX + actor.boxWidth) / tileWidth, (nextY + actor.boxHeight / 2) / tileHeight))
			return false;

		//check wall cross
		if (!isWalkable((nextX) / tileWidth, (nextY) / tileHeight))
			return false;
		if (!isWalkable((nextX + actor.boxWidth) / tileWidth, (nextY) / tileHeight))
			return false;
		if (!isWalkable((nextX + actor.boxWidth) / tileWidth, (nextY + actor.boxHeight) / tileHeight))
			return false;
		if (!isWalkable((nextX) / tileWidth, (nextY + actor.boxHeight) / tileHeight))
			return false;

		//check wall center
		if (!isWalkable((nextX + actor.boxWidth / 2) / tileWidth, (nextY + actor.boxHeight / 2) / tileHeight))
			return false;

		// distances to the other actors are computed but not used
		for (int i = 0; i < spriteCount; i++)
			{
				if (isActorOnScreen(activeSprites[i]) && activeSprites[i].type < 10) {
					Math.abs(activeSprites[i].posX - actor.posX);
					Math.abs(activeSprites[i].posY - actor.posY);
				}
			}
		return true;
	}

	
    private void turnRight(PlayerData object){
		// The direction is chosen relative to facing: turnRight picks 3 when facing is -1, else 4;
		// turnLeft does the mirror image.
		object.nextAnim = object.facing == -1 ? (byte) 3 : (byte) 4;
		moveActor(object);
	}

    
    private void turnLeft(PlayerData object){
		object.nextAnim = object.facing == 1 ? (byte) 3 : (byte)4;
		moveActor(object);
	}

    
	/**
	 * Moves only when the actor exists, is active and canMoveActor accepts the probe. Map and
	 * screen coordinates change by the same amount, so the two stay in step.
	 */
	private void moveActor(PlayerData actor) {
		if (actor == null) {
			return;
		}
		//Check if the monster is ready to move
                if(!actor.active){
                    return;
                }
		if (!canMoveActor(actor)) {
			return;
		}

		// An actor in action 0 switches to action 1 as soon as it moves.
		if(actor.state == 0)
			actor.setState(1);

		//Move the monster
		switch (actor.nextAnim) {
			// up
			case (byte) 1:
				actor.screenY -= 2;
				actor.posY -= 2;
				break;

			// down
			case (byte) 2:
				actor.screenY += 2;
				actor.posY += 2;
				break;

			// left
			case (byte) 3:
				actor.screenX -= 4;
				actor.posX -= 4;
				 break;

			// right
			case (byte)4:
				actor.screenX += 4;
				actor.posX += 4;
						break;
		}
	}


	private boolean isWalkable(int dxx, int dyy)
	{
		// The bounds test runs first, so out-of-range indices never reach the arrays.
		if (dxx < 0 || dxx >= mapCols
				|| dyy < 0 || dyy >= mapRows
				|| baseTiles[dxx][dyy] <= 0
				|| overlayTiles[dxx][dyy] < 0) {
			return false;
		}
		return true;
	}

	private static boolean isActorOnScreen(PlayerData actor) {

		// Hidden actors count as off screen. The horizontal test allows two widths of margin on
		// the left and one on the right, so sprites entering from either side are included a
		// little early.
		return actor != null
				&& !actor.hidden
				&& (actor.posX + 2 * actor.width) > Math.abs(cameraX2)
				&& (actor.posY + actor.height) > Math.abs(cameraY2)
				&& (actor.posX - actor.width) < Math.abs(cameraX2) + screenWidth
				&& (actor.posY) < Math.abs(cameraY2) + screenHeight;
	}

	private static boolean isEntryOnScreen(Effect entry) {
		if (entry == null) {
			return false;
		}
		// Same view test as for actors, but with no margin and no hidden flag.
		return (entry.x + entry.width) > Math.abs(cameraX2)
				&& (entry.y + entry.height) > Math.abs(cameraY2)
				&& (entry.x < Math.abs(cameraX2) + screenWidth)
				&& (entry.y < Math.abs(cameraY2) + screenHeight);
	}

	/**
	 * Decides from the player's centre and the screen midline whether panning should scroll the
	 * map. Example: screenWidth 176 gives middleX 88; a 20-wide player at screenX 80 has centre
	 * 90, so a left move (3) returns true. Any other direction code returns true.
	 */
	private static boolean isPlayerBeyondEdge(int direction) {

		int dx = player.screenX + player.width / 2,
				dy = player.screenY + player.height / 2;
		int middleX = screenWidth >> 1,
				middleY = screenHeight >> 1;
		if (  direction == 3) {			// left
			return (dx >= middleX);
		} else if (direction == 4) {	// right
			return (dx <= middleX);
		} else if (direction == 1) {	// up
			return (dy >= middleY);
		} else if (direction == 2) {	// down
			return (dy <= middleY);
		}
		return true;
	}

  
	/**
	 * Returns whether the camera moved. Up and left push the offset toward the most negative
	 * allowed value; down and right move it back toward 0, since i * 0 is always 0. Example: a
	 * screen 208 high over 20 rows of 16 gives a floor of 208-320 = -112.
	 */
	private boolean scrollCamera(int where, int i) {
		switch (where) {
			case 1:		// up
				if (cameraY2 > screenHeight - mapRows * tileHeight) {
					cameraY2 -= 2;
					return true;
				}
				return false;
			case 2:		// down
				if (cameraY2 < i * 0) {
					cameraY2 += 2;
					return true;
				}
				return false;
			case 3:		// left
				if (cameraX2 > screenWidth - mapCols * tileWidth) {
					cameraX2 -= 4;
					return true;
				}
				return false;
			case 4:		// right
				if (cameraX2 < i * 0) {
					cameraX2 += 4;
					return true;
				}
				return false;
			default:
				return true;
		}
	}

	private void panCamera(int direction) {
		// While scrolling succeeds the player only turns to face the direction; once the map edge
		// stops the camera, the player itself moves inside the screen bounds instead.
		if (isPlayerBeyondEdge(direction)) {
			if (scrollCamera(direction, 2))
                player.updateDirection(direction);
			else 
                player.moveInBounds(direction, 0, 0, screenWidth, screenHeight, 2);
		} else {
			player.moveInBounds(direction, 0, 0, screenWidth, screenHeight, 2);
		}
	}

	/**
	 * Starts from offset 0, then pans in steps: one left pan per 4 pixels and one up pan per 2
	 * pixels, with 6 extra rows. Example: 5 tiles of 16 pixels gives 80/4 = 20 left pans.
	 */
	private void centerCamera(int horizontalTiles, int verticalTiles) {
		cameraY2 = 0;
		cameraX2 = 0;
		player.reset();
		verticalTiles += 6;
		for (int i = 0; i < horizontalTiles * tileWidth; i += 4) {
			panCamera(3);
		}
		for (int i = 0; i < verticalTiles * tileHeight; i += 2) {
			panCamera(1);
		}
	}

    
	/**
	 * After this call, player, the sprite pools, the tile grids and commonPack are all null, so
	 * the level has to be loaded again before any movement or drawing code runs.
	 */
	private void resetLevel(boolean full) {
		//Free player object and monster array
                player = null;

                for (int i = 0; i < spriteCount; i++) {
                    activeSprites[i] = null;
                }
                for (int i = 0; i < bulletCount; i++) {
                    bullets[i] = null;
                }
                for (int i = 0; i < effects.length; i++) {
                    effects[i] = null;
                }

                effectCount = 0;
                spriteCount = 0;
                bulletCount = 0;
                imageP2 = null;
                backgroundImage2 = null;
                gaugeBackImage = null;
                clearImageCache();

                // The first collection follows the release of the images; the second follows the
                // release of the tile grids and the resource pack.
                System.gc();
 
                overlayTiles = null;
                baseTiles = null;
                commonPack = null;
                System.gc();		
                
                // Reset index of event
                eventIndex = 0;
	}

	private void loadSpriteAssets() {
		// All three stageNpcs read the same data, each from its own freshly opened stream; the
		// overrides below then give stageNpcs 1 and 2 different animations.
		npcImage = loadImage("/spider.png");
		stageNpcs = new Sprite[3];
		for (int i = 0; i < stageNpcs.length; i++) {
			stageNpcs[i] = new Sprite();
			stageNpcs[i].load(new DataInputStream(getClass().getResourceAsStream("/spider.dat")));
		}
		stageNpcs[1].action = 0;
		stageNpcs[1].frameTable[0] = 0;
		stageNpcs[2].action = 3;
	}

    
 
    ////////////////////////////////////////////////////////////////////////////////
    // SHOW VALUE
    ////////////////////////////////////////////////////////////////////////////////
	private void showMessage(String text)
	{
		// Resetting animTick starts the message display's timing again from zero in state 9.
		animTick = 0;
		pendingMessage = text;
		screenState = 9;
	}

  
    private void drawMenuItems(Graphics g,int dx, int dy)
    {
		g.setColor(0xffffff);
		//DRAW GAME MENU
		for(int i=0; i<dialogLines.length; i++)
		{
			// itemTier 1 to 4 colour row 0 plus rows 3 up to 3, 4, 5 and 6 (one more row per
			// level), in green, yellow, blue and purple; any other value draws nothing.
			if(itemTier==0){
				g.drawString(dialogLines[i], 50, dy + lineHeight*i,0);
			} else if(itemTier==1){
				if(i==0 || (i>2&&i<4)){
					g.setColor(0, 255, 0);
					g.drawString(dialogLines[i], 50,  dy + lineHeight*i, 0);
				}else {
					g.setColor(0xffffff);
					g.drawString(dialogLines[i], 50, dy + lineHeight*i,0);
				}
			}else if(itemTier==2){
				if(i==0 || (i>2&&i<5)){
					g.setColor(0xe8f608);
					g.drawString(dialogLines[i], 50, dy + lineHeight*i,0);
				}else {
					g.setColor( 0xffffff);
					g.drawString(dialogLines[i], 50, dy + lineHeight*i,0);
				}
			}else if(itemTier==3){
				if(i==0 || (i>2&&i<6)){
					g.setColor(0x0000ff);
					g.drawString(dialogLines[i], 50,  dy +lineHeight*i, 0);
				}else {
					g.setColor(0xffffff);
					g.drawString(dialogLines[i], 50,  dy +lineHeight*i, 0);
				}
			}else if(itemTier==4){
				if(i==0 || (i>2&&i<7)){
					g.setColor(0xaa08f6);
					g.drawString(dialogLines[i], 50,  dy + lineHeight*i,0);
				}else {
					g.setColor(0xffffff);
					g.drawString(dialogLines[i], 50,  dy + lineHeight*i, 0);
				}
			}
		}	
	}

	private static void drawSpriteFlipped(Graphics g, Image img, int x, int y, int anchor) {
		// The number is the MIDP drawRegion transform: 2 mirrors horizontally, 6 turns by 270
		// degrees and 5 by 90 degrees. The image is always drawn with its top-left corner at (x,
		// y).
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, 0);
	}


	private static void drawSpriteMirrored(Graphics g, Image img, int x, int y, int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 6, x, y, 0);
	}


	private static void drawSpriteRotated(Graphics g, Image img, int x, int y, int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 5, x, y, 0);
	}

	private void drawButton(Graphics g, int dx2, int dy2, int dw, int h) {
			g.setFont(textFont);

			// Border
			g.setColor(0xc1c1c1);
			g.fillRect(dx2,dy2,dw,h);
			g.fillRect(dx2,dy2,dw,h);
			// Fill
			g.setColor(0x2e2e2e);
	
			// A 1-pixel border is left by drawing the fill inset by one pixel on each side.
			g.fillRect(dx2+1, dy2+1,dw-2,h-2);
			if(screenState==22||
                            screenState==23||
                            screenState==24||
                            screenState==25||
                            screenState==65||
                            screenState==66||
                            screenState==47||
                            screenState==60||
                            screenState==50||
                            screenState==77||
                            screenState==54||
                            screenState==53||
                            screenState==58||
                            screenState==61||
                            screenState==56||
                            screenState==55||
                            screenState==96){
				drawSoftKey(g,"Ok",true);
				drawSoftKey(g,"<",false);	
			}
			
	}

	private void drawSoftKey(Graphics g, String s, boolean isLeft) {

		g.setColor(0x708999);
		int dx = 0;
		int dy = screenHeight - lineHeight - 5;
		if (!isLeft) {
			// The key is (length + 1) character widths wide; the right key ends at the screen
			// edge. Example: "Ok" with charWidth 6 is 18 wide, so dx = screenWidth - 18.
			dx = screenWidth - (s.length() + 1) * charWidth;
		}
		g.fillRoundRect(dx, dy, (s.length() + 1) * charWidth, lineHeight + 5, 10, 10);
		g.setColor(0xffffff);
		g.drawString(s, dx + 5, dy + 2, Graphics.TOP | Graphics.LEFT);
	}

	private void drawLabel(Graphics g, String s, int dx, int dy) {
		g.setColor(0x708999);
		// A label is 7 pixels wider than its text, which leaves a 5-pixel left inset and a small
		// right margin.
		g.fillRoundRect(dx, dy, s.length() * charWidth + 7, lineHeight + 5, 10, 10);
		g.setColor(0xffffff);
		g.drawString(s, dx + 5, dy + 2, Graphics.TOP | Graphics.LEFT);
	}


	private void drawFadeTransition(Graphics buffer, int mode) {

		buffer.setColor(0);
		buffer.setClip(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < screenWidth / 16; i++) {
			for (int j = 0; j < screenHeight / 16; j++) {
				// Covers the screen with a grid of 16-pixel cells, each filled from the offset
				// (cursorX, cursorY) with size cameraX by cameraY. Changing those four values
				// grows or shrinks the black cells.
				buffer.fillRect(cursorX + (i << 4), cursorY + (j << 4), cameraX, cameraY);
			}
		}

		// Mode 0 grows the cells up to 16 pixels, three steps per call. Once cameraY reaches 16
		// the player is respawned in stage 0 with 1 HP. Mode 1 shrinks the cells back toward
		// empty.
		if (mode == 0) {
			for (int count = 0; count < 3; count++) {
				if (cursorX >= 0)
					cursorX--;
				if (cameraX < 16)
					cameraX++;
				if (cursorY >= 0)
					cursorY--;
				if (cameraY < 16)
					cameraY++;
				else {
					enterStage(0);
					player.hp = 1;
					statusMessage = null;
		//ReduceExp if dead
		int exp = 0;
		if (player.level > 4) {
			// The death penalty is 3% of the experience span of the current level. Example: if the
			// thresholds are 1000 and 600, the loss is 3*400/100 = 12, and experience is kept at
			// zero or more. It applies only above level 4.
			exp = (3* (levelThreshold(player.level) - levelThreshold(player.level - 1)) / 100);
			player.exp -= exp;
			if (player.exp < 0) {
				player.exp = 0;
			}
			statusMessage = new StringBuffer().append("M\u00e2\u0301t").append(exp).append("Kinh nghi\u00ea\u0323m").toString();
		}
					player.setState(0);
					break;
				}
			}
		} else if (mode == 1) {
			for (int count = 0; count < 3; count++) {
				if (cursorX < 8)
					cursorX++;
				if (cameraX > 0)
					cameraX--;
				if (cursorY < 8)
					cursorY++;
				if (cameraY > 0)
					cameraY--;
			}
		}


    }

    
	private void drawSplash(Graphics g, Image splash) {
		// sceneTimer counts calls. For the first 10 calls splashStep keeps its previous value,
		// then rises to 6 in the middle of the sequence and falls back to 0 after call 140.
		sceneTimer++;
		splashRows = splash.getHeight() / 6;
		if (screenState == 101) {
			g.setColor(0);
		} else {
			g.setColor(0xffffff);
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < splashRows; i++) {
			// Subtraction binds tighter than >>, so this is (screenWidth - width) >> 1, which
			// centres the image. Each band is clipped to splashStep rows.
			g.setClip(screenWidth-splash.getWidth()>>1, (screenHeight-splash.getHeight()>>1)+i*6, screenWidth, splashStep);
			g.drawImage(splash,screenWidth-splash.getWidth()>>1,screenHeight-splash.getHeight()>>1, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
                
		if(sceneTimer > 140){splashStep = 0; return;}
		if(sceneTimer > 130){splashStep = 1; return;}
		if(sceneTimer > 120){splashStep = 2; return;}
		if(sceneTimer > 110){splashStep = 3; return;}
		if(sceneTimer > 100){splashStep = 4; return;}
		if(sceneTimer > 90){splashStep = 5; return;}
		if(sceneTimer >60){splashStep = 6; return;}
		if(sceneTimer >50){splashStep = 6; return;}
		if(sceneTimer >40){splashStep = 6; return;}
		if(sceneTimer >30){splashStep = 3; return;}
		if(sceneTimer >20){splashStep = 2; return;}
		if(sceneTimer >10){splashStep = 1; return;}
	}

    
	/** Read byte array to big endian int */
	public static int readBigEndianInt(byte[] dat) {

		// The top byte needs no mask, because the shift by 24 drops the sign-extended bits.
		// Example: {1,2,3,4} gives 0x01020304. The array must hold at least four bytes.
		return (((int) dat[0]) << 24) |
			((((int) dat[1]) & 255) << 16) |
			((((int) dat[2]) & 255) << 8) |
			(((int) dat[3]) & 255);

	}

    
    private void drawTextBlock(Graphics g, String[] strings, int x, int y, int dw, int h) {
		int oldColor = g.getColor();
		g.setColor(0xfff600);

		// Text is drawn only in states 3 and 44; the previous colour is restored on every path.
		switch (screenState) {
			case 3:
			case 44:
				g.setClip(0,0,dw,h);
				
				// Once the bottom of the block has scrolled above y=30, the text starts again at
				// three quarters of the screen height. Example: a height of 208 gives 156.
				if(dialogTimer + strings.length*lineHeight < 30){
						dialogTimer = screenHeight/4*3;
				}

				for (int i = 0; i < strings.length; i++) {
					g.drawString(strings[i], screenWidth >> 1, 0 + dialogTimer + (i * lineHeight), Graphics.HCENTER | Graphics.TOP);
				}
				break;
		}
		g.setColor(oldColor);
	}



	/**
	 * Reuses the first null slot below bulletCount, else appends. When no slot is free,
	 * bulletCount must stay below the array length of 20.
	 */
	private static void addItem(Bullet entry) {
		boolean added = false;
		for (int i = 0; i < bulletCount; i++) {
			if (bullets[i] == null) {
				bullets[i] = entry;
				added = true;
				break;
			}
		}
		if (!added) {
			bullets[bulletCount] = entry;
			bulletCount++;
		}
	}

	private static boolean rectsOverlap(int bx1, int bw, int bx2, int bw2) {

		// Tests overlap of two intervals on one axis; edges that only touch don't count. Example:
		// [10,15) and [14,17) overlap, but [10,15) and [15,18) do not.
		return !(!(bx1 < bx2 + bw2 && bx1 + bw > bx2));
	}

    
    private void handleAttack(PlayerData m) {
		int dx1, dx2, w1;
		switch (m.type) {
			case 0:
				//Check if the player can deal damage
				dx1 = cameraX2 + player.posX + player.attackOffsetX;
				// The loop starts after slot 0 and stops at the first sprite whose type is below
				// 10, so later monsters are never tested.
				for (int i = 1; i < spriteCount && activeSprites[i].type >= 10; i++) {
					if (!isActorOnScreen(activeSprites[i]) 
                                                || activeSprites[i].hp <= 0 
                                                || !activeSprites[i].active 
                                                || activeSprites[i].state == 2) {
						continue;
					}
					// Only attack actions deal damage: action 3 from frame 2 on, and actions 4 to
					// 8.
					if (!((player.state == 3 && player.subState > 1)
							|| player.state == 4
							|| player.state == 5
							|| (player.state == 6)
							|| (player.state == 7)
							|| (player.state == 8))) {
						continue;
					}
					dx2 = cameraX2 + activeSprites[i].posX + activeSprites[i].bodyOffsetX;
					if (!((player.facing > 0 && player.centerX > activeSprites[i].centerX) || (player.facing < 0 && player.centerX < activeSprites[i].centerX))) {
						continue;
					}
					w1 = player.attackWidth;
					if (!rectsOverlap(dx2, activeSprites[i].bodyWidth, dx1, w1)) {
						continue;
					}
					if (activeSprites[i].hitLocked) {
						continue;
					}
					if (activeSprites[i].hitDelay > 0) {
						continue;
					}
					//Deal damage
					activeSprites[i].damage = (m.attack + bonusDamage) - activeSprites[i].defense + (random.nextInt() % 3);
					// A defense above the attack deals no damage rather than healing the monster.
					if (activeSprites[i].damage < 0) {
						activeSprites[i].damage = 0;
					}
					activeSprites[i].hp -= activeSprites[i].damage;	//Reduce monster's HP
					activeSprites[i].hitDelay = 20;	//Wait until next change frame to deal damage again
					//Check if the defeated monster has dead yet
					if (activeSprites[i].hp > 0) {
						if (activeSprites[i].state != 3) {
							activeSprites[i].setState(3);
						}
					} else {
						//Change monster's action to dead
						if (activeSprites[i].state != 4) {
							activeSprites[i].setState(4);
							// The action check means experience is awarded once per monster, on
							// the hit that first sets action 4.
							awardExperience(activeSprites[i]);
						}
					}
					//Do not deal damage that player gave for 2 times
					alertActive = true;
					// hitLocked and hitDelay of 20 together stop the same swing from hitting this
					// monster again.
					activeSprites[i].hitLocked = true;
				}
				break;

			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				//Check if the monster can deal damage
				if (!m.active || !isActorOnScreen(m)) {
					return;
				}
				dx1 = cameraX2 + m.posX + m.attackOffsetX;
				// Monsters deal damage only from frame 3 of action 2. The facing test uses the
				// same sign convention as the player's test: facing > 0 looks left.
				if (m.state == 2 && m.subState > 2) {
					dx2 = cameraX2 + player.posX + player.bodyOffsetX;
					if (!(m.facing > 0 && m.centerX > player.centerX || m.facing < 0 && m.centerX < player.centerX)) {
						return;
					}
					w1 = m.attackWidth;
					if (!rectsOverlap(dx2, player.bodyWidth, dx1, w1)) {
						return;
					}
					if (player.hitDelay > 0) {
						return;
					}
					// Damage is dealt only while invulnerableTicks is zero or less.
					if (invulnerableTicks <= 0) {

						//Change HP based on player current status
						if (player.hp > 0) {
							if (player.state != 9) {
								player.hitLocked = true;
								player.setState(9);
							}
						} else if (player.state != 11) {
							player.hitLocked = true;
							player.setState(11);
						}
						//Compute damage
						player.hitLocked = true;
						player.damage = (m.attack - player.defense);
						if (player.damage <= 0) {
							// The unsigned shift makes this result 0 to 2, so a strong defense
							// still takes chip damage. Example: attack 8 against defense 10 gives
							// -2, which is replaced by 0, 1 or 2.
							player.damage = ((random.nextInt() >>> 1) % 3);
						}
						//Reduce player's HP
						player.hp -= player.damage;
						player.hitDelay = 20;
					}
				}
				break;
		}
	}

	private void awardExperience(PlayerData entry) {
		int newExp = 0;

		// Example: attack 15 and level 5 against player level 3 gives 30+100+200 = 330, and with
		// direction 0 and phase 1 the total is 660. A far weaker monster whose sum is zero or less
		// gives 50 to 59 instead.
		newExp += (entry.attack << 1);
		newExp += (entry.level - player.level) * 50;
		newExp += (entry.level > 3 ? 200 : 100);
                
		if (newExp <= 0) {
			newExp = 50 + nextRandom(10);
		}
		newExp += (newExp * (direction + 1) * phase);

		player.exp += newExp;
		//Level up the player
		if (tryLevelUp()) {
			//Do level up animation
			player.setState(12);
			statusMessage = new StringBuffer().append("L\u00ean c\u00e2\u0301p").append(player.level).toString();
		} else {
			statusMessage = new StringBuffer().append("Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c ")
				.append(newExp).append("Kinh nghi\u00ea\u0323m").toString();
		}
	}


	private void copyBagPage(int index) {
		for (int k = 0; k < bagItems.length; k++) {
			// Copies bagItems.length bytes starting at index, so index plus that length must not
			// go past the source array.
			bagItems[k] = bagItems2[index + k];
		}
	}

	private void copyStoragePage(int index) {
		for (int k = 0; k < bagItems.length; k++) {
			bagItems[k] = storageIds[index + k];
		}
	}

	/**
	 * Get next random value
	 * @param nexts Range of the value; a negative range allows negative results
	 * @return An integer whose magnitude is below the range
	 */
	private int nextRandom(int nexts) {
		int ret;
		if (nexts > 0) {
			// With a positive range the result is 0 to range-1. With a negative range it is
			// -(|range|-1) to |range|-1; for example, -3 gives -2 to 2. A range of 0 throws
			// ArithmeticException.
			ret = ((random.nextInt() >>> 1) % nexts);
		} else {
			ret = (random.nextInt() % (-nexts));
		}
		return ret;
	}

/*
 * Runs the equipment enhancement step of a MIDP game screen and builds the text that describes a
 * selected item. resolveAction does one of two things. It can combine an enhancement item (codes
 * 26 to 33) held in one of two equip slots with the item in the other slot, rolling nextRandom to
 * change that item's equipY value or its level code. Otherwise it moves the selected bag entry
 * into an empty equip slot. Level codes 10 to 24 and 25 to 39 form two parallel families in which
 * each code stands for a set of applied effects; isMeldable, matchesGroupA and matchesGroupB list
 * the codes that already carry a given effect. buildInfoText decodes the same level codes, from
 * arrays chosen by screenState, into dialogLines, and both methods share the equip, bag and cursor
 * fields.
 */
/**
 * The fields below hold screen, cursor, equip and bag state that the two instance methods read and
 * overwrite in place; neither returns a value, and results surface through bossState,
 * itemTier, dialogLines and setMessage.
 */


    /**
     * Applies the enhancement item in one equip slot to the item in the other slot, or equips the
     * selected bag entry. Every refusal returns before anything is changed, so the enhancement
     * item is kept. Once a roll is made, the enhancement item is removed whether the roll succeeds
     * (message 10) or fails (message 9).
     */
    private void resolveAction() {
        // Kind per slot: 0 for an ordinary item, 2 for codes 26 to 29, 3 for 30 to 31, 4 for 32 to
        // 33. Its length of 2 means equipItems must hold exactly two slots.
        byte[] kinds = new byte[2];
        byte lastSlot = 0;
        for (byte slot = 0; slot < equipItems.length; slot++) {
            if (equipItems[slot] >= 26 && equipItems[slot] <= 33) {
                if (equipItems[slot] <= 29) {
                    kinds[slot] = 2;
                } else if (equipItems[slot] <= 31) {
                    kinds[slot] = 3;
                } else {
                    kinds[slot] = 4;
                }
                lastSlot = slot;
            }
        }
        // The meld path runs when the cursor is on an equip row or the selected bag entry is
        // empty; otherwise control falls through to the equip path further down.
        if (cursorRow < 2 || bagItems2[bagIndex] <= 0) { // apply the enhancement item to the other equipped item
            // Refused with message 8 unless both slots are filled and exactly one holds an
            // enhancement item. For example, codes 5 and 26 pass, while 26 with 30, or 5 with 7,
            // are refused.
            if ((equipItems[0] == 0 || equipItems[1] == 0) || ((kinds[0] > 0 && kinds[1] > 0) || (kinds[0] <= 0 && kinds[1] <= 0))) {
                bossState = screenState;
                setMessage(8);// set messages
                return;
            }
            // Column 0 of the target's levelTable row gives its family (0 or 1). Kind 4 items (32,
            // 33) are refused on family 0 and kind 3 items (30, 31) on family 1, both with message
            // 27.
            if ((levelTable[equipItems[1 - lastSlot] - 1][0] == 0 && kinds[lastSlot] == 4)
                || (levelTable[equipItems[1 - lastSlot] - 1][0] == 1 && kinds[lastSlot] == 3)) {
                bossState = screenState;
                setMessage(27);// set messages
                return;
            }
            int roll;
            // Taken from the target's current level: when true, the second success test below
            // compares the roll with 7, otherwise with 11.
            boolean meldable = isMeldable(equipLevels[1 - lastSlot]);
            int tier = 0;
            itemTier = 0;
            // Tier follows the level code within its family. Levels 10–13 and 25–28 are tier 1,
            // 14–19 and 29–34 tier 2, 20–23 and 35–38 tier 3, and 24 or 39 tier 4. Anything else,
            // such as 0 to 9, is tier 0; for example, level 30 gives tier 2.
            if ((equipLevels[1 - lastSlot] > 9 && equipLevels[1 - lastSlot] < 14) || (equipLevels[1 - lastSlot] > 24 && equipLevels[1 - lastSlot] < 29)) {
                tier = 1;
            }
            else if ((equipLevels[1 - lastSlot] > 13 && equipLevels[1 - lastSlot] < 20) || (equipLevels[1 - lastSlot] > 28 && equipLevels[1 - lastSlot] < 35)) {
                tier = 2;
            }
            else if ((equipLevels[1 - lastSlot] > 19 && equipLevels[1 - lastSlot] < 24) || (equipLevels[1 - lastSlot] > 34 && equipLevels[1 - lastSlot] < 39)) {
                tier = 3;
            }
            else if (equipLevels[1 - lastSlot] == 24 || equipLevels[1 - lastSlot] == 39) {
                tier = 4;
            }
            // Each case first refuses targets that already carry its effect. It then rolls once
            // and, on success, maps the target level to the code that adds the effect. A level
            // matching no mapping stays unchanged.
            switch (equipItems[lastSlot]) {
                case 26: // add 1 sao
                    // The enhancement is refused with message 27 once the target's equipY reaches
                    // 5.
                    if (equipY[1 - lastSlot] >= 5) {
                        bossState = screenState;
                        setMessage(27);// set messages
                        return;
                    }
                    // This roll succeeds more often than the others: an even roll, a multiple of
                    // 3, or the third test, which here runs isMeldable on the equipY value rather
                    // than on the level. For example, roll 4 adds one to equipY, while roll 5
                    // fails.
                    if ((roll = nextRandom(10)) % 2 == 0 || roll % 3 == 0 || ((isMeldable(equipY[1 - lastSlot]) ? roll == 7 : roll == 11))) {
                        equipY[1 - lastSlot]++;
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                // Accepted only when the target's equipY is 5, 6 or 7: 8 or more gives message 28,
                // 4 or less gives message 27.
                case 27:
                    if (equipY[1 - lastSlot] >= 8) {
                        bossState = screenState;
                        setMessage(28);// set messages
                        return;
                    }
                    if (equipY[1 - lastSlot] <= 4) {
                        bossState = screenState;
                        setMessage(27);// set messages
                        return;
                    }
                    // Unlike case 26, failure here lowers equipY. With equipY 6, roll 4 drops it
                    // to 5 with message 9, while roll 6 raises it to 7 with message 10.
                    if ((roll = nextRandom(10)) % 3 != 0 && ((meldable ? roll != 7 : roll != 11))) {
                        equipY[1 - lastSlot]--;
                        bossState = screenState;
                        setMessage(9);
                    }
                    else {
                        equipY[1 - lastSlot]++;
                        bossState = screenState;
                        setMessage(10);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                // Every level this case can produce is in the isMeldable set, so refusing those
                // levels with message 29 keeps the same effect from being added twice.
                case 28:
                    if (isMeldable(equipLevels[1 - lastSlot])) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    // On success, tier 0 goes to the family base (10 or 25); tier 1 remaps, for
                    // example 11 to 14 or 27 to 31; tier 3 jumps to the family top, 24 or 39.
                    if ((roll = nextRandom(10)) % 3 == 0 || (meldable ? roll == 7 : roll == 11)) {
                        if (tier == 0) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 10;
                            }
                            else {
                                equipLevels[1 - lastSlot] = 25;
                            }
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 11) {
                                equipLevels[1 - lastSlot] = 14;
                            }
                            else if (equipLevels[1 - lastSlot] == 12) {
                                equipLevels[1 - lastSlot] = 16;
                            }
                            else if (equipLevels[1 - lastSlot] == 13) {
                                equipLevels[1 - lastSlot] = 15;
                            }
                            else if (equipLevels[1 - lastSlot] == 26) {
                                equipLevels[1 - lastSlot] = 29;
                            }
                            else if (equipLevels[1 - lastSlot] == 27) {
                                equipLevels[1 - lastSlot] = 31;
                            }
                            if (equipLevels[1 - lastSlot] == 28) {
                                equipLevels[1 - lastSlot] = 30;
                            }
                        }
                        else if (tier == 2) {
                            // Tier 2 offsets, for example 19 + 4 = 23, 34 + 4 = 38, 17 + 3 = 20
                            // and 33 + 3 = 36.
                            if (equipLevels[1 - lastSlot] == 19 || equipLevels[1 - lastSlot] == 34) {
                                equipLevels[1 - lastSlot] += 4;
                            }
                            else if (equipLevels[1 - lastSlot] == 17 || equipLevels[1 - lastSlot] == 18 || equipLevels[1 - lastSlot] == 32
                                                                         || equipLevels[1 - lastSlot] == 33) {
                                equipLevels[1 - lastSlot] += 3;
                            }
                        }
                        else if (tier == 3) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 24;
                            }
                            else {
                                equipLevels[1 - lastSlot] = 39;
                            }
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                case 29:
                    // These are exactly the levels this case can produce, so a target that already
                    // carries this effect is refused with message 29.
                    if (equipLevels[1 - lastSlot] == 11 || equipLevels[1 - lastSlot] == 14 || equipLevels[1 - lastSlot] == 18 || equipLevels[1 - lastSlot] == 17
                        || equipLevels[1 - lastSlot] == 20 || equipLevels[1 - lastSlot] == 21 || equipLevels[1 - lastSlot] == 26 || equipLevels[1 - lastSlot] == 29
                        || equipLevels[1 - lastSlot] == 32 || equipLevels[1 - lastSlot] == 33 || equipLevels[1 - lastSlot] == 36 || equipLevels[1 - lastSlot] == 37
                        || equipLevels[1 - lastSlot] == 39||equipLevels[1 - lastSlot] == 35 ||equipLevels[1 - lastSlot] == 22||
                        equipLevels[1 - lastSlot] == 24) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    // On success, for example tier 0 family 1 goes to 26, 12 goes to 18, 15 + 5 =
                    // 20 and 34 + 3 = 37.
                    if ((roll = nextRandom(10)) % 3 == 0 || ((meldable ? roll == 7 : roll == 11))) {
                        if (tier == 0) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 11;
                            }
                            else {
                                equipLevels[1 - lastSlot] = 26;
                            }
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 10) {
                                equipLevels[1 - lastSlot] = 14;
                            }
                            else if (equipLevels[1 - lastSlot] == 12) {
                                equipLevels[1 - lastSlot] = 18;
                            }
                            else if (equipLevels[1 - lastSlot] == 13) {
                                equipLevels[1 - lastSlot] = 17;
                            }
                            else if (equipLevels[1 - lastSlot] == 25) {
                                equipLevels[1 - lastSlot] = 29;
                            }
                            else if (equipLevels[1 - lastSlot] == 27) {
                                equipLevels[1 - lastSlot] = 33;
                            }
                            if (equipLevels[1 - lastSlot] == 28) {
                                equipLevels[1 - lastSlot] = 32;
                            }
                        }
                        else if (tier == 2) {
                            if (equipLevels[1 - lastSlot] == 19 || equipLevels[1 - lastSlot] == 34) {
                                equipLevels[1 - lastSlot] += 3;
                            }
                            else if (equipLevels[1 - lastSlot] == 15 || equipLevels[1 - lastSlot] == 16 || equipLevels[1 - lastSlot] == 30
                                                                         || equipLevels[1 - lastSlot] == 31) {
                                equipLevels[1 - lastSlot] += 5;
                            }
                        }
                        else if (tier == 3) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 24;
                            }
                            else {
                                equipLevels[1 - lastSlot] = 39;
                            }
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                case 30:
                    if (equipLevels[1 - lastSlot] == 12 || equipLevels[1 - lastSlot] == 16 || equipLevels[1 - lastSlot] == 18 || equipLevels[1 - lastSlot] == 19
                        || equipLevels[1 - lastSlot] == 21 || equipLevels[1-lastSlot] == 22 || equipLevels[1 - lastSlot] == 23 || equipLevels[1 - lastSlot] == 24) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    // On success, tier 0 becomes 12. For example 10 goes to 16, 14 to 21 and 17 to
                    // 22, and tier 3 becomes 24.
                    if ((roll = nextRandom(10)) % 3 == 0 || ((meldable ? roll == 7 : roll == 11))) {
                        if (tier == 0) {
                            equipLevels[1 - lastSlot] = 12;
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 10) {
                                equipLevels[1 - lastSlot] = 16;
                            }
                            else if (equipLevels[1 - lastSlot] == 11) {
                                equipLevels[1 - lastSlot] = 18;
                            }
                            else if (equipLevels[1 - lastSlot] == 13) {
                                equipLevels[1 - lastSlot] = 19;
                            }
                        }
                        else if (tier == 2) {
                            if (equipLevels[1 - lastSlot] == 14) {
                                equipLevels[1 - lastSlot] = 21;
                            }
                            else if (equipLevels[1 - lastSlot] == 15) {
                                equipLevels[1 - lastSlot] = 23;
                            }
                            else if (equipLevels[1 - lastSlot] == 17) {
                                equipLevels[1 - lastSlot] = 22;
                            }
                        }
                        else if (tier == 3) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 24;
                            }
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                case 31:
                    // Family 0 only. The listed levels already carry this effect, and on success
                    // tier 0 becomes 13, 11 goes to 17, 16 to 23, and tier 3 becomes 24.
                    if (equipLevels[1 - lastSlot] == 13 || equipLevels[1 - lastSlot] == 15 || equipLevels[1 - lastSlot] == 17 || equipLevels[1 - lastSlot] == 19
                        || equipLevels[1 - lastSlot] == 20 || equipLevels[1 - lastSlot] == 22 || equipLevels[1 - lastSlot] == 23 || equipLevels[1 - lastSlot] == 24) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    
                    if ((roll = nextRandom(10)) % 3 == 0 || ((meldable ? roll == 7 : roll == 11))) {
                        if (tier == 0) {
                            equipLevels[1 - lastSlot] = 13;
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 10) {
                                equipLevels[1 - lastSlot] = 15;
                            }
                            else if (equipLevels[1 - lastSlot] == 11) {
                                equipLevels[1 - lastSlot] = 17;
                            }
                            else if (equipLevels[1 - lastSlot] == 12) {
                                equipLevels[1 - lastSlot] = 19;
                            }
                        }
                        else if (tier == 2) {
                            if (equipLevels[1 - lastSlot] == 14) {
                                equipLevels[1 - lastSlot] = 20;
                            }
                            else if (equipLevels[1 - lastSlot] == 16) {
                                equipLevels[1 - lastSlot] = 23;
                            }
                            else if (equipLevels[1 - lastSlot] == 18) {
                                equipLevels[1 - lastSlot] = 22;
                            }
                        }
                        else if (tier == 3) {
                            if (levelTable[equipItems[1 - lastSlot] - 1][0] == 0) {
                                equipLevels[1 - lastSlot] = 24;
                            }
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                case 32:
                    if (matchesGroupA(equipLevels[1 - lastSlot])) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    // On success, tier 0 becomes 27. For example 26 goes to 33, 30 to 38, and tier
                    // 3 becomes 39.
                    if ((roll = nextRandom(10)) % 3 == 0 || ((meldable ? roll == 7 : roll == 11))) {
                        if (tier == 0) {
                            equipLevels[1 - lastSlot] = 27;
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 25) {
                                equipLevels[1 - lastSlot] = 31;
                            }
                            else if (equipLevels[1 - lastSlot] == 26) {
                                equipLevels[1 - lastSlot] = 33;
                            }
                            else if (equipLevels[1 - lastSlot] == 28) {
                                equipLevels[1 - lastSlot] = 34;
                            }
                        }
                        else if (tier == 2) {
                            if (equipLevels[1 - lastSlot] == 29) {
                                equipLevels[1 - lastSlot] = 36;
                            }
                            else if (equipLevels[1 - lastSlot] == 30) {
                                equipLevels[1 - lastSlot] = 38;
                            }
                            else if (equipLevels[1 - lastSlot] == 32) {
                                equipLevels[1 - lastSlot] = 37;
                            }
                        }
                        else if (tier == 3) {
                            equipLevels[1 - lastSlot] = 39;
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    return;
                
                case 33:
                    // Family 1 only; matchesGroupB lists the levels this case produces, so a
                    // repeat is refused with message 29.
                    if (matchesGroupB(equipLevels[1 - lastSlot])) {
                        bossState = screenState;
                        setMessage(29);// set messages
                        return;
                    }
                    // On success, tier 0 becomes 28. For example 27 goes to 34, 31 to 38, and tier
                    // 3 becomes 39.
                    if ((roll = nextRandom(10)) % 3 == 0 || ((meldable ? roll == 7 : roll == 11))) {
                        if (tier == 0) {
                            equipLevels[1 - lastSlot] = 28;
                        }
                        else if (tier == 1) {
                            if (equipLevels[1 - lastSlot] == 25) {
                                equipLevels[1 - lastSlot] = 30;
                            }
                            else if (equipLevels[1 - lastSlot] == 26) {
                                equipLevels[1 - lastSlot] = 32;
                            }
                            else if (equipLevels[1 - lastSlot] == 27) {
                                equipLevels[1 - lastSlot] = 34;
                            }
                        }
                        else if (tier == 2) {
                            if (equipLevels[1 - lastSlot] == 29) {
                                equipLevels[1 - lastSlot] = 35;
                            }
                            else if (equipLevels[1 - lastSlot] == 31) {
                                equipLevels[1 - lastSlot] = 38;
                            }
                            else if (equipLevels[1 - lastSlot] == 33) {
                                equipLevels[1 - lastSlot] = 37;
                            }
                        }
                        else if (tier == 3) {
                            equipLevels[1 - lastSlot] = 39;
                        }
                        bossState = screenState;
                        setMessage(10);
                    }
                    else {
                        bossState = screenState;
                        setMessage(9);
                    }
                    equipY[lastSlot] = 0;// bo equip
                    equipItems[lastSlot] = 0;
                    equipLevels[lastSlot] = 0;
                    
                    break;

                default:
                    break;
            }
            return;
        }
        // Equip path: the selected bag entry is copied into an empty equip slot, its three bag
        // fields are cleared, and copyBagPage(bagOffset) runs. Message 7 is shown only when no
        // slot was empty.
        boolean found = false;
        for (int index = 0; index < equipItems.length; index++) {
            if (equipItems[index] == 0) {
                found = true;
                equipItems[index] = bagItems2[bagIndex];
                equipLevels[index] = bagItemX[bagIndex];
                equipY[index] = bagItemY[bagIndex];
                bagItems2[bagIndex] = 0;
                bagItemX[bagIndex] = 0;
                bagItemY[bagIndex] = 0;
                copyBagPage(bagOffset);
            }
        }
        bossState = screenState;
        if (!found) {
            setMessage(7);
        }
    }


    /**
     * The sixteen codes listed are exactly the outputs of case 28 in resolveAction, so a true
     * result means that effect is already applied. For example, 14 returns true and 11 returns
     * false.
     */
    private static boolean isMeldable(byte itemLevel) {
        if (itemLevel == 10 || itemLevel == 14 || itemLevel == 15 || itemLevel == 16 || itemLevel == 20 || itemLevel == 21 || itemLevel == 23 || itemLevel == 24
            || itemLevel == 25 || itemLevel == 29 || itemLevel == 30 || itemLevel == 31 || itemLevel == 35 || itemLevel == 36 || itemLevel == 38 || itemLevel == 39) {
            return true;
        }
        return false;
    }


    /**
     * Exactly the level codes case 32 of resolveAction can produce (27, 31, 33, 34, 36, 37, 38,
     * 39).
     */
    private static boolean matchesGroupA(byte itemLevel) {
        if (itemLevel == 27 || itemLevel == 31 || itemLevel == 33 || itemLevel == 34 || itemLevel == 36 || itemLevel == 37 || itemLevel == 38 || itemLevel == 39) {
            return true;
        }
        return false;
    }


    /**
     * Exactly the level codes case 33 of resolveAction can produce (28, 30, 32, 34, 35, 37, 38,
     * 39).
     */
    private static boolean matchesGroupB(byte itemLevel) {
        if (itemLevel == 28 || itemLevel == 30 || itemLevel == 32 || itemLevel == 34 || itemLevel == 35 || itemLevel == 37 || itemLevel == 38 || itemLevel == 39) {
            return true;
        }
        return false;
    }


    /**
     * Builds the description of the item at slot: its name, a level line, a stat line with bonus,
     * one line per applied effect, another stat line and, on some screens, a value line. The text
     * is split by splitText into dialogLines. The passed array supplies only the item code; the
     * level and equipY-like values are read from arrays selected by screenState and cursorRow.
     */
    private void buildInfoText(byte[] values, int slot) {
        byte itemCode;
        // A code of 0 or less means an empty slot, which yields the split of an empty string at
        // width 100.
        if ((itemCode = values[slot]) <= 0) {
            dialogLines = splitText("", 100, textFont, '\n');
            return;
        }
        // Selects where the level code lives: equip rows use wornLevels (screen 17) or equipLevels
        // (screen 81), bag rows use bagItemX, screen 69 storageLevels, and screens 57, 67 and 19
        // use bagItemX.
        if (screenState == 17 || screenState == 81) {
            if (cursorRow < 2) {
                values = wornLevels;
                if (screenState == 81) {
                    values = equipLevels;
                }
            }
            else {
                values = bagItemX;
            }
        }
        else if (screenState == 69) {
            values = storageLevels;
        }
        else if (screenState == 57 || screenState == 67 || screenState == 19) {
            values = bagItemX;
        }
        itemTier = 0;
        // Uses the same tier ranges as resolveAction; a level outside 10 to 39 keeps tier 0 and
        // adds no effect lines.
        if ((values[slot] > 9 && values[slot] < 14) || (values[slot] > 24 && values[slot] < 29)) {
            itemTier = 1;
        }
        else if ((values[slot] > 13 && values[slot] < 20) || (values[slot] > 28 && values[slot] < 35)) {
            itemTier = 2;
        }
        else if ((values[slot] > 19 && values[slot] < 24) || (values[slot] > 34 && values[slot] < 39)) {
            itemTier = 3;
        }
        else if (values[slot] == 24 || values[slot] == 39) {
            itemTier = 4;
        }
        String part1 = null;
        String part2 = null;
        String part3 = null;
        String part4 = null;
        // Each level code is decoded into the effects it carries: dropRateTexts[1] to [6] match
        // the effects added by items 28 to 33 in order. For example, 14 (28 then 29) lists [1] and
        // [2], and 38 lists [1], [5] and [6].
        switch (itemTier) {
            case 1:
                switch (values[slot]) {
                    case 10:
                        part1 = dropRateTexts[1];
                        break;
                    case 25:
                        part1 = dropRateTexts[1];
                        break;
                    case 11:
                        part1 = dropRateTexts[2];
                        break;
                    case 26:
                        part1 = dropRateTexts[2];
                        break;
                    case 12:
                        part1 = dropRateTexts[3];
                        break;
                    case 13:
                        part1 = dropRateTexts[4];
                        break;
                    case 27:
                        part1 = dropRateTexts[5];
                        break;
                    case 28:
                        part1 = dropRateTexts[6];
                        break;
                }
                break;
            case 2:
                switch (values[slot]) {
                    case 14:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        break;
                    case 15:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[4];
                        break;
                    case 16:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[3];
                        break;
                    case 29:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        break;
                    case 17:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[4];
                        break;
                    case 18:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[3];
                        break;
                    case 19:
                        part1 = dropRateTexts[3];
                        part2 = dropRateTexts[4];
                        break;
                    case 30:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[6];
                        break;
                    case 31:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[5];
                        break;
                    case 32:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[6];
                        break;
                    case 33:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[5];
                        break;
                    case 34:
                        part1 = dropRateTexts[5];
                        part2 = dropRateTexts[6];
                        break;
                }
                break;
            case 3:
                switch (values[slot]) {
                    case 20:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[4];
                        break;
                    case 21:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[3];
                        break;
                    case 22:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[3];
                        part3 = dropRateTexts[4];
                        break;
                    case 23:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[3];
                        part3 = dropRateTexts[4];
                        break;
                    case 35:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[6];
                        break;
                    case 36:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[5];
                        break;
                    case 37:
                        part1 = dropRateTexts[2];
                        part2 = dropRateTexts[5];
                        part3 = dropRateTexts[6];
                        break;
                    case 38:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[5];
                        part3 = dropRateTexts[6];
                        break;
                }
                break;
            case 4:
                switch (values[slot]) {
                    case 24:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[3];
                        part4 = dropRateTexts[4];
                        break;
                    case 39:
                        part1 = dropRateTexts[1];
                        part2 = dropRateTexts[2];
                        part3 = dropRateTexts[5];
                        part4 = dropRateTexts[6];
                        break;
                }
                break;
        }
        // Repeats the screen-based selection, now for the equipY-like value: wornUpgrades or equipY
        // for equip rows, bagItemY for bag rows, storageUpgrades on screen 69.
        if (screenState == 17 || screenState == 81) {
            if (cursorRow < 2) {
                values = wornUpgrades;
                if (screenState == 81) {
                    values = equipY;
                }
            }
            else {
                values = bagItemY;
            }
        }
        else if (screenState == 69) {
            values = storageUpgrades;
        }
        else if (screenState == 57 || screenState == 67 || screenState == 19) {
            values = bagItemY;
        }
        byte idx;
        // Codes 1 to 25 use the detailed layout; codes 26 and up, which are enhancement items in
        // resolveAction, use a name-and-hint layout.
        if ((idx = (byte) (itemCode - 1)) < 25) {
            // The level line prints value + 1. The bonus is value × 2 below 6 and value × (value −
            // 3) from 6 up, so 3 gives +6, 6 gives +18 and 7 gives +28. The value line (column 6 ×
            // 33) appears only on screen 67, or on screen 19 while actionSlots[2].state is below
            // 5.
            dialogLines = splitText(
                swordNames[idx] + "(" + categoryNames[levelTable[idx][1]] + ")" + "\n" + menuLabels[2] + "   " + (values[slot] + 1) + "\n"
                    + menuLabels[levelTable[idx][0]] + "   " + levelTable[idx][3] + (values[slot] > 0 ? "+"
                        + (values[slot] < 6 ? values[slot] << 1 : values[slot] * (2 + values[slot] - 5)) : "") + "\n"
                    + (part1 == null ? "" : part1 + "\n") + (part2 == null ? "" : part2 + "\n") + (part3 == null ? "" : part3 + "\n")
                    + (part4 == null ? "" : part4 + "\n") + menuLabels[3] + "   " + levelTable[idx][2] + "\n"
                    + (screenState != 67 && (screenState != 19 || actionSlots[2].state >= 5) ? "" : menuLabels[4] + "   " + levelTable[idx][6] * 33), 110,
                textFont, '\n');
        }
        else {
            // buildHints is offset by 25, so item code 26 (idx 25) reads buildHints[0].
            dialogLines = splitText(swordNames[idx] + "(" + equipmentNames[levelTable[idx][2]] + ")" + "\n" + buildHints[idx - 25], 110, textFont, '\n');
        }
    }

/*
 * Manages equipment and player stats. Equipped items sit in three parallel per-slot arrays, and
 * the shared backpack sits in three parallel static arrays; moving an item either way adds or
 * removes the item's table bonuses, its upgrade bonus and its HP or mana capacity on the
 * static player. Every change ends with copyBagPage(bagOffset) so the display follows the new
 * arrays. The rest advances sprite animations, sends an SMS, adds difficulty-scaled HP and
 * mana, and checks cumulative experience against a cubic level curve.
 */

    private Image[] frameImages;


    /**
     * Closes gaps in the backpack by sliding later positive entries left. The passes run from the
     * back, so the entries after a gap are already packed: [0,5,0,7] becomes [0,5,7,0] at the gap
     * at 2 and [5,7,0,0] at the gap at 0.
     */
    private void compactBoard() {
        int i;

        for (int n = GameCanvas.bagItems2.length - 1; n >= 0; n--) {
            if (GameCanvas.bagItems2[n] <= 0) {
                i = n;

                // Each positive successor moves one place left and its old place is zeroed; the
                // entries after the gap are already packed, so this closes it.
                for (int m = i; m < GameCanvas.bagItems2.length - 1; m++) {
                    if (GameCanvas.bagItems2[m + 1] > 0) {
                        GameCanvas.bagItems2[m] = GameCanvas.bagItems2[m + 1];
                        GameCanvas.bagItemX[m] = GameCanvas.bagItemX[m + 1];
                        GameCanvas.bagItemY[m] = GameCanvas.bagItemY[m + 1];
                        GameCanvas.bagItems2[m + 1] = 0;
                        GameCanvas.bagItemX[m + 1] = 0;
                        GameCanvas.bagItemY[m + 1] = 0;
                    }
                }
            }
        }

        copyBagPage(bagOffset);
    }


    /**
     * Unequips slot sel into the first backpack entry equal to 0 and reverses every stat the item
     * gave. It returns false with nothing changed when no entry is 0.
     */
    private boolean sendToBoard(int sel) {
        int found = 0;

        for (int slot = 0; slot < GameCanvas.bagItems2.length; slot++) {
            if (GameCanvas.bagItems2[slot] == 0) {
                found = 1;
                GameCanvas.bagItems2[slot] = this.wornIds[sel];
                GameCanvas.bagItemX[slot] = this.wornLevels[sel];
                GameCanvas.bagItemY[slot] = this.wornUpgrades[sel];
                break;
            }
        }

        if (found != 0) {
            // The -1 converts the 1-based id to a table row, and the sign -1 subtracts the item's
            // attack or defense.
            applyStatBonus(this.wornIds[sel] - 1, -1);
            // upgrade bonus: 2 per level up to 5, growing faster above
            if (this.wornUpgrades[sel] > 0) {
                // Slot 0 carries attack and the other slot carries defense. For example, bonus 3
                // gives 3<<1 = 6, and bonus 7 gives 7*(2+7-5) = 28.
                if (sel == 0) {
                    GameCanvas.player.attack -=
                            this.wornUpgrades[sel] < 6
                                    ? this.wornUpgrades[sel] << 1
                                    : this.wornUpgrades[sel] * (2 + this.wornUpgrades[sel] - 5);
                } else {
                    GameCanvas.player.defense -=
                            this.wornUpgrades[sel] < 6
                                    ? this.wornUpgrades[sel] << 1
                                    : this.wornUpgrades[sel] * (2 + this.wornUpgrades[sel] - 5);
                }
            }

            if (matchesGroupA(this.wornLevels[sel])) {
                GameCanvas.player.maxHp -= 100;
                // Current HP is clamped so it never exceeds the lowered capacity.
                if (GameCanvas.player.hp > GameCanvas.player.maxHp) {
                    GameCanvas.player.hp = GameCanvas.player.maxHp;
                }
            }

            if (matchesGroupB(this.wornLevels[sel])) {
                GameCanvas.player.maxMana -= 100;
                if (GameCanvas.player.mana > GameCanvas.player.maxMana) {
                    GameCanvas.player.mana = GameCanvas.player.maxMana;
                }
            }

            this.wornIds[sel] = 0;
            this.wornLevels[sel] = 0;
            this.wornUpgrades[sel] = 0;
            copyBagPage(this.bagOffset);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Equips the backpack entry at bagIndex. The target slot and required level are read from the
     * levelTable row of bagItems[index]. Returns false, leaving everything unchanged, when the
     * player's level is below column 2 of that row.
     */
    private boolean swapWithBoard(int index) {
        int slot = levelTable[this.bagItems[index] - 1][0];
        if (GameCanvas.player.level >= levelTable[this.bagItems[index] - 1][2]) {
            // An empty slot only gains bonuses. The occupied branch below swaps the two items and
            // must remove the old bonuses first.
            if (this.wornIds[slot] == 0) {
                this.wornIds[slot] = GameCanvas.bagItems2[this.bagIndex];
                this.wornLevels[slot] = GameCanvas.bagItemX[this.bagIndex];
                this.wornUpgrades[slot] = GameCanvas.bagItemY[this.bagIndex];
                GameCanvas.bagItems2[this.bagIndex] = 0;
                GameCanvas.bagItemX[this.bagIndex] = 0;
                GameCanvas.bagItemY[this.bagIndex] = 0;
                applyStatBonus(this.wornIds[slot] - 1, 1);
                if (this.wornUpgrades[slot] > 0) {
                    if (slot == 0) {
                        GameCanvas.player.attack +=
                                this.wornUpgrades[slot] < 6
                                        ? this.wornUpgrades[slot] << 1
                                        : this.wornUpgrades[slot] * (2 + this.wornUpgrades[slot] - 5);
                    } else {
                        GameCanvas.player.defense +=
                                this.wornUpgrades[slot] < 6
                                        ? this.wornUpgrades[slot] << 1
                                        : this.wornUpgrades[slot] * (2 + this.wornUpgrades[slot] - 5);
                    }
                }

                if (matchesGroupA(this.wornLevels[slot])) {
                    GameCanvas.player.maxHp += 100;
                }

                if (matchesGroupB(this.wornLevels[slot])) {
                    GameCanvas.player.maxMana += 100;
                }
            } else {
                // The old item is captured before the slot is overwritten so it can be written
                // back into the backpack entry.
                byte oldItem = this.wornIds[slot];
                byte oldType = this.wornLevels[slot];
                byte oldBonus = this.wornUpgrades[slot];
                if (oldBonus > 0) {
                    if (slot == 0) {
                        // It uses wornUpgrades[slot] while it still holds the old item's level, so
                        // it runs before the overwrite on the lines below.
                        GameCanvas.player.attack -=
                                this.wornUpgrades[slot] < 6
                                        ? this.wornUpgrades[slot] << 1
                                        : this.wornUpgrades[slot] * (2 + this.wornUpgrades[slot] - 5);
                    } else {
                        GameCanvas.player.defense -=
                                this.wornUpgrades[slot] < 6
                                        ? this.wornUpgrades[slot] << 1
                                        : this.wornUpgrades[slot] * (2 + this.wornUpgrades[slot] - 5);
                    }
                }

                // keep current values so a swap does not refill or drain them
                int savedEnergy = GameCanvas.player.hp;
                int savedHealth = GameCanvas.player.mana;
                // Capacity drops by 100 for the outgoing item, and current values are clamped to
                // the lower capacity.
                if (matchesGroupA(oldType)) {
                    GameCanvas.player.maxHp -= 100;
                    if (GameCanvas.player.hp > GameCanvas.player.maxHp) {
                        GameCanvas.player.hp = GameCanvas.player.maxHp;
                    }
                }

                if (matchesGroupB(oldType)) {
                    GameCanvas.player.maxMana -= 100;
                    if (GameCanvas.player.mana > GameCanvas.player.maxMana) {
                        GameCanvas.player.mana = GameCanvas.player.maxMana;
                    }
                }

                this.wornLevels[slot] = GameCanvas.bagItemX[this.bagIndex];
                this.wornUpgrades[slot] = GameCanvas.bagItemY[this.bagIndex];
                // This must run while wornIds[slot] still holds the old id, so the old item's
                // table bonus is removed and not the new one's.
                applyStatBonus(this.wornIds[slot] - 1, -1);
                this.wornIds[slot] = this.bagItems[index];
                GameCanvas.bagItems2[this.bagIndex] = oldItem;
                GameCanvas.bagItemX[this.bagIndex] = oldType;
                GameCanvas.bagItemY[this.bagIndex] = oldBonus;
                applyStatBonus(this.wornIds[slot] - 1, 1);
                if (this.wornUpgrades[slot] > 0) {
                    if (slot == 0) {
                        GameCanvas.player.attack +=
                                this.wornUpgrades[slot] < 6
                                        ? this.wornUpgrades[slot] << 1
                                        : this.wornUpgrades[slot] * (2 + this.wornUpgrades[slot] - 5);
                    } else {
                        GameCanvas.player.defense +=
                                this.wornUpgrades[slot] < 6
                                        ? this.wornUpgrades[slot] << 1
                                        : this.wornUpgrades[slot] * (2 + this.wornUpgrades[slot] - 5);
                    }
                }

                // HP and mana are restored only when the incoming item also raises that
                // capacity. Otherwise the clamped value from above is kept.
                if (matchesGroupA(this.wornLevels[slot])) {
                    GameCanvas.player.maxHp += 100;
                    GameCanvas.player.hp = savedEnergy;
                }

                if (matchesGroupB(this.wornLevels[slot])) {
                    GameCanvas.player.maxMana += 100;
                    GameCanvas.player.mana = savedHealth;
                }
            }

            copyBagPage(this.bagOffset);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Column 0 of the row selects the stat: 0 adds column 3 to attack and 1 adds column 4 to
     * defense. Any other value changes nothing. A sign of 1 applies the bonus and -1 removes it.
     */
    private static void applyStatBonus(int item, int sign) {
        switch (levelTable[item][0]) {
            case 0:
                GameCanvas.player.attack += sign * levelTable[item][3];
                break;
            case 1:
                GameCanvas.player.defense += sign * levelTable[item][4];
        }
    }


    /**
     * Restarts a sprite at the first frame of animIndex and clears cycleDone.
     */
    private static void resetAnimator(Sprite sprite, int animIndex) {
        sprite.action = animIndex;
        sprite.tick = 0;
        sprite.frame = 0;
        sprite.cycleDone = false;
    }


    /**
     * Moves a sprite one tick forward. A frame with duration d lasts d+1 calls; for example, d=2
     * gives tick 0, 1, 2 and then the next frame.
     */
    private void advanceAnimator(Sprite sprite) {
        // frame data holds (frame, duration) pairs
        if (sprite.tick < sprite.frameData[sprite.action][(sprite.frame << 1) + 1]) {
            sprite.tick++;
        } else {
            sprite.tick = 0;
            sprite.frame++;
            // After the last frame the animation loops to frame 0. finished stays true until
            // resetAnimator clears it.
            if (sprite.frame >= sprite.frameCounts[sprite.action]) {
                sprite.frame = 0;
                sprite.cycleDone = true;
            }
        }

        // Only the cursor sprite falls back to animation 0 after a non-zero animation completes.
        // Other sprites keep looping.
        if (sprite.action != 0 && sprite.cycleDone && sprite == this.cursorSprite) {
            resetAnimator(this.cursorSprite, 0);
        }
    }


    /**
     * Sends text to number as an SMS. Any Throwable while opening or sending makes the result
     * false.
     */
    private static boolean sendSms(String number, String text) {
        boolean success = true;
        MessageConnection msgConn = null;

        try {
            msgConn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage msg = (TextMessage) msgConn.newMessage("text");
            msg.setAddress("sms://" + number);
            msg.setPayloadText(text);
            msgConn.send(msg);
        } catch (Throwable e) {
            success = false;
        }

        // The connection is closed whenever it was opened, even after a failed send, and a failure
        // to close also counts as failure.
        if (msgConn != null) {
            try {
                msgConn.close();
            } catch (Exception e) {
                success = false;
            }
        }

        return success;
    }


    /**
     * The gain is multiplied by difficulty and capped at maxHp.
     */
    private void addHp(int amount) {
        player.hp += amount * difficulty;
        if (player.hp >= player.maxHp) {
            player.hp = player.maxHp;
        }

        // The effect plays only for raw amounts above 2, whether or not the cap was reached.
        if (amount > 2) {
            player.playEffect(12);
        }
    }


    /**
     * Works like addHp but for mana, with no effect.
     */
    private void addMana(int amount) {
        player.mana += amount * difficulty;
        if (player.mana > player.maxMana) {
            player.mana = player.maxMana;
        }
    }


    /**
     * Total experience needed to leave a level. Level 1 needs 30*(1+5)-80 = 100, level 2 needs
     * 30*(8+10)-80 = 460, and level 3 needs 1170.
     */
    private static int levelThreshold(int level) {
        return 30 * (level * level * level + level * 5) - 80;
    }


    /**
     * Experience is compared against a cumulative threshold and never spent, so one call raises
     * the level by at most one even when experience covers several.
     */
    private boolean tryLevelUp() {
        // nextLevelExperience is refreshed from the pre-increment level, so after a level-up it
        // still shows the threshold that was just passed.
        player.nextLevelExperience = levelThreshold(player.level);
        if (player.exp < player.nextLevelExperience) {
            return false;
        } else {
            player.level++;
            // A level-up refills HP and mana and grants 5 stat points.
            player.hp = player.maxHp;
            player.mana = player.maxMana;
            player.points += 5;
            return true;
        }
    }

    // ---- Screens: paint, keys, and the helpers the scripts call ----

    /**
     * Translated code of the last key pressed and not yet handled, 0 when none. keyPressed only
     * records it, so a tap that reports the same key twice acts once; dispatchKeyAction acts on it
     * on the game thread.
     */
    private int pressedKey;

    /**
     * The buildings of the two town halves, three numbers each: the half (actionSlots[2].state),
     * the first of its three columns and the quest flag that sends the player to it, as in
     * checkZoneAction.
     */
    private static final byte[] BUILDINGS = {0, 29, 2, 0, 45, 0, 0, 38, 1, 0, 6, 4, 0, 17, 3,
            1, 45, 5, 1, 38, 6, 1, 29, 7, 1, 6, 9, 1, 17, 8};

    /** Item ids the list on screen 19 offers, one per row. */
    private byte[] shopItems;

    protected void paint(Graphics g) {
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(textFont);
            switch (screenState) {
                case 1:
                case 101:
                    if (introImage != null) {
                        drawSplash(g, introImage);
                    }
                    break;
                case 102:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawCentered(g, dialogImage, screenHeight / 3);
                    drawCentered(g, fontImage, screenHeight / 2);
                    drawImage(g, yesImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                    drawImage(g, noImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                case 5:
                    drawImage(g, backgroundTop, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if ((animTick & 8) == 0) {
                        drawCentered(g, anyKeyImage, screenHeight - 40);
                    }
                    break;
                case 2:
                    drawImage(g, backgroundTop, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawCentered(g, levelIcons[menuCursor], screenHeight - 20);
                    if (effectImage != null) {
                        drawSpriteFlipped(g, effectImage, 68, 290, 0);
                        g.drawImage(effectImage, 158, 290, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 105:
                case 106:
                    drawCharacterSelect(g);
                    break;
                case 9:
                case 42:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawCentered(g, loadingImages == null ? null : loadingImages[0], screenHeight / 2);
                    g.setColor(0xffffff);
                    if (screenState == 9 && pendingMessage != null) {
                        g.drawString(pendingMessage, screenWidth >> 1, screenHeight * 2 / 3, Graphics.HCENTER | Graphics.TOP);
                    }
                    g.fillRect(0, screenHeight - 4, eventIndex * 4 % screenWidth, 4);
                    break;
                case 13:
                    drawFadeTransition(g, 0);
                    // The fade has run enterStage(0), which starts the stage's script.
                    if (scriptState == 3) {
                        showMessage("");
                    }
                    break;
                case 3:
                case 44:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawTextBlock(g, infoLines, 0, 0, screenWidth, screenHeight);
                    dialogTimer--;
                    break;
                case 0x6f:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawCentered(g, redImage, screenHeight / 2);
                    break;
                default:
                    drawPlay(g);
                    drawOverlay(g);
                    break;
            }
        } finally {
            // run waits for this after every repaint.
            frameReady = 1;
        }
    }

    private static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    private static void drawCentered(Graphics g, Image img, int y) {
        drawImage(g, img, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** The map, town NPCs, actors, effects, drops, quest marks and HUD. */
    private void drawPlay(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (player == null || tileBuffer == null) {
            return;
        }
        redraw();
        drawView(g);
        if (stageNpcs != null) {
            drawStageNpcs(g);
        }
        for (int i = 0; i < spriteCount; i++) {
            PlayerData a = activeSprites[i];
            if (!a.dead && isActorOnScreen(a)) {
                Image img = getCachedImage(mainTextBank, spriteNames[a.kind]);
                g.drawRegion(img, a.subState / a.speed % a.frames * a.width, 0, a.width, a.height,
                        a.flip ^ (a.type == 0 ? a.facing > 0 : a.facing < 0) ? 2 : 0,
                        a.posX + cameraX2, a.posY + cameraY2, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (isEntryOnScreen(effects[i])) {
                drawImage(g, getCachedImage(mainTextBank, spriteNames[effects[i].kind]), effects[i].x + cameraX2, effects[i].y + cameraY2, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < bulletCount; i++) {
            Bullet b = bullets[i];
            if (b != null && !b.done) {
                drawImage(g, b.damageType == 0 ? goldImage : getCachedImage(mainTextBank, "/" + b.damageType + ".png"), b.x + cameraX2, b.y + cameraY2, Graphics.TOP | Graphics.LEFT);
            }
        }
        // "?" over the building the quest sends the player to; "!" once its task is done.
        for (int i = 0; i < BUILDINGS.length; i += 3) {
            if (BUILDINGS[i] == actionSlots[2].state && currentStage.flags[BUILDINGS[i + 2]]) {
                drawImage(g, currentStage.active ? keyImage : appIcon, (BUILDINGS[i + 1] + 1) * tileWidth + cameraX2, 20 + cameraY2 + (animTick >> 2 & 3), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (cameraX > 0) {
            // The respawn fade shrinks back over the new stage.
            drawFadeTransition(g, 1);
        }
        drawHud(g);
    }

    /** What screens drawn over the frozen world add: menus, dialogue, panels and popups. */
    private void drawOverlay(Graphics g) {
        g.setColor(0xffffff);
        switch (screenState) {
            case 6:
                break;
            case 30:
                drawLabel(g, messageText, 10, screenHeight / 3);
                break;
            case 8:
                drawButton(g, 10, screenHeight / 3, screenWidth - 20, lineHeight + 16);
                g.setColor(0xffffff);
                g.drawString(pendingArgs[0], screenWidth >> 1, screenHeight / 3 + 8, Graphics.HCENTER | Graphics.TOP);
                drawSoftKey(g, "Ok", true);
                drawSoftKey(g, "<", false);
                break;
            case 11:
                drawMenu(g, 60);
                for (int i = 0; i < systemMenuIcons.length; i++) {
                    drawImage(g, systemMenuIcons[i], screenWidth - 30, 68 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 15:
                drawCentered(g, barImage, screenHeight / 2);
                String[] stats = {"Lv " + player.level, menuLabels[0] + " " + player.attack, menuLabels[1] + " " + player.defense,
                        player.hp + "/" + player.maxHp, player.mana + "/" + player.maxMana,
                        player.gold + "", player.exp + "/" + levelThreshold(player.level), player.points + ""};
                for (int i = 0; i < stats.length; i++) {
                    g.drawString(stats[i], screenWidth >> 1, 60 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
                }
                drawImage(g, goldImage, 40, 60 + 5 * lineHeight, Graphics.TOP | Graphics.LEFT);
                break;
            case 17:
            case 19:
            case 57:
            case 67:
            case 69:
            case 81:
                drawList(g);
                break;
            case 53:
                drawButton(g, 10, 60, screenWidth - 20, 60);
                drawDigits(g, "" + (5 - animTick / 50), digitFont, 30, 80);
                drawDigits(g, "" + hitScore, digitFont, screenWidth - 60, 80);
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 65:
                drawButton(g, 0, 60, screenWidth, fighterY.length * 24 + 16);
                for (int i = 0; i < fighterY.length; i++) {
                    drawImage(g, getCachedImage(mainTextBank, spriteNames[12 + i]), 8 + fighterY[i], 68 + i * 24, Graphics.TOP | Graphics.LEFT);
                }
                drawCursor(g, 0, 72 + menuCursor * 24);
                break;
            case 0x6d:
                drawButton(g, 5, 40, screenWidth - 10, screenHeight - 100);
                g.setColor(0xffffff);
                drawTextBlock(g, screenWidth, screenHeight, infoLines);
                drawSoftKey(g, "Ok", true);
                drawSoftKey(g, "<", false);
                break;
            default:
                if (isDialogue()) {
                    drawImage(g, bossImage, 4, scrollY, Graphics.TOP | Graphics.LEFT);
                    drawButton(g, 0, scrollY + 48, screenWidth, 4 * lineHeight + 8);
                    g.setColor(0xffffff);
                    for (int i = 0; i < 4 && frameIndex + i < infoLines.length; i++) {
                        g.drawString(infoLines[frameIndex + i], 5, scrollY + 52 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    if (frameIndex + 4 < infoLines.length) {
                        drawImage(g, arrowImage, screenWidth - 4, scrollY + 52 + 4 * lineHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                } else if (isBuildingMenu()) {
                    drawMenu(g, 60);
                } else {
                    // A popup from setMessage: its text, over the screen it returns to.
                    drawLabel(g, messageText, 10, screenHeight / 3);
                }
                break;
        }
    }

    /** A panel holding dialogLines, with the cursor on row menuCursor. */
    private void drawMenu(Graphics g, int y) {
        drawButton(g, 10, y, screenWidth - 20, dialogLines.length * lineHeight + 16);
        itemTier = 0;
        drawMenuItems(g, 0, y + 8);
        drawCursor(g, 30, y + 8 + menuCursor * lineHeight);
    }

    private void drawCursor(Graphics g, int x, int y) {
        drawAnimated(g, cursorSprite, iconBg, x, y);
    }

    /** Draws a sprite's current frame from img and moves its animation one tick on. */
    private void drawAnimated(Graphics g, Sprite s, Image img, int x, int y) {
        s.draw(g, img, x, y, s.frameData[s.action][s.frame << 1], 1);
        advanceAnimator(s);
    }

    /** Equipment, bag, shop, storage and workbench lists: one row per item, the info text below. */
    private void drawList(Graphics g) {
        byte[] rows = listRows();
        drawButton(g, 10, 50, screenWidth - 20, rows.length * lineHeight + 16);
        g.setColor(0xffffff);
        for (int i = 0; i < rows.length; i++) {
            g.drawString(rows[i] > 0 ? swordNames[rows[i] - 1] : "-", 50, 58 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            if (tileImages != null && rows[i] > 0 && rows[i] < tileImages.length) {
                drawImage(g, tileImages[rows[i]], 20, 58 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawCursor(g, 30, 58 + cursorRow * lineHeight);
        if (dialogLines != null) {
            drawMenuItems(g, 0, 74 + rows.length * lineHeight);
        }
    }

    /** The item ids a list screen shows: two equip rows then the 4-row bag or storage window. */
    private byte[] listRows() {
        if (screenState == 19) {
            return shopItems;
        }
        byte[] top = screenState == 17 ? wornIds : equipItems;
        if (screenState == 57 || screenState == 67 || screenState == 69) {
            return bagItems;
        }
        return new byte[] {top[0], top[1], bagItems[0], bagItems[1], bagItems[2], bagItems[3]};
    }

    /** How many equip rows head the list: the bag (17) and the workbench (81) show two. */
    private int listTop() {
        return screenState == 17 || screenState == 81 ? 2 : 0;
    }

    private void drawCharacterSelect(Graphics g) {
        int hero = screenState == 106 ? 0 : 1;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawImage(g, buttonImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawCentered(g, selectFontImage, 30);
        Sprite s = animators[hero];
        drawAnimated(g, s, earnImages[hero], (screenWidth - s.frameTable[2]) >> 1, screenHeight / 3);
        drawImage(g, arrowImage, 20, screenHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        drawSpriteFlipped(g, arrowImage, screenWidth - 20 - arrowImage.getWidth(), screenHeight / 2 - (arrowImage.getHeight() >> 1), 0);
        // The hero's skills: five for him, six for her.
        for (int i = hero * 5, x = 10; i < (hero == 0 ? 5 : 11); i++, x += 22) {
            drawImage(g, boxImage, x, screenHeight - 60, Graphics.TOP | Graphics.LEFT);
            drawImage(g, iconImages[i], x + 3, screenHeight - 57, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);
        g.drawString(skillNames[hero * 5], screenWidth >> 1, screenHeight - 30, Graphics.HCENTER | Graphics.TOP);
    }

    private boolean isDialogue() {
        return screenState == -1 || screenState >= 82 && screenState <= 91;
    }

    private boolean isBuildingMenu() {
        switch (screenState) {
            case 23: case 47: case 50: case 54: case 55: case 56: case 58: case 60: case 61: case 77:
                return true;
        }
        return false;
    }

    protected void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        int k = translateKeyCode(keyCode);
        if (screenState == 6 || screenState == 30) {
            switch (k) {
                case -3: case 52: leftHeld = true; break;
                case -4: case 54: rightHeld = true; break;
                case -5: case 53: attackHeld = true; break;
                case 48: key0Pressed = true; break;
                case 49: key1Pressed = true; break;
                case 50: key2Pressed = true; break;
                case 51: key3Pressed = true; break;
                case 55: key7Pressed = true; break;
                case 56: key8Pressed = true; break;
                case 57: key9Pressed = true; break;
            }
        }
        pressedKey = k;
    }

    /** Runs once a pass on the game thread: actor upkeep in play, then the key pressed for the screen. */
    private void dispatchKeyAction() {
        if (screenState == 6 || screenState == 30) {
            for (int i = 0; i < spriteCount; i++) {
                if (!activeSprites[i].dead) {
                    activeSprites[i].update();
                }
            }
            // Buildings wait for the mission-complete banner, which leads on to the next quest.
            if (screenState == 6) {
                enterBuilding();
            }
            if (screenState == 30 && animTick > 40) {
                screenState = 6;
                nextQuest();
            }
        }
        if (screenState == 53 || screenState == 65) {
            playMiniGame();
        }
        int k = pressedKey;
        if (k == 0) {
            return;
        }
        pressedKey = 0;
        int m = normalizeSoftKey(k);
        switch (screenState) {
            case 102:
                if (m == -5 || m == -7) {
                    musicVolume = m == -5 ? MUSIC_VOLUME : 0;
                    playMusic(musicTrack);
                    loadTitleImages();
                }
                break;
            case 5:
                loadLevelImages();
                break;
            case 2:
                if (m == -3 || m == -4) {
                    menuCursor = (menuCursor + (m == -3 ? 6 : 1)) % 7;
                } else if (m == -5) {
                    selectMainItem();
                }
                break;
            case 105:
            case 106:
                if (m == -3 || m == -4) {
                    // Continue offers only a hero who has a save.
                    if (previousMenu == 0 || hasRecordStore(screenState == 106 ? "WOMEN" : "MAN")) {
                        screenState = (byte) (211 - screenState);
                    }
                } else if (m == -5) {
                    isMale = screenState == 106;
                    loadGender = isMale ? 0 : 1;
                    releaseMenuImages();
                    initGame(previousMenu);
                } else if (m == -7) {
                    releaseMenuImages();
                    loadLevelImages();
                }
                break;
            case 3:
            case 44:
                screenState = previousMenu;
                break;
            case 9:
                if (scriptState == 5) {
                    screenState = 6;
                }
                break;
            case 8:
                if (m == -5 || m == -7) {
                    if (m == -5) {
                        seekLabel(pendingArgs[1]);
                    }
                    scriptState = 3;
                    screenState = (byte) pendingAction;
                }
                break;
            case 6:
            case 30:
                if (k == -6) {
                    loadAssets();
                } else if (k == -7) {
                    loadProImage();
                }
                break;
            case 11:
                if (moveCursor(m, dialogLines.length)) {
                    break;
                }
                if (m == -7 || m == -5 && menuCursor == 0) {
                    screenState = 6;
                } else if (m == -5 && menuCursor == 1) {
                    toggleSound();
                } else if (m == -5 && menuCursor == 2) {
                    showText(helpTexts[0], 44);
                } else if (m == -5 && menuCursor == 3) {
                    // The skills move one key along.
                    byte first = equipSlots[0];
                    System.arraycopy(equipSlots, 1, equipSlots, 0, equipSlots.length - 1);
                    equipSlots[equipSlots.length - 1] = first;
                    bossState = 11;
                    setMessage(30);
                } else if (m == -5) {
                    resetLevel(true);
                    loadLevelImages();
                }
                break;
            case 15:
                if (m == -5) {
                    openList(17);
                } else if (m == -7) {
                    screenState = 6;
                }
                break;
            case 17:
            case 19:
            case 57:
            case 67:
            case 69:
            case 81:
                listKey(m);
                break;
            case 0x6f:
                screenState = returnState;
                playMusic(musicTrack);
                break;
            case 53:
                if (m == -5) {
                    hitScore++;
                }
                break;
            case 65:
                if (hitScore < 0 && !moveCursor(m, fighterY.length) && m == -5) {
                    hitScore = 0;
                }
                break;
            case 0x6d:
                if (m == -5) {
                    buyStory();
                } else if (m == -7) {
                    screenState = 6;
                }
                break;
            default:
                if (isDialogue()) {
                    frameIndex += 4;
                    if (m == -7 || frameIndex >= infoLines.length) {
                        closeDialogue();
                    }
                } else if (isBuildingMenu()) {
                    if (!moveCursor(m, dialogLines.length)) {
                        buildingItem(m);
                    }
                } else {
                    screenState = bossState;
                }
                break;
        }
    }

    /** Moves menuCursor for up and down over rows rows; says whether the key was one of them. */
    private boolean moveCursor(int m, int rows) {
        if (m == -1 || m == -2) {
            menuCursor = (menuCursor + (m == -1 ? rows - 1 : 1)) % rows;
            return true;
        }
        return false;
    }

    private void selectMainItem() {
        previousMenu = (byte) menuCursor;
        switch (menuCursor) {
            case 0:
                loadMenuAssetsMan();
                break;
            case 1:
                if (hasRecordStore("MAN")) {
                    loadMenuAssetsMan();
                } else if (hasRecordStore("WOMEN")) {
                    loadMenuAssetsWoman();
                }
                break;
            case 2:
                try {
                    ARPGMIDlet.instance.platformRequest(baseUrl);
                } catch (Exception e) {
                    System.out.println("No browser for " + baseUrl);
                }
                break;
            case 3:
                toggleSound();
                break;
            case 4:
            case 5:
                previousMenu = 2;
                showText(helpTexts[menuCursor - 4], 3);
                break;
            default:
                stopMusic();
                ARPGMIDlet.exit();
                break;
        }
    }

    /** The VolumeControl level music plays at when it is on. */
    private static final int MUSIC_VOLUME = 80;

    private void toggleSound() {
        musicVolume = musicVolume == 0 ? MUSIC_VOLUME : 0;
        if (musicVolume == 0) {
            stopMusic();
        } else {
            playMusic(musicTrack);
        }
    }

    /** Shows text on the scrolling text screen state; a key returns to the screen it came from. */
    private void showText(String text, int state) {
        if (state == 44) {
            previousMenu = screenState;
        }
        infoLines = splitText(text, screenWidth - 20, textFont, '\n');
        dialogTimer = screenHeight / 4 * 3;
        screenState = (byte) state;
    }

    /** Whether no building waits for the player and no count is left: only a rewarded quest is so. */
    private static boolean questDone() {
        for (int i = 0; i < currentStage.flags.length; i++) {
            if (currentStage.flags[i]) {
                return false;
            }
        }
        return currentStage.itemAmounts == null || currentStage.extraBytes[0] >= currentStage.itemAmounts[0];
    }

    /** Ends an NPC dialogue; a quest whose task is done shows the mission-complete banner. */
    private void closeDialogue() {
        frameIndex = 0;
        screenState = bossState;
        if (currentStage.active) {
            setMessage(-1);
        }
    }

    /**
     * The last quest each unlock level (actionCode, kept in store "wjrw2") opens: the 5% of the
     * story the game starts with, then 45%, 85% and all of it, as the unlock prompts say.
     */
    private static final byte[] UNLOCKED_QUESTS = {1, 6, 11, 13};

    /** After a completed quest: the next one, or the prompt to unlock the next share by SMS. */
    private void nextQuest() {
        if (!currentStage.active) {
            return;
        }
        if (actionCode < 3 && currentStage.level >= UNLOCKED_QUESTS[actionCode]) {
            infoLines = splitText(helpTexts[3 + actionCode], screenWidth - 20, textFont, '\n');
            screenState = 0x6d;
        } else {
            currentStage = new QuestData(currentStage.level + 1);
        }
    }

    /**
     * Confirming the unlock prompt: sends the purchase SMS. The phone's SMS dialog hides the
     * canvas meanwhile, so pauseBlock keeps hideNotify from pausing. Paid, the unlock level is
     * raised and stored and the next quest begins; otherwise nothing changes.
     */
    private void buyStory() {
        screenState = 0x6b;
        bossState = 6;
        pauseBlock = 1;
        boolean paid = sendSms(accessCode, statusText + channelId);
        pauseBlock = 0;
        if (!paid) {
            messageText = "Mua kh\u00f4ng tha\u0300nh c\u00f4ng";
            return;
        }
        actionCode++;
        try {
            RecordStore store = RecordStore.openRecordStore("wjrw2", true);
            byte[] record = {actionCode};
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("wjrw2 not written");
        }
        currentStage = new QuestData(currentStage.level + 1);
        messageText = "M\u01a1\u0309 kho\u0301a tha\u0300nh c\u00f4ng";
    }

    /** Opens the building the player has just walked into: its quest step or its menu. */
    private void enterBuilding() {
        int col = player.posX / tileWidth;
        int before = columnIndex;
        columnIndex = col;
        for (int i = 0; i < BUILDINGS.length && col != before; i += 3) {
            int first = BUILDINGS[i + 1];
            if (BUILDINGS[i] == actionSlots[2].state && col >= first && col <= first + 2 && (before < first || before > first + 2)) {
                checkZoneAction(first, first + 2);
            }
        }
    }

    /** The building menus' items; the last but one row of 54 and the last of the others is the related quest. */
    private void buildingItem(int m) {
        if (m == -7) {
            screenState = 6;
            return;
        }
        if (m != -5) {
            return;
        }
        bossState = screenState;
        // From quest 6 the potion shop, and from quest 9 the save point, lead with a journey.
        int row = menuCursor - (screenState == 54 && currentStage.level >= 6 || screenState == 55 && currentStage.level >= 9 ? 1 : 0);
        if (row < 0) {
            showMessage("");
            enterStage(screenState == 54 ? 1 : 2);
            return;
        }
        if (menuCursor == dialogLines.length - (screenState == 54 ? 2 : 1)) {
            // A done quest, its next share still locked, leads on from here as from its last NPC.
            if (questDone()) {
                currentStage.active = true;
                setMessage(-1);
            } else {
                showText(getTipText(currentStage.level), 44);
            }
            return;
        }
        int price = price();
        switch (screenState * 4 + row) {
            case 54 * 4:
            case 54 * 4 + 1:
                if (player.gold < price) {
                    setMessage(1);
                } else {
                    player.gold -= price;
                    (row == 0 ? hpPotions : manaPotions)[isMale ? 0 : 1]++;
                    setMessage(15);
                }
                break;
            case 54 * 4 + 3:
                if (player.gold < price * 10) {
                    setMessage(1);
                } else {
                    player.gold -= price * 10;
                    difficulty++;
                    setMessage(15);
                }
                break;
            case 55 * 4:
                setMessage(4);
                saveData();
                setMessage(18);
                break;
            case 23 * 4:
                shopItems = new byte[] {mapData[isMale ? 0 : 1][0], mapData[isMale ? 0 : 1][1], mapData[isMale ? 0 : 1][2], bagItemIds[0], bagItemIds[1], advanceIds[0], advanceIds[2]};
                openList(19);
                break;
            case 23 * 4 + 1:
                openList(67);
                break;
            case 56 * 4:
                openList(57);
                break;
            case 56 * 4 + 1:
                openList(69);
                break;
            case 61 * 4:
                openList(81);
                break;
            case 50 * 4:
            case 47 * 4:
                if (player.gold < price) {
                    setMessage(1);
                } else {
                    player.gold -= price;
                    startMiniGame(screenState == 50 ? 53 : 65);
                }
                break;
            case 60 * 4:
                if (player.gold < price * 5) {
                    setMessage(23);
                } else {
                    player.gold -= price * 5;
                    player.points += player.strength + player.agility + player.intellect;
                    player.strength = player.agility = player.intellect = 0;
                    setMessage(22);
                }
                break;
            case 58 * 4:
                // The next skill slot opens once the level reaches its number.
                if (player.unlocked + 1 >= skillLevels.length) {
                    setMessage(12);
                } else if (player.level <= player.unlocked) {
                    setMessage(13);
                } else if (player.gold < price * 20) {
                    setMessage(11);
                } else {
                    player.gold -= price * 20;
                    player.unlocked++;
                    setMessage(14);
                }
                break;
        }
    }

    /**
     * The two games the town offers for a stake: quick-press (53) counts presses of OK in hitScore
     * for five seconds; the dragon race (65) runs four dragons along fighterY at the speeds in
     * cellTypes once the player has picked one (menuCursor), and hitScore turns 0 when it starts.
     */
    private void startMiniGame(int state) {
        animTick = 0;
        hitScore = state == 53 ? 0 : -1;
        fighterY = new int[4];
        cellTypes = new int[4];
        for (int i = 0; i < cellTypes.length; i++) {
            cellTypes[i] = 1 + nextRandom(2);
        }
        menuCursor = 0;
        screenState = (byte) state;
    }

    /** What a potion, a game's stake and, in multiples, the other town services cost. */
    private int price() {
        return 10 * difficulty;
    }

    private void playMiniGame() {
        int stake = price();
        if (screenState == 53) {
            if (animTick > 250) {
                // One gold per press; a stake's worth of presses wins it back.
                player.gold += hitScore * difficulty;
                setMessage(15);
            }
            return;
        }
        if (hitScore < 0) {
            return;
        }
        for (int i = 0; i < fighterY.length; i++) {
            fighterY[i] += cellTypes[i] + nextRandom(3);
            if (fighterY[i] >= screenWidth - 40) {
                if (i == menuCursor) {
                    player.gold += stake * fighterY.length;
                    setMessage(15);
                } else {
                    screenState = bossState;
                }
                return;
            }
        }
    }

    /** Opens a list screen with its cursor on the first row and the item icons loaded. */
    private void openList(int state) {
        screenState = (byte) state;
        bossState = (byte) state;
        cursorRow = 0;
        bagOffset = 0;
        bagIndex = 0;
        if (state == 69) {
            copyStoragePage(0);
        } else {
            copyBagPage(0);
        }
        loadTileImages(bagItems2);
        listInfo();
    }

    /** Refreshes the info text for the row under the cursor. */
    private void listInfo() {
        int top = listTop();
        bagIndex = bagOffset + cursorRow - top;
        if (cursorRow < top) {
            buildInfoText(screenState == 17 ? wornIds : equipItems, cursorRow);
        } else {
            buildInfoText(screenState == 19 ? shopItems : screenState == 69 ? storageIds : bagItems2, screenState == 19 ? cursorRow : bagIndex);
        }
    }

    private void listKey(int m) {
        byte[] rows = listRows();
        int top = listTop();
        if (m == -1 || m == -2) {
            int next = cursorRow + (m == -1 ? -1 : 1);
            if (next >= top && next < rows.length || next >= 0 && next < top) {
                cursorRow = next;
            } else if (screenState != 19) {
                // Past either end of the window the window itself moves through the 36 slots.
                bagOffset = Math.max(0, Math.min(32, bagOffset + (m == -1 ? -1 : 1)));
                if (screenState == 69) {
                    copyStoragePage(bagOffset);
                } else {
                    copyBagPage(bagOffset);
                }
            }
            listInfo();
            return;
        }
        if (m == -7) {
            screenState = screenState == 17 ? 15 : (byte) 6;
            return;
        }
        if (m != -5) {
            return;
        }
        int row = cursorRow - top;
        switch (screenState) {
            case 17:
                if (cursorRow < 2) {
                    if (wornIds[cursorRow] != 0 && !sendToBoard(cursorRow)) {
                        setMessage(3);
                    }
                } else if (bagItems[row] > 0) {
                    // Gems and stones have no equip slot.
                    if (levelTable[bagItems[row] - 1][0] > 1) {
                        setMessage(17);
                    } else if (!swapWithBoard(row)) {
                        setMessage(2);
                    }
                }
                compactBoard();
                break;
            case 81:
                resolveAction();
                compactBoard();
                break;
            case 19:
                buyItem(rows[cursorRow]);
                break;
            case 67:
                if (bagItems[row] > 0) {
                    player.gold += levelTable[bagItems[row] - 1][6] * 33;
                    bagItems2[bagIndex] = bagItemX[bagIndex] = bagItemY[bagIndex] = 0;
                    compactBoard();
                    setMessage(16);
                }
                break;
            case 57:
                if (bagItems[row] > 0) {
                    int free = firstFree(storageIds);
                    if (free < 0) {
                        setMessage(19);
                    } else {
                        storageIds[free] = bagItems2[bagIndex];
                        storageLevels[free] = bagItemX[bagIndex];
                        storageUpgrades[free] = bagItemY[bagIndex];
                        bagItems2[bagIndex] = bagItemX[bagIndex] = bagItemY[bagIndex] = 0;
                        compactBoard();
                        setMessage(15);
                    }
                }
                break;
            case 69:
                if (bagItems[row] > 0) {
                    int free = firstFree(bagItems2);
                    if (free < 0) {
                        setMessage(21);
                    } else {
                        bagItems2[free] = storageIds[bagIndex];
                        bagItemX[free] = storageLevels[bagIndex];
                        bagItemY[free] = storageUpgrades[bagIndex];
                        storageIds[bagIndex] = storageLevels[bagIndex] = storageUpgrades[bagIndex] = 0;
                        copyStoragePage(bagOffset);
                        setMessage(20);
                    }
                }
                break;
        }
        loadTileImages(bagItems2);
        listInfo();
    }

    private static int firstFree(byte[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Buys one item at its listed price into the first free bag slot. */
    private void buyItem(byte id) {
        int price = levelTable[id - 1][6] * 33;
        int free = firstFree(bagItems2);
        if (player.gold < price) {
            setMessage(1);
        } else if (free < 0) {
            setMessage(3);
        } else {
            player.gold -= price;
            bagItems2[free] = id;
            copyBagPage(bagOffset);
            setMessage(15);
        }
    }

    /** CMD_SCREEN: puts the player at grid column x and row y + 6 with the camera following. */
    private void moveTo(int x, int y) {
        centerCamera(x, y);
        columnIndex = player.posX / tileWidth;
        fullRedraw = true;
    }

    /** Builds the town's ambient NPCs for the two town halves. */
    private void prepareScene() {
        loadSpriteAssets();
        npcSpacing = tileWidth;
    }

    /** CMD_LOAD_CONFIG: the script switches to the named resource pack. */
    private void loadConfig(String name) {
        switchResourcePack(name);
    }
}
