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
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    private String baseUrl = "http://portal.example/";
    private Image frameImage;
    private static int activeTimer;

    private int menuIndex = 0;
    /**
     * Decimal text of the channel code chosen from the model table in the constructor, or "0" when
     * the model is not listed.
     */
    private String channelId;
    private boolean needsRedraw;
    private String statusText = "";    
    private String accessCode = "YOUR_APP_ID";
    /**
     * First byte of record 1 in store "wjrw2", or 0 when that store does not exist yet.
     */
    private static byte actionCode;
    private int selectedIndex;
    /**
     * First byte of record 1 in store "exptimes2", or 0 when the store is absent.
     */
    private byte direction;
    private long lastTickTime;
    /**
     * First byte of record 1 in store "selwhat2", or 0 when the store is absent.
     */
    private byte genderChoice;
    private int scrollY;
    private Image bossImage;
    public static QuestData currentStage;
    public static Image sharedImage;
    
    // Menu
    private final byte mT[][] = {
            {1, 2, 3, 4, 5, 6},
            {11, 12, 13, 14, 15, 16}
    };
    private int cooldown = 20;
    private int cellIds[];
    private Image arrowImage;


    private Sprite cursorSprite;
    private Image iconBg;
    private Image dialogImage;
    private Image fontImage;
    private Image yesImage;
    private Image noImage;
    private Player musicPlayer;
    private VolumeControl volumeControl;
    public static int musicVolume;
    private String menuLabels[];
    public static String spriteNames[];
    public static String spriteSpecs[];
    private byte bossState;
    /**
     * Current screen id; loadTitleImages sets 5, loadLevelImages sets 2, hideNotify sets 0x6f, and
     * setStage stores the stage byte it was given.
     */
    private static byte screenState;
    private int[] levelIndexes;
    private boolean fireKeyDown;
    private boolean backPressed;
    private boolean upHeld;
    private boolean downHeld;
    private boolean fireHeld;
    private boolean jumpHeld;
    private final int comboA[];//54
    private final int comboB[];
    private final int comboC[];//52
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
    private static Image redImage;
    private static Image anyKeyImage;
    static int activeMenu;
    public static byte spriteData[];
    private static int spriteCount;
    /**
     * Fixed pool of 30 slots; only the first spriteCount entries are searched by findSpriteById,
     * so live entries must be packed at the front.
     */
    private static PlayerData activeSprites[] = new PlayerData[30];

    private static Effect effects[] = new Effect[20];

    private static Bullet bullets[] = new Bullet[20];

    private static int animTick;
    private int loadStep;
    private boolean keyHeld;
    private int lastKeyCode;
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
    private int dialogTimer;
    private int frameReady;
    private boolean ready;
    /**
     * runScript only acts while this is 3 and sets it to 5 once every script line has been
     * consumed.
     */
    private static int mapIndex;
    /**
     * Script lines for runScript; lineCount marks how many are filled and cursorIndex is the next
     * line to run.
     */
    private String lines[];
    private int lineCount;
    private int cursorIndex;
    /**
     * Named slots searched by findSpriteIndex and getSpriteIdByName; killCount bounds how many of
     * the four are examined.
     */
    public static ActionSlot actionSlots[] = new ActionSlot[4];
    private int killCount;
    private String pendingArgs[];
    /**
     * Screen id saved by hideNotify so the previous screen can be restored after the pause screen.
     */
    private byte returnState;
    /**
     * Any non-zero value stops hideNotify from switching to the pause screen.
     */
    private int pauseBlock;
    private boolean loaded;
    private int cursorX;
    private int cursorY;
    private int cameraX;
    private int cameraY;

    public GameCanvas() {
        String onOffLabels[] = {"\u0110o\u0301ng", "M\u01a1\u0309"};
        menuLabels = new String[] {"T\u00e2\u0301n c\u00f4ng", "Pho\u0300ng thu\u0309",
                "C\u00e2\u0301p V\u00e2\u0323t ph\u00e2\u0309m", "Y\u00eau c\u00e2\u0300u C\u00e2\u0301p", "Gia\u0301"};
        levelIndexes = new int[] {0, 3, 5, 7, 8, 9};
        comboA = new int[] {0x36, 0x36};
        comboB = new int[] {-4, -4};
        comboC = new int[] {0x34, 0x34};
        comboD = new int[] {-3, -3};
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
        bagSlots = new byte[2];
        heroTypes = new byte[2];
        bonusFlags = new byte[2];
        equipItems = new byte[2];
        equipLevels = new byte[2];
        equipY = new byte[2];
        // These bag arrays are static, so each construction replaces any contents left by an
        // earlier instance.
        bagItems2 = new byte[36];
        bagItemX = new byte[36];
        bagItemY = new byte[36];
        bagItems = new byte[4];
        packedSprites = new byte[36];
        saveBuf8 = new byte[36];
        altSnapshot = new byte[36];
        // playMusic returns early when musicVolume is 0, so the player created here is then
        // realized but never started.
        loadMusic(activeMenu);
        playMusic(activeMenu);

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
        // Also sets screenState to 5, so the thread started below begins on that screen.
        loadTitleImages();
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
        Control control[] = ((Controllable) musicPlayer).getControls();
        // Scans every control of the new player; if several are VolumeControl instances the last
        // one wins.
        for(int j = 0; j < control.length; j++)
            if(control[j] instanceof VolumeControl)
                volumeControl = (VolumeControl)control[j];

        volumeControl.setLevel(musicVolume);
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
        jumpHeld = false;
        fireHeld = false;
        downHeld = false;
        upHeld = false;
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
     * every call and resets animTick and loadStep for the new screen.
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
        loadStep = 0;
        screenState = 2;
    }

    /**
     * Returns the slot position of a case-insensitive name match, unlike getSpriteIdByName, which
     * returns the slot's id.
     */
    private int findSpriteIndex(String s)
    {
        for(int i = 0; i < killCount; i++)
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
        for(int i = 0; i < killCount; i++)
            if(actionSlots[i].name.toLowerCase().compareTo(s.toLowerCase()) == 0)
                return actionSlots[i].id;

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
            return Integer.valueOf(getFieldArg(s, i)).intValue();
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
     * Runs one script line per call while mapIndex is 3; the caller is expected to call it
     * repeatedly.
     */
    private void runScript()
    {
        if(mapIndex == 3)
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
            // Once every line is consumed the script is cleared and mapIndex becomes 5, so later
            // calls do nothing.
            clearLines();
            mapIndex = 5;
        }
    }
}
