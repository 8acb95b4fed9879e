/*
 * Runs the game's main screen on a MIDP Canvas: it loads images and resource packs, draws and
 * animates the stage's NPCs, keeps a small keyed image cache, saves and loads progress in the
 * record store, and turns key and touch input into the game's own key codes. Most state is held in
 * static fields that many methods share, such as the sprite, bullet and effect pools with their
 * counts, the image cache, screenState and recordId. initGame must run before saveData, loadData
 * or stage drawing, because it allocates the bag, stage and skill arrays those methods read and
 * write. saveData and loadData use one fixed byte layout, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

    private String homeUrl = "http://portal.example/";
    private Image logoImage;
    /**
     * Static, so the count is shared by every instance.
     */
    private static int tickCount;
    private int menuIndex = 0;
    private String inputText;
    private String messageText = "";
    private String productId = "102011033";
    private byte menuState;
    private int selectIndex;
    private Image npcImage;
    private Image frameImage3;
    private int optionIndex;
    private Image titleImage;
    public static QuestData currentStage;
    public static Image appIcon;
    public static Image keyImage;
    public static Image goldImage;
    public static Image iconImage2;
    private byte difficulty;
    private int lineHeight = 20;
    private Image icon36Image;
    /**
     * Two entries: index 0 is written and read for the male save and index 1 for the female save.
     */
    private int[] cellIds;
    private int[] cellValues;
    private int frameIndex;
    private Image buttonImage;
    private Image barImage2;
    private Image arrowImage;
    private Image[] earnImages;
    public static boolean isMale;
    /**
     * drawStageNpcs draws, restarts and updates this array, using at least indices 0 to 2.
     */
    private Sprite[] stageNpcs;
    private Sprite[] animators;
    private Image panelImage;
    private Image backgroundImage3;
    private Image hpImage;
    private Image mpImage;
    private Image icon35Image;
    private Image[] iconImages;
    private int[] cooldowns;
    private boolean[] skillReady;
    /**
     * initGame sizes this and the three arrays above it to 5 entries for a male hero and 6 for a
     * female one.
     */
    private byte[] equipSlots;
    private byte[] skillLevels;
    private Image[] tileImages;
    private Image boxImage;
    private RecordStore recordStore;
    /**
     * Shared by loadData, which sets it to the newest record id, and saveData, which overwrites
     * that record when the store still has one.
     */
    private static int recordId = 0;
    /**
     * Screen selector that pointerPressed branches on (2, 5, 6 and 15) and that the menu loaders
     * set to 106 or 105.
     */
    private static byte screenState;
    /**
     * Set by taps in the top strip of screen 6 in pointerPressed; this code never clears them.
     */
    private boolean jumpHeld, key1Pressed, key2Pressed, key3Pressed, key4Pressed, key7Pressed, key8Pressed, key9Pressed;
    private int scrollY;
    static ResourceLoader mainTextBank;
    static ResourceLoader commonPack;
    private static Image[] loadingImages;
    static Image digitFont;
    static Image jobIcon1;
    static Image jobIcon2;
    static Image jobIcon3;
    static Image jobIcon4;
    static Image jobIcon5;
    private Image stageImage;
    private static PlayerData player;
    private static int spriteCount;
    private static int bulletCount;
    private static int effectCount2;
    /**
     * Fixed pool of 30; spriteCount is the next free index and only clearImageCache resets it.
     */
    private static PlayerData[] activeSprites = new PlayerData[30];
    private static Effect[] effects = new Effect[20];
    private static Bullet[] bullets = new Bullet[20];
    private byte effectCount;
    private static int cameraX2;
    private static int cameraY2;
    private int npcSpacing;
    /**
     * Number of cache slots in use; keys and images at the same index form one entry.
     */
    private static byte imageCacheCount;
    private static byte imageCacheSize = 20;
    /**
     * Key array for the image cache, parallel to imageCacheValues; getCachedImage appends past
     * imageCacheCount without checking the 20-slot capacity.
     */
    private static String[] imageCacheKeys = new String[20];
    private static Image[] imageCacheValues = new Image[imageCacheSize];
    private static int frameCounter;
    /**
     * Picks the record loadData reads: 1 selects the female store and any other value the male
     * store.
     */
    private int loadGender;
    private static String[] dialogLines;
    private int loadStep;
    private byte[] bagSlots;
    private byte[] bagItems;
    private static byte[] bagItems2;
    private static byte[] bagItemX;
    private static byte[] bagItemY;
    private byte[] heroTypes;
    private byte[] bonusFlags;
    private byte[] altSnapshot;
    private byte[] packedSprites;
    private byte[] saveBuf8;
    private static int mapIndex;
    private int initCount;
    /**
     * Four slots; drawStageNpcs only acts when slot 2 has type 0, so slot 2 must be filled before
     * the stage is drawn.
     */
    public static ActionSlot[] actionSlots = new ActionSlot[4];
    private int elapsedTicks, killCount;
    private int lastKeyCode2;

    /**
     * Builds the tile image table from tile ids, loading "/<id>.png" once per distinct positive
     * id; ids of zero or below get no image.
     */
    private void loadTileImages(byte[] tileIds) {
        int[] ids = new int[tileIds.length];
        for (int i = 0; i < tileIds.length; ++i) {
            if (tileIds[i] > 0) {
                ids[i] = tileIds[i];
            }
        }
        // The table gets one entry per input tile and is indexed by tile id, so a repeated id is
        // loaded only once: ids {3,3,0,1} load /3.png and /1.png.
        tileImages = new Image[tileIds.length];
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
        switch (actionSlots[2].type) {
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
                    setAction(stageNpcs[2], 3);
                }
                if (stageNpcs[0].cycleDone && frameCounter % 177 == 0) {
                    stageNpcs[0].cycleDone = false;
                    setAction(stageNpcs[0], 0);
                }
                if (stageNpcs[1].cycleDone && frameCounter % 377 == 0) {
                    stageNpcs[1].cycleDone = false;
                    setAction(stageNpcs[1], 0);
                }
                // These checks run before updateSprite, so an NPC restarted here is first advanced
                // in this same call.
                for (byte i = 0; i < stageNpcs.length; ++i) {
                    updateSprite(stageNpcs[i]);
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
                        setAction(stageNpcs[1], 2);
                    }
                    if (stageNpcs[1].counters[0] == 5) {
                        setAction(stageNpcs[1], 3);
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
            dos.writeInt(player.health);
            dos.writeInt(player.maxHealth);
            dos.writeInt(player.mana);
            dos.writeInt(player.maxMana);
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
            dos.writeInt(cellIds[isMale ? 0 : 1]);
            dos.writeInt(cellValues[isMale ? 0 : 1]);
            dos.writeByte(currentStage.level);
            dos.writeByte(currentStage.category);
            dos.writeByte(currentStage.marker);
            for (int i = 0; i < currentStage.flags.length; ++i) {
                dos.writeBoolean(currentStage.flags[i]);
            }
            dos.writeByte(currentStage.extraBytes[0]);
            dos.writeByte(currentStage.unusedByte);
            for (int i = 0; i < bagSlots.length; ++i) {
                dos.writeByte(bagSlots[i]);
            }
            // These loops run over bagSlots.length, so heroTypes and bonusFlags must be at least
            // that long; loadData reads back a fixed 2 of each.
            for (int i = 0; i < bagSlots.length; ++i) {
                dos.writeByte(heroTypes[i]);
            }
            for (int i = 0; i < bagSlots.length; ++i) {
                dos.writeByte(bonusFlags[i]);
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
                dos.writeByte(packedSprites[i]);
            }
            for (int i = 0; i < bagItems2.length; ++i) {
                dos.writeByte(saveBuf8[i]);
            }
            for (int i = 0; i < bagItems2.length; ++i) {
                dos.writeByte(altSnapshot[i]);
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
                // The placeholder makes the store non-empty, so the next load takes the read
                // branch instead.
                recordId = recordStore.addRecord(temp, 0, temp.length);
            } else {
                byte[] data = recordStore.getRecord(recordId);
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(is);
                player.level = dis.readInt();
                player.exp = dis.readInt();
                player.gold = dis.readInt();
                player.health = dis.readInt();
                player.maxHealth = dis.readInt();
                player.mana = dis.readInt();
                player.maxMana = dis.readInt();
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
                cellIds[loadGender == 0 ? 0 : 1] = dis.readInt();
                cellValues[loadGender == 0 ? 0 : 1] = dis.readInt();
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
                    bagSlots[i] = dis.readByte();
                }
                for (int i = 0; i < 2; ++i) {
                    heroTypes[i] = dis.readByte();
                }
                for (int i = 0; i < 2; ++i) {
                    bonusFlags[i] = dis.readByte();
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
                    packedSprites[i] = dis.readByte();
                }
                for (int i = 0; i < 36; ++i) {
                    saveBuf8[i] = dis.readByte();
                }
                for (int i = 0; i < 36; ++i) {
                    altSnapshot[i] = dis.readByte();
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
        barImage2 = null;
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
        barImage2 = loadImage("/selfont.png");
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
        barImage2 = loadImage("/selfont.png");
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
        cellIds = new int[2];
        cellValues = new int[2];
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
        frameImage3 = loadImage(isMale ? "/h0.png" : "/h1.png");
        goldImage = loadImage("/gold.png");
        iconImage2 = loadImage("/star.png");
        boxImage = loadImage("/box.png");
        backgroundImage3 = loadImage("/back.png");
        icon35Image = loadImage("/35.png");
        icon36Image = loadImage("/36.png");
        hpImage = loadImage("/hp.png");
        mpImage = loadImage("/mp.png");
        // The digit font is static and loaded only once, so it survives later calls.
        if (digitFont == null) digitFont = loadImage("/number.png");
        clearLines();
        mapIndex = 5;
        elapsedTicks = 0;
        killCount = 0;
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
        bagSlots = new byte[2];
        heroTypes = new byte[2];
        bonusFlags = new byte[2];
        // The six 36-entry arrays and three 2-entry arrays are allocated before loadData, which
        // writes into them without allocating.
        bagItems2 = new byte[36];
        bagItemX = new byte[36];
        bagItemY = new byte[36];
        bagItems = new byte[4];
        packedSprites = new byte[36];
        saveBuf8 = new byte[36];
        altSnapshot = new byte[36];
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
        // Runs initCount script steps after loading var.s and before the start script is chosen.
        for (int i = 0; i < initCount; ++i) runScript();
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
        loadStep = 0;
        mapIndex = 3;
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
        effectCount2 = 0;
        effectCount = 0;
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
        lastKeyCode2 = Math.abs(keyCode);
        int abs = lastKeyCode2;
        try {
            // getGameAction can throw for a code the device does not know; the exception is
            // ignored and the plain value is kept.
            switch (getGameAction(keyCode)) {
                case UP: lastKeyCode2 = -1; break;
                case DOWN: lastKeyCode2 = -2; break;
                case LEFT: lastKeyCode2 = -3; break;
                case RIGHT: lastKeyCode2 = -4; break;
            }
        } catch (Exception e) {
        }
        // Applied to the result so far, so a value of 6, 7 or 8 that was not turned into a
        // direction becomes a soft-key or fire code.
        switch (lastKeyCode2) {
            case 6: case 21: lastKeyCode2 = -6; break;
            case 7: case 22: lastKeyCode2 = -7; break;
            case 5: case 20: case 8: lastKeyCode2 = -5; break;
        }
        // Runs last and overrides earlier results, so digit, star and hash codes always come back
        // unchanged even when the device also maps them to a game action; the letter codes listed
        // fold onto them, for example 116 gives 50.
        switch (abs) {
            case 42: case 117: lastKeyCode2 = 42; break;
            case 35: case 106: lastKeyCode2 = 35; break;
            case 48: case 109: lastKeyCode2 = 48; break;
            case 49: case 114: lastKeyCode2 = 49; break;
            case 50: case 116: lastKeyCode2 = 50; break;
            case 51: case 121: lastKeyCode2 = 51; break;
            case 52: case 102: lastKeyCode2 = 52; break;
            case 53: case 103: lastKeyCode2 = 53; break;
            case 54: case 104: lastKeyCode2 = 54; break;
            case 55: case 118: lastKeyCode2 = 55; break;
            case 56: case 98: lastKeyCode2 = 56; break;
            case 57: case 110: lastKeyCode2 = 57; break;
        }
        return lastKeyCode2;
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
                    jumpHeld = true;
                } else if (pointX > 47 && pointX < 70) {
                    key4Pressed = true;
                } else if (pointX > 75 && pointX < 97) {
                    key7Pressed = true;
                } else if (pointX > 102 && pointX < 124) {
                    key8Pressed = true;
                } else if (pointX > 129 && pointX < 152) {
                    key9Pressed = true;
                } else if (pointX > 155 && pointX < 177) {
                    key1Pressed = true;
                } else if (pointX > 190 && pointX < 212) {
                    key2Pressed = true;
                } else if (pointX > 215 && pointX < 237) {
                    key3Pressed = true;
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
        // This corner check runs on every screen except 5: the left corner sends -6 and the right
        // corner -7.
        if (pointX > 0 && pointX < 40 && pointY > 280 && pointY < 320) {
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

}
